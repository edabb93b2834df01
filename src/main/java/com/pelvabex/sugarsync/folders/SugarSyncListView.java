/*
 * Shows one folder's contents, or a home list when built with no item, in a shared list, turns
 * folder-loader change entries into adapter rows, and routes bottom-menu, multi-select and
 * per-item menu choices to handlers made by HandlerFactory. The constructor runs initState, which
 * builds the adapter and sort model and registers this view by folder path. attach binds it to an
 * activity's ViewStacks, registers listeners and the broadcast receiver and fills the bottom menu.
 * detach clears activity and host, and destroy without keepAlive undoes the registrations and
 * cancels loading. listMode (0 at start, 1 empty, 2 populated) drives which menu actions are
 * enabled, the empty state and the list header.
 */
package com.pelvabex.sugarsync.folders;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.media.MimeTypeResolver;
import com.pelvabex.app.android.search.ListAdapterObserver;
import com.pelvabex.app.android.sync.SyncController;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.MenuContextAction;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.MenuItem2.MenuCallbacks;
import com.pelvabex.sugarsync.MessageHub;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.ShortcutsDatabase;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.cache.FileActions.NameListener;
import com.pelvabex.sugarsync.cache.ProtectedFolderManager.ProtectedFolderListener;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.handlers.HandlerFactory.ActionHandler;
import com.pelvabex.sugarsync.handlers.HandlerFactory.RecordListener;
import com.pelvabex.sugarsync.handlers.MultiSelect;
import com.pelvabex.sugarsync.handlers.ShareButtonController;
import com.pelvabex.sugarsync.handlers.UnsyncHandler;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.BottomMenu.BottomMenuHandler;
import com.pelvabex.sugarsync.view.ImageUtil;
import com.pelvabex.sugarsync.view.SharePanelPresenter;
import com.pelvabex.sugarsync.view.SortModel;
import com.pelvabex.sugarsync.view.SortModel.SortModeListener;
import com.pelvabex.sugarsync.view.ViewStacks;
import com.pelvabex.sugarsync.view.ViewStacks.EmptyState;
import com.pelvabex.sugarsync.view.ViewStacks.TitleState;
import com.pelvabex.sugarsync.view.ViewStacks.ViewEntry;
import com.pelvabex.sugarsync.view.ViewStacks.ViewStack;

import app.config.AppSession;
import app.folderlist.EventListener;
import app.folderlist.FolderLoader;
import app.config.records.ChangeEvent;
import app.config.records.Contact;
import app.config.records.FileItem;
import app.config.records.FolderItem;
import app.config.records.LocalRecord;
import app.config.records.FileVersionRecord;
import app.config.records.VersionRecord;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.SyncState;
import app.net.session.QueryCursor.ChangeEntry;
import app.log.Logger;
import app.datastore.model.DatastoreObject;
import app.tables.Record;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Vector;

/**
 * Folder list screen: adapts a FolderLoader's results into the shared list, bottom menu and
 * multi-select popup. It stays alive while pushed on a ViewStacks; attach and detach bind and
 * unbind it from the activity, and destroy releases it for good.
 */
public class SugarSyncListView implements ListAdapterObserver, MenuCallbacks, ViewEntry, BottomMenuHandler, SortModeListener, RecordListener, NameListener, ProtectedFolderListener {
	/**
	 * Set in attach and cleared in initState and detach, so it is null whenever this view is not
	 * bound to an activity.
	 */
	protected MainActivity activity;
	/**
	 * Created once in initState through createAdapter and kept across detach and attach, so the
	 * rows survive while the view waits on the stack.
	 */
	protected com.pelvabex.app.android.search.ListAdapter2 adapter;
	/**
	 * Non-null only when the constructor's item is a FolderItem, so every use checks for null.
	 */
	protected SharePanelPresenter footerView;
	/**
	 * Same lifetime as activity. Loader callbacks and broadcasts can arrive while detached, which
	 * is why many methods test host for null first.
	 */
	protected ViewStacks host;
	/**
	 * 0 until first set, then 1 for an empty list and 2 for a list with rows; setListMode writes
	 * it and updateMenuState reads it.
	 */
	protected int listMode;
	/**
	 * Pixel size of the thumb_size dimension, read in initState and passed to every image load and
	 * preload.
	 */
	protected int thumbSize;
	protected int titleResId;
	protected String title;
	/**
	 * Field initializers run before the constructor body, so the registry from getServiceLocator
	 * is ready when initState and the footer setup use it.
	 */
	protected ServiceRegistry serviceRegistry = getServiceLocator();
	protected AbsListView listView;
	protected FolderLoader folderLoader;
	protected boolean canEditContent;
	protected String startPath = null;
	private SortModel sortModel;
	private boolean standalone;
	/**
	 * Saved from the first visible row in detach and restored in bindListView, so returning to
	 * this view keeps its scroll place.
	 */
	protected int scrollPosition = AdapterView.INVALID_POSITION;
	/**
	 * Set by onDataLoaded and read by shouldShowLoading to stop the loading indicator once the
	 * loader has finished.
	 */
	protected boolean dataLoaded = false;

	/**
	 * List actions identify operations required by user and are
	 * handled in <code>createActionFor</code>.
	 */
	public static class ListAction extends MenuItem2 {
		/**
		 * May be null: multi-select and batch actions are built without a target item.
		 */
		protected ChangeEvent item;

		public ListAction(int id, ChangeEvent item) {
			this(id, item, false);
		}

		/**
		 * Applies only to share on a folder, where the constructor set titleRes to -1; the
		 * subtitle is the add-to-share or share pattern with the item's name formatted in.
		 */
		@Override public String getSubtitle() {
			if (id == 105 && titleRes == -1) {
				return MessageFormat.format(AndroidApp.getString(((FolderItem)item).isShared() ? R.string.menu_add_to_share : R.string.menu_share), item.toString());
			}
			return super.getSubtitle();
		}

