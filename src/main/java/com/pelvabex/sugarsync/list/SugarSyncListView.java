/*
 * Shows one folder's records as a list inside the activity's view stack, and turns taps, long
 * presses, context menus and bottom-bar buttons into element-handler actions. The constructor
 * builds the paged adapter and sort selector, and builds a query handler when the record is
 * non-null. setPrevious starts the query, and its listener feeds each accepted cursor entry
 * through updateAvailable into the adapter. attach binds the adapter, click listeners, bottom menu
 * and observers to the activity. detach and destroy undo that work, and detach nulls
 * parentActivity and stacksManager, so UI paths that use those fields expect an attached view.
 */
package com.pelvabex.sugarsync.list;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.TestBridgeInterface;
import com.pelvabex.app.android.handler.PagedAdapter;
import com.pelvabex.app.android.handler.PagedAdapterListener;
import com.pelvabex.app.android.sync.SyncController;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.android.util.AndroidExtensionUtil;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.handler.QueryResultListener;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.ManagedDownloader;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Path;
import com.pelvabex.net.Cursor;
import com.pelvabex.sugarsync.MenuContextAction;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.ShortcutsManager;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.handlers.ShareButtonController;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;
import com.pelvabex.sugarsync.handlers.MultiSelect;
import com.pelvabex.sugarsync.elementhandler.UnsyncHandler;
import com.pelvabex.sugarsync.single.IExportFileCache;
import com.pelvabex.sugarsync.single.Single;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.InfoBarHandler;
import com.pelvabex.sugarsync.view.LayoutUtils;
import com.pelvabex.sugarsync.view.SortSelector;
import com.pelvabex.sugarsync.view.ViewStacks;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Vector;

/**
 * One instance backs one stack entry. Opening a folder pushes a new instance for it, and that
 * instance inherits the foreign flag, the user path and, for foreign lists, the edit rights.
 */
