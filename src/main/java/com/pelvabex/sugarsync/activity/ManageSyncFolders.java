/*
 * Lists the root sync folders stored in the database and lets the user long-press a row to see its
 * details or to stop syncing it. onCreate sets up a custom adapter, fills it through
 * addSyncedFolders, and hooks the list to a context menu. The unsync path calls SyncUtil, then
 * clears and refills the adapter so the rows match the database again. getViewForOneRow builds
 * each row by hand as an icon plus the folder name. onPause and onResume stop and start the
 * connecting overlay and pass pause and resume events to the ResumeWatcher singleton.
 */
package com.pelvabex.sugarsync.activity;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.storage.uri.UriFile;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.sugarsync.ConnectingOverlay;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.ResumeWatcher;
import com.pelvabex.sugarsync.folders.SugarSyncListView;

import java.io.File;
import java.text.MessageFormat;
import java.util.Vector;

public class ManageSyncFolders extends ListActivity {
// ----------------------------------------
//  Instance variables
// ----------------------------------------
    /** 
     * The adapter for the list of sync folders.
     */
    private ArrayAdapter <File> adapter;
    
    /** 
     * Overlay to use to show a connecting message when necessary.
     */
    private ConnectingOverlay overlay;
    
// ----------------------------------------
//  Public instance methods
// ----------------------------------------
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The content view must be set before findViewById is used below, or the lookup of the
        // empty view would return null.
        setContentView( R.layout.managesyncfolders );
        setTitle( R.string.menu_manage_sync_folders_title );
        
        /* Create the adapter for the list view. */
        adapter = new ArrayAdapter <File> (this, android.R.layout.simple_list_item_1)
        {
    		// getView is overridden so rows come from getViewForOneRow; the simple_list_item_1
    		// layout passed to the constructor is never used to draw a row.
    		@Override
    		public View getView( int position, View convertView, ViewGroup parent )
    		{
    			return getViewForOneRow( position, convertView );
    		}
        };  
        setListAdapter( adapter );        
        
        ListView listView = getListView();
        // The empty view appears whenever the adapter holds no folders, for example when the
        // database read in addSyncedFolders fails.
        listView.setEmptyView( findViewById( R.id.empty ) );
        
        /* Listen for the rows being long pressed. */
        registerForContextMenu( getListView() );
        
        /* Get all of the sync folders and add them to the list. */
        addSyncedFolders();
        