		/**
		 * The id picks title, icon, short title and flags; small selects the multi-select icon
		 * variant where one exists. Ids with no case get none of these.
		 */
		public ListAction(int id, ChangeEvent item, boolean small) {
			this.id = id;
			this.item = item;

			switch (id) {
			case 100: // open
				titleRes = R.string.menu_open;
				break;
			case 105: // share
				flags = 3;
				// A null item, as in multi-select, takes the send title rather than the folder
				// branch.
				if (item != null && item.isFolder()) {
					titleRes = -1;
				} else {
					titleRes = R.string.menu_send;
				}
				iconRes = small ? R.drawable.option_ms_share : R.drawable.option_bt_share;
				overrideTitleRes = R.string.menu_share_folder;
				url="MultiSelectShare";
				helpUrl="QuickActionsShare";
				break;
			case 110: // sync
				flags = 3;
				titleRes = R.string.menu_sync_to_device;
				iconRes = small ? R.drawable.option_ms_sync : R.drawable.option_sync_white;
				overrideTitleRes = R.string.menu_small_sync;
				break;
			case 115: // resync, reported as sync
				// Storing 110 means onSelect and createActionFor treat resync as a plain sync;
				// only the titles and icon differ.
				this.id = 110;
				flags = 3;
				titleRes = R.string.menu_resync_with_sugarsync;
				iconRes = small ? R.drawable.option_ms_sync : R.drawable.option_sync_white;
				overrideTitleRes = R.string.menu_small_resync;
				url="MultiSelectSync";
				helpUrl="QuickActionsSync";
				break;
			case 120: // stop sync
				flags = 2;
				iconRes = R.drawable.option_stop_sync;
				titleRes = R.string.menu_stop_sync;
				overrideTitleRes = R.string.menu_small_stop_sync;
				break;
			case 125: // unsync
				// Dereferences item, so an unsync action needs a non-null target.
				titleRes = item.isFolder() ? R.string.menu_unsync_folder : R.string.menu_unsync_file;
				iconRes = small ? R.drawable.option_ms_unsync : R.drawable.option_unsync;
				overrideTitleRes = R.string.menu_small_unsync;
				break;
			case 130: // add shortcut
				flags = 3;
				titleRes = R.string.menu_shortcut;
				iconRes = small ? R.drawable.option_ms_shortcut : R.drawable.ic_shortcut;
				overrideTitleRes = R.string.menu_small_shortcut;
				url="MultiSelectShortcut";
				helpUrl="QuickActionsShortcut";
				break;
			case 132: // remove shortcut
				titleRes = R.string.menu_shortcut_delete;
				flags = 2;
				iconRes = R.drawable.option_ms_remove_shortcut;
				break;
			case 135: // copy
				flags = 1;
				titleRes = R.string.menu_copy;
				iconRes = R.drawable.option_copy;
				url="MultiSelectCopy";
				helpUrl="QuickActionsCopy";
				break;
			case 140: // move
				flags = 1;
				titleRes = R.string.menu_move;
				iconRes = R.drawable.option_move_white;
				url="MultiSelectMove";
				helpUrl="QuickActionsMove";
				break;
			case 143: // protect restore
				flags = 2;
				iconRes = R.drawable.option_protect_restore;
				overrideTitleRes = R.string.menu_protect_restore;
				break;
			case 145: // delete
				flags = 1;
				titleRes = R.string.menu_delete;
				iconRes = small ? R.drawable.option_ms_delete : R.drawable.option_delete_white;
				url="MultiSelectDelete";
				helpUrl="QuickActionsDelete";
				break;
			case 155: // details
				flags = 2;
				helpUrl="QuickActionsInfo";
				titleRes = R.string.menu_details;
				iconRes = small ? R.drawable.option_ms_info : R.drawable.ic_info_white;
				overrideTitleRes = R.string.option_info;
				break;
			case 160: // export
				flags = 3;
				helpUrl="QuickActionsExport";
				iconRes = small ? R.drawable.option_ms_open_in : R.drawable.option_bt_open_in;
				overrideTitleRes = R.string.menu_export;
				break;
			case 165: // rename
				flags = 9;
				iconRes = small ? R.drawable.option_ms_open_in : R.drawable.option_bt_open_in;
				overrideTitleRes = R.string.menu_rename;
				break;
			case 170: // protect
				flags = 3;
				iconRes = R.drawable.option_protect;
				overrideTitleRes = R.string.menu_protect;
				break;
			case 175: // protect settings
				flags = 3;
				iconRes = R.drawable.option_protect_settings;
				overrideTitleRes = R.string.menu_protect_settings;
				break;
			case 180: // protect stop
				flags = 3;
				iconRes = R.drawable.option_protect_stop;
				overrideTitleRes = R.string.menu_protect_stop;
				break;
			default:
				break;
			}
		}

		/**
		 * Read by onSelect to pass the action's target to runAction.
		 */
		public ChangeEvent getItem() {
			return item;
		}
	}

	public SugarSyncListView(ChangeEvent item) {
		this(item, false);
	}

	/**
	 * initState runs before folderLoader exists, so it and any override must not use the loader.
	 * With a null item there is no loader, and refreshLoader, cancelLoad and isNotUploadTarget
	 * take their no-loader paths.
	 */
	public SugarSyncListView(ChangeEvent item, boolean standalone) {
		initState(item);
		if (item != null) {
			folderLoader = new FolderLoader(item);
		}
		this.standalone = standalone;
		// canEditContent is true exactly when the list shows a FolderItem. Only such lists get
		// a share footer.
		canEditContent = (item instanceof FolderItem);
		if (canEditContent) {
			footerView = new SharePanelPresenter(item, serviceRegistry);
		}
	}

	/**
	 * Called from destroy when not kept alive, pairing the registration made in attach.
	 */
	private void unregisterSyncReceiver() {
		serviceRegistry.localBroadcast.unregisterReceiver(syncReceiver);
	}

	/**
	 * Registered in attach and unregistered in destroy; the receiver rebuilds the bottom menu when
	 * this action is broadcast.
	 */
	private void registerSyncReceiver() {
		serviceRegistry.localBroadcast.registerReceiver(syncReceiver, new IntentFilter("7076d496-483b-4aa8-af7e-78e160916d97"));
	}

	/**
	 * Returns 0 when the item may be synced, otherwise a negative reason: -1 neither FolderItem
	 * nor FileItem, -2 offline database error, -3 file whose isMissingFromDb is false, -4
	 * workspace folder, -5 not editable for the given provider, -6 transfer already running, -7
	 * already has a local path, -8 transfer running for the parent folder. The first check that
	 * matches wins, so a folder that is both transferring and stored locally reports -6, and
	 * loadChildren offers stop sync rather than resync.
	 */
	public static int syncBlockReason(ChangeEvent object, SugarSyncListView provider) {
		if ((object instanceof FolderItem)) {
			if (object.isWorkspace()) { 
				return -4;
			}			
			// A null provider skips the editability check.
			if (provider != null && !provider.isEditable(object)) {
				return -5;
			}
		} else if (isFile(object)) {
			if (!SyncUtil.isMissingFromDb(object)) {
				return -3;
			}

			if (provider != null && !provider.isEditable(object)) {
				return -5;
			}
		} else {
			return -1;
		}
		// Check if sync is running
		if (SyncRegistry.getInstance().findTransferByItem(object) != null) {
			return -6;
		}
		try {
			String localPath = OfflineDatabase.getInstance().getFilePathByDsid(object.getPath());
			if (localPath != null) {
				return -7;
			}
		} catch (DatabaseException e) {
			Logger.getInstance().error("SugarSyncListView.canSyncRecord exception", e);
			return -2;
		}
		try {

			// Any failure while building the parent record is logged and ignored, and the method
			// falls through to 0.
			Record rec = object.getRecord();
			if (rec != null) {
				DatastoreObject data = new DatastoreObject(rec);
				if (data != null) {

					// The parent folder path is wrapped in a LocalRecord so the transfer registry
					// can be searched by item.
					ChangeEvent convObj = new LocalRecord(data.getParentFolderPath());
					if (SyncRegistry.getInstance().findTransferByItem(convObj) != null) {
						return -8;
					}
				}
			}
		} catch (Exception e) {
			Logger.getInstance().error("SugarSyncListView exception:", e);
		}
		return 0;
	}

	private static boolean isFile(ChangeEvent object) {
		return (object instanceof FileItem);
	}

