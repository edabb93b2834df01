/*
 * Shows one tab's navigable stack of list views (workspace, gallery, shared folders, shortcuts and
 * their subfolders), with a title strip, a paging bar, an options menu and a per-item context
 * menu. Lists are pushed onto folderListStack, and switchToNewView detaches the previous top list
 * from mainView and attaches the new one, while popFolderList reverses this. On a configuration
 * change the live stack is handed to the framework, and setupSavedFolderStack rebuilds it by
 * copying each saved view into this new instance. Menu entries are Action objects whose ids drive
 * handleSystemAction, with the less-used ones gathered in actionAdapter for a pop-up dialog. A
 * camera capture keeps its target in imageUri, which survives recreation through the saved
 * instance state.
 */
package com.pelvabex.sugarsync.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.streaming.StreamingAudioManager;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.ResumeWatcher;
import com.pelvabex.sugarsync.ShortcutsManager;
import com.pelvabex.sugarsync.TransferListenerDispatcher;
import com.pelvabex.sugarsync.list.Android15WorkspaceListView;
import com.pelvabex.sugarsync.list.ContactWithSharedAlbumListView;
import com.pelvabex.sugarsync.list.ContactWithSharedFolderListView;
import com.pelvabex.sugarsync.list.GalleryListView;
import com.pelvabex.sugarsync.list.RecentDocsListView;
import com.pelvabex.sugarsync.list.RootFolderListView;
import com.pelvabex.sugarsync.list.RootGalleryListView;
import com.pelvabex.sugarsync.list.RootSharedFolderListView;
import com.pelvabex.sugarsync.list.SharedFolderListView;
import com.pelvabex.sugarsync.list.ShortcutsListView;
import com.pelvabex.sugarsync.list.SugarSyncListView;
import com.pelvabex.sugarsync.list.WorkspaceListView;
import com.pelvabex.sugarsync.photoupload.CameraUploadRequestor;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;
import com.pelvabex.util.RecordUtil;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Activity class create, display and manage the previously created FileList view
 */
public class FileListView extends SugarActivity implements TransferListenerDispatcher.TransferResultHandler {
	
	/**
	 * Minimum height given to the title strip in setupLayout, passed unchanged to
	 * setMinimumHeight.
	 */
	public static final int TITLE_STRIP_HEIGHT_SMALL = 50;
	
	/**
	 * Set only by switchToNewView. Most callers dereference it without a null check, so they
	 * expect at least one list to have been pushed.
	 */
	private SugarSyncListView  	curFilesList;									// currently displayed list object

	private RelativeLayout 		mainView;
	private TextView 			titleBar;
	private ProgressBar			progressBar;
    private Button              prevButton;
    private Button              nextButton;
    private ImageView           upArrow;
    private View                titleBarStrip;
    private TextView			emptyListText;
    /**
     * Created in onCreate before setupSavedFolderStack fills it. Its last element is the list on
     * screen, and the same Vector object is handed to the next instance by
     * onRetainNonConfigurationInstance.
     */
    private Vector<SugarSyncListView>  folderListStack = null;			// used to keep track of parent folders
    private ArrayList<Action>		primaryActions;							// actions shown directly on menu
    private ArrayList<Action>		secondaryActions;						// actions that can be shown or hidden as needed
    private ArrayList<Action>		otherActions;							// infrequently used actions
    /**
     * Cleared and refilled in onPrepareOptionsMenu. The dialog opened by MENU_ACTION_SYSTEM
     * therefore lists what was available the last time the options menu was prepared.
     */
    private ArrayAdapter<Action>	actionAdapter;							// populated with secondary and other actions
    /**
     * Set in onCreate from the rootview intent extra: 0 when the extra is absent, 1 for "gallery",
     * 2 for "shared_folders". Any other value leaves it at -1. Shortcut items are added to the
     * context menu only when it is 0.
     */
    private int tabIndex = -1;
    
	/**
	 * These ids serve as both Action.priority and MenuItem ids. onPrepareOptionsMenu removes
	 * secondary items by id, so each value has to stay distinct.
	 */
	private static final int	MENU_ACTION_INTRO_GAME			= 0;		// shows the getting started screens
	private static final int	MENU_ACTION_THUMBS				= 1;		// view contents of current folder in thumb view
	private static final int	MENU_ACTION_ABOUT				= 2;		// shows about dialog
	private static final int	MENU_ACTION_CLEAR_CACHE			= 3;		// clear local cache, be careful!
	private static final int	MENU_ACTION_COPY_LOG			= 4;
	private static final int	MENU_ACTION_SYNC_FOLDERS		= 5;		// manage folder sync
	private static final int	MENU_ACTION_LOGOUT				= 6; 		// log user out of sugarsync
	private static final int	MENU_ACTION_QUIT				= 7; 		// quit
	private static final int	MENU_ACTION_MEDIA_PLAYER		= 8; 		// opens the media player
	private static final int	MENU_ACTION_FILE_TRANSFER		= 9; 		// upload/download status
	private static final int	MENU_ACTION_SYSTEM				= 10;		// shows pop-up with the remaining actions
	private static final int	MENU_ACTION_UPLOAD_FILE			= 11;		// upload file from local device
	private static final int	MENU_ACTION_HELP				= 12;		// shows the help screen
 	private static final int	MENU_ACTION_SETTINGS 			= 13;		// shows the settings/preferences screen
 	private static final int	MENU_ACTION_TAKE_PIC			= 14;		// take picture and upload it

	/**
	 * Matched in onActivityResult to route the result to handleCameraResult.
	 */
	private static final int	REQUEST_CODE_CAMERA				= 1;		// the value we use to identify our camera Intent results
		
	private static final int MAX_TOP_LEVEL_COUNT = 6;
	