public class SugarSyncListView implements PagedAdapterListener,
		MenuItem2.MenuCallbacks, ViewStacks.ViewEntry, BottomMenu.BottomMenuHandler, SortSelector.Listener,
		ElementHandlerFactory.ElementsAcceptor, IExportFileCache.ControlFileChangeObserver {
	protected String title;
	/**
	 * Copied into every child list that makeSelection opens and passed to the query handler.
	 * foreignFolderIsReadOnly returns false while this is null.
	 */
	protected String userPath;
	/**
	 * Null until attach calls setupContainer. While it is null, shouldUpdateViewForPosition
	 * returns false and onFileHasModified does nothing.
	 */
	protected AbsListView container;
	protected MainActivity parentActivity;
	protected int thumbSize;
	protected PagedAdapter filesAdapter;
	protected ViewStacks stacksManager;
	protected int titleResId;
	/**
	 * Holds one of the EMPTY_LIST_* values. It starts as EMPTY_LIST_UNDEFINED, so the first real
	 * update counts as a change and reaches onEmptyListStateChanged.
	 */
	protected int emptyList;
	/**
	 * detach saves the first visible position here and configureContainer scrolls back to it. The
	 * value -1 means nothing has been saved yet.
	 */
	protected int lastSelection;
	/**
	 * Set to true by updatesComplete and never reset here. isUpdating treats a list with a handler
	 * as busy until it is true.
	 */
	protected boolean queryCompleteFlag;
	/**
	 * Null when the list was built for a null record. Most callers check for null, but setUserPath
	 * and addQueryListener use it directly.
	 */
	protected SugarSyncListViewHandler handler;
	int counter;
	/**
	 * The constructor sets this to true only for folder records. Foreign child lists have it
	 * overwritten by setupCanEditContent, and per-record checks go through
	 * canEditContent(BBRecord).
	 */
	protected boolean canEditContent;
	protected Single root;
	/**
	 * Created only for folder records. While its header is added to the list, row positions are
	 * one ahead of adapter indexes.
	 */
	protected InfoBarHandler infoBarHandler;
	private SortSelector sortSelector;
	
    private boolean isForeign;
    
    public static final int ACTION_ICON_BUFFER = 75;
    
    /**
     * Values for emptyList. Only EMPTY_LIST_HAS_ENTRIES enables the sort and select buttons, and
     * only EMPTY_LIST_EMPTY shows the empty-state panel.
     */
    public static final int EMPTY_LIST_UNDEFINED 		= 0;
    public static final int EMPTY_LIST_EMPTY 			= 1;
    public static final int EMPTY_LIST_HAS_ENTRIES 		= 2;
    
    public static final int LIST_THUMB_LAYOUT_SIZE = 70;
    
    /**
     * Context and quick action ids. They are shared by loadChildren, obtainHandler, executeAction
     * and the SugarAction constructor, so a new id needs a case in each of these.
     */
    public static final int SUGAR_OPEN_ID 				= 100;
	public static final int SUGAR_SHARE_ID 				= 105;
	public static final int SUGAR_SYNC_ID 				= 110;
	public static final int SUGAR_RESYNC_ID 			= 115;
	public static final int SUGAR_STOP_SYNC_ID 			= 120;
	public static final int SUGAR_UNSYNC_ID 			= 125;
	public static final int SUGAR_SHORTCUT_ID 			= 130;
	public static final int SUGAR_COPY_ID 				= 135;
	public static final int SUGAR_MOVE_ID 				= 140;
	public static final int SUGAR_DELETE_ID 			= 145;
	public static final int SUGAR_DETAILS_ID 			= 155;
	public static final int SUGAR_EXPORT_ID 			= 160;
	public static final int SUGAR_RENAME_ID 			= 165;
	
	/**
	 * Bottom-bar action ids. setupBottomMenu adds them and onBottomAction dispatches on them;
	 * FILTER_BOTTOM_ID and REFRESH_BOTTOM_ID get no case in onBottomAction.
	 */
	public static final int UPLOAD_BOTTOM_ID 			= 201;
	public static final int NEW_BOTTOM_ID 				= 202;
	public static final int SORT_BOTTOM_ID 				= 300;
	public static final int FILTER_BOTTOM_ID 			= 301;
	public static final int EDIT_BOTTOM_ID 				= 302;
	
	public static final int REFRESH_BOTTOM_ID 			= 303;
	
	/**
	 * Results of canSyncRecord. SYNC_OK is zero and every refusal is negative. loadChildren turns
	 * SYNC_IN_PROGRESS, SYNC_ALREADY_SYNCED and SYNC_OK into menu entries and adds no sync entry
	 * for the other codes.
	 */
	public static final int SYNC_UNKNOWN_TYPE 			= -1;
	public static final int SYNC_OK 					=  0;
	public static final int SYNC_EXCEPTION 				= -2;
	public static final int SYNC_PARENT_SYNCED 			= -3;
	public static final int SYNC_RECORD_IS_WORKSPACE	= -4;
	public static final int SYNC_COULD_NOT_EDIT_CONTENT	= -5;
	public static final int SYNC_IN_PROGRESS 			= -6;
	public static final int SYNC_ALREADY_SYNCED 		= -7;
	public static final int SYNC_PARENT_IN_SYNC 		= -8;
	
	public SugarSyncListView(BBRecord rec) {
		this(rec, false);
	}
	
	/**
	 * Order matters here: root is read before setup, and setup runs before the handler exists.
	 * Overridden setup, createPagedAdapter or createSortSelector methods therefore run during
	 * construction, before any subclass field initialisers, and they must not rely on handler. A
	 * null record gives a list with no handler and no query, whose title comes from titleResId.
	 */
	public SugarSyncListView(final BBRecord rec, boolean isForeign) {
		super();
		userPath = null;
		lastSelection = -1;
		queryCompleteFlag = false;
		counter = 1;
		root = getRoot();
		setup(rec);
		if(rec != null) {
			handler = new SugarSyncListViewHandler(rec);
		}
		
		this.isForeign = isForeign;
		// Evaluates to true only for a BBFolderRecord; a null record or a file record gives false.
		canEditContent = rec == null || !(rec instanceof BBFolderRecord) ? false : true;
		
		if (rec != null && rec instanceof BBFolderRecord) {
			infoBarHandler = new InfoBarHandler(rec.getPath(), root);
		}
    }

	/**
	 * Detaches the adapter's listener. destroy calls this both when the view is being recreated
	 * and when it is not.
	 */
	public void cleanup() {
		filesAdapter.clearListener();
	}
	
	public PagedAdapter getPagedAdapter()
	{
		return this.filesAdapter;
	}
	
	public SortSelector getSortSelector()
	{
		return this.sortSelector;
	}
	
	/**
	 * Build.VERSION.SDK is the API level as a string. For example, "4" parses to 4, which is above
	 * 3, so the rule is CENTER_VERTICAL; levels 3 and below get ALIGN_PARENT_BOTTOM.
	 */
	public static int getCenterVerticalForPlatform() {
		return Integer.parseInt(Build.VERSION.SDK) > 3 ? RelativeLayout.CENTER_VERTICAL :  RelativeLayout.ALIGN_PARENT_BOTTOM; 
	}
	
	/**
	 * Subclasses can override this to use a different Single. The constructor calls it before
	 * setup.
	 */
	protected Single getRoot() {
		return Single.single;
	}
	
	/**
	 * Resets the per-view state and builds the adapter. When the record has a path, it also
	 * registers this list as the element acceptor for that path, and destroy removes that
	 * registration when it is not recreating. The record's toString becomes the title; for a null
	 * record the home string resource is used instead.
	 */
	protected void setup(final BBRecord rec) {
		emptyList = EMPTY_LIST_UNDEFINED;
		parentActivity = null;
		stacksManager = null;
		
		thumbSize = AndroidApp.getDimensionPixelSize(R.dimen.thumb_size);
		
		filesAdapter = createPagedAdapter();
		
		if (rec != null)
		{
			title = rec.toString();
		}
		else
		{
			titleResId = R.string.sugarsync_home;
		}
		
		if(rec != null && rec.getPath() != null) {
			ElementHandlerFactory.manageListener(ElementHandlerFactory.ELEMENT_ACCEPTOR_LISTENER, this, rec.getPath(), true);
		}
		
		this.sortSelector = createSortSelector(rec);
		
		if (this.sortSelector != null)
		{
			this.sortSelector.setListener(this);
			this.sortSelector.activate();
		}
		
		// Installs the selector's comparator with false as the second argument, where
		// onSortModeChanged passes true.
		this.filesAdapter.setCustomComparator(this.sortSelector, false);
	}

	protected PagedAdapter createPagedAdapter() {
		return new PagedAdapter(this);
	}

	/**
	 * The check is inclusive at both ends. For example, with rows 5 to 12 visible, positions 5 and
	 * 12 give true and 13 gives false.
	 */
	public boolean shouldUpdateViewForPosition(int position) {
		return (container != null && position >= container.getFirstVisiblePosition() &&
				position <= container.getLastVisiblePosition());
	}

	/**
	 * Returns an empty string both when there is no handler and when the handler has no record.
	 */
	public String getFolderName() {
		return handler == null ? "" : (handler.getRec() != null ? handler.getRec().toString() : "");
	}
	
	public String getUserPath() {
		return userPath;
	}
	
	/**
	 * Requires a non-null handler, so it must only be called on lists built from a non-null
	 * record, as makeSelection does for folders.
	 */
	public void setUserPath(String userPath) {
		this.userPath = userPath;
		handler.setUserPath(userPath);
	}

	public BBRecord getRecord() {
		return handler == null ? null : handler.getRec();
	}
	
	public SugarSyncListViewHandler getListHandler() {
		return handler;
	}
	
	protected int getDefaultFolderIcon() {
		return R.drawable.ic_filetype_folder;
	}
	
	/**
	 * Uses the overridable default folder icon and the foreign flag, so subclasses and foreign
	 * lists can change the folder artwork.
	 */
	public int getIconResID(BBRecord rec) {
		return LayoutUtils.getIconResID(rec, getDefaultFolderIcon(), isForeign);
	}
	
	/**
	 * A real thumbnail gets a black background with 2 pixels of padding as a frame. When there is
	 * no bitmap, the icon falls back to the record's type icon resource.
	 */
	protected void setIconImage(ImageView icon, Bitmap bm, BBRecord oneRec) {
		if (bm != null) {
			icon.setImageBitmap(bm);
			icon.setBackgroundColor(Color.BLACK);
			icon.setPadding(2, 2, 2, 2);
		} else {
			icon.setImageResource(getIconResID(oneRec));
		}
	}
	
	/**
	 * Records with a JPEG poster are cast to BBFileRecord for getBitmap, so the poster flag
	 * implies a file record. The adapter is passed to the loader. The result is true only when a
	 * bitmap was available immediately; otherwise the type icon is shown.
	 */
	protected boolean decodeBitmap(final BBRecord ifr, final ImageView icon) {
		Bitmap bm;
		if (ifr.isHasJpgPoster()) {
			bm = AndroidApp.getInstance().getBitmap(
											(BBFileRecord)ifr,
											thumbSize,
											filesAdapter);
		} else {
			bm = AndroidApp.getInstance().getExtraBitmap(
					ifr,
					thumbSize,
					filesAdapter);
		}
		setIconImage(icon, bm, ifr);
		return bm != null;
	}
	
	@Override
	public View getViewForOneRow(int position, View convertView, ViewGroup parent) {
		updateProgressIfNeeded();
		
		ViewGroup newView = null;
		if (convertView != null && (convertView instanceof RelativeLayout)) {
			View test = convertView.findViewById(R.id.list_element);
			if (test != null) {
				newView = (RelativeLayout)convertView;
			}
		}
		
		if (newView == null) {
			LayoutInflater inflater = parentActivity.getLayoutInflater();
			newView = (ViewGroup)inflater.inflate(R.layout.list_element, parent, false);
		}
		
		View rightIcon = newView.findViewById(R.id.group_right);
		
		BBRecord oneRec = filesAdapter.getItem(position);

		View deviderLine = newView.findViewById(R.id.devider);
		// The divider line is shown only while the record is uploading.
		deviderLine.setVisibility(oneRec.isUploading() ? View.VISIBLE : View.GONE);
		
		ManagedDownloader downloader = DownloadQueueManager.getInstance().getElementSyncManager(oneRec);
		
		organizeIconLayout(oneRec, newView.findViewById(R.id.group_left), downloader);	
		boolean waitForSync = SyncController.isPathActive(oneRec.getPath());
		
		organizeRightIconLayout(oneRec, rightIcon);
		
		// The tag is the workspace name, found through the workspace cache, for folders that have
		// a workspace path. It stays null for files and for cache misses.
		String tag = null;
		if (oneRec instanceof BBFolderRecord) {
			String workspacePath = ((BBFolderRecord)oneRec).getWorkspacePath();
			if (workspacePath != null) {
				BBRecord workspaceInfo = root.workspaceCache.getInfo(workspacePath);
				tag = workspaceInfo == null ? null : workspaceInfo.toString();
			}
		}
		
		// The branch order sets the status shown: uploading wins over an active downloader, which
		// wins over a path waiting to sync; only rows in none of these states get the plain file
		// or folder layout.
		if (oneRec.isUploading()) {
			LayoutUtils.organizeUploadLayout(newView, oneRec.toString(), oneRec.isWaitUpload());
		} else if (downloader != null) {
			LayoutUtils.organizeSyncingLayout(newView, oneRec.toString(), tag, downloader.getSyncState());
		} else if (waitForSync) {
			LayoutUtils.organizeSyncingLayout(newView, oneRec.toString(), tag, 3);
		} else if (oneRec instanceof BBFileRecord) {
			BBFileRecord bfr = (BBFileRecord)oneRec;
			// The modification time is scaled from seconds to milliseconds. Widening to long first
			// keeps a value such as 1,700,000,000 from overflowing int when it is multiplied by
			// 1000.
			LayoutUtils.organizeFileLayout(newView, oneRec.toString(), ((long)bfr.getLastModTime()) * 1000, bfr.getFileSize());
		} else {
			LayoutUtils.organizeFolderLayout(newView, oneRec.toString(), tag);
		}
		
		return newView;
	}
	
	@Override
	public void preHandle(BBRecord rec) {
		if (rec.getPath().startsWith("/sc/")) {
			int state = ElementHandlerFactory.getElementInState(ElementHandlerFactory.UPLOADING, rec.getPath());
			switch (state) {
				case ElementHandlerFactory.NONE:
					rec.setUploading(false);
					rec.setWaitUpload(false);
					break;
				case ElementHandlerFactory.UPLOADING:
					rec.setUploading(true);
					rec.setWaitUpload(false);
					break;
				case ElementHandlerFactory.WAIT_UPLOAD:
					rec.setUploading(true);
					rec.setWaitUpload(true);
					break;
			}
		}
	}
	
	@Override
	public void onDataSetUpdated() {
		updateEmptyListState(isEmptyList() ? EMPTY_LIST_EMPTY : EMPTY_LIST_HAS_ENTRIES, false);
	}
	
	/**
	 * Uploading records and records not present on the server get no right-hand control. Otherwise
	 * the control is bound to the multi-select adapter under the record's adapter id, and outside
	 * multi-select mode it is first drawn with its quick-popup state. Requires stacksManager, so
	 * it only works while the list is attached.
	 */
	protected void organizeRightIconLayout(final BBRecord oneRec, View rightIcon) {
		if(oneRec.isUploading() || !oneRec.isPresentOnServer()) {
			rightIcon.setVisibility(View.GONE);
		} else {
			MultiSelect msControl = stacksManager.getAdapter();
			if(msControl.isMultiSelect()) {
				msControl.bindItem(rightIcon , filesAdapter.getId(oneRec));
			} else {
				boolean quickSelected = msControl.isPopupFor(filesAdapter.getId(oneRec));
				LayoutUtils.organizeRightIconLayout(rightIcon, false, quickSelected);
				msControl.bindItem(rightIcon , filesAdapter.getId(oneRec));
			}
		}
	}
		
	/**
	 * The database is only asked whether the record is synced when no downloader is active; a
	 * DBException is logged and the row is treated as not synced. The icon's background and
	 * padding are reset before any thumbnail is set because rows are recycled. The state passed to
	 * organizeMainIconLayout is 4 for an active downloader, 3 for a path waiting to sync, 2 for
	 * synced and 1 otherwise.
	 */
	protected void organizeIconLayout(final BBRecord oneRec, View leftGroup, ManagedDownloader downloader) {
		boolean synced = false;
		if (downloader == null) {
			try {
				if(DBManager.getInstance().queryForPath(oneRec.getPath()) != null) {
					synced = true;
				}
			} catch (DBException e) {
				Logger.getInstance().error("SugarSyncListView exception:", e);
			}
		}
		
		boolean waitForSync = SyncController.isPathActive(oneRec.getPath());
		
		ImageView mainIcon = (ImageView)leftGroup.findViewById(R.id.icon_main);
		mainIcon.setImageResource(getIconResID(oneRec));
		mainIcon.setBackgroundColor(Color.TRANSPARENT);
		mainIcon.setPadding(0, 0, 0, 0);
		
		View publicLinkSign = leftGroup.findViewById(R.id.image_public_link);
		if(publicLinkSign != null) {
			publicLinkSign.setVisibility(oneRec.isWebLink() ? View.VISIBLE : View.INVISIBLE); 
		}
		
		// The video overlay is used only when a thumbnail bitmap was actually set and the record
		// is a video; in every other case the overlay id is 0.
		int overlayId = setThumbImage(oneRec, mainIcon) && oneRec.isVideo() ? R.drawable.ic_overlay_video : 0;
		
		if (downloader != null) {
			LayoutUtils.organizeMainIconLayout(leftGroup, overlayId, 4);
		} else if (waitForSync) {
			LayoutUtils.organizeMainIconLayout(leftGroup, overlayId, 3);
		} else if (synced) {
			LayoutUtils.organizeMainIconLayout(leftGroup, overlayId, 2);
		} else {
			LayoutUtils.organizeMainIconLayout(leftGroup, overlayId, 1);
		}
	}

	/**
	 * Records without a JPEG poster skip decoding and keep the type icon, returning false.
	 */
	protected boolean setThumbImage(BBRecord oneRec, ImageView mainIcon) {
		return oneRec.isHasJpgPoster() ? decodeBitmap(oneRec, mainIcon) : false;
	}
	
	/**
	 * For a shared folder the answer comes from the share: the owner can always edit, and anyone
	 * else can edit only when the share is not read-only. Every other record falls back to the
	 * list-wide flag. For example, a shared folder owned by another user with a read-only share
	 * gives false, even inside an editable list.
	 */
	protected boolean canEditContent(BBRecord rec) {
		if(rec instanceof BBFolderRecord && ((BBFolderRecord)rec).isShared()) {
			if(!rec.isOwned()) {
				return !((BBFolderRecord)rec).isShareReadOnly();
			} else {
				return true;
			}
		} else {
			return canEditContent;
		}
	}
	
	public boolean isCanEditContent() {
		return canEditContent;
	}
	
	/**
	 * Can only switch editing on; nothing in this class switches the flag back off.
	 */
	public void setCanEditContent() {
		this.canEditContent = true;
	}
	


	protected void clearExisting(BBRecord bbr) {
		filesAdapter.remove(bbr);
	}
	
	/**
	 * A successful insert means the list has entries, so the empty state is updated straight away
	 * rather than on the next data-set callback.
	 */
	protected void insertSorted(BBRecord newRec) {
		filesAdapter.insertSorted(newRec);
		updateEmptyListState(EMPTY_LIST_HAS_ENTRIES, false);
	}
	
	/**
	 * The record is always removed first, so an update replaces any earlier copy instead of adding
	 * a second row. Only entry type 1 inserts it again; any other type leaves the record removed.
	 * The JPEG bitmap is prepared only while the list is attached.
	 */
	protected void updateAvailable(final BBRecord newRec, final int type) {
		clearExisting(newRec);
		if (type == 1) {
			insertSorted(newRec);
			// Set jpeg-bitmap for this record if needed
			if ((parentActivity != null) && (newRec instanceof BBImageFileRecord)) {
				if (AndroidExtensionUtil.getInstance().isJPEG(newRec.toString())) {
					AndroidApp.getInstance().prepareBitmap(
							(BBImageFileRecord)newRec,
							thumbSize,
							filesAdapter);
				}
			}
		}
	}
	
	/**
	 * A hook for subclasses to wrap cursor entries differently; by default it uses the generic
	 * BBRecord wrapper.
	 */
	protected BBRecord getExpectedRecord(Cursor.CursorEntry entry) {
		return BBRecord.getWrapperForRecord(entry.record);
	}
	
	protected boolean isEmptyList() {
		return filesAdapter.getCount() == 0;
	}
	
	/**
	 * Lists that cannot be edited get the view-only wording for the empty state.
	 */
	protected String getEmptyListString() {
		return !canEditContent ? AndroidApp.getString(R.string.EmptyState_general_view_only) : AndroidApp.getString(R.string.EmptyState_general);
	}
	
	/**
	 * The completion flag is set even when this list is not the visible view. The progress and
	 * empty-state refresh runs only while it is the current view; attach runs the same refresh
	 * later.
	 */
	protected void handleUpdatesComplete() {
		queryCompleteFlag = true;
		if(stacksManager != null && stacksManager.isCurrentView(this)) {
			updateProgressIfNeeded();
			updateEmptyListState(isEmptyList() ? EMPTY_LIST_EMPTY : EMPTY_LIST_HAS_ENTRIES, false);
		}
	}
	
	protected void updateProgressIfNeeded() {
		showProgress(isUpdating());
	}
	
	/**
	 * A record is shown if it exists on the server, if a sync is queued for its path, or if the
	 * export cache reports upload state 1 for it. Entries that pass none of these tests are
	 * dropped from the list.
	 */
	protected boolean acceptRecord(BBRecord newRec) {
		return
			newRec.isPresentOnServer() ||
			DownloadQueueManager.getInstance().findSync(newRec.getPath(), true) != null ||
			1 == root.getExportFileCache().getUploadState(newRec.getPath());
	}
	
	/**
	 * Registers a new listener on the handler each time it is called, so each startQuery adds one.
	 * updateAvailable runs on the thread that delivers results, while completion and errors are
	 * moved to the UI thread. Requires a non-null handler, which startQuery checks.
	 */
	protected QueryResultListener addQueryListener() {
		QueryResultListener l = new QueryResultListener() {
			@Override
			public void updateAvailable(final Vector updates) {
				showProgress(true);
				// Each element is cast to Cursor.CursorEntry, and its type is passed on unchanged
				// to updateAvailable.
				for (int i = 0; i < updates.size(); ++i) {
					Cursor.CursorEntry entry = (Cursor.CursorEntry)updates.elementAt(i);
					BBRecord newRec = getExpectedRecord(entry);
					if (acceptRecord(newRec)) {
						SugarSyncListView.this.updateAvailable(
							newRec,
							entry.type);
					}
				}
			}
			@Override
			public void updatesComplete() {
				AndroidApp.runOnUi(new Runnable() {
					@Override
					public void run() {
						handleUpdatesComplete();
						if (handler != null) {
							// The test event carries the folder path, or null when the handler has
							// no record.
							TestBridge.sendTestEvent(TestBridgeInterface.UPDATES_COMPLETE_EVENT, handler.getRec() == null ? null : handler.getRec().getPath());
						}
					}
				});
			}
			@Override
			public void queryError() {
				AndroidApp.runOnUi(new Runnable() {
					@Override
					public void run() {
						// The error dialog needs an activity, so it is skipped while the list is
						// detached.
						if(parentActivity != null) {
							MiscUtil.showSimpleOKAlertDialog(parentActivity,
									AndroidApp.getString(R.string.fatal_query_error));
						}
					}					
				});
			}
		};
		handler.addQueryListener(l);
		return l;
	}
	
	/**
	 * Does nothing for lists without a handler; otherwise it attaches a listener before starting,
	 * so no results are missed.
	 */
	public void startQuery() {
		if (handler != null) {
			addQueryListener();
			handler.startQuery();
		}
	}

	public void closeQuery() {
		if (handler != null) {
			handler.closeQuery();
		}
	}
	
	@Override
	public void destroy(boolean recreate) {
		if(!recreate) {
			if(handler != null && handler.getRec() != null && handler.getRec().getPath() != null) {
				ElementHandlerFactory.manageListener(ElementHandlerFactory.ELEMENT_ACCEPTOR_LISTENER, this, handler.getRec().getPath(), false);
				ElementHandlerFactory.manageListener(ElementHandlerFactory.WAIT_SYNC_LISTENER, null, handler.getRec().getPath(), false);
			}
			closeQuery();
			if (infoBarHandler != null) {
				infoBarHandler.willBeClosed();
			}
		}
		
		cleanup();
	}

	@Override
	public void attach(final MainActivity mainActivity,
			final DataSetObserver observer) {
		parentActivity = mainActivity;
		stacksManager = mainActivity.getViewStacks();
		filesAdapter.registerDataSetObserver(observer);
		
		setupContainer();
		
		configureContainer();
		
		if(handler != null && handler.getRec() != null && handler.getRec().getPath() != null) {
			// This registration is paired with the WAIT_SYNC_LISTENER removal in willBePopped, and it redraws
			// rows when elements for this path change state.
			ElementHandlerFactory.manageListener(ElementHandlerFactory.WAIT_SYNC_LISTENER, new Runnable() {
				@Override
				public void run() {
					filesAdapter.notifyDataSetChanged();
				}
			}, handler.getRec().getPath(), true);
		}
		
		showProgress(isUpdating());
		BottomMenu menu = stacksManager.getContentView();
		menu.setHandler(this);
		menu.resetSet();
		
		setupBottomMenu(menu);
		menu.updateLayout();
		updateEmptyListState(emptyList, true);
		
		root.getExportFileCache().registerControlFileChangeObserver(this, true);
	}
	
	/**
	 * Checks twice. The first check avoids posting work when nothing would change. The check
	 * inside the runnable repeats it because by the time the UI thread runs it, detach may have
	 * nulled stacksManager or another view may be current.
	 */
	protected void showProgress(final boolean show)
	{
		if(stacksManager != null && stacksManager.isCurrentView(this)) {
			if(stacksManager.isProgressVisible() != show) {
				AndroidApp.runOnUi(new Runnable() {
					@Override
					public void run() {
						if (stacksManager != null && stacksManager.isCurrentView(SugarSyncListView.this) && stacksManager.isProgressVisible() != show) {
							stacksManager.setProgressVisible(show);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Takes the list view from the stack manager, so it requires an attached stacksManager.
	 */
	protected void setupContainer() {
		container = stacksManager.getListView(true);
	}
	
	@SuppressLint("NewApi")
	protected void configureContainer() {
		if (container != null) {
			if (infoBarHandler != null) {
				infoBarHandler.setupHeader(parentActivity, container);
			}
			AndroidApp.correctSetAdapter(container, filesAdapter);
			container.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					int index = position;
					if ((infoBarHandler != null) && infoBarHandler.isAdded()) {
						--index;
					}
					makeSelection(index);
				}
			});
			container.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					if ((infoBarHandler != null) && infoBarHandler.isAdded()) {
						--position;
					}
					
					// Multi-select starts on a long press only when the position is a real row,
					// the list supports it and the navigation panel is hidden.
					if(position >= 0 && supportMultiSelection() && !stacksManager.isNavigationVisible()) {
						BBRecord rec = filesAdapter.getItem(position);
						stacksManager.getAdapter().start(stacksManager.getContentView(), filesAdapter.getId(rec));
					}
					return true;
				}
			
			});
			if(lastSelection != -1) {
				container.setSelection(lastSelection);	
			}
		}
	}
	
	/**
	 * Upload and New are always added, but a foreign list that cannot be edited disables them and
	 * shows a read-only label. Sort is added only when a selector exists. Select is added when
	 * multi-selection is supported and is disabled in foreign lists.
	 */
	protected void setupBottomMenu(BottomMenu menu) {
		menu.addAction(UPLOAD_BOTTOM_ID, R.string.menu_small_upload, R.drawable.option_bt_upload);
		menu.setActionFlurryEvent(UPLOAD_BOTTOM_ID, "BottomBarActionUpload"); 
		menu.addAction(NEW_BOTTOM_ID, R.string.option_new, R.drawable.option_bt_add);
		menu.setActionFlurryEvent(NEW_BOTTOM_ID, "BottomBarActionNew");
		
		if(isForeign) {
			if(!canEditContent) {
				menu.enableAction(UPLOAD_BOTTOM_ID, false);
				menu.enableAction(NEW_BOTTOM_ID, false);
				menu.setLabel(R.string.BottomMenu_ReadOnlyTitle);
			}
		}
		
		if (this.sortSelector != null)
			menu.addAction(SORT_BOTTOM_ID, R.string.list_menu_sort_mode, R.drawable.option_bt_sort);
		
		menu.setActionFlurryEvent(SORT_BOTTOM_ID, "BottomBarActionSort");
		
		if(supportMultiSelection()) {
			menu.addAction(EDIT_BOTTOM_ID, R.string.option_select, R.drawable.option_bt_select, R.drawable.option_bt_select_disabled);
			
			menu.setActionFlurryEvent(EDIT_BOTTOM_ID, "BottomBarActionSelect");
			
			if (isForeign) {
				menu.enableAction(EDIT_BOTTOM_ID, false);	
			}
		}
	}
	
	@Override
	public void setPrevious(ViewStacks.ViewEntry prev) {
		startQuery();
	}
	
	@Override
	public void populate(ShareButtonController controller) {
		// Paste is disabled when this folder cannot take uploads or cannot be edited.
		boolean uploadBlocked = !folderIsValidUploadTarget() || !canEditContent ? true : false;
		
		ViewStacks.ViewStack stack = stacksManager.getCurrentStack();
		BBRecord[] hierarcy = new BBRecord[stack.size()];
		for(int i = 0; i < hierarcy.length; i++) {
			ViewStacks.ViewEntry v = stack.get(i);
			hierarcy[i] = v instanceof SugarSyncListView ? ((SugarSyncListView)v).getRecord() : null;
		}
		controller.setSelection(hierarcy, uploadBlocked);
		controller.setExtra(filesAdapter);
	}
	
	@Override
	public String getContextKey(ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int pos = adapterMenuInfo.position;
		BBRecord selected = filesAdapter.getItem(pos);
		
		return filesAdapter.getId(selected);
	}

	@Override
	public void fillTitle(ViewStacks.TitleState model) 
	{
		model.title = (title == null) ? AndroidApp.getString(titleResId) : title;
		
		if (this.handler != null)
		{
			BBRecord rec = this.handler.getRec();
			
			if ((rec instanceof BBFolderRecord) && !rec.isOwned())
			{
				String usedDsid = ((BBFolderRecord)rec).getUserDirectory();
				BBContactRecord contact = root.contactCache.getContact(usedDsid);
				model.subtitle = contact == null ? null : contact.toString();
			}
		}
	}
	
	@Override
	public void detach(DataSetObserver observer, boolean pushDialog) {
		root.getExportFileCache().registerControlFileChangeObserver(this, false);
		lastSelection = container.getFirstVisiblePosition();
		try {
			filesAdapter.unregisterDataSetObserver(observer);
		} catch (Exception e) {
			// SKIP
		}
		stacksManager.getAdapter().setMultiSelect(false, null);
		AndroidApp.getInstance().cancelBitmapsWithNotification(filesAdapter);
		if (infoBarHandler != null) {
			infoBarHandler.willBeInvisible();
		}
		parentActivity = null;
		stacksManager = null;
	}
	
	public boolean hasJPG() {
		return filesAdapter.hasJPG();
	}
	
	/**
	 * True only when the list's own record is a folder that is not a workspace; root lists and
	 * file records give false.
	 */
	public boolean folderIsValidUploadTarget() {
		boolean ret = false;
		if(handler != null)  {
			BBRecord bbr = handler.getRec();
			if(bbr != null && bbr instanceof BBFolderRecord && !bbr.isWorkspace()) {
				ret = true;			
			}
		}
		return ret;
	}
	
	/**
	 * Gives true only when a user path is set and the list's record is a shared folder whose share
	 * is read-only; every other case gives false.
	 */
	public boolean foreignFolderIsReadOnly() {
		boolean ret = false;
		if(handler != null && userPath != null)  {
			BBRecord bbr = handler.getRec();
			if(bbr != null && bbr instanceof BBFolderRecord) {
				BBFolderRecord fRec = (BBFolderRecord)handler.getRec();
				if(fRec.isShared()) {
					ret = fRec.isShareReadOnly();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Lists whose record is owned and whose path ends in "/3" store their sort choice under a
	 * separate key and default to mode 2. Every mode first orders records by compareHierarcyTo and
	 * only breaks ties by name or time. For example, "apple" and "Banana" at the same level give a
	 * negative compareToIgnoreCase result, so "apple" comes first in mode 0 and second in mode 1.
	 */
	protected SortSelector createSortSelector(BBRecord rec)
	{
		boolean mobilePhotos = rec != null && rec.getPath() != null && rec.isOwned() && rec.getPath().endsWith("/3"); 
		SortSelector s;
		s = new SortSelector(mobilePhotos ? "mobile_photos_list" : "general_list");
		s.addMode(0);
		s.setModeName(0, R.string.sortmode_by_name_a_z);
		s.setModeComparator(0, new Comparator<BBRecord>() {
			@Override
			public int compare(BBRecord object1, BBRecord object2) 
			{
				int res = object1.compareHierarcyTo(object2);
				if(res == 0) {
					res = object1.toString().compareToIgnoreCase(object2.toString());
				}
				return res;
			}
		});
		s.addMode(1);
		s.setModeName(1,  R.string.sortmode_by_name_z_a);
		s.setModeComparator(1, new Comparator<BBRecord>() {
			@Override
			public int compare(BBRecord object1, BBRecord object2) 
			{
				int res = object1.compareHierarcyTo(object2);
				if(res == 0) {
					// Swapping the operands reverses the name order while keeping the hierarchy
					// order of mode 0.
					res = object2.toString().compareToIgnoreCase(object1.toString());
				}
				return res;
			}
		});
		s.addMode(2);
		s.setModeName(2,  R.string.sortmode_by_date_newest);
		s.setModeComparator(2, new Comparator<BBRecord>() {
			@Override
			public int compare(BBRecord object1, BBRecord object2) 
			{
				int res = object1.compareHierarcyTo(object2);
				if(res == 0) {
					res = object1.compareTime(object2);
				}
				return res;
			}
		});
		s.addMode(3);
		s.setModeName(3,  R.string.sortmode_by_date_oldest);
		s.setModeComparator(3, new Comparator<BBRecord>() {
			@Override
			public int compare(BBRecord object1, BBRecord object2) 
			{
				int res = object1.compareHierarcyTo(object2);
				if(res == 0) {
					// Swapping the operands reverses the time order of mode 2 while leaving the
					// hierarchy order unchanged.
					res = object2.compareTime(object1);
				}
				return res;
			}
		});
		if (mobilePhotos)
			s.setDefaultMode(2);
		return s;
	}
	
	/**
	 * Opens paths one level at a time. It selects the first record, and if that pushed a different
	 * list view, it removes the first entry from the caller's list and hands the rest to the new
	 * view. The manager is read into a local before makeSelection, so the lookup afterwards does
	 * not depend on this view's field, which detach sets to null.
	 */
	public void acquireTransition(ArrayList<BBRecord> paths) {
		if(paths.size() > 0) {
			BBRecord rc = paths.get(0);
			ViewStacks manager = stacksManager;
			makeSelection(rc);
			ViewStacks.ViewEntry fragment = manager.getCurrentView();
			if(paths.size() > 1 && (fragment instanceof SugarSyncListView) && !fragment.equals(this)) {
				paths.remove(0);
				((SugarSyncListView)fragment).acquireTransition(paths);
			}
		}
	}
	
	public void notifyDataChanged() {
		filesAdapter.notifyDataSetChanged();
	}
	
	/**
	 * -1 is ignored, and so are records not present on the server. The record is opened only when
	 * toggleItem returns false; otherwise the tap counted as a multi-select toggle.
	 */
	public void makeSelection(int position) {
		if(position != -1) {
			BBRecord selected = filesAdapter.getItem(position);
			if(selected.isPresentOnServer() && !stacksManager.getAdapter().toggleItem(filesAdapter.getId(selected))) {
				makeSelection(filesAdapter.getItem(position));
			}
		}
	}
	
	/**
	 * Subclasses can override this to return false, which removes the Select bottom action and
	 * turns off long-press multi-select.
	 */
	protected boolean supportMultiSelection() {
		return true;
	}
	
	/**
	 * Builds the multi-select version of each action id, with no record attached, and hands the
	 * list to the multi-select adapter.
	 */
	protected void pushPredefMultiselActions(final int[] list) {
		ArrayList<MenuItem2> actions = new ArrayList<MenuItem2>();
		for(int i = 0; i < list.length; i++) {
			actions.add(new SugarAction(list[i], null, true));
		}
		stacksManager.getAdapter().pushItems(actions);
	}
	
	/**
	 * Runs on the UI thread by way of updateEmptyListState. An undefined state counts as having no
	 * entries, so sort and select stay disabled until entries are known, but the empty-state panel
	 * is shown only for EMPTY_LIST_EMPTY.
	 */
	protected void onEmptyListStateChanged() {
		if(stacksManager != null) {
			BottomMenu menu = stacksManager.getContentView();
			if(emptyList != EMPTY_LIST_HAS_ENTRIES) {
				menu.enableAction(SORT_BOTTOM_ID, false);
				menu.enableAction(EDIT_BOTTOM_ID, false);
				menu.updateLayout();
			} else {
				menu.enableAction(SORT_BOTTOM_ID, true);
				menu.enableAction(EDIT_BOTTOM_ID, true);
				menu.updateLayout();
			}
			ViewStacks.EmptyState state = new ViewStacks.EmptyState();
			state.messageText = getEmptyListString();
			stacksManager.showEmptyState(emptyList == EMPTY_LIST_EMPTY, state);
		}
	}
	
	/**
	 * Folders open as a new list view that inherits the foreign flag and user path, and foreign
	 * lists also pass their edit rights down. Anything else goes to the open handler, which
	 * requires the view to be attached because the handler is built from parentActivity.
	 */
	protected void makeSelection(final BBRecord selected) {
		SugarSyncListView sslv;
		
		if(selected.isFolder()) {
			sslv = new SugarSyncListView(selected, isForeign);
			sslv.setUserPath(userPath);
			
			if (isForeign) {
				setupCanEditContent(sslv, selected);
			}
			
			stacksManager.pushView(sslv);
			
			TestBridge.onFlurryEvent("OpenFolder");
		} else {
			ElementHandlerFactory.ElementHandler h = obtainHandler(SUGAR_OPEN_ID, selected);
			h.addElement(selected);
			h.execute();
		}
	}

	/**
	 * A shared folder's child list can edit exactly when the share is not read-only. For any other
	 * record, the child copies this list's flag.
	 */
	protected void setupCanEditContent(SugarSyncListView list, BBRecord record) {
		if (record instanceof BBFolderRecord) {
			BBFolderRecord rec = (BBFolderRecord)record;
			
			if (rec.isShared()) {
				list.canEditContent = !rec.isShareReadOnly();
				return ;
			}
		} 
		
		list.canEditContent = canEditContent;
	}
	
	/**
	 * emptyList is updated at once on the calling thread, but the UI work is posted. Repeated
	 * calls with the same state post nothing unless force is true, which attach uses to redraw.
	 */
	private void updateEmptyListState(final int emptyState, boolean force) {
		if(emptyList != emptyState || force) {
			emptyList = emptyState;
			AndroidApp.runOnUi(new Runnable() {
				@Override
				public void run() {
					onEmptyListStateChanged();
				}
			});
		}
	}
	
	/**
	 * For example, a list with a handler whose query has not completed gives true. So does a root
	 * list with no handler while any bitmap is loading.
	 */
	public boolean isUpdating() {
		return (handler != null && !queryCompleteFlag) || AndroidApp.getInstance().isBitmapLoading();
	}

	/**
	 * The local handler hides the handler field. Stop-sync has no element handler, so it is
	 * carried out directly. Any other id without a handler returns false, and a handler receives
	 * the single record and runs.
	 */
	public boolean executeAction(int itemId, BBRecord rec) {
		ElementHandlerFactory.ElementHandler handler = obtainHandler(itemId, rec);
		if(handler == null) {
			switch(itemId) {
				case SUGAR_STOP_SYNC_ID:
					DownloadQueueManager.getInstance().stopSync(rec, true);
					return true;
			}
		}
		if(handler != null) {
			handler.addElement(rec);
			handler.execute();
		} else {
			return false;
		}
		return true;
	}
	
	@Override
	public ArrayList<MenuItem2> loadChildren(String representation) {
		BBRecord rec = filesAdapter.findElement(representation);
		ArrayList<MenuItem2> ret = new ArrayList<MenuItem2>();
		if(rec != null) {
			ret.add(new SugarAction(SUGAR_OPEN_ID, rec));
			if(elementCanProvideDetails(rec)) {
				ret.add(new SugarAction(SUGAR_DETAILS_ID, rec));
			}
			// A record counts as owned when its user directory matches the session's working
			// directory. Share stays available but gets DISABLED_FLAG when the record is not owned.
			boolean owned = rec.getUserDirectory().equals(SessionManager.getWorkingDirectory());
			boolean allowSharing = rec instanceof BBFolderRecord || rec instanceof BBFileRecord;
			if(!rec.isFolder()) {
				ret.add(new SugarAction(SUGAR_COPY_ID, rec));
			}
			if(allowSharing) {
				SugarAction s = new SugarAction(SUGAR_SHARE_ID, rec);
				if(!owned) {
					s.addFlags(MenuContextAction.DISABLED_FLAG);
				}
				ret.add(s);	
			}
			if(!rec.isRootFolder() && allowSharing && owned && !(this instanceof SharedFolderListView)) {
				ret.add(new SugarAction(SUGAR_MOVE_ID, rec));
				ret.add(new SugarAction(SUGAR_DELETE_ID, rec));
			}
			if(rec instanceof BBFileRecord) {
				ret.add(new SugarAction(SUGAR_EXPORT_ID, rec));
			}
			SugarAction renameAction = new SugarAction(SUGAR_RENAME_ID, rec);
			if(!canEditContent(rec)) {
				renameAction.addFlags(MenuContextAction.DISABLED_FLAG);
			}
			ret.add(renameAction);
			if(owned) {
				SugarAction s = new SugarAction(SUGAR_SHORTCUT_ID, rec);
				if(ShortcutsManager.Instance().isExists(rec)) {
					s.addFlags(MenuContextAction.DISABLED_FLAG);
				}
				ret.add(s);
			}
			// The sync entry depends on canSyncRecord. A sync in progress offers Stop, a record
			// already synced offers Resync and, when allowed, Unsync, SYNC_OK offers Sync, and
			// every other code adds no sync entry.
			int syncState = canSyncRecord(rec, this);
			if(syncState == SYNC_IN_PROGRESS) {
				ret.add(new SugarAction(SUGAR_STOP_SYNC_ID, rec));
			} else if(syncState == SYNC_ALREADY_SYNCED) {
				ret.add(new SugarAction(SUGAR_RESYNC_ID, rec));
				if(UnsyncHandler.canUnsyncRecord(rec) == SYNC_OK) {
					ret.add(new SugarAction(SUGAR_UNSYNC_ID, rec));	
				}
			} else if(syncState == SYNC_OK) {
				ret.add(new SugarAction(SUGAR_SYNC_ID, rec));
			}
 		}
		return ret;
	}
	
	private static boolean elementCanProvideDetails(final BBRecord rec) {
		return rec != null && rec instanceof BBFileRecord;
	}
	
	/**
	 * The checks run in a fixed order, and the first match wins: the record type, then workspace
	 * or standalone-file status, then edit rights, an active downloader, a stored database path,
	 * and finally a sync of the record's parent ref-vector path. A null list skips the edit check.
	 * A database error returns SYNC_EXCEPTION, while errors in the parent lookup are only logged
	 * and fall through to SYNC_OK.
	 */
	public static int canSyncRecord(final BBRecord rec, final SugarSyncListView list) {
		if (rec instanceof BBFolderRecord) {
			if(rec.isWorkspace()) {
				return SYNC_RECORD_IS_WORKSPACE;
			}
			if(list != null && !list.canEditContent(rec)) {
				return SYNC_COULD_NOT_EDIT_CONTENT;
			}
		} else if (rec instanceof BBFileRecord) {
			if(!SyncUtil.isStandaloneFileSyncRecord(rec)) {
				return SYNC_PARENT_SYNCED;
			}
			if(list != null && !list.canEditContent(rec)) {
				return SYNC_COULD_NOT_EDIT_CONTENT;
			}
		} else {
			return SYNC_UNKNOWN_TYPE;
		}
		ManagedDownloader downloader = DownloadQueueManager.getInstance().getElementSyncManager(rec);
		if (downloader != null) {
			return SYNC_IN_PROGRESS;
		}
		try {
			String savedPath = DBManager.getInstance().queryForPath(rec.getPath());
			if(savedPath != null) {
				return SYNC_ALREADY_SYNCED;
			}
		} catch (DBException dbe) {
			Logger.getInstance().error("SugarSyncListView.canSyncRecord exception", dbe);
			return SYNC_EXCEPTION;
		}	
		try {
			DatastoreObjectRecord ds = rec.getDatastoreObject();
			if(ds != null) {
				RefVectorMembershipRecord vm = ds.getFileFolderRfm();
				if(vm != null) {
					Path vmPath = vm.getVMPath();
					// The parent path is wrapped in a BBCustomNonDSRecord so the download queue
					// can be asked about it like any record.
					BBCustomNonDSRecord fake = new BBCustomNonDSRecord(vmPath);
					downloader = DownloadQueueManager.getInstance().getElementSyncManager(fake);
					if (downloader != null) {
						return SYNC_PARENT_IN_SYNC;
					}
				}
			}
		} catch (Exception e) {
			Logger.getInstance().error("SugarSyncListView exception:", e);
		}
		return SYNC_OK;
	}
	
	@Override
	public void onSelect(MenuItem2 l_action) {
		if (l_action instanceof SugarAction) {
			SugarAction sAct = (SugarAction)l_action;
			executeAction(sAct.getId(), sAct.getRec());
		}
	}
	
	@Override
	public void onPermissions(MenuItem2 l_action, String[] positions) {
		ElementHandlerFactory.ElementHandler handler = obtainHandler(l_action.getId(), null);
		if(handler != null) {
			for(int i = 0; i < positions.length; i++) {
				handler.addElement(filesAdapter.findElement(positions[i]));
			}
			handler.execute();
		} else {
			Toast.makeText(AndroidApp.getApplicationContext(), "Multiple actions selected:" + AndroidApp.getString(l_action.getDisplayTitle()), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean handleUrl(String representation) {
		BBRecord rec = filesAdapter.findElement(representation);
		return rec != null;
	}

	/**
	 * Maps an action id to a factory handler built with parentActivity, so it requires an attached
	 * view. Open also receives the adapter, a read_only flag when the record is known, and the
	 * parent name. Sync and Resync share one control, and Unsync gets a runnable that redraws the
	 * rows. Ids with no case, such as stop-sync, return null.
	 */
	protected ElementHandlerFactory.ElementHandler obtainHandler(int actionId, BBRecord rec) {
		ElementHandlerFactory.ElementHandler handler;
		switch (actionId) {
			case SUGAR_OPEN_ID:
		    	handler = ElementHandlerFactory.createImpl(
		    			parentActivity,
		    			actionId == SUGAR_OPEN_ID ? ElementHandlerFactory.OPEN_CONTROL : ElementHandlerFactory.OPEN_DIRECT_CONTROL);
		    	handler.addExtra("adapter", filesAdapter);
		    	if (rec != null) {
		    		handler.addExtra("read_only", (canEditContent(rec)) ? Boolean.FALSE : Boolean.TRUE);	
		    	}
		    	handler.addExtra("parent", getParentName());
		        break;
		    case SUGAR_DETAILS_ID:
		    	handler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.SHOW_DETAILS_CONTROL);
		    	break;
		    case SUGAR_EXPORT_ID:
		    	handler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.EXPORT_CONTROL);
		        break;
		    case SUGAR_RENAME_ID:
		    	handler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.RENAME_RECORD_CONTROL);
		    	break;
		    case SUGAR_MOVE_ID:
		    	handler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.MOVE_RECORD_CONTROL);
		        break;
		    case SUGAR_COPY_ID:
		    	handler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.COPY_RECORD_CONTROL);
		        break;
		    case SUGAR_DELETE_ID:
		    	handler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.DELETE_RECORD_CONTROL);
		        break;
		    case SUGAR_SHARE_ID:
		    	handler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.SHARE_FILE_FOLDER_CONTROL);
		        break;
		    case SUGAR_SHORTCUT_ID:
		    	handler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.ADD_SHORTCUT_CONTROL);
		    	break;
		    case SUGAR_SYNC_ID:
		    case SUGAR_RESYNC_ID:
		    	handler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.SYNC_CONTROL);
		        break;
		    case SUGAR_UNSYNC_ID:
		    	handler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.UNSYNC_CONTROL);
		    	handler.addExtra("listener", new Runnable() {
					@Override
					public void run() {
						filesAdapter.notifyDataSetChanged();
					}
				});
		    	break;
		    default:
		    	handler = null;
		}
		return handler;
	}
	
	/**
	 * Uses the folder's name when the list's record is a folder; otherwise it uses the title, or
	 * the title resource when no title was set.
	 */
	public String getParentName() {
		String parentName;
		if (handler == null || handler.getRec() == null || !(handler.getRec() instanceof BBFolderRecord)) {
    		parentName = title == null ? AndroidApp.getString(titleResId) : title;
	    } else {
    		parentName = handler.getRec().toString();
	    }
		return parentName;
	}
	
	@Override
	public boolean hasQuickActions() {
		return true;
	}
	
	/**
	 * The default quick-action set. Share is built with a placeholder record while the other
	 * actions get null, and Copy, Move, Rename and Delete are marked with MORE_FLAG.
	 */
	public static ArrayList<MenuItem2> getDefaultActionList() {
		ArrayList<MenuItem2> list = new ArrayList<MenuItem2>();
		SugarAction action = new SugarAction(SUGAR_SHARE_ID, new BBCustomNonDSRecord("", false), true);
		list.add(action);
		action = new SugarAction(SUGAR_SYNC_ID, null, true);
		list.add(action);
		action = new SugarAction(SUGAR_SHORTCUT_ID, null, true);
		list.add(action);
		action = new SugarAction(SUGAR_EXPORT_ID, null, true);
		list.add(action);
		action = new SugarAction(SUGAR_COPY_ID, null, true);
		action.addFlags(MenuContextAction.MORE_FLAG);
		list.add(action);
		action = new SugarAction(SUGAR_MOVE_ID, null, true);
		action.addFlags(MenuContextAction.MORE_FLAG);
		list.add(action);
		action = new SugarAction(SUGAR_RENAME_ID, null, true);
		action.addFlags(MenuContextAction.MORE_FLAG);
		list.add(action);
		action = new SugarAction(SUGAR_DELETE_ID, null, true);
		action.addFlags(MenuContextAction.MORE_FLAG);
		list.add(action);
		return list;
	}
	
	/**
	 * A menu item that carries the record it acts on. The constructor fills in the title, icon,
	 * flags and key strings by id, and ms picks the multi-select icon variants where there is one.
	 */
	public static class SugarAction extends MenuItem2 {
		protected BBRecord rec;

		public SugarAction(int id, BBRecord rec) {
			this(id, rec, false);
		}

		public SugarAction(int id, BBRecord rec, boolean ms) {
			super();
			this.id = id;
			this.rec = rec;
			// Resync rewrites its id to SUGAR_SYNC_ID, so executeAction and obtainHandler treat it
			// as a sync. Unsync calls rec.isFolder, so it needs a non-null record.
			switch(id) {
		    	case SUGAR_OPEN_ID:
		        	titleRes = R.string.menu_open;
		        	break;
		    	case SUGAR_SHARE_ID:
		    		flags = 3;
		    		helpUrl = "QuickActionsShare";
		    		url = "MultiSelectShare";
		    		// Folders get -1 here so that getSubtitle builds the share title from the
		    		// folder name.
		    		titleRes = rec != null && rec.isFolder() ? -1 : R.string.menu_send; 
		    		iconRes = ms ? R.drawable.option_ms_share : R.drawable.option_bt_share;
		    		overrideTitleRes = R.string.menu_share_folder;
		        	break;
		    	case SUGAR_SYNC_ID:
		    		flags = 3;
		    		titleRes = R.string.menu_sync_to_device;
		    		iconRes = ms ? R.drawable.option_ms_sync : R.drawable.option_sync_white;
		    		overrideTitleRes = R.string.menu_small_sync;
		    		break;
		    	case SUGAR_RESYNC_ID:
		    		this.id = SUGAR_SYNC_ID;
		    		flags = 3;
		    		helpUrl = "QuickActionsSync";
		    		url = "MultiSelectSync";
		    		titleRes = R.string.menu_resync_with_sugarsync;
		    		iconRes = ms ? R.drawable.option_ms_sync : R.drawable.option_sync_white;
		    		overrideTitleRes = R.string.menu_small_resync;
		    		break;
		    	case SUGAR_STOP_SYNC_ID:
		    		flags = 2;
		    		iconRes = R.drawable.option_stop_sync;
		    		titleRes = R.string.menu_stop_sync;
		    		overrideTitleRes = R.string.menu_small_stop_sync;
		    		break;
		    	case SUGAR_UNSYNC_ID:
		    		titleRes = rec.isFolder() ? R.string.menu_unsync_folder : R.string.menu_unsync_file;
		    		iconRes = ms ? R.drawable.option_ms_unsync : R.drawable.option_unsync;
		    		overrideTitleRes = R.string.menu_small_unsync;
		    		break;
		    	case SUGAR_SHORTCUT_ID:
		    		flags = 3;
		    		helpUrl = "QuickActionsShortcut";
		    		url = "MultiSelectShortcut";
		    		titleRes = R.string.menu_shortcut;
		    		iconRes = ms ? R.drawable.option_ms_shortcut : R.drawable.ic_shortcut;
		    		overrideTitleRes = R.string.menu_small_shortcut;
		    		break;
		    	case SUGAR_EXPORT_ID:
		    		flags = 11;
		    		helpUrl = "QuickActionsExport";
		    		iconRes = ms ? R.drawable.option_ms_open_in : R.drawable.option_bt_open_in;
		    		overrideTitleRes = R.string.menu_export;
		    		break;
		    	case SUGAR_RENAME_ID:
		    		flags = 9;
		    		iconRes = ms ? R.drawable.option_ms_open_in : R.drawable.option_bt_open_in;
		    		overrideTitleRes = R.string.menu_rename;
		    		break;
		    	case SUGAR_COPY_ID:
		    		flags = 1;
		    		helpUrl = "QuickActionsCopy";
		    		url = "MultiSelectCopy";
		    		titleRes = R.string.menu_copy;
		    		iconRes = R.drawable.option_copy;
		    		break;
		    	case SUGAR_MOVE_ID:
		    		flags = 1;
		    		helpUrl = "QuickActionsMove";
		    		url = "MultiSelectMove";
		    		titleRes = R.string.menu_move;
		    		iconRes = R.drawable.option_move_white;
		    		break;
		    	case SUGAR_DELETE_ID:
		    		flags = 1;
		    		helpUrl = "QuickActionsDelete";
		    		url = "MultiSelectDelete";
		    		titleRes = R.string.menu_delete;
		    		iconRes = ms ? R.drawable.option_ms_delete : R.drawable.option_delete_white;
		    		break;
		    	case SUGAR_DETAILS_ID:
		    		flags = 2;
		    		helpUrl = "QuickActionsInfo";
		    		titleRes = R.string.menu_details;
		    		iconRes = ms ? R.drawable.option_ms_info : R.drawable.ic_info_white;
		    		overrideTitleRes = R.string.option_info;
		    		break;
			}
		}
		
		@Override
		public String getSubtitle() {
			// Share actions built for a folder leave titleRes at -1, so the title is formatted
			// here from the folder name. This path casts rec to BBFolderRecord, so it relies on
			// titleRes being -1 only when rec is a folder.
			return id == SUGAR_SHARE_ID && titleRes == -1 ?
					MessageFormat.format(AndroidApp.getString(((BBFolderRecord)rec).isShared() ? R.string.menu_add_to_share : R.string.menu_share), rec.toString()) :
							super.getSubtitle();
		}
		
		public BBRecord getRec() {
			return rec;
		}
	}

	public boolean isForegn()
	{
		return this.isForeign;
	}
	
	@Override
	public void onBottomAction(int id) {
		ElementHandlerFactory.ElementHandler h;
		
		switch(id) {
		case UPLOAD_BOTTOM_ID:
			h = ElementHandlerFactory.createImpl(this.parentActivity, ElementHandlerFactory.UPLOAD_CONTROL);
			BBRecord target =  getRecord();
			
			if(!this.folderIsValidUploadTarget() || !this.isCanEditContent())
				target =  null;
			
			h.addElement(target);
			h.execute();
			break;
		case NEW_BOTTOM_ID :
			h = ElementHandlerFactory.createImpl(this.parentActivity, ElementHandlerFactory.ADD_SUGAR_FOLDER_CONTROL);
			
			BBRecord rec = getRecord();
			if (rec != null)
			{
				h.addElement(getRecord());
			}
			h.addExtra("adapter", filesAdapter);
			h.execute();
			break;
		case EDIT_BOTTOM_ID :
			TestBridge.onFlurryEvent("MultiSelect");
			stacksManager.getAdapter().setMultiSelect(true, stacksManager.getContentView());
			break;
		case SORT_BOTTOM_ID :
			this.sortSelector.selectSortMode(this.parentActivity);
			break;
		}
	}

	@Override
	public void onSortModeChanged(int id)
	{
		this.filesAdapter.setCustomComparator(this.sortSelector, true);
	}

	@Override
	public void onShow()
	{
	}

	public void onMultiSelActivated(boolean activate)
	{
		
	}

	@Override
	public View getSelectionHeader()
	{
		return null;
	}

	@Override
	public void onSelectionFinished()
	{
		
	}

	@Override
	public void onElementUpdate(final BBRecord record, int type) {
		switch(type) {
			case 500:
				filesAdapter.recheckElement(record);
				break;
			case 501:
				filesAdapter.updateElement(record);
				break;
			default :
				updateAvailable(record, type);
		}
	}

	@Override
	public void refreshItems() {
		filesAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void onFileHasModified(String filePath, String dsid)
	{
		if(container != null && filesAdapter != null) {
			if(filesAdapter.findElement(dsid) != null) {
				container.setSelection(0);
			}
		}
	}
}