	/**
	 * Inflates the subclass's header layout into the host list header; a layout id of -1 means no
	 * header.
	 */
	private void addHeader() {
		ViewGroup header = host.getListHeader();
		if (header != null) {
			int layoutId = getHeaderLayout();
			if (layoutId != -1) {
				LayoutInflater.from(header.getContext()).inflate(layoutId, header, true);
			}
		}
	}

	/**
	 * Parses the platform SDK string; levels above 3 use CENTER_VERTICAL, older ones
	 * ALIGN_PARENT_BOTTOM.
	 */
	public static int getCenterVerticalForPlatform() {
		return Integer.parseInt(Build.VERSION.SDK) > 3 ? RelativeLayout.CENTER_VERTICAL : RelativeLayout.ALIGN_PARENT_BOTTOM;
	}

	/**
	 * Actions for the multi-select bar, built with no target item. Share gets an empty folder-less
	 * PathItem so the non-folder title branch is taken instead of a null item. MORE_FLAG is added
	 * only to copy, move, rename and delete.
	 */
	public static ArrayList<MenuItem2> buildQuickActions() {
		// Insertion order is the order the multi-select bar shows its actions; all use small
		// icons.
		ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
		items.add(new ListAction(105,
				new LocalRecord("", false), true));
		items.add(new ListAction(110, null, true));
		items.add(new ListAction(130, null, true));
		items.add(new ListAction(160, null,true));
		MenuItem2 copyAction = new ListAction(135, null, true);
		copyAction.addFlags(MenuContextAction.MORE_FLAG);
		items.add(copyAction);
		MenuItem2 moveAction = new ListAction(140, null, true);
		moveAction.addFlags(MenuContextAction.MORE_FLAG);
		items.add(moveAction);
		MenuItem2 renameAction = new ListAction(165, null, true);
		renameAction.addFlags(MenuContextAction.MORE_FLAG);
		items.add(renameAction);
		MenuItem2 deleteAction = new ListAction(145, null, true);
		deleteAction.addFlags(MenuContextAction.MORE_FLAG);
		items.add(deleteAction);

		return items;
	}

	/**
	 * Called to refresh items collection
	 */
	public void refreshLoader() {
		// With no loader, as for a list built from a null item, there is nothing to reload.
		if (folderLoader == null) {
			return;
		}
		// A new callback is added to the loader before each refresh, so results of this reload
		// reach onLoaded and onCompleted.
		createLoaderCallback();
		folderLoader.refresh();
	}

	/**
	 * Opens the first item and passes the remaining ones to the list shown next
	 * @param objects List of navigation items
	 */
	public void openNestedItems(ArrayList<ChangeEvent> objects) {
		if (objects.size() > 0) {
			ChangeEvent e = objects.get(0);
			// host is captured before openItem, because the pushed view changes what is current on
			// the stack.
			ViewStacks dest = host;
			openItem(e);

			ViewEntry last = dest.getCurrentView();
			if (objects.size() > 1) {
				if (last instanceof SugarSyncListView && !last.equals(this)) {
					objects.remove(0);
					((SugarSyncListView)last).openNestedItems(objects);
				}
			}
		}
	}