	/** 
	 * private class to hold data about the built-in menu items i.e. actions 
	 **/
	private class Action
	{
		private String 		text;
		/**
		 * Holds the MENU_ACTION_* id, which getId returns and handleSystemAction switches on.
		 */
		private int			priority;
		private Drawable	icon;
		
		/**
		 * The icon may be null, as it is for most entries in otherActions. setIcon then receives
		 * null and shows no icon.
		 */
		Action(int p, String t, Drawable icon)
		{
			this.priority = p;
			this.text = t;
			this.icon = icon;
		}
		
		String getText() { return text; }
		int getId() { return priority; }
		Drawable getIcon() { return icon; }
		/**
		 * ArrayAdapter renders rows with toString, so this is the text in the system dialog, and a
		 * null text shows as an empty row.
		 */
		public String toString() { return (text != null) ? text : "";}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState ) 
	{
		super.onCreate(savedInstanceState);
		// Restored so a camera result that arrives after this activity was recreated can still
		// find the requested output file.
		if (savedInstanceState != null)
			imageUri = savedInstanceState.getParcelable("imageUri");
				
		// create the data used for the menus
        Resources r = getResources();
        
        // Exactly five entries. onCreateOptionsMenu adds indices 0 to 4, so its loop bound must
        // change if this list changes.
        primaryActions= new ArrayList<Action>();
        primaryActions.add(new Action(MENU_ACTION_UPLOAD_FILE, getString(R.string.menu_upload_local_file), r.getDrawable(android.R.drawable.ic_menu_upload)));
        primaryActions.add(new Action(MENU_ACTION_TAKE_PIC, getString(R.string.menu_takepic), r.getDrawable(android.R.drawable.ic_menu_camera)));
        primaryActions.add(new Action(MENU_ACTION_SETTINGS, getString(R.string.menu_settings), r.getDrawable(android.R.drawable.ic_menu_preferences)));
        primaryActions.add(new Action(MENU_ACTION_HELP, getString(R.string.menu_help), r.getDrawable(android.R.drawable.ic_menu_myplaces)));
        primaryActions.add(new Action(MENU_ACTION_SYSTEM, getString(R.string.menu_system), r.getDrawable(android.R.drawable.ic_menu_more)));
                
        // Order matters: onPrepareOptionsMenu tries these in sequence for the single free menu
        // slot, and the rest go to the dialog.
        secondaryActions = new ArrayList<Action>();
        secondaryActions.add(new Action(MENU_ACTION_MEDIA_PLAYER, getString(R.string.menu_media_player), r.getDrawable(android.R.drawable.ic_media_play)));
        secondaryActions.add(new Action(MENU_ACTION_FILE_TRANSFER, getString(R.string.menu_transfer_status), r.getDrawable(R.drawable.menu_file_transfer)));
        secondaryActions.add(new Action(MENU_ACTION_THUMBS, getString(R.string.menu_thumbs), r.getDrawable(android.R.drawable.ic_menu_gallery)));
                
        otherActions = new ArrayList<Action>();
        otherActions.add(new Action(MENU_ACTION_INTRO_GAME, getString(R.string.menu_getting_started), null));
        otherActions.add(new Action(MENU_ACTION_CLEAR_CACHE, getString(R.string.menu_clear_cache), null));
        otherActions.add(new Action(MENU_ACTION_COPY_LOG, getString(R.string.menu_copy_log_to_sd_card), null));
        otherActions.add(new Action(MENU_ACTION_SYNC_FOLDERS, getString(R.string.menu_manage_sync_folders), null));
        otherActions.add(new Action(MENU_ACTION_LOGOUT, getString(R.string.menu_logout), null));
        otherActions.add(new Action(MENU_ACTION_QUIT, getString(R.string.menu_quit), getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel)));
        
        // Starts empty and is filled only once onPrepareOptionsMenu runs.
        actionAdapter = new ArrayAdapter<Action>(this, android.R.layout.select_dialog_item);
        
        // figure out what root view was requested
        String rootName = getIntent().getStringExtra("com.sugarsync.sugarsync.intentparams.rootview");
        // This mapping matches the one setupSavedFolderStack uses to choose the root list.
        if (rootName == null)
        	tabIndex = 0;
        else if (rootName.equals("gallery"))
        	tabIndex = 1;
        else if (rootName.equals("shared_folders"))
        	tabIndex = 2;
        
        // Undone in onPause when finishing, and again in onDestroy.
        SugarSyncDataExchange.getInstance().addTabListActivity(this);
		
        // Must run before setTitleString and setupSavedFolderStack, because both use views that
        // setupLayout looks up.
        setupLayout();
        
		String title = getIntent().getStringExtra("com.sugarsync.sugarsync.intentparams.title");
		setTitleString(title);
				
		TransferListenerDispatcher.getInstance().addHandler(this);	
    
		// The stack must exist before setupSavedFolderStack, which pushes into it and reads its
		// size in switchToNewView.
		folderListStack = new Vector<SugarSyncListView>();