        // onResume runs after onCreate and calls start on the overlay, so the overlay must already
        // exist by the end of onCreate.
        overlay = new ConnectingOverlay( this );
    }
    
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo )
	{
		// Both menu items use id 0, so each one is handled by its own click listener rather than
		// by an item-id switch.
		MenuItem item = menu.add( 0, 0, 0, R.string.menu_details );
		item.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick( MenuItem item )
			{
				AdapterView.AdapterContextMenuInfo menuInfo =
					(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				// menuInfo.position indexes the adapter, so it only points to the right folder if
				// the list was not rebuilt between the long press and the click.
				File folder = adapter.getItem( menuInfo.position );

				String bodyStr = getString( R.string.ManageSyncFolders_details );
				String devicePathStr = getString( R.string.ManageSyncFolders_device_path );

				MiscUtil.showSimpleOKAlertDialog( ManageSyncFolders.this,
					MessageFormat.format( bodyStr, folder.getName() ),
					devicePathStr + folder.getAbsolutePath() );
				return( true );
			}
		} );
		item = menu.add( 0, 0, 0, R.string.menu_unsync_folder );
		item.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick( MenuItem item )
			{
				AdapterView.AdapterContextMenuInfo menuInfo =
					(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				handleUnsync( adapter.getItem( menuInfo.position ) );
				return( true );
			}
			
		} );
	}

	/**
	 * Uses the application context, so callers can build the confirmation text without an
	 * activity; the folder name fills the string's MessageFormat placeholder.
	 */
	public static String getUnsyncStr( String folderName )
	{
		String bodyStr = AndroidApp.getApplicationContext()
			.getString( R.string.ManageSyncFolders_unsync );
		bodyStr = MessageFormat.format( bodyStr, new Object[]{folderName} );
		return( bodyStr );
	}
    
	private void handleUnsync( final File folder )
	{
		String bodyStr = getUnsyncStr( folder.getName() );

		MiscUtil.showYesNoAlertDialog( this, bodyStr,
			new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					dialog.dismiss();
					// The folder is passed as a UriFile built from its absolute path with a
					// trailing slash; only a Yes answer reaches this listener.
					SyncUtil.unsyncFolder( new UriFile( folder.getAbsolutePath() + "/", true ), false );
					// Clearing first is required because addSyncedFolders only appends; without it
					// the remaining folders would be listed twice.
					adapter.clear();
					addSyncedFolders();
				}				
			},
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}
		);
	}
	
    /**
     * Iterate over all of the synced folders in the database and
     * add them to the adapter, if it is valid.
     */
    private void addSyncedFolders()
    {
        try 
        {
            // The whole vector is also passed to validRootSyncFolder, so each path is judged
            // against all the others, and only accepted paths become rows.
            Vector <String> folders = DBManager.getInstance().getAllSyncedFolders();
            for ( String folderPath : folders )
            {
            	if ( SyncUtil.validRootSyncFolder( folderPath, folders ) )
            		adapter.add( new File( folderPath ) );
            }
        } 
        catch ( com.pelvabex.app.android.DBException dbe ) 
        {
            /* Shouldn't happen, but if it does, the list will be empty. */
            dbe.printStackTrace();
        }
    }
	
    private View getViewForOneRow( int position, View convertView )
    {
    	/*
    	 * View will be: <icon><name> or:
    	 * [synced icon] [file name spanning rest of row]
    	 */
    	Display d = getWindowManager().getDefaultDisplay();
    	int displayWidth = d.getWidth();
    	final int imageDimension = 75;
    	// widthOffset starts at the icon's 75 pixels; viewID gives the children ids 1 and 2, so
    	// the name's RIGHT_OF rule can refer to the icon.
    	int widthOffset = imageDimension, viewID = 1;
    	
        RelativeLayout newView;

        if (convertView == null)
            newView = new RelativeLayout(this);
        else
        {
            newView = (RelativeLayout) convertView;
            // A recycled row still holds the previous children, and they are rebuilt on every
            // call, so they are removed to stop views from piling up.
            newView.removeAllViews();
        }
        newView.setLayoutParams( new AbsListView.LayoutParams( 
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );
        File folder = adapter.getItem( position );

        /* Add synced folder icon */
        ImageView syncIcon = new ImageView(this);
        syncIcon.setId( viewID++ );
        syncIcon.setImageResource( R.drawable.synced_folder );
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( 
            imageDimension, imageDimension );
        params.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
        params.addRule( RelativeLayout.CENTER_VERTICAL );
        params.setMargins( 4, 0, 0, 0 );
        syncIcon.setLayoutParams( params );
        newView.addView( syncIcon );
        // The icon's reported width is added to the offset; on a view that has not been laid out
        // yet, this value may be 0.
        widthOffset += syncIcon.getWidth();
        
        /* Add folder name */
        TextView tv = new TextView(this);
        tv.setId(viewID++);        
        tv.setSingleLine(true);
		tv.setTextColor( Color.BLACK );
        tv.setText( folder.getName() );
        // Because the text is limited to one line, a long folder name is cut at the end with an
        // ellipsis instead of wrapping.
        tv.setEllipsize( TextUtils.TruncateAt.END );
        tv.setTextSize( 24 );
        // The name's width is the display width minus the offset. For example, on a 480-pixel
        // display with the icon reporting width 0, the name gets 480 − 75 = 405 pixels.
        params = new RelativeLayout.LayoutParams( displayWidth - widthOffset, 
            ViewGroup.LayoutParams.WRAP_CONTENT );
        params.setMargins( 4, 4, 4, 4 );
        params.addRule( RelativeLayout.CENTER_VERTICAL );
        params.addRule( RelativeLayout.RIGHT_OF, syncIcon.getId() );
        tv.setLayoutParams( params );
        newView.addView( tv );

        return( newView );
    }
    
    @Override
    protected void onPause() 
	{
    	super.onPause();    	
        overlay.stop();
        // Records the pause time in the ResumeWatcher singleton; onResume passes this activity to
        // the same singleton's handleResume.
        ResumeWatcher.getInstance().keepCurrentTime();
    }
    
    @Override
    protected void onResume() 
	{
        super.onResume();
        overlay.start();
        ResumeWatcher.getInstance().handleResume( this );
    }
}