	/**
	 * Creates a loader callback and registers it with the folder loader
	 */
	protected EventListener createLoaderCallback() {
		EventListener listener = new EventListener() {
			@Override
			public void onCompleted() {
				AndroidApp.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						onDataLoaded();
						if (folderLoader != null) {
							// Logs the folder path, or null when the loader has no folder.
							Analytics.logCodeWithText(2, folderLoader.getFolder() == null ? null : folderLoader.getFolder().getPath());
						}
					}
				});
			}

			@Override
			public void onLoaded(Vector<ChangeEntry> entries) {
				// Shows the progress indicator while entries arrive; onDataLoaded later recomputes
				// it from shouldShowLoading.
				updateHostMode(true);
				for (int i = 0; i < entries.size(); i++) {
					ChangeEntry entry = entries.elementAt(i);
					ChangeEvent object = toItem(entry);
					// Entries failing isAvailable are skipped, so they are neither removed from
					// nor added to the list.
					if (isAvailable(object)) {
						handleItemAction(object, entry.type);
					}
				}
			}

			@Override
			public void onFailed() {
				AndroidApp.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						MessageHub.showSugarSyncMessage(AndroidApp.getString(R.string.fatal_query_error));
					}
				});
			}
		};
		folderLoader.addListener(listener);
		return listener;
	}

	/**
	 * Called to test if an item from a change entry can be processed.
	 * 
	 * @param object
	 *            item to inspect
	 * @return true if can
	 */
	protected boolean isAvailable(ChangeEvent object) {
		// Items that are not shared always pass. A shared item passes only while a transfer exists
		// for its path or the preferences report upload status 1 for it.
		return !object.isShared() || SyncRegistry.getInstance().findTransfer(object.getPath(), true) != null || 1 == serviceRegistry.getPreferences().getUploadStatus(object.getPath());
	}

	/**
	 * Called to test if item is editable
	 * 
	 * @param object
	 *            item to inspect
	 * 
	 * @return true if can change
	 */
	protected boolean isEditable(ChangeEvent object) {
		// A shared folder is editable if it is local or not locked. Any other item follows the
		// list's canEditContent flag.
		if(object instanceof FolderItem){
			FolderItem folderItem = (FolderItem)object;
			if(folderItem.isShared()){
				// An item in the sync root returns before the lock is checked, so a locked shared
				// folder there still counts as editable.
				if(object.isInSyncRoot()){
					return true;
				}
				
				return !folderItem.isLocked(); 
			}
		}
		
		return canEditContent;
	}

	/**
	 * Called when change event from item is received
	 * 
	 * @param object
	 *            affected object
	 * @param action
	 *            action code
	 */
	protected void handleItemAction(ChangeEvent object, int action) {
		// Removing first means an update entry replaces the old row instead of duplicating it; any
		// action other than 1 leaves the item removed.
		clearExisting(object);
		if (action == 1) {
			insertSorted(object);
			// Preloading needs an attached activity and is limited to FileVersionRecord items
			// whose name MimeTypeResolver calls syncable.
			if (activity != null && object instanceof FileVersionRecord) {
				if (MimeTypeResolver.getInstance().isSyncable(object.toString())) {
					AndroidApp.getInstance().preloadImage((FileItem) object, thumbSize, adapter);
				}
			}
		}
	}

	/**
	 * Called to switch to new mode value. If new mode differs from current,
	 * updateMenuState() will run on UI thread.
	 * 
	 * @param newMode new mode
	 * @param force should be performed even if mode is the same. Used for initial setup. 
	 */
	protected void setListMode(int newMode, boolean force) {
		// force lets attach rerun the menu update when the mode has not changed. listMode is
		// written on the calling thread and the menu work is posted to the main thread.
		if (listMode != newMode || force) {
			listMode = newMode;
			AndroidApp.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					updateMenuState();
				}
			});
		}
	}

	/**
	 * Performs bottom menu action
	 */
	@Override
	public void onBottomAction(int id) {
		// Ids other than these four are ignored.
		switch (id) {
		case 201: { // user clicks upload option
			ActionHandler handler = HandlerFactory.createHandler(activity, 230);
			ChangeEvent item = getCurrentItem();
			// The current folder is sent as the upload target only when it can take uploads and
			// canEditContent is true. Otherwise the handler gets null.
			handler.addItem(isNotUploadTarget() || !isCanEditContent() ? null : item);
			handler.start();
		}
		break;
		case 202: {
			// Handler 160 gets the current folder when there is one, plus the adapter as a
			// parameter.
			ActionHandler handler = HandlerFactory.createHandler(activity, 160);
			if (getCurrentItem() != null) {
				handler.addItem(getCurrentItem());
			}
			handler.setParameter("adapter", adapter);
			handler.start();
		}
		break;
		case 300:
			// The sort action is only added to the menu when sortModel exists, so this does not
			// run with a null model.
			sortModel.showSelector(activity);
			break;
		case 302:
			Analytics.logEvent("MultiSelect");
			host.getAdapter().setMultiSelect(true, host.getContentView());
			break;
		}
	}

	/**
	 * Updates the host progress indicator from the loading state
	 */
	protected void refreshMode() {
		// Called from createView for every row, so the indicator tracks shouldShowLoading as the
		// list draws.
		updateHostMode(shouldShowLoading());
	}

	public void releaseAdapter() {
		// Called from destroy whether or not the view is kept alive.
		adapter.detachHost();
	}

	/**
	 * Called to remove an item from the list
	 * 
	 * @param object
	 *            item to remove
	 */
	protected void clearExisting(ChangeEvent object) {
		// Used by handleItemAction before any insert, so updates replace rows.
		adapter.removeItem(object);
	}

	/**
	 * Called to stop loading content
	 */
	public void cancelLoad() {
		// Without a loader there is nothing to cancel.
		if (folderLoader != null) {
			folderLoader.cancel();
		}
	}

	@SuppressLint("NewApi")
	protected void bindListView() {
		if (listView != null) {
			if (footerView != null) {
				footerView.bindView(host);
			}

			AndroidApp.setListAdapter(listView, adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onItemClicked(position);
				}
			});
			// A long press opens the multi-select popup for that row's key unless selection is off
			// or the navigation drawer is showing; returning true consumes the press either way.
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view,int position, long id) {
					//prevent actions if drawer is open
					if (allowSelect() && !host.isNavigationVisible()) {
						ChangeEvent item = adapter.getItem(position);
						host.getAdapter().start(host.getContentView(), adapter.keyOf(item));
					}
					return true;
				}
			});
			// Restores the row saved in detach.
			if (scrollPosition != AdapterView.INVALID_POSITION) {
				listView.setSelection(scrollPosition);
			}
			// detach cleared the list header, so a populated list adds it back on rebind.
			if (listMode == 2) {
				addHeader();
			}
		}
	}

	/**
	 * Fills list empty state labels. Default implementation sets no icon and no title,
	 * only a general message.
	 * @param emptyState outgoing data
	 */
	protected void fillEmptyState(EmptyState emptyState) {
		emptyState.iconRes = 0;
		emptyState.titleText=null;
		// canEditContent false picks the view-only message, in line with isEditable above.
		if(!canEditContent){
			emptyState.messageText=AndroidApp.getString(R.string.EmptyState_general_view_only);
		}else{
			emptyState.messageText=AndroidApp.getString(R.string.EmptyState_general);
		}
	}

	protected com.pelvabex.app.android.search.ListAdapter2 createAdapter() {
		return new com.pelvabex.app.android.search.ListAdapter2(this);
	}

	protected SortModel createSortOptions(ChangeEvent current) {
		// folderMode holds for a sync-root item whose path ends with "/3"; it uses its own sort
		// key name and defaults to newest first.
		boolean folderMode = current != null && current.getPath() != null && current.isInSyncRoot() && current.getPath().endsWith("/3");
		SortModel result = new SortModel(folderMode ? "mobile_photos_list" : "general_list");
		result.addMode(0);
		result.setModeLabel(0, R.string.sortmode_by_name_a_z);
		// Each of the four comparators first orders by compareByKind, so kind grouping stays fixed
		// and only the tie-break changes. Modes 1 and 3 swap the operands of the tie-break only,
		// reversing names or dates within each kind.
		result.setComparator(0, new Comparator<ChangeEvent>() {
			@Override
			public int compare(ChangeEvent lhs, ChangeEvent rhs) {
				int cmp = lhs.compareByKind(rhs);
				return cmp == 0 ? lhs.toString().compareToIgnoreCase(rhs.toString()) : cmp;
			}
		});
		result.addMode(1);
		result.setModeLabel(1, R.string.sortmode_by_name_z_a);
		result.setComparator(1, new Comparator<ChangeEvent>() {
			@Override
			public int compare(ChangeEvent lhs, ChangeEvent rhs) {
				int cmp = lhs.compareByKind(rhs);
				return cmp == 0 ? rhs.toString().compareToIgnoreCase(lhs.toString()) : cmp;
			}
		});
		result.addMode(2);
		result.setModeLabel(2, R.string.sortmode_by_date_newest);
		result.setComparator(2, new Comparator<ChangeEvent>() {
			@Override
			public int compare(ChangeEvent lhs, ChangeEvent rhs) {
				int cmp = lhs.compareByKind(rhs);
				return cmp == 0 ? lhs.compareRecords(rhs) : cmp;
			}
		});
		result.addMode(3);
		result.setModeLabel(3, R.string.sortmode_by_date_oldest);
		result.setComparator(3, new Comparator<ChangeEvent>() {
			@Override
			public int compare(ChangeEvent lhs, ChangeEvent rhs) {
				int cmp = lhs.compareByKind(rhs);
				return cmp == 0 ? rhs.compareRecords(lhs) : cmp;
			}
		});
		if (folderMode) {
			// Chosen after all four modes are added, since index 2 must exist.
			result.setSelectedIndex(2);
		}
		return result;
	}

	/**
	 * Loads thumbnail for selected item
	 * 
	 * @param object
	 *            item with bitmap data
	 * @param icon
	 *            view to setup
	 * @return true if a bitmap was shown
	 */
	protected boolean loadThumbnail(ChangeEvent object, ImageView icon) {
		// FileVersionRecord items go through loadImage after a FileItem cast; other items use
		// loadCachedImage. Either way showThumbnail draws the bitmap or falls back to the type
		// icon.
		AndroidApp app = AndroidApp.getInstance();
		Bitmap cached = null;
		if(object instanceof FileVersionRecord){
			cached = app.loadImage((FileItem) object, thumbSize, adapter);
		}else{
			cached = app.loadCachedImage(object, thumbSize, adapter);
		}
		showThumbnail(icon, cached, object);
		return cached != null;
	}

	/**
	 * Called to perform action on selected item
	 * 
	 * @param action
	 *            action id
	 * @param target
	 *            item to process
	 */
	public void runAction(int action, ChangeEvent target) {
		// A null handler has a meaning only for 120, stop sync, which has no case in
		// createActionFor and so always comes back null; that id pauses the item's transfer
		// instead. Other ids without a handler do nothing.
		ActionHandler hlr = createActionFor(action, target);
		if (hlr == null) {
			if (action == 120) {
				SyncRegistry.getInstance().setPausedFor(target, true);
			}
		} else {
			hlr.addItem(target);
			hlr.start();
		}
	}

	/**
	 * Called to detect if current folder can't receive uploads
	 * 
	 * @return true if there is no current folder or it is a system folder
	 */
	public boolean isNotUploadTarget() {
		// No loader means no folder to upload into.
		if (folderLoader == null) {
			return true;
		}
		ChangeEvent object = folderLoader.getFolder();
		// A workspace folder or a non-folder item also refuses uploads.
		return !(object instanceof FolderItem) || object.isWorkspace();
	}

	/**
	 * Called to create new object from change entry
	 * 
	 * @param entry
	 *            source data
	 * @return new object instance
	 */
	protected ChangeEvent toItem(ChangeEntry entry) {
		return ChangeEvent.createRecord(entry.record);
	}

	/**
	 * Called to retrieve icon for specified object
	 * 
	 * @param object
	 *            item to inspect
	 * @return resource id of icon
	 */
	public int getIconRes(ChangeEvent object) {
		return ImageUtil.getItemIcon(object);
	}

	protected ViewGroup inflateListElement(View convertView, ViewGroup parent) {
		// A recycled row is reused only if it is a RelativeLayout holding list_element; anything
		// else gets a fresh inflation, not attached to the parent.
		if (convertView instanceof RelativeLayout && convertView.findViewById(R.id.list_element) != null) {
			return (RelativeLayout) convertView;
		} else {
			return (ViewGroup) activity.getLayoutInflater().inflate(R.layout.list_element, parent, false);
		}
	}

	/**
	 * Gets human-readable description for list
	 * 
	 * @return text
	 */
	public String getTitle() {
		// A FolderItem folder's own name wins; otherwise the title from initState, or the home
		// string when no title was set.
		if (folderLoader != null && folderLoader.getFolder() != null && (folderLoader.getFolder() instanceof FolderItem)) {
			return folderLoader.getFolder().toString();
		}
		return title == null ? AndroidApp.getString(titleResId) : title;
	}

	public ChangeEvent getCurrentItem() {
		// Null for a list built without an item.
		return folderLoader == null ? null : folderLoader.getFolder();
	}

	@Override
	public void refreshItems() {
		adapter.notifyDataSetChanged();
	}

	protected ServiceRegistry getServiceLocator() {
		return ServiceRegistry.instance;
	}

	/**
	 * When another view is current only the flag is stored; attach later reads it through
	 * shouldShowLoading and its forced setListMode.
	 */
	protected void onDataLoaded() {
		dataLoaded = true;
		if (host != null && host.isCurrentView(this)) {
			refreshMode();
			setListMode(isListEmpty() ? 1 : 2, false);
		}
	}

	protected void insertSorted(ChangeEvent object) {
		// Any insert makes the list populated, so mode becomes 2.
		adapter.addItem(object);
		setListMode(2, false);
	}

	public boolean isCanEditContent() {
		return canEditContent;
	}

	protected boolean isListEmpty() {
		// An empty adapter puts the list in mode 1.
		return adapter.getCount() == 0;
	}

	@Override
	public View createView(int position, View convertView, ViewGroup parent) {
		refreshMode();
		ViewGroup view = inflateListElement(convertView, parent);
		// Odd rows show the custom background and even rows hide it, giving alternating shading.
		view.findViewById(R.id.view_customBackground).setVisibility(isOddPosition(position) ? View.VISIBLE : View.GONE);
		View group = view.findViewById(R.id.group_right);

		ChangeEvent object = adapter.getItem(position);
		SyncState syncState = SyncRegistry.getInstance().findTransferByItem(object);
		bindIcons(object, view.findViewById(R.id.group_left), syncState);
		boolean requiresUpload = SyncController.isPathActive(object.getPath());

		String locationText = null;
		bindShareState(object, group);
		if (object instanceof FolderItem) {
			// For folders, a label naming a workspace in the workspace cache becomes the location
			// text.
			String parentKey = ((FolderItem)object).getLabel();
			if (parentKey != null) {
				ChangeEvent container = serviceRegistry.workspaceCache.getWorkspace(parentKey);
				if (container != null) {
					locationText = container.toString();
				}
			}
		}
		// Status text has a fixed priority: version records, then a running transfer with its
		// progress, then a pending upload (3), then a file's modified time and size, else the
		// plain name with the workspace label. Example: a FileItem being transferred shows
		// progress, not its size.
		if (object instanceof VersionRecord) {
			ImageUtil.bindWithStatus(view, object.toString(), null, object.getPath());
		} else if (syncState != null) {
			ImageUtil.bindSyncStatus(view, object.toString(), locationText, syncState.getProgress());
		} else if (requiresUpload) {
			ImageUtil.bindSyncStatus(view, object.toString(), locationText, 3);
		} else if (object instanceof FileItem) {
			FileItem fileItem = (FileItem) object;
			ImageUtil.setModifiedAndSize(view, object.toString(), fileItem.getLastModified(), fileItem.getTotalSize());
		} else {
			ImageUtil.bindWithTag(view, object.toString(), locationText);
		}
		return view;
	}

	public boolean shouldShowLoading() {
		// True while a loader exists whose data has not finished, or whenever isImageHelperReady
		// reports true.
		return (folderLoader != null && !dataLoaded)
				|| AndroidApp.getInstance().isImageHelperReady();
	}

	public void onItemClicked(int index) {
		// Guards against clicks with no row.
		if (index == AdapterView.INVALID_POSITION) {
			return;
		}
		ChangeEvent object = adapter.getItem(index);
		// Shared rows do nothing on a plain click. toggleItem returning true means multi-select
		// took the tap, so the item is opened only otherwise.
		if (!object.isShared() && !host.getAdapter().toggleItem(adapter.keyOf(object))) {
			openItem(adapter.getItem(index));
		}
	}

	@Override
	public void detach(DataSetObserver observer, boolean detach) {
		serviceRegistry.getPreferences().setListener(this, false);
		scrollPosition = listView.getFirstVisiblePosition();
		try {
			adapter.unregisterDataSetObserver(observer);
		} catch (Exception e) {
			// ignored
		}
		host.getAdapter().setMultiSelect(false, null);
		AndroidApp.getInstance().recycleImage(adapter);
		if (footerView != null) {
			footerView.unbind();
		}
		host.clearListHeader();
		activity = null;
		host = null;
	}

	protected void openItem(ChangeEvent object) {
		// The child list keeps this list's standalone flag and start path, and is pushed onto the
		// host stack.
		if (object.isFolder()) {
			// Child lists keep the standalone mode and start path. In standalone mode they also
			// inherit canEditContent.
			SugarSyncListView state = new SugarSyncListView(object, standalone);
			state.setStartPath(startPath);
			if (standalone) {
				setupCanEditContent(state, object);
			}
			host.pushView(state);
			Analytics.logEvent("OpenFolder");
		} else {
			// createActionFor always returns a handler for 100, so this path needs no null check.
			ActionHandler handler = createActionFor(100, object);
			handler.addItem(object);
			handler.start();
		}
	}

	@Override
	public void onModeSelected(int position) {
		// Resorts by the sort model's current mode; the position argument is not consulted here.
		adapter.setSortOrder(sortModel, true);
	}

	protected void hideUnavailableActions(ArrayList<MenuItem2> result) {
		// When checkGracePeriod(false) is true, copy, resync, share and sync get flag 16.
		if(serviceRegistry.sessionService.checkGracePeriod(false)){
			for (MenuItem2 item : result) {
				if(item.getId() == 135 ||
						item.getId() == 115 ||
						item.getId() == 105 ||
						item.getId() == 110){
					item.addFlags(16);
				}
			}
		}
	}

	@Override
	public void attach(MainActivity activity, DataSetObserver observer) {
		this.activity = activity;
		host = activity.getViewStacks();
		adapter.registerDataSetObserver(observer);
		findListView();
		bindListView();
		if (folderLoader != null && folderLoader.getFolder() != null && folderLoader.getFolder().getPath() != null) {
			// The runnable refreshes the rows for this folder's path; destroy passes null for the
			// same path and id 1 with false.
			HandlerFactory.applyAction(1, new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			}, folderLoader.getFolder()
					.getPath(), true);			
		}
		if(adapter != null){
			serviceRegistry.transport.addListener(this);	
		}
		registerSyncReceiver();
		updateHostMode(shouldShowLoading());
		BottomMenu menu = host.getContentView();
		menu.setHandler(this);
		menu.resetSet();
		populateMenuBar(menu);
		menu.updateLayout();
		setListMode(listMode, true);
		serviceRegistry.getPreferences().setListener(this, true);
	}

	protected boolean isOddPosition(int position) {
		// Used in createView to alternate row shading.
		return position % 2 != 0;
	}

	@Override
	public View getSelectionHeader() {
		return null;
	}

	@Override
	public void onSelectionFinished() {
	}

	@Override
	public boolean hasQuickActions() {
		return true;
	}

	@Override
	public void onNameChanged(String parentItemKey, String addedItemKey) {
		// When the newly named item is in this list, the list scrolls back to the top.
		if (listView != null && adapter != null) {
			ChangeEvent addedItem = adapter.findItem(addedItemKey);
			if (addedItem != null) {
				listView.setSelection(0);
			}
		}
	}

	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemAdding(ChangeEvent object) {
		// For paths starting with "/sc/", the value from HandlerFactory.checkValue sets the flags:
		// 0 neither shared nor pinned, 1 shared only, 2 shared and pinned; other values leave both
		// as they were.
		if (object.getPath().startsWith("/sc/")) {
			switch (HandlerFactory.checkValue(1, object.getPath())) {
			case 0:
				object.setShared(false);
				object.setPinned(false);
				break;
			case 1:
				object.setShared(true);
				object.setPinned(false);
				break;
			case 2:
				object.setShared(true);
				object.setPinned(true);
				break;
			}
		}
	}

	protected ActionHandler createActionFor(int action, ChangeEvent target) {
		// Returns null for ids with no case here, such as 120, 143, 175 and 180; callers handle
		// null.
		ActionHandler result = null;
		switch (action) {
		case 100: // open
			result = HandlerFactory.createHandler(activity, 350);
			result.setParameter("adapter", adapter);
			// The read_only flag comes from isEditable and is only set when a target is given.
			if(target != null){
				result.setParameter("read_only", isEditable(target) ? Boolean.FALSE : Boolean.TRUE);
			}
			result.setParameter("parent", getTitle());
			break;
		case 105: // share
			result = HandlerFactory.createHandler(activity, 10);
			break;
		case 110: // sync
		case 115: // resync
			result = HandlerFactory.createHandler(activity, 60);
			break;
		case 125: // unsync
			result = HandlerFactory.createHandler(activity, 110);
			// After unsync the list redraws so status icons update.
			result.setParameter("listener", new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
			break;
		case 130: // add shortcut
			result = HandlerFactory.createHandler(activity, 301);
			break;
		case 132: // remove shortcut
			result = HandlerFactory.createHandler(activity, 300);
			break;
		case 135: // copy
			result = HandlerFactory.createHandler(activity, 80);
			break;
		case 140: // move
			result = HandlerFactory.createHandler(activity, 70);
			// Needs a loader; the current folder is passed as the move's source parent.
			result.setParameter("parent", folderLoader.getFolder());
			break;
		case 145: // delete
			result = HandlerFactory.createHandler(activity, 40);
			break;
		case 155: // details
			result = HandlerFactory.createHandler(activity, 340);
			break;
		case 160: // export
			result = HandlerFactory.createHandler(activity, 430);
			break;
		case 165: // rename
			result = HandlerFactory.createHandler(activity, 400);
			break;
		case 170: // protect
			result = HandlerFactory.createHandler(activity, 490);
			break;
		}

		return result;
	}

	@Override
	public void onPermissions(MenuItem2 action, String[] keys) {
		// Builds one handler for the whole selection with no target, then adds each selected key's
		// item.
		ActionHandler handler = createActionFor(action.getId(), null);
		if (handler != null) {
			for (String each : keys) {
				handler.addItem(adapter.findItem(each));
			}
			handler.start();
		} else {
			// Ids without a handler only show a toast naming the action.
			Toast.makeText(AndroidApp.getContext(), "Multiple actions selected:"+AndroidApp.getString(action.getDisplayTitle()), Toast.LENGTH_LONG).show();
		}
	}


	protected void updateMenuState() {
		// Skipped while detached. Sort and select are enabled only in mode 2.
		if (host != null) {
			BottomMenu menu = host.getContentView();
			boolean hasList = listMode == 2;
			if (!hasList) {
				menu.enableAction(300, false);
				menu.enableAction(302, false);
				menu.updateLayout();
			} else {
				menu.enableAction(300, true);
				menu.enableAction(302, true);
				menu.updateLayout();
			}
			// Mode 1 shows the empty state from fillEmptyState and removes the header; modes 0 and
			// 2 hide the empty state, and only mode 2 adds the header.
			if (listMode == 1) {
				EmptyState emptyState = new EmptyState();
				fillEmptyState(emptyState);
				host.showEmptyState(true, emptyState);
				host.clearListHeader();
			} else {
				host.showEmptyState(false, null);
				if (listMode == 2) {
					addHeader();
				}
			}
		}
	}

	@Override
	public void fillTitle(TitleState container) {
		// Unlike getTitle, the folder name is not used here: only the stored title or the string
		// resource.
		container.title = title==null ? AndroidApp.getString(titleResId) : title;
		if (folderLoader != null) {
			ChangeEvent current = folderLoader.getFolder();
			// Only folders outside the sync root get a subtitle, the contact found by the folder's
			// parent path; otherwise the subtitle is left as it was.
			if (current instanceof FolderItem && !current.isInSyncRoot()) {
				String sourceId = current.getParentPath();
				Contact contact = serviceRegistry.dataStore.findContact(sourceId);
				container.subtitle = contact == null ? null : contact.toString();
			}
		}
	}

	@Override
	public String getContextKey(ContextMenu.ContextMenuInfo menuInfo) {
		// Maps the context-menu row position to the adapter key used by the multi-select and menu
		// code.
		int index = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		ChangeEvent item = adapter.getItem(index);
		return adapter.keyOf(item);
	}

	protected void bindIcons(ChangeEvent oItem, View parentView, SyncState state) {
		boolean offline = false;
		try {
			// The offline lookup runs only when no transfer is active; a database error leaves
			// offline false.
			if (state == null) {
				// check if item is already present locally
				String localPath = OfflineDatabase.getInstance().getFilePathByDsid(oItem.getPath());
				offline = localPath != null;
			}
		} catch (DatabaseException e) {
			Logger.getInstance().error("SugarSyncListView exception:", e);
		}
		boolean requiresUpload = SyncController.isPathActive(oItem.getPath());
		ImageView iconView = (ImageView) parentView.findViewById(R.id.icon_main);
		// The type icon, transparent background and zero padding are reset on each bind, because a
		// recycled view may still hold a thumbnail's black frame and padding.
		iconView.setImageResource(getIconRes(oItem));
		iconView.setBackgroundColor(Color.TRANSPARENT);
		iconView.setPadding(0, 0, 0, 0);

		View shareIcon = parentView.findViewById(R.id.image_public_link);
		if (shareIcon == null) {
			//if the public link icon has not been found, then look in the parent
			shareIcon = ((ViewGroup)parentView.getParent()).findViewById(R.id.image_public_link);
		}
		if (shareIcon != null) {
			shareIcon.setVisibility(oItem.isWebLinked() ? View.VISIBLE : View.INVISIBLE);
		}

		int overlayRes = 0;
		// A video overlay is used only when a thumbnail was shown; otherwise folders take their
		// overlay from transport.buildOpenIntent.
		if (loadImageIfNeeded(oItem, iconView)) {
			if (oItem.isVideo()) {
				overlayRes = R.drawable.ic_overlay_video;
			}
		}
		if (overlayRes == 0 && oItem.isFolder()) {
			overlayRes = serviceRegistry.transport.buildOpenIntent(oItem.getPath());
		}
		// The status code follows the same priority as the row text: 4 transfer, 3 pending upload,
		// 2 stored offline, 1 none.
		if (state != null) {
			ImageUtil.setSyncIcons(parentView, overlayRes, 4);
		} else if (requiresUpload) {
			ImageUtil.setSyncIcons(parentView, overlayRes, 3);
		} else if (offline) {
			ImageUtil.setSyncIcons(parentView, overlayRes, 2);
		} else {
			ImageUtil.setSyncIcons(parentView, overlayRes, 1);
		}

	}

	protected boolean loadImageIfNeeded(ChangeEvent object, ImageView iconView) {
		// Only FileVersionRecord items get thumbnails; other items keep the type icon.
		return object instanceof FileVersionRecord ? loadThumbnail(object, iconView) : false;
	}

	protected void bindShareState(ChangeEvent object, View parentView) {
		// Version records and shared items hide the right-hand group, so they have no tap
		// indicator or selection box.
		if (object instanceof VersionRecord || object.isShared()) {
			parentView.setVisibility(View.GONE);
		} else {
			MultiSelect multi = host.getAdapter();
			if (multi.isMultiSelect()) {
				multi.bindItem(parentView, adapter.keyOf(object));
			} else {
				// Outside multi-select the tap indicator first reflects whether this row's popup
				// is open.
				ImageUtil.getTapIndicator(parentView, false, multi.isPopupFor(adapter.keyOf(object)));
				multi.bindItem(parentView, adapter.keyOf(object));
			}
		}
	}

	@Override
	public boolean handleUrl(String key) {
		// The URL is handled here only if the key names an item in this list.
		return adapter.findItem(key) != null;
	}

	@Override
	public void populate(ShareButtonController controller) {
		// Upload is blocked when there is no upload target or canEditContent is false, the same
		// check as in onBottomAction.
		boolean uploadBlocked = isNotUploadTarget() || !canEditContent;
		ViewStack stack = host.getCurrentStack();
		// One slot per entry of the current stack, in stack order; entries that are not list views
		// give null.
		ChangeEvent[] data = new ChangeEvent[stack.size()];
		for (int i = 0; i < data.length; i++) {
			ViewEntry current = stack.get(i);
			data[i] = (current instanceof SugarSyncListView) ? ((SugarSyncListView) current).getCurrentItem() : null;
		}
		controller.setSelection(data, uploadBlocked);
		controller.setExtra(adapter);
	}

	protected boolean allowSelect() {
		return true;
	}

	/**
	 * Each id becomes a small ListAction with no target, pushed to the multi-select popup as a
	 * group.
	 */
	protected void runBatchAction(int[] ids) {
		ArrayList<MenuItem2> actions = new ArrayList<MenuItem2>();
		for (int id : ids) {
			actions.add(new ListAction(id, null, true));
		}
		host.getAdapter().pushItems(actions);
	}

	public void setStartPath(String startPath) {
		// Requires a loader; the start path becomes the loader's parent key.
		this.startPath = startPath;
		folderLoader.setParentKey(startPath);
	}

	@Override
	public void setPrevious(ViewEntry previous) {
		// Each call reloads the folder through refreshLoader.
		refreshLoader();
	}

	protected int getHeaderLayout() {
		return R.layout.list_header_main;
	}

	public void setCanEditContent(){
		// Only ever sets the flag to true. footerView is not created here, since that happens only
		// in the constructor.
		canEditContent = true;
	}

	/**
	 * Stays registered across detach until destroy, so host may be null when a broadcast arrives.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			String action = intent.getAction();
			int code = -1;
			// Only this action string maps to code 0; any other action leaves code -1 and is
			// ignored.
			if ("7076d496-483b-4aa8-af7e-78e160916d97".equals(action)) {
				code = 0;
			} 
			switch (code) {
			case 0: // rebuild the bottom menu
				// Repeats the menu rebuild from attach so the actions reflect the current state.
				if (host != null) {
					BottomMenu menu = host.getContentView();
					menu.setHandler(SugarSyncListView.this);
					menu.resetSet();
					populateMenuBar(menu);
					menu.updateLayout();
				}
				break;
			}
		}
	};

	@Override
	public void onRecordResult(ChangeEvent object, int action) {
		switch (action) {
		// 500 redraws the listed item of that path (its upload state changed) and 501 updates it
		// in place. Other codes are treated as loader entry actions.
		case 500:
			adapter.replaceItem(object);
			break;
		case 501:
			adapter.swapItem(object);
			break;
		default:
			// Example: action 1 removes any existing row for the item and inserts it again.
			handleItemAction(object, action);
		break;
		}
	}

	protected void showThumbnail(ImageView icon, Bitmap cached, ChangeEvent object) {
		// A bitmap gets a black background and 2-pixel padding as a frame; without one the type
		// icon is shown.
		if (cached != null) {
			icon.setImageBitmap(cached);
			icon.setBackgroundColor(Color.BLACK);
			icon.setPadding(2, 2, 2, 2);
		} else {
			icon.setImageResource(getIconRes(object));
		}
	}

	@Override
	public void destroy(boolean keepAlive) {
		if (!keepAlive) {
			if (folderLoader != null && folderLoader.getFolder() != null && folderLoader.getFolder().getPath() != null) {
				// Pairs the applyAction(0, this, path, true) call made in initState.
				HandlerFactory.applyAction(0, this, folderLoader.getFolder().getPath(), false);
				HandlerFactory.applyAction(1, null, folderLoader.getFolder().getPath(), false);
			}
			if (adapter != null) {
				serviceRegistry.transport.removeListener(this);
			}
			unregisterSyncReceiver();
			cancelLoad();
			if (footerView != null) {
				footerView.subscribe();
			}
		}
		releaseAdapter();
	}

	protected void populateMenuBar(BottomMenu menu) {
		// Upload and new are added first and then disabled during the grace period or for a
		// read-only standalone list.
		menu.addAction(201, R.string.menu_small_upload,R.drawable.option_bt_upload);
		menu.setActionFlurryEvent(201, "BottomBarActionUpload");
		menu.addAction(202, R.string.option_new, R.drawable.option_bt_add);
		menu.setActionFlurryEvent(202, "BottomBarActionNew");
		if (serviceRegistry.sessionService.checkGracePeriod(false)) {
			menu.enableAction(201, false);
			menu.enableAction(202, false);
		}
		// A standalone list with canEditContent false cannot upload or create, and shows the read-only
		// banner.
		if (standalone && !canEditContent) { //we can't upload or add a new folder
			menu.enableAction(201, false);
			menu.enableAction(202, false);
			menu.setLabel(R.string.BottomMenu_ReadOnlyTitle);
		}
		// Lists without a sort model get no sort action.
		if (sortModel != null) {
			menu.addAction(300, R.string.list_menu_sort_mode, R.drawable.option_bt_sort);
		} 
		menu.setActionFlurryEvent(300, "BottomBarActionSort");
		if (allowSelect()) {
			menu.addAction(302, R.string.option_select, R.drawable.option_bt_select);
			menu.setActionFlurryEvent(302, "BottomBarActionSelect");
			// Standalone lists keep the select action visible but disabled.
			if (standalone) { //disable multi-select menu option
				menu.enableAction(302, false);
			}
		}
	}

	@Override
	public void onDataChanged() {
		// Adapter changes recompute the mode, so the menu and empty state follow row count.
		setListMode(isListEmpty() ? 1 : 2, false);
	}

	/**
	 * Copies the editable state for a child list opened from the given item
	 */
	protected void setupCanEditContent(SugarSyncListView child, ChangeEvent object) {
		// Non-folder items and unshared folders pass this list's flag to the child.
		if (object instanceof FolderItem) {
			FolderItem folderItem = (FolderItem) object;
			if (folderItem.isShared()) {
				// A shared child is editable only if it is not locked. Otherwise it keeps this
				// list's canEditContent.
				child.canEditContent = !folderItem.isLocked();
			} else {
				child.canEditContent = canEditContent;
			}
		} else {
			child.canEditContent = canEditContent;
		}
	}

	@Override
	public ArrayList<MenuItem2> loadChildren(String key) {
		// An unknown key yields an empty action list.
		ChangeEvent object = adapter.findItem(key);
		ArrayList<MenuItem2> actions = new ArrayList<MenuItem2>();
		if (object == null) {
			return actions;
		}
		actions.add(new ListAction(100, object));
		if (isFile(object)) {
			actions.add(new ListAction(155, object));
		}
		// getParentPath must not be null here.
		boolean isOwner =  object.getParentPath().equals(AppSession.getBaseUrl());
		boolean isShareable = object instanceof FolderItem || object instanceof FileItem;

		// Copy is offered for everything but folders.
		if(!object.isFolder()) {
			actions.add(new ListAction(135, object));
		}
		if(isShareable) {
			ListAction action = new ListAction(105,object);
			if(!isOwner) {
				// Share stays listed for items the user does not own, but disabled.
				action.addFlags(MenuContextAction.DISABLED_FLAG);
			}
			actions.add(action);
		}

		// Move and delete need an unlocked FolderItem or FileItem, outside the shared-by-me list.
		if (!object.isLocked() && isShareable && !(this instanceof SharedByMeListView)) {
			// Move is offered only when canEditContent is true.
			if(canEditContent) {
				actions.add(new ListAction(140, object));
			}
			
			if(isOwner) {
				actions.add(new ListAction(145, object));
			}
		}

		// Files get export; owned non-files get protect.
		if (object instanceof FileItem) {
			actions.add(new ListAction(160, object));
		} else {
			if(isOwner) {
				actions.add(new ListAction(170, object));
			}
		}
		ListAction item = new ListAction(165, object);
		// Rename is always listed and disabled when the item is not editable.
		if(!isEditable(object)) {
			item.addFlags(MenuContextAction.DISABLED_FLAG);
		}
		actions.add(item);
		if(isOwner) {
			ShortcutsDatabase database = ShortcutsDatabase.getInstance();
			ListAction addShortcutItem = new ListAction(130, object);
			// An owned item shows remove shortcut if one exists, else add shortcut.
			actions.add(database.hasShortcutForItem(object) ? new ListAction(132, object) : addShortcutItem);
		}
		// The sync entry depends on the block reason: -6 gives stop sync, -7 gives resync plus
		// unsync when checkConflict returns 0, 0 gives sync, and any other reason adds none.
		int blocker = syncBlockReason(object, this);
		if (blocker == -6) {
			actions.add(new ListAction(120, object));
		} else if (blocker == -7) {
			actions.add(new ListAction(115, object));
			if (UnsyncHandler.checkConflict(object) == 0) {
				actions.add(new ListAction(125, object));
			}
		} else if (blocker == 0) {
			actions.add(new ListAction(110, object));
		}
		// Grace-period filtering runs last, so it covers every action added above.
		hideUnavailableActions(actions);
		return actions;
	}

	protected void findListView() {
		// Passes true to the host's getListView; attach runs this before bindListView.
		listView = host.getListView(true);
	}

	@Override
	public void onArchiveChanged(String key) {
		// Redraws only when the changed key belongs to this list.
		if (adapter != null && adapter.findItem(key) != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows or hides the host progress indicator
	 * 
	 * @param loading
	 *            true if list is loading
	 */
	protected void updateHostMode(final boolean loading) {
		// Checked on the calling thread to avoid posting when nothing changes, then again on the
		// main thread, since host may be cleared or another view shown before the post runs.
		if (host != null && host.isCurrentView(this) && host.isProgressVisible() != loading) {
			AndroidApp.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (host != null && host.isCurrentView(SugarSyncListView.this) && host.isProgressVisible() != loading) {
						host.setProgressVisible(loading);
					}
				}
			});
		}
	}

	/**
	 * Called to initialize list state
	 * 
	 * @param object
	 *            main folder object
	 */
	protected void initState(ChangeEvent object) {
		// Runs from the constructor before folderLoader, standalone and canEditContent are set, so
		// overrides must not rely on them.
		listMode = 0;
		activity = null;
		host = null;
		thumbSize = AndroidApp.getDimensionPixelSize(R.dimen.thumb_size);
		adapter = createAdapter();
		if (object != null) {
			title = object.toString();
		} else {
			titleResId = R.string.sugarsync_home;
		}
		if (object != null && object.getPath() != null) {
			// Paired with applyAction(0) in destroy for the same path.
			HandlerFactory.applyAction(0, this, object.getPath(), true);
		}
		// A subclass may return null; the adapter then gets a null sort model.
		sortModel = createSortOptions(object);
		if (sortModel != null) {
			sortModel.setListener(this);
			sortModel.reapplySortMode();
		}
		adapter.setSortOrder(sortModel, false);
	}

	@Override
	public void onSelect(MenuItem2 item) {
		// Items that are not ListAction are ignored.
		if (item instanceof ListAction) {
			ListAction action = (ListAction) item;
			runAction(action.getId(), action.getItem());
		}
	}

	@Override
	public void onShow() {
	}

}