		setupSavedFolderStack();
	}
	
	@Override
	protected void onPause()
	{
		// Only when the tab's list view activity finishes do we remove
		// our handlers; this prevents exceptions from trying to update
		// closed activities
		
		super.onPause();
		
		// isFinishing is true only when the activity is going away for good, not when it is merely
		// paused, so a paused tab keeps receiving transfer results.
		if (isFinishing())
		{			
			TransferListenerDispatcher.getInstance().removeHandler(this);		
			SugarSyncDataExchange.getInstance().removeTabListActivity(this);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Repeats the removal for destructions whose pause was not finishing, for example a
		// configuration change.
		TransferListenerDispatcher.getInstance().removeHandler(this);		
		SugarSyncDataExchange.getInstance().removeTabListActivity(this);
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Paired with the restore in onCreate, so handleCameraResult can read the path after
		// recreation.
		outState.putParcelable("imageUri", imageUri);
	}

	public int getTabIndex()
	{
		return tabIndex;
	}
	
	private void setupLayout()
	{
        setContentView(R.layout.filelistview);

        // Stored in a View-typed field; only visibility, height and background are touched later.
        titleBarStrip = (RelativeLayout)findViewById(R.id.RelativeLayout01);
        titleBarStrip.setMinimumHeight(TITLE_STRIP_HEIGHT_SMALL);
        titleBarStrip.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected_gradient));
        
        upArrow = (ImageView)findViewById(R.id.UpArrow);
        upArrow.setImageResource(R.drawable.back);
        // Tapping the arrow behaves exactly like the Back key.
        upArrow.setOnClickListener(new View.OnClickListener() {			
			@Override		
			public void onClick(View v) {
				handleFolderBack();
			}
		});

        titleBar = (TextView)findViewById(R.id.titlestrip);
        titleBar.setTextColor(Color.WHITE);
        titleBar.setSingleLine();

        progressBar = (ProgressBar)findViewById(R.id.QueryProgressBar);
        
        mainView = (RelativeLayout)findViewById(R.id.MainLayout);
        
        prevButton = (Button)findViewById(R.id.PrevButton);
        // Paging is delegated to the current list, which enables or disables these buttons through
        // setButtonsEnabled.
        prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				curFilesList.prevPage();
			}
		});
        nextButton = (Button)findViewById(R.id.NextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				curFilesList.nextPage();
			}
		});
        
        emptyListText =(TextView)findViewById(R.id.EmptyListText);
        emptyListText.setVisibility(View.INVISIBLE);
        
        // We need to remove the listview in our xml that we placed so we could reference it
        // from the R class to do dynamic list view setup when we need it.
        
        mainView.removeView(findViewById(R.id.ListView01));
	}

	public boolean isCurrentTopListView(SugarSyncListView list)
	{
		// Reference comparison. It lets a list check whether it is still the one on screen before
		// touching shared UI.
		return (curFilesList == list);
	}
	
	public void setButtonsEnabled(boolean next, boolean prev)
	{
		// Focusability follows enabled state so a disabled button cannot take trackball or d-pad
		// focus.
		nextButton.setEnabled(next);
		nextButton.setFocusable(next);
		prevButton.setEnabled(prev);
		prevButton.setFocusable(prev);
	}
	
	public void setTitleBarVisibility(int visibility)
	{
		titleBarStrip.setVisibility(visibility);
	}
	
	public void setTitleString(String title)
	{
		titleBar.setText(title);
	}
	
	public void setPageBarText(String txt)
	{
		TextView pl = (TextView) findViewById(R.id.PageLabel);
		pl.setText(txt);
	}
	
    public void setPageBarVisible(int visible)
    {
		findViewById(R.id.ButtonsLayout).setVisibility(visible);
    }
    
    public boolean getProgressBarVisible()
    {
    	return (progressBar.getVisibility() == View.VISIBLE);
    }
    
	public void setProgressVisible(boolean visible)
	{
		// While no user is logged in, the spinner stays hidden whatever the caller asks for.
		if( SugarSyncDataExchange.getInstance().getUserLoggedIn() == false )
			progressBar.setVisibility( View.INVISIBLE);
		else
			progressBar.setVisibility( visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void setEmptyListText(final int resId, final boolean showText)
	{		
		// Posted to the UI thread so background query code may call it. The text is updated even
		// when it stays hidden.
		runOnUiThread(new Runnable() {									
			public void run() {
				emptyListText.setText(resId);
				if( showText )
					emptyListText.setVisibility( View.VISIBLE );
				else
					emptyListText.setVisibility( View.INVISIBLE );
			}
		});		
	}
	
    private SugarSyncListView getNewWorkspaceViewByAndroidVersion(){
   		// Build.VERSION.SDK is the API level as a string. For example, "4" parses to 4, which is
   		// greater than 3, so it yields a WorkspaceListView, while "3" yields the Android15
   		// variant.
   		return (Integer.parseInt(Build.VERSION.SDK) > 3) ? new WorkspaceListView(this, (BBRecord) null): new Android15WorkspaceListView(this, (BBRecord) null);    	
    }
    
    private SugarSyncListView getCopyWorkspaceViewByAndroidVersion(SugarSyncListView copy){
   		// Same API-level choice as above, but the new view is built from an existing one so it
   		// keeps that view's data.
   		return (Integer.parseInt(Build.VERSION.SDK) > 3) ? new WorkspaceListView(this, copy): new Android15WorkspaceListView(this, copy);    	
    }    
    /**
     * Used on app start-up to create the base list-view and used whenever the app 
     * is re-started (most likely, by OS) and when a user logs out and back in
     */
	@SuppressWarnings("unchecked")
	private void setupSavedFolderStack()
	{
		// Returns whatever the previous instance gave back from onRetainNonConfigurationInstance,
		// which is its folderListStack, or null when there was none.
		Vector<SugarSyncListView> v = (Vector<SugarSyncListView>) getLastNonConfigurationInstance();
		// An empty retained vector is treated like no saved state, so a fresh root list is built
		// and queried.
		if (v == null || v.size() == 0 )
		{	
			// if we have no saved instance, we need to create a new workspace
    		String rootName = getIntent().getStringExtra("com.sugarsync.sugarsync.intentparams.rootview");
	    	// Fresh roots are pushed with startQuery true so they begin loading. A rootview value
	    	// outside the three handled here pushes nothing.
	    	if (rootName == null)
				pushNewFolderList(getNewWorkspaceViewByAndroidVersion(), true);
	    	else if (rootName.equals("gallery"))
	    		pushNewFolderList(new RootGalleryListView(this, new BBCustomNonDSRecord("", true)), true);
	    	else if (rootName.equals("shared_folders"))
	    		pushNewFolderList(new ContactWithSharedFolderListView(this, new BBCustomNonDSRecord(WorkspaceListView.SHARED_FOLDER_ITEM_NAME, true)), true);
		}
		else
		{
			// we saved the stack and are re-creating it when the activity is re-created
			
			// MUST copy each view as it was paused so that it has any results that showed up while it was
			// paused (because notifyDataChanged wasn't called)
			
			for(int index = 0; index < v.size(); index++)
			{
				SugarSyncListView oldView = v.elementAt(index);
				SugarSyncListView copy;
				
				// Both workspace variants are rebuilt through the same API-level helper, so the
				// copy matches the running platform.
				if(oldView instanceof WorkspaceListView || oldView instanceof Android15WorkspaceListView )
					// on app re-start, we want a !NEW! copy of the
					// workspace with the same data
					copy = getCopyWorkspaceViewByAndroidVersion(oldView);
					
				// note the order: subclasses must be checked before their base classes
				else if (oldView instanceof ContactWithSharedAlbumListView)
					copy = new ContactWithSharedAlbumListView(this, oldView);
				else if (oldView instanceof ContactWithSharedFolderListView)
					copy = new ContactWithSharedFolderListView(this, oldView);
				else if (oldView instanceof RootGalleryListView)
					copy = new RootGalleryListView(this, oldView);
				else if (oldView instanceof GalleryListView)
					copy = new GalleryListView(this, oldView);
				else if (oldView instanceof RootFolderListView)
					copy = new RootFolderListView(this, oldView);
				else if (oldView instanceof RootSharedFolderListView)
					copy = new RootSharedFolderListView(this, oldView);
				else if (oldView instanceof SharedFolderListView)
					copy = new SharedFolderListView(this, oldView);
				else if (oldView instanceof RecentDocsListView)
					copy = new RecentDocsListView(this, oldView);
				else if (oldView instanceof ShortcutsListView)
					copy = new ShortcutsListView(this, oldView);
				else
					copy = new SugarSyncListView(this, oldView);
					
				// Copies are pushed bottom to top without a new query, since they carry the old
				// data. Each push makes the copy visible, so the last one pushed ends on screen.
				pushNewFolderList(copy, false);
				// The old view is cleaned up only after its copy was built from it.
				oldView.cleanup();
			}
			
        	// Emptying the retained vector means a later call with the same vector takes the
        	// fresh-root branch instead of copying again.
        	v.removeAllElements();
			// No query was started for the copies, so any spinner left showing is hidden.
			setProgressVisible(false);
		}
	}

	/**
	 * Retains the current folder list stack across configuration changes
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{  
		// The live Vector itself is returned, and setupSavedFolderStack in the next instance reads
		// it through getLastNonConfigurationInstance.
		return folderListStack;  
    }
	
	public void pushNewFolderList( SugarSyncListView f, boolean startQuery)
	{
		// The spinner is shown before the query starts, so a query that finishes at once can hide
		// it again.
		if( startQuery )
		{
			setProgressVisible(true);
			f.startQuery();
		}
		// Must be added before switchToNewView, which uses the stack size to decide whether the up
		// arrow shows.
		folderListStack.add(f);
		switchToNewView(f);
	}
	
	public void resetActivity()
	{
		// app just logged out & reset tells this activity that it should be
		// set back to a known clean state.
		int max = folderListStack.size();
		// The count is captured first because each pop shrinks the stack. Afterwards no list is
		// attached to mainView.
		for (int x = 0; x < max; x++)
		{
			popFolderList();
		}
	}
	public void resumeActivity()
	{
		// if our folder list stack is 0, we probably were killed and are now resuming
		// we want to re-convert our saved stack (from onRetainNonConfigurationInstance())
		// into our live folder stack
		if (folderListStack.size() == 0)
			setupSavedFolderStack();
	}
	
	public void popToRootFolder()
	{
		// Pops until one list remains. For example, a stack of 4 gets 3 pops, and a stack of 0 or
		// 1 is left alone.
		for( int i = folderListStack.size(); i > 1; i-- )
		{
			popFolderList();
		}
	}
	
	public void popFolderList()
	{
		// Expects a non-empty stack: on an empty Vector, elementAt(-1) throws
		// ArrayIndexOutOfBoundsException.
		SugarSyncListView f = folderListStack.elementAt(folderListStack.size()-1);

		// The popped list's query and page-label updates are stopped before it leaves the screen,
		// so it stops driving the shared label.
		f.closeQuery();	
		f.stopUpdatingPageLabel();
		f.willBePopped();
		
        setProgressVisible(false);
		
		folderListStack.removeElementAt(folderListStack.size()-1);
		
		// Clears the read-only flag that switchToNewView set when this list was shown.
		if (f.foreignFolderIsReadOnly())
			SugarSyncDataExchange.getInstance().setFolderReadOnly(false);
		
		// Shows the new top list, or detaches everything when the stack is now empty.
		if(folderListStack.size() > 0)
			switchToNewView(folderListStack.lastElement());
		else
			switchToNewView(null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.getInstance().debug("onActivityResult: " + requestCode + ", " + resultCode);
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the camera request is handled. keepCurrentTime is also called when the camera is
		// started in takePicture.
		if (requestCode == REQUEST_CODE_CAMERA) {
			ResumeWatcher.getInstance().keepCurrentTime();
			handleCameraResult(resultCode, intent);
		}
	}

	/**
     * Finds the latest picture in the media store; used when the camera app
     * did not write the image to the requested location.
     */
	private String getLatestSnapshotPath() {
		// Checks the external store for the newest image whose lowercased path contains /dcim/,
		// then the internal store with no filter, and keeps whichever has the later DATE_TAKEN.
		// For example, external 1000 and internal 900 returns the external path. It returns null
		// when neither store has a row.
		ContentResolver cr = getContentResolver();
		String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN};

		String where = String.format("lower(%s) LIKE ?", MediaStore.Images.Media.DATA);
		// The underscores each need at least one character, so the match requires something before
		// and after the /dcim/ segment.
		String[] whereArgs = {"_%/dcim/_%"};
		// The LIMIT rides inside the sort-order string, so each query returns at most the newest
		// row.
		String sortAndLimit = MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT 1";
		// Starting at 0 lets an internal row with a positive DATE_TAKEN win when the external
		// query found nothing.
		long lastTs = 0;
		String ret = null;

		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					proj, where, whereArgs, sortAndLimit);
		if (cursor.moveToFirst()) {
			lastTs = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
			ret = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
		}
		cursor.close();
		cursor = cr.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
					proj, null, null, sortAndLimit);
		if (cursor.moveToFirst()) {
			long ts = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
			if (ts > lastTs) {
				lastTs = ts;
				ret = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
			}
		}
		cursor.close();

		if (ret != null) {
			Logger.getInstance().debug("Latest snapshot: " + ret + ", modified: " + new Date(lastTs));
		} else {
			Logger.getInstance().debug("Not snapshots found");
		}
		return ret;
	}

	private void handleCameraResult(int result, Intent data) {
		// Only RESULT_OK uploads anything. Any other result leaves imageUri as set by takePicture.
		if (result == Activity.RESULT_OK) {
			ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {
				@Override
				public void run(ISugarSyncService service) {
					FlurryAgent.onEvent("TakePhoto");
					// imageUri is read inside the service callback. If this activity was recreated
					// while the camera was open, the field is restored from the saved instance state.
					String path = imageUri.getPath();
					Logger.getInstance().debug("Captured image: " + path);
					// Cleared once read, so the same capture is not handled twice through the
					// saved state.
					imageUri = null;
					// some camera apps ignore the EXTRA_OUTPUT value of the capture Intent
					if (!new File(path).exists()) {
						Logger.getInstance().warn("Camera activity ignored EXTRA_OUTPUT, fallback to latest snapshot");
						path = getLatestSnapshotPath();
					}
					if (path != null) {
						ArrayList<File> newPhotos = new ArrayList<File>();
						newPhotos.add(new File(path));
						// The captured photo is queued as a one-element list.
						CameraUploadRequestor.requestUploads(newPhotos);
					}
				}
			});
		}
	}

	private void switchToNewView(SugarSyncListView newF)
	{
		// The up arrow appears only when there is a parent list to return to, which means more
		// than one entry on the stack.
		upArrow.setVisibility(folderListStack.size() > 1 ? View.VISIBLE : View.INVISIBLE);
		
		if( curFilesList != null )
		{
			// The outgoing list is notified, loses context-menu registration and is detached, in
			// that order.
			curFilesList.willBeInvisible();
			unregisterForContextMenu(curFilesList);
			mainView.removeView(curFilesList);
			// Call this after the view is no longer referenced by the mainview
			curFilesList.isInvisible();
		}
		
		if( newF != null )
		{
			// important!  if we have a new list, set the current list
			// so that calls during creation know what's going on!
			curFilesList = newF;
						
			// Weight 1.0 with fill_parent in both directions lets the list take the remaining
			// space.
			ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
			
			// let the new list fill the available space
			curFilesList.setLayoutParams(lp);
	
			// no context menu for the workspace lists
			if( !(curFilesList instanceof WorkspaceListView ) &&
				!(curFilesList instanceof Android15WorkspaceListView ))
					registerForContextMenu(curFilesList);
			
			// Hidden on every switch. The new list shows it again through setEmptyListText if it
			// has no items.
			emptyListText.setVisibility( View.INVISIBLE );
			
			curFilesList.willBeVisible();
			
			// The flag is raised while a read-only foreign folder is on screen, and popFolderList
			// lowers it when that list is popped.
			if (curFilesList.foreignFolderIsReadOnly())
				SugarSyncDataExchange.getInstance().setFolderReadOnly(true);
		
			// must be called after we set the current list pointer so that if hasFocus gets
			// called immediately the page label update works
			mainView.addView(curFilesList, 0);
	
			curFilesList.requestFocus();
			
			// Ends with a data refresh posted to the UI thread, so the list draws current contents
			// once attached.
			updateDataSet();
		}
	}
	
	/**
	 * handleFolderBack
	 * Handle moving back through previous folders; at the root, minimize the app
	 */
	private void handleFolderBack()
	{
		// The spinner is hidden first in both branches. At the root, the query is closed and the
		// whole app is minimized instead of finishing this activity.
		setProgressVisible(false);
		
		// at the root list, minimize the app; otherwise go up one folder
		if (folderListStack.size() <= 1)
		{
			curFilesList.closeQuery();
			SugarSyncDataExchange.getInstance().getMainTabActivity().minimizeApp();
		}
		else
			popFolderList();
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean handled = false;
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	handleFolderBack();
	        	handled = true;
	            break;
	    }
	    // Only Back is consumed. Every other key goes to the default handling.
	    return (handled) ? true : super.onKeyDown(keyCode, event);
	}
	
	public void closeActivity(int code)
	{
		// The code is passed through unchanged to the main tab activity, which decides what to do
		// with it.
		SugarSyncDataExchange.getInstance().getMainTabActivity().closeActivity(code);
	}
	
    private void uploadLocalFile()
    {
        // The upload target goes through the shared data exchange rather than intent extras. It is
        // null when the current list cannot take uploads, or when the read-only flag is set and
        // the list has a user path.
        Intent i = new Intent(this, FileBrowser.class);        
        BBRecord target = curFilesList.getRecord();
	    if (!curFilesList.folderIsValidUploadTarget() || (SugarSyncDataExchange.getInstance().getFolderReadOnly() && (curFilesList.getUserPath() != null)))
	    	target = null;
	    SugarSyncDataExchange.getInstance().setRecord(target);
	    i.putExtra("com.sugarsync.sugarsync.intentparams.fast_upload", Boolean.TRUE);
        startActivity(i);
    }
    
    /**
     * Set in takePicture, saved in onSaveInstanceState, restored in onCreate and cleared in
     * handleCameraResult once read.
     */
    private Uri imageUri;					// used to hold the image as it is taken from a camera
    /**
     * Start the Camera from our app by using the native photo-taking Intent
     */
    private void takePicture()
    {    	
    	Logger.getInstance().debug("Starting native camera for snapshot");
        Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
		
		final SimpleDateFormat sdf = new SimpleDateFormat();
		// The pattern uses an unpadded 12-hour h plus an am/pm marker, so the file name keeps
		// morning and afternoon captures apart.
		sdf.applyPattern("yyyyMMddhmmssaa");
        String imagePath = "/sdcard/.sugarsync/camera/aIMG_" + sdf.format(new Date()) + ".jpg";
        
	    imageUri = Uri.fromFile(new File(imagePath));
        // EXTRA_OUTPUT asks the camera app to write here. handleCameraResult falls back to the
        // media store when the file does not appear.
        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(i, REQUEST_CODE_CAMERA);
        ResumeWatcher.getInstance().keepCurrentTime();
    }
    
    private MenuItem addActionToMenu(Menu menu, final Action action)
    {
    	   // All items share group 0 and order 0, so they appear in the order added. The item id
    	   // is the action id, which lets onPrepareOptionsMenu remove secondary items by id.
    	   return menu.add(0, action.getId(), 0, action.getText())
    						.setIcon(action.getIcon())
			    			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		    					public boolean onMenuItemClick(MenuItem item) {
		    						handleSystemAction(action);
		    						return true;
		    					}
		    			});    	
    }
    
    private void viewThumbnails()
    {
    	curFilesList.viewThumbs();
    }        
    
    private void showFileTransfer()
    {
    	// Show the transfer status screen
    	Intent i = new Intent( this, FileTransferTab.class);
    	startActivity(i);
    }
    
    private void showPlayer()
    {
    	Intent i = new Intent(this, SugarSyncMediaPlayer.class);
    	SugarSyncDataExchange.getInstance().setRecord(null);
    	startActivity(i);
    }
    
    // called only first time menu is shown
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Adds the five primary actions created in onCreate. Since onCreateOptionsMenu runs only
    	// once, these stay fixed.
    	for (int idx = 0; idx < 5; idx++)
    		addActionToMenu(menu, primaryActions.get(idx));
        return true;
    }
    
    // called every time menu is about to be shown
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Secondary items are removed each time so their availability is rechecked before every
    	// display.
    	for (Action a : secondaryActions)
    		menu.removeItem(a.getId());
    	
    	int index = 0;
    	// step 1:  add optional menu items that can (still) be shown
    	while ((index < secondaryActions.size()) && (menu.size() < 6))
    	{
    		Action a = secondaryActions.get(index);
    		if (isActionAvailable(a))
    			addActionToMenu(menu, a);
    		index++;
    	}
    	
    	// step 2: add all optional menu items & existing other items to our popup dialog
    	ArrayList<Action> all = new ArrayList<Action>();
     	// Starts where step 1 stopped, so only actions never examined there can reach the dialog.
     	// An unavailable action already skipped is not added.
     	for (int idx = index; idx < secondaryActions.size(); idx++)
    	{
     		Action a = secondaryActions.get(idx);
     		if (isActionAvailable(a))
     			all.add(a);
    	}
     	
     	all.addAll(otherActions);
     	// About is always the first row of the dialog, ahead of the secondary and other actions.
     	all.add(0, new Action(MENU_ACTION_ABOUT, getString(R.string.menu_about), null));
     	
     	// Rebuilt on every prepare so the dialog matches the current availability.
     	actionAdapter.clear();
     	for (Action a : all)
     		actionAdapter.add(a);

     	return true;
    }
    
    private boolean isActionAvailable(Action action)
    {
    	// Only three ids are conditional: the player needs an active playlist, the transfer screen
    	// needs a pending download or upload, and thumbnails need a JPG in the current list. Every
    	// other action is available.
    	boolean isAvailable = true;
    	
    	int id = action.getId();
		if (id == MENU_ACTION_MEDIA_PLAYER)
		{
			 isAvailable = StreamingAudioManager.getInstance().getInPlaylist();
		}
		else if (id == MENU_ACTION_FILE_TRANSFER)
		{
			DownloadQueueManager dqm = DownloadQueueManager.getInstance();
			isAvailable = !dqm.getAllPendingDownloads().isEmpty() || !dqm.getAllPendingUploads().isEmpty();
		}
		else if (id == MENU_ACTION_THUMBS)
		{
			isAvailable = curFilesList.hasJPG();
		}
		return isAvailable;
    }
    
    private void doClearCache()
    {
        // Not cancelable, so the user waits until the background clear finishes.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setMessage(getString(R.string.FileListView_clear_cache_progress));
        pd.setCancelable(false);    
              		
    	ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {	
			@Override
			public void run(final ISugarSyncService service) {
                // The three caches are cleared in doInBackground, off the UI thread. onPostExecute
                // then dismisses the dialog and confirms with a toast.
                AsyncTask<Void, Void, Void> clearTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						pd.show();
					}
					@Override
    				protected Void doInBackground(Void... params) {
						AndroidApp.getInstance().getFileCache().clear();
						service.getSessionManager().getSession().clearCaches();
						DBManager.getInstance().clearContactRecordCache();						
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						pd.dismiss();
						Toast.makeText(AndroidApp.getApplicationContext(), 
										getString(R.string.FileListView_cache_cleared), Toast.LENGTH_SHORT).show();
					}
                };
                clearTask.execute((Void) null);
			}
		});
    }
    
    private void handleSystemAction(Action action)
    {
        // Called by menu items and by the system dialog with an adapter entry, so it must handle
        // ids from every action list. An id without a case does nothing.
        int id = action.getId();
        switch(id)
        {
            case MENU_ACTION_INTRO_GAME:
            {
            	Intent i = new Intent(this, GettingStartedGame.class);
            	startActivity(i);
            	break;
            }

            case MENU_ACTION_TAKE_PIC:
            	takePicture();
            	break;

            case MENU_ACTION_UPLOAD_FILE:
                uploadLocalFile();
                break;

            case MENU_ACTION_THUMBS:
            	viewThumbnails();
                break;

            case MENU_ACTION_COPY_LOG:
            {
            	// mkdirs creates the fixed log directory if needed. The message shows its path
            	// with the sdcard root renamed, and a nonzero copyLog result swaps in the failure
            	// text.
            	File logDir = new File("/sdcard/My SugarSync Folders//logs");
            	logDir.mkdirs();
            	String template = getString(R.string.FileListView_log_copy);
            	String msg = MessageFormat.format(template, getDisplayNameForLocalFile(logDir.getAbsolutePath()));
            	if (Logger.getInstance().copyLog(logDir.getAbsolutePath()) != 0)
            		msg = getString(R.string.copy_failed);
				MiscUtil.showSimpleOKAlertDialog(FileListView.this, msg);
                break;
            }

            case MENU_ACTION_CLEAR_CACHE:
                doClearCache();
                break;

            case MENU_ACTION_SYNC_FOLDERS:
            {
            	Intent i = new Intent(FileListView.this, ManageSyncFolders.class);
            	startActivity(i);
            	break;
            }
             
            case MENU_ACTION_ABOUT:
            {
				String template = getString(R.string.FileListView_about);
				MiscUtil.showSimpleOKAlertDialog(FileListView.this, MessageFormat.format(template, AndroidApp.getInstance().getAppVersion()));
                break;
            }
            
            case MENU_ACTION_HELP:
            	showHelp();
            	break;
            	
            case MENU_ACTION_LOGOUT:
				closeActivity(2);            	
            	break;

            case MENU_ACTION_QUIT:
				closeActivity(4);  
				break;
				
            case MENU_ACTION_SYSTEM:
            {
            	// The dialog lists actionAdapter as last filled by onPrepareOptionsMenu. Picking a
            	// row re-enters this method with that Action.
            	AlertDialog.Builder adb = new AlertDialog.Builder(this);
            	adb.setAdapter(actionAdapter, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int index) {
				    	handleSystemAction(actionAdapter.getItem(index));
				    }
				});
            	Dialog dlg = adb.create();
            	dlg.setOwnerActivity(this);
            	dlg.show();
            	break;
            }
            
            case MENU_ACTION_MEDIA_PLAYER:            	
            	showPlayer();
            	break;
            	
            case MENU_ACTION_FILE_TRANSFER:
            	showFileTransfer();            	
            	break;

            case MENU_ACTION_SETTINGS:
            	showSettings();
            	break;
        }
    }
    
    
    // make sure users can't sync their root workspace
	private boolean isSyncableFolder(BBRecord rec)
	{
		// True only for a non-null folder record that is not the workspace, while the current list
		// has no user path.
		return (rec != null && rec instanceof BBFolderRecord &&
				!rec.isWorkspace() &&
				(curFilesList.getUserPath() == null));
	}
	
	private boolean isSyncableFile(BBRecord fileRec, String savedFilePath)
	{
		// A file qualifies when it has no saved local path yet, or when it is a standalone file
		// sync record.
		return ((fileRec instanceof BBFileRecord) && 
				(savedFilePath == null || SyncUtil.isStandaloneFileSyncRecord(fileRec)));
	}


	
    public void startSync(BBRecord selected)
    {
    	// The local path is looked up for the record's path. A database error is logged and the
    	// sync is not started.
    	String filePath;
		try {
			DBManager dbm = DBManager.getInstance();
			filePath = dbm.queryForPath(selected.getPath());
		} catch (DBException dbe) {
			Logger.getInstance().error("FileListView.startSync(): database error", dbe);
			return;
		}
	
		String msg = null;
		// A record with no local path yet gets a first-sync message naming the local sync root. An
		// already-synced record passes a null message.
		if (filePath == null)
		{
			String template = getString(selected.isFolder() ? R.string.FileListView_sync_folder : R.string.FileListView_sync_file);
			msg = MessageFormat.format(template, "My SugarSync Folders");
		}
	
		// this call assumes that all validation (such as is sync-able folder/file) has already been performed!
		SyncUtil.syncFileOrFolder(
			selected, selected.toString(), null, this,
			TransferListenerDispatcher.getInstance(),
			msg);
    }
    
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The long-pressed record is read from the current list's adapter at the menu's position.
        final BBRecord selected = (BBRecord) curFilesList.getAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
    	    	
    	// Nothing at all is added for a non-folder custom record inside the shortcuts list.
    	if (!(curFilesList instanceof ShortcutsListView && (selected instanceof BBCustomNonDSRecord) && (!selected.isFolder())))
    	{    	
			// Every item uses id 0, so each is told apart only by its own click listener.
			menu.add(0, 0, 0, R.string.menu_open).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// The position is read again from the clicked item's menu info rather than
					// from the outer menuInfo.
					AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					curFilesList.makeSelection(menuInfo.position);
					return true;
				}
			});
		    
            if (!selected.isFolder())            
            {
            	menu.add(0, 0, 0, R.string.menu_send).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
				    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					    curFilesList.sendFile(menuInfo.position);
					    return true;
					}
				});            
			} 
			else if (selected instanceof BBFolderRecord)
			{	
				String template = getString(R.string.menu_share);
				String msg = MessageFormat.format(template, selected.toString());
				MenuItem mi = menu.add(0, 0, 0, msg)
                   .setIcon(android.R.drawable.ic_menu_share)
                   .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							Intent i = new Intent(FileListView.this, ShareFolder.class);
							SugarSyncDataExchange.getInstance().setRecord(selected);
							startActivity(i);
							return true;
						}
					});
				// The share item starts hidden and is shown only when the list allows sharing. Its
				// title then reads add-to-share if the folder is already shared.
				mi.setVisible(false);
				if (curFilesList.allowsSharing())
				{
					msg = ((BBFolderRecord)selected).isShared() ? 
							getString(R.string.menu_add_to_share) : getString(R.string.menu_share);
					msg = MessageFormat.format(msg, selected.toString());
					mi.setTitle(msg);
					mi.setVisible(true);
				}
			}
			
		// A shortcut item appears only when the record is not already a shortcut.
		if (tabIndex == 0 && !(curFilesList instanceof ShortcutsListView) &&			// shortcuts only on the first tab and not inside the shortcuts list
				!ShortcutsManager.Instance().isExists(selected) ) {
			menu.add(0, 0, 0,  R.string.menu_shortcut).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					ShortcutsManager.Instance()
					.addShorcut(selected, SugarSyncDataExchange.getInstance().getCurrentListActivity());
					return true;
				}
			});
		}
			
		if (curFilesList instanceof ShortcutsListView)
		{
			menu.add(0, 0, 0, R.string.menu_shortcut_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					((ShortcutsListView)	curFilesList).deleteShortcut(selected);
					
					return true;
				}
			});
		}
        
       // Sync items are appended last, below the items above.
       addSyncMenus(menu, selected);
    	}
    }
    
    /**
     * Add the sync menu item to the selection menu
     * @param menu
     * @param selected
     */
    private void addSyncMenus(Menu menu, final BBRecord selected)
    {
    	// get the path for the current record; if it's already synced, it will be the same as the filesystem path. 
    	// If it's null, it's not being synced yet    	
    	String savedPath = null;
		// A database failure leaves savedPath null, so the record is then treated as not yet
		// synced.
		try {
			savedPath = DBManager.getInstance().queryForPath(selected.getPath());
		} catch (DBException dbe) {
			dbe.printStackTrace();
		}
			
    	boolean addSyncItems;
    	
    	if (selected.isFolder())
    		addSyncItems = isSyncableFolder(selected);
    	else
    		addSyncItems = isSyncableFile(selected, savedPath);
    	
    	if (addSyncItems)
    	{
    		// A record being synced gets only a stop item. Otherwise it gets sync or resync,
    		// depending on savedPath, plus a possible unsync item.
    		if (!DownloadQueueManager.getInstance().folderIsBeingSynced(selected))
    		{
    			// not being synced right now; offer sync or resync depending on the saved path
    			String menuStr;
    			if (savedPath == null)
    				menuStr = getString(R.string.menu_sync_to_device);
    			else
    				menuStr = getString(R.string.menu_resync_with_sugarsync);
    				
				menu.add(0, 0, 0, menuStr)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							startSync(selected);
			    			return true;
						}
					});
				
				//if savedPath is not null, it's been linked; check if parent linked
				// if no saved parent, add unlink ability to folder context menu
    			try {
					addUnsyncItem(menu,selected, savedPath);
				} catch (DBException dbe) {
					Logger.getInstance().debug("Failed to get saved parent path", dbe);
				}
    		}
			else
			{
	    		menu.add(0, 0, 0, R.string.menu_stop_sync).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						DownloadQueueManager.getInstance().stopSync(selected, true);
	    				return true;
					}
					
	    		});
			}    		
    	}
    	
    }
    
    private void addUnsyncItem(Menu menu, final BBRecord selected, final String savedPath) throws DBException
    {
		// Only synced records that are not standalone file sync records qualify.
		if (savedPath != null && (!SyncUtil.isStandaloneFileSyncRecord(selected) ))
		{
			String parentPath = null;
			if(selected!= null)
				parentPath = RecordUtil.getParentFolderDsid(selected.getRec());
			
			// Offered only when the record has no parent id or the parent has no saved path, so it
			// appears on the topmost synced folder and not on its subfolders.
			if (parentPath == null || DBManager.getInstance().queryForPath(parentPath) == null)
			{
				menu.add(0, 0, 0,  R.string.menu_unsync_folder).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) 
					{
						MiscUtil.showYesNoAlertDialog (
								FileListView.this,
		     					ManageSyncFolders.getUnsyncStr(selected.toString()),
				    			new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// On confirmation the saved local path is unsynced and the
										// list is redrawn to reflect the change.
										SyncUtil.unsyncFolder(savedPath);
										curFilesList.invalidateViews();
									}
								},									
				    			new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						return true;
					}
				});
			}
		}
    }
		
	public void updateDataSet()
	{
		// Posted to the UI thread. curFilesList is read when the runnable runs, not when it is
		// posted.
		runOnUiThread(new Runnable() {
			public void run() {								
				curFilesList.notifyDataChanged();														
			}
		});
	}
	
	private String getDisplayNameForLocalFile(String filename)
	{
		// show the sdcard root under the phone's display name
		return filename.replaceFirst("/sdcard/", "/" + WorkspaceListView.getPhoneName() + "/");
	}
	
	private void showSettings()
	{
    	// The settings screen opens only after the service bind callback runs, and the start is
    	// posted to the UI thread.
    	ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {                          
			@Override
			public void run(final ISugarSyncService service) {
				runOnUiThread(new Runnable() {							
					@Override						
					public void run() {
		    	    	Intent i = new Intent( FileListView.this, SystemPreferences.class);
		    	    	startActivity(i);
					}									
				});
			}
		});
	}
	
	private void showHelp() {
		Intent i = new Intent(this, HelpActivity.class);
		startActivity(i);
	}

}
