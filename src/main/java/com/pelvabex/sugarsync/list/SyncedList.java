/*
 * Shows the user's synced files and folders as an Android list, starting at root-level items and
 * descending into folders, and keeps it current from the local database, the download queue and
 * sync events. SyncedList handles the screen's lifecycle, the bottom menu, back navigation and the
 * context and multi-selection actions. Each action is handed to an ElementHandlerFactory handler.
 * SyncedAdapter owns the rows: a background WorkThread and listener callbacks queue changes into a
 * shared updates list. A delayed run() then merges that list into the sorted records under the
 * updates lock and refreshes the view. willBeVisible must come before willBeInvisible, because the
 * latter clears the activity, stacks manager and container references the adapter uses.
 */
package com.pelvabex.sugarsync.list;

import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.handler.ContentSlicer;
import com.pelvabex.app.android.sync.SyncController;
import com.pelvabex.app.android.sync.SyncManager;
import com.pelvabex.app.android.util.AndroidExtensionUtil;
import com.pelvabex.app.android.util.http.HTTPFileDownloader;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.DownloadQueueManagerListener;
import com.pelvabex.app.sync.FileTransfer;
import com.pelvabex.app.sync.ManagedDownloader;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.MenuContextAction;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.elementhandler.CopyController;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;
import com.pelvabex.sugarsync.elementhandler.MultiSelectionControl;
import com.pelvabex.sugarsync.elementhandler.UnsyncHandler;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.LayoutUtils;
import com.pelvabex.sugarsync.view.SortSelector;
import com.pelvabex.sugarsync.view.ViewStacks;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Acts as one fragment inside ViewStacks. It also handles the bottom menu, context actions, the
 * back key and navigation switches, and accepts element updates pushed through
 * ElementHandlerFactory.
 */
public class SyncedList implements ViewStacks.ViewStacksFragment, BottomMenu.BottomMenuHandler,
		MenuContextAction.ActionsProvider, ViewStacks.BackKeyHandler, ViewStacks.SwitchNavigationHandler,
		ElementHandlerFactory.ElementsAcceptor {

	/**
	 * Set in willBeVisible and cleared in willBeInvisible, so callbacks that can arrive while the
	 * fragment is hidden check it for null first.
	 */
	private ViewStacks stacksManager;
	private SortSelector sortSelector;
	private SyncedAdapter adapter;
    /**
     * True until the first load and again after onSwitchToAnotherNav. willBeVisible then does a
     * full recreate instead of only refreshing the dynamic states.
     */
    private boolean closed;
    /**
     * Restored as the list position in willBeVisible only when it is not -1.
     */
    private int lastSelection;
    private MainActivity activity;
    private AbsListView container;
    /**
     * Holds the current periodic refresh runnable. Replacing or nulling it ends the previous
     * self-rescheduling chain.
     */
    private Runnable periodicUpdater;
    
    /**
     * 0 while a load is starting, 1 when the loaded list is empty and 2 when it has rows. Only the
     * value 1 makes the empty text visible.
     */
    private int emptyListState;

    /**
     * Folder whose children are listed; null means the root list of synced items.
     */
    private BBRecord top;
    /**
     * Ancestors of top, pushed on folder click and popped by handleBackKey. Back navigation
     * therefore returns through every opened level.
     */
    private Stack<BBRecord> prevParents; 
    
    private static final int RESYNC_BOTTOM_ID = 1, SORT_BOTTOM_ID = 2, EDIT_BOTTOM_ID = 3;

    private int thumbSize;
    
    public SyncedList(MainActivity context) {
    	setup();
    	
    	thumbSize = AndroidApp.getDimensionPixelSize(R.dimen.thumb_size);
    }
    
    /**
     * Leaves closed true so the first willBeVisible triggers a full load. The adapter must exist
     * before createSortSelector, which registers it as the sort listener.
     */
    private void setup() {
    	closed = true;
    	adapter = new SyncedAdapter();

        top = null;
        prevParents = new Stack<BBRecord>();
    	
    	createSortSelector();
    	lastSelection = -1;
		
	}
    
    /**
     * Two modes: 0 sorts names A to Z and 1 sorts Z to A. The mode id later reaches
     * SyncedAdapter.onSortModeChanged, which re-sorts the rows.
     */
    private void createSortSelector() {
        sortSelector = new SortSelector("synced_list");
        sortSelector.addMode(0);
    	sortSelector.setModeName(0, R.string.sortmode_by_name_a_z);

    	sortSelector.addMode(1);
    	sortSelector.setModeName(1, R.string.sortmode_by_name_z_a);

    	sortSelector.setListener(adapter);
    	sortSelector.activate();
    }
    
    public SortSelector getSortSelector() {
    	return sortSelector;
    }
    
    /**
     * Builds the context menu for one row. A record that is currently syncing gets action 3 (stop
     * sync) instead of 1 (sync) and 2 (unsync). Files additionally get 5 (export) and 4 (details).
     * Share (0) is offered only when a user is logged in and the record belongs to the session's
     * working directory.
     */
    public ArrayList<MenuContextAction> generateActions(String representation) {
    	ArrayList<MenuContextAction> actions = new ArrayList<MenuContextAction>();
    	// The representation is the record path used as the key in the adapter's relations table.
    	BBRecord rec = adapter.getRecordRelatedToRepresentation(representation);
    	
    	if (adapter.isInSync(representation)) {
    		actions.add(new SyncedAction(3, representation));
    	}
    	else {
	    	// Sync is offered for folders anywhere, and for any item in the root list.
	    	if (rec.isFolder() || top == null)
	    		actions.add(new SyncedAction(1, representation));
	    	// Unsync is offered only when UnsyncHandler.canUnsyncRecord returns 0 for this record.
	    	if (UnsyncHandler.canUnsyncRecord(rec) == 0)
	    		actions.add(new SyncedAction(2, representation));
	    }
    	
    	if (rec instanceof BBFileRecord)
    		actions.add(new SyncedAction(5, representation));

    	if (SugarSyncDataExchange.getInstance().getUserLoggedIn() && SessionManager.getWorkingDirectory().equals(rec.getUserDirectory()))
    		actions.add(new SyncedAction(0, representation));
    	
    	if (!rec.isFolder())
    		actions.add(new SyncedAction(4, representation));

    	return actions;
    }
    
    /**
     * Maps the ids produced by generateActions to handlers. Id 3 stops the running sync of the
     * record through DownloadQueueManager.
     */
    public void executeAction(MenuContextAction action) {
    	String representation = ((SyncedAction)action).getRepresentation();
    	
    	switch (action.getId()) {
    	case 1: 
    		executeSyncAction(new String[] {representation});
    		break;
    	case 2:
    		executeUnsyncAction(new String[] {representation});
    		break;
    	case 3:
    		DownloadQueueManager.getInstance().stopSync(adapter.getRecordRelatedToRepresentation(representation), true);
    		break;
    	case 5:
    		adapter.exportLocalFile(representation);
    		break;
    	case 4: 
    		ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.SHOW_DETAILS_CONTROL);
    		h.addElement(adapter.getRecordRelatedToRepresentation(representation));
    		h.execute();
    		break;
    	case 0:
    		executeShareAction(new String[] {representation});
    		break;
    	}
    	
    }
    
    /**
     * Only ids 1, 2 and 0 are handled here. These are the three predefined multi-selection actions
     * pushed in willBeVisible.
     */
    public void executeActionForMany(MenuContextAction action, String[] item) {
     	switch (action.getId()) {
    	case 1: 
    		executeSyncAction(item);
    		break;
    	case 2:
    		executeUnsyncAction(item);
    		break;
    	case 0:
    		executeShareAction(item);
    		break;
     	}
    }
    
    /**
     * Each representation is resolved to its local file path through the database. Items with no
     * local path, or whose lookup failed and was logged, are left out, and the handler still
     * executes with what remains.
     */
    private void executeSyncAction(String[] items) {
    	ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.SYNC_CONTROL);
  
		for (String repr : items) {
    	    String path = null;
    	    try {
    	    	path = DBManager.getInstance().queryForPath(repr);
    	    } catch (DBException e) {
    	    	Logger.getInstance().error("SyncedList exception:", e);
    	    }
    	    
			if (path != null)
	    		h.addElement(new File(path));
		} 
    		
    	h.execute();
    }
    
    /**
     * Synchronized because insertSorted calls it from the WorkThread as well as from the UI
     * thread. The visible text is applied later on the UI thread. force re-applies the text even
     * when the state has not changed, as updateDynamicStates does after a load.
     */
    private synchronized void updateEmptyListState(int emptyState, boolean force) {
        if (emptyListState != emptyState || force) {
	        emptyListState = emptyState;
	        
	        AndroidApp.runOnUi(new Runnable() {
	            public void run() {
	                if (stacksManager != null) {
	                    // The empty text is shown only for the root list; inside a folder an empty
	                    // string is used.
	                    stacksManager.setEmptyListText(top == null ? AndroidApp.getString(R.string.EmptyState_synced) : "", emptyListState == 1);
	                }
	            }
	        });
	    }
    }
    
    private void executeShareAction(String[] items) {
    	ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.SHARE_FILE_FOLDER_CONTROL);
  
		for (String repr : items)
    		h.addElement(adapter.getRecordRelatedToRepresentation(repr));
		
		// The share handler is given update_content set to true alongside the selected records.
		h.addExtra("update_content", Boolean.TRUE);
    		
    	h.execute();
    }
    
    /**
     * Representations with no record in the relations table are skipped rather than passed to the
     * unsync handler.
     */
    private void executeUnsyncAction(String[] items) {
    	ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.UNSYNC_CONTROL);

     	for(String s: items) {
    		BBRecord rec = adapter.getRecordRelatedToRepresentation(s);
    		if (rec != null)
    			h.addElement(rec);
    	}
        	
    	h.execute();
    }
	
	public boolean supportQuickActions() {
		return true;
	}
	
	public boolean contains(String representation) {
		return true;
	}

	public View prepareHeaderForMultiSelection() {
		return null;
	}
	public void restoreHeaderAfterMultiSelection() {
	}
	
	/**
	 * Sort opens the selector's mode dialog. Edit switches the shared multi-selection control on
	 * with the bottom menu.
	 */
	public void onBottomAction(int id) {
		switch (id) {
		case RESYNC_BOTTOM_ID:
			doResyncAction();
			break;
		case SORT_BOTTOM_ID:
			sortSelector.selectSortMode(activity);
			break;
		case EDIT_BOTTOM_ID:
			stacksManager.getMultiSelectionControl().setMultiSelState(true, stacksManager.getBottomMenu());
			break;
		}
	}
	
	/**
	 * Binds the adapter to the shared list view, installs click and long-click handling, and
	 * rebuilds the bottom menu and multi-selection actions. It then loads or refreshes the rows
	 * and starts listening to download and wait-sync updates. Each registration here is undone in
	 * willBeInvisible.
	 */
	public void willBeVisible(MainActivity activity, DataSetObserver observer) {
    	this.activity = activity;
    	stacksManager = activity.getStacksManager();
    	adapter.registerDataSetObserver(observer);
        container = stacksManager.getListView(false);
        AndroidApp.correctSetAdapter(container, adapter);

        container.setOnItemClickListener(adapter);
    	container.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Header rows have no record, so a long press on them does nothing but is still
                // reported as consumed.
                SyncedWrapper wp = (SyncedWrapper) adapter.getItem(position);
                if (wp.rec != null)
					stacksManager.getMultiSelectionControl().enableMultiSetForElement(stacksManager.getBottomMenu(), wp.rec.getPath());
                return true;
            }
    	});

    	if (lastSelection != -1)
        	container.setSelection(lastSelection);
        
        BottomMenu menu = stacksManager.getBottomMenu(); 
		menu.setHandler(this);
		// The bottom menu is shared between fragments, so its set is reset before this list adds
		// its own three actions.
		menu.resetSet();
		setupBottomMenu(menu);
		
		menu.updateLayout();
		
		ArrayList<MenuContextAction> actions = new ArrayList<MenuContextAction>();
		actions.add(new SyncedAction(1, null, true));
		actions.add(new SyncedAction(2, null, true));
		actions.add(new SyncedAction(0, null, true));
		
		stacksManager.getMultiSelectionControl().pushPredefActions(actions);
		
		// A full recreate starts a new WorkThread. Otherwise the rows from the previous visit are
		// kept and only empty state, progress and menu enablement are refreshed.
		if (closed) {
			adapter.recreate();
			closed = false;
		}
		else {
			adapter.updateDynamicStates();
		}
        
		DownloadQueueManager.getInstance().addListener(adapter);
		ElementHandlerFactory.manageListener(ElementHandlerFactory.WAIT_SYNC_UPDATE_LISTENER, adapter, null, true);
		
		// refresh the list once a minute
		startPeriodicUpdate();
    }

	/**
	 * Safe to call while hidden: without a stacks manager the change is simply dropped.
	 */
	private void enableResyncAll(boolean enable) {
		if (stacksManager != null) {
	    	BottomMenu menu = stacksManager.getBottomMenu(); 
	    	menu.enableAction(RESYNC_BOTTOM_ID, enable);
	    	menu.updateLayout();
		}
	}
    
    /**
     * The runnable reschedules itself only while periodicUpdater still points to it. After
     * willBeInvisible nulls the field, or a new call replaces it, the old chain runs once more and
     * stops.
     */
    private void startPeriodicUpdate() {
    	periodicUpdater = new Runnable() {
    		public void run() {
    			adapter.notifyDataSetChanged();
    			if (periodicUpdater == this)
    				AndroidApp.runOnUiWithDelay(this, 60 * 1000);
    		}
    	};
    	
    	AndroidApp.runOnUiWithDelay(periodicUpdater, 60 * 1000);
    }
    
	/**
	 * At the root, every non-header row that is not currently syncing and has a local path is
	 * collected, and the dialog uses the resync-all title and body. Inside a folder, only the open
	 * folder itself is resynced.
	 */
	private void doResyncAction() {
		ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.SYNC_CONTROL);

		if (top == null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				SyncedWrapper wrapper = (SyncedWrapper) adapter.getItem(i);
				
				// Header wrappers have a null record, so they must be filtered before getPath is
				// called.
				if (wrapper.headerType == SyncedWrapper.NO_HEADER_ID && !wrapper.syncing) {
					String dsid = ((SyncedWrapper)adapter.getItem(i)).rec.getPath();
					String path = null;
					try {
						path = DBManager.getInstance().queryForPath(dsid);
					} catch (DBException e) {
				    	Logger.getInstance().error("SyncedList exception:", e);
					}
					if (path != null)
						h.addElement(new File(path));
				}
			}
			h.addExtra("header", AndroidApp.getString(R.string.SyncHandler_Dialog_all_title)); 
			h.addExtra("message", AndroidApp.getString(R.string.SyncHandler_Dialog_all_body)); 
		}
		else
			h.addElement(top);
		
		h.addExtra("success_callback", new Runnable() {
			public void run() {
				TestBridge.onFlurryEvent("ResyncAll");
			}
		});
		h.execute();
	}
	
	private void setupBottomMenu(BottomMenu menu) {
		menu.addAction(RESYNC_BOTTOM_ID, R.string.SyncedList_resync_all, R.drawable.ic_resync_all);
		menu.addAction(SORT_BOTTOM_ID, R.string.list_menu_sort_mode, R.drawable.option_bt_sort);
		menu.addAction(EDIT_BOTTOM_ID, R.string.option_select, R.drawable.option_bt_select, R.drawable.option_bt_select_disabled);
	}
	
	/**
	 * Reverses willBeVisible. It unregisters observers and listeners, cancels the adapter's
	 * pending bitmap requests, leaves multi-selection and drops the screen references. The
	 * adapter's rows are kept for the next visit.
	 */
	public void willBeInvisible(DataSetObserver observer) {
		try {
			// Any exception from unregistering an observer that is not registered is swallowed, so
			// the rest of the teardown still runs.
			adapter.unregisterDataSetObserver(observer);
		}
		catch (Exception e) {
			// ignored
		}
		
        AndroidApp.getInstance().cancelBitmapsWithNotification(adapter);

        stacksManager.getMultiSelectionControl().setMultiSelState(false, null);
		DownloadQueueManager.getInstance().removeListener(adapter);
		ElementHandlerFactory.manageListener(ElementHandlerFactory.WAIT_SYNC_UPDATE_LISTENER, adapter, null, false);

		stacksManager.getMultiSelectionControl().popPredefActions();
		
        activity = null;
        stacksManager = null;
        container = null;
        periodicUpdater = null;
    }
	
	/**
	 * Registration under the global key is what lets onElementUpdate receive updates while the
	 * fragment is on the stack.
	 */
	public void willBeAdded(ViewStacks.ViewStacksFragment prev) {
		ElementHandlerFactory.manageListener(ElementHandlerFactory.ELEMENT_ACCEPTOR_LISTENER, this, "global", true);
	}
	
	public void willBePopped(boolean recreate) {
		ElementHandlerFactory.manageListener(ElementHandlerFactory.ELEMENT_ACCEPTOR_LISTENER, this, "global", false);
	}
	
	public void onDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	public void updateCopyController(CopyController controller) {
		// Passes an empty hierarchy with true as the second argument.
		controller.updateHierarcy(new BBRecord[0], true);
	}

	public String getRepresentation(ContextMenu.ContextMenuInfo menuInfo) {
		return null;
	}

	public void configureTitleBarModel(ViewStacks.TitleBarModel model) {
		if (top != null) {
			model.firstOnTheStack = false;
			model.title = top.toString();
		} else {
			model.title = AndroidApp.getString(R.string.Nav_synced);
			model.firstOnTheStack = true;
		}
	}

	public void onMultiSelActivated(boolean activate) {
	}

	/**
	 * Returns false at the root so ViewStacks handles the back key itself. Otherwise it moves to
	 * the previous parent, or to the root when the stack is empty, and reloads.
	 */
	public boolean handleBackKey() {
		boolean ret = true;
		
		if (top != null) {
			top = prevParents.isEmpty() ? null : prevParents.pop();
			adapter.recreate();
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Stops any running load and empties the rows. closed is set so the next willBeVisible reloads
	 * from scratch.
	 */
	public void onSwitchToAnotherNav(int newNav) {
		adapter.stopWork();
		adapter.clear();
		closed = true;
	}

	/**
	 * Only type 500 is handled. The fresh database record is queued as a check-on-update, and
	 * run() resolves it later against the local path.
	 */
	public void onElementUpdate(BBRecord record, int type) {
		if (type == 500) {
			try {
    	    	BBRecord dbRecord = DBManager.getInstance().queryForRecordWithDSID(record.getPath());
    	    	
    	    	if (dbRecord != null) {
    	    		SyncedWrapper wrapper = new SyncedWrapper();
    	    		adapter.addUpdate(dbRecord, wrapper, SyncedWrapper.CHECK_ON_UPDATE_FUNC_ID);
    	    	}
    	    } catch (DBException e) {
    	    	Logger.getInstance().error("SyncedList exception:", e);
    	    }
		}
	}
	
    /**
     * One list row or one pending change. The same class carries the queued operation (function),
     * the sync state and either a record or a header type; header rows have a null rec.
     */
    private static class SyncedWrapper {
    	/**
    	 * UPDATE inserts or replaces a row. REMOVE deletes it. CHECK_ON_UPDATE becomes UPDATE or
    	 * REMOVE in run(), depending on whether the record still has a local path.
    	 */
    	public static final int UPDATE_FUNC_ID = 0, REMOVE_FUNC_ID = 1, CHECK_ON_UPDATE_FUNC_ID = 2;
    	/**
    	 * Header rows get the keys header:0 and header:1 in the relations table and are present
    	 * only while at least one row is syncing.
    	 */
    	public static final int NO_HEADER_ID = -1, SYNCING_HEADER_ID = 0, SYNCED_HEADER_ID = 1;
    	
    	public int function = 0;
    	public boolean syncing = false;
    	/**
    	 * 3 marks a record waiting in the SyncController queue. Other values come from
    	 * ManagedDownloader.getSyncState.
    	 */
    	public int syncType = -1;
    	public BBRecord rec = null;
    	public int headerType = NO_HEADER_ID;
    }
    
    /**
     * Adapter and update hub. It is a Runnable whose run() merges queued changes, the Comparator
     * that orders rows, and a listener for clicks, sort changes, downloads and sync events. As a
     * ContentSlicer it gives media and audio lists to the file opener.
     */
    class SyncedAdapter extends BaseAdapter implements Runnable, Comparator<SyncedList.SyncedWrapper>, 
    													AdapterView.OnItemClickListener, SortSelector.Listener,
    													DownloadQueueManagerListener, SyncController.UpdateListener,
    													ContentSlicer {
    	
    	/**
    	 * Offset used to mark a pending re-sort. onSortModeChanged stores the mode minus 10, and
    	 * run() adds 10 back once it has sorted.
    	 */
    	private static final int SORT_FLAG = 10;
    	
    	/**
    	 * Delay in milliseconds before queued updates are merged, so bursts of changes are applied
    	 * in one pass.
    	 */
    	private static final int UPDATE_INTERVAL = 100;
    	
    	/**
    	 * Rows in display order, headers included. It is changed only inside run() and clear().
    	 */
    	private ArrayList<SyncedWrapper> records;
    	/**
    	 * Queue of pending changes. It is also the lock guarding records, relations, the counters
    	 * and sortMode during merges.
    	 */
    	private ArrayList<SyncedWrapper> updates;
    	
    	/**
    	 * Maps a record path, or a header key such as header:0, to its current row wrapper. A path
    	 * appears at most once, so updates replace rather than duplicate rows.
    	 */
    	private Hashtable<String, SyncedWrapper> relations;
    	
    	/**
    	 * True while a merge is already scheduled, so later addUpdate calls only append to the
    	 * queue instead of scheduling run() again.
    	 */
    	private boolean needUpdate;
    	/**
    	 * Number of rows currently marked syncing. While it is above zero the two header rows are
    	 * present.
    	 */
    	private int syncCount;
    	/**
    	 * Number of folder rows, used by updateSelectOption to allow selection inside folders of
    	 * other users.
    	 */
    	private int folderCount;
    	
    	private int sortMode;
    	
    	private WorkThread workThread;
    	private String userDirectory;
    	
    	public SyncedAdapter() {
    		records = new ArrayList<SyncedWrapper>();
    		updates = new ArrayList<SyncedWrapper>();
    		relations = new Hashtable<String, SyncedWrapper>();
    		clear();
    	}
    	
    	/**
    	 * Skipped while a WorkThread is loading, because that thread calls updateDynamicStates
    	 * itself when it finishes.
    	 */
    	public void updateDynamicStates() {
    		if (workThread == null)
    			updateDynamicStates(records.size() + updates.size());
    	}
    	
    	/**
    	 * Sets the thread's stop flag and forgets it. The thread's finishing callback then sees a
    	 * different workThread and leaves state alone.
    	 */
    	public void stopWork() {
    		if (workThread != null) {
    			workThread.stopWork();
    			workThread = null;
    		}
    	}
    	
    	/**
    	 * Takes over the other adapter's records and relations by reference and copies its pending
    	 * updates. A merge is scheduled when any updates were carried over.
    	 */
    	public void copyFrom(SyncedAdapter adapter) {
    		synchronized (adapter.updates) {
    			updates.addAll(adapter.updates);
    			relations = adapter.relations;
    			records = adapter.records;
    			syncCount = adapter.syncCount;
    			folderCount = adapter.folderCount;
    			
    			if (updates.size() != 0) {
    				needUpdate = true;
    				PlatformUtilFactory.getPlatformUtil().invokeLater(this, UPDATE_INTERVAL);
    			}
    		}
    	}
    	
        @Override
        public boolean areAllItemsEnabled ()
        {
            return false;
        }
        
        /**
         * Header rows are not clickable; only record rows are enabled.
         */
        @Override
        public boolean isEnabled (int pos)
        {
            return records.get (pos).headerType == SyncedWrapper.NO_HEADER_ID;
        }
    	
    	/**
    	 * Called from recreate after clear. The user directory must be known before
    	 * updateSelectOption compares against it. Resync-all stays disabled at the root until rows
    	 * arrive.
    	 */
    	public void startObtainElements() {
    	    getCurUserDirectory();
    	    
    		updateEmptyListState(0, false);
    		stacksManager.setProgressVisible(true);
    		
            if(top == null)
                enableResyncAll(false);
    		
    		workThread = new WorkThread();
    		workThread.start();
    	}
    	
    	/**
    	 * Without a session the directory is rebuilt from the user_id stored in the current user's
    	 * preferences, with the /sc/ prefix. An empty user_id yields just the prefix.
    	 */
    	private void getCurUserDirectory() {
            if(SessionManager.getInstance().getSession() == null) {
                SharedPreferences p = AndroidApp.getInstance().getCurUserPreferences();
                
                userDirectory = "/sc/" + p.getString("user_id", "");
            }
            else
                userDirectory = SessionManager.getWorkingDirectory();
        }
    	
    	public void clear() {
    		records.clear();
    		relations.clear();
    		updates.clear();
    		syncCount = folderCount = 0;
    		needUpdate = false;
    		notifyDataSetChanged();
    	}
    	
    	/**
    	 * Determines the record's current sync state before queuing it. An active downloader gives
    	 * its own state; a record only waiting in SyncController gets type 3; otherwise the row is
    	 * marked not syncing.
    	 */
    	public void insertSorted(BBRecord rec) {
    		updateEmptyListState(2, false);
    		
    		SyncedWrapper ext = new SyncedWrapper();
    		ManagedDownloader downloader = DownloadQueueManager.getInstance().getElementSyncManager(rec);
    		
    		if (downloader != null) {
    			ext.syncing = true;
    			ext.syncType = downloader.getSyncState();
    		}
    		else {
    			if (SyncController.isWaitForSync(rec.getPath())) {
    				ext.syncing = true;
    				ext.syncType = 3;
    			}
    		}
    		
    		addUpdate(rec, ext, SyncedWrapper.UPDATE_FUNC_ID);
    	}
    	
    	public void remove(BBRecord rec) {
    		SyncedWrapper ext = new SyncedWrapper();
    		addUpdate(rec, ext, SyncedWrapper.REMOVE_FUNC_ID);
    	}
    	
    	/**
    	 * Thread-safe entry point for all row changes. It appends under the updates lock and
    	 * schedules run() after UPDATE_INTERVAL only if no merge is pending yet.
    	 */
    	private void addUpdate(BBRecord rec, SyncedWrapper ext, int function) {
    		ext.function = function;
    		ext.rec = rec;
    		synchronized(updates) {
	    		updates.add(ext);
	    		
	    		if (!needUpdate) {
	    			needUpdate = true;
	    			PlatformUtilFactory.getPlatformUtil().invokeLater(this, UPDATE_INTERVAL);
	    		}
    		}
    	}

		public int getCount()
		{
			return records.size();
		}
	
		public Object getItem(int position)
		{
			return records.get(position);
		}
	
		public long getItemId(int position)
		{
			return 0;
		}
		
		public BBRecord getRecordRelatedToRepresentation(String representation) {
			SyncedWrapper wrapper = relations.get(representation);
			
			return wrapper == null ? null : wrapper.rec;
		}
		
		/**
		 * Unknown representations count as not syncing.
		 */
		public boolean isInSync(String representation) {
			SyncedWrapper wrapper = relations.get(representation);
			
			return wrapper == null ? false : wrapper.syncing;
		}
	
		/**
		 * Header rows are always inflated fresh. Record rows reuse convertView only when it is a
		 * RelativeLayout containing list_element, so a recycled header view is never reused for a
		 * record.
		 */
		public View getView (int position, View convertView, ViewGroup parent)
		{
			SyncedWrapper ext = records.get(position);
			BBRecord oneRec = ext.rec;
			View view;
			
			if (ext.headerType != SyncedWrapper.NO_HEADER_ID)
				view = createHeader(ext, parent);
	    	else {
				ViewGroup newView;
				
				if (convertView != null && convertView instanceof RelativeLayout && convertView.findViewById(R.id.list_element) != null) {
					newView = (RelativeLayout) convertView;
				}
				else
					newView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.list_element, parent, false);
				
				view = newView;
                
				int overlayId = 0;
				ImageView mainIcon = (ImageView)newView.findViewById(R.id.icon_main);
				
				// Thumbnails are requested with this adapter as the requester, the same reference
				// passed to cancelBitmapsWithNotification on hide. While getBitmap returns null
				// the type icon is shown instead.
				if (oneRec.isHasJpgPoster()) {
				    Bitmap bmp = AndroidApp.getInstance().getBitmap((BBFileRecord)oneRec, thumbSize, this);
				    
				    if (bmp != null) {
				    	mainIcon.setImageBitmap(bmp);
				    	
				    	if (oneRec.isVideo()) {
				    		overlayId = R.drawable.ic_overlay_video;
				    	}
				    }
				    else {
				    	mainIcon.setImageResource(LayoutUtils.getIconResID(oneRec));
				    }
				}
				else {
				    mainIcon.setImageResource(LayoutUtils.getIconResID(oneRec));
				}
				
				View leftGroup = newView.findViewById(R.id.group_left);
				
				// The state argument is 3 for a record waiting in the queue, 4 for other syncing
				// records and 2 for records not syncing.
				LayoutUtils.organizeMainIconLayout(leftGroup, overlayId, 
				                                   ext.syncing ? 
                                                   (ext.syncType == 3 ? 3 : 4) :
                                                    2);

				View publicLinkSign = leftGroup.findViewById(R.id.image_public_link);
                publicLinkSign.setVisibility(oneRec.isWebLink() ? View.VISIBLE : View.INVISIBLE);
			 	 
			    //configure right group icons
				View rightIcon = newView.findViewById(R.id.group_right);
			    MultiSelectionControl msControl = stacksManager.getMultiSelectionControl();
			    
			    // In multi-selection mode the right control shows the selection state. Otherwise
			    // the icon layout is first set for quick actions, then the same control setup
			    // runs.
			    if (msControl.isMultiSel())
			    	msControl.setupRightControlInList(rightIcon, oneRec.getPath());
			    else {
				    boolean quickSelected = msControl.isQuickActionSelected(oneRec.getPath());
				  
				    LayoutUtils.organizeRightIconLayout(rightIcon, false, quickSelected);
				    msControl.setupRightControlInList(rightIcon, oneRec.getPath());
			    }
			    
			    String tag = null;
			    
			    if (oneRec instanceof BBFolderRecord)
			    	tag = ((BBFolderRecord)oneRec).getTagLabel();
			    
			    // Syncing rows show the sync state in place of the last-synced label.
			    if (ext.syncing) {
			    	LayoutUtils.organizeSyncingLayout(newView, oneRec.toString(), tag, ext.syncType);
			    }
			    else {
			    	LayoutUtils.organizeLabelLayout(newView, oneRec.toString(), tag, getLastSyncedLabel(oneRec));
			    }
	    	}
			
			return view;
		}
		
		/**
		 * Builds the subtitle from the last sync time in the database. A time of 0, or a failed
		 * lookup, uses the no-info template with a null part. The same day gives just now under a
		 * minute, then minutes under an hour, then hours. A time one day back gives yesterday;
		 * within a week gives a weekday; anything older gives a numeric date.
		 */
		private String getLastSyncedLabel(BBRecord rec) {
			String ret = null;
	    	long lastSync = 0;
	    	
	    	try {
	    		lastSync = DBManager.getInstance().queryForSyncTimeWithDSID(rec.getPath());
	    	} catch (DBException e) {
	    		Logger.getInstance().error("SyncedList exception:", e);
	    	}
	    	
	    	int templateId = R.string.SyncedList_sync_def_template;
	    	CharSequence part = null;
	    	
	    	if (lastSync == 0) {
	    		templateId = R.string.SyncedList_sync_no_info;
	    	}
	    	else {
	    		long curTime = System.currentTimeMillis();

	    		long diff = curTime - lastSync;

	    		// Example: synced 90 seconds ago today gives diff 90000, which is between a minute
	    		// and an hour, so a relative time in minutes is used.
	    		if (DateUtils.isToday(lastSync)) {
	    			if (diff < 60 * 1000)
	    				part = AndroidApp.getString(R.string.SyncedList_sync_just_now); 
	    			else if (diff < 60 * 60 * 1000)
	    				part = DateUtils.getRelativeTimeSpanString(lastSync, curTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
	    			else
	    				part = DateUtils.getRelativeTimeSpanString(lastSync, curTime, DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
	    		}
	    		else if (DateUtils.isToday(lastSync + DateUtils.DAY_IN_MILLIS)) {
	    			part = AndroidApp.getString(R.string.SyncedList_sync_yesterday);
	    		}
	    		else {
	    			if (diff < DateUtils.WEEK_IN_MILLIS) {
	    				templateId = R.string.SyncedList_sync_weekday_template;
	    				part = DateUtils.formatDateTime(AndroidApp.getApplicationContext(), lastSync, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR); 
	    			}
	    			else
	    				part = DateUtils.formatDateTime(AndroidApp.getApplicationContext(), lastSync, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE); 
	    		}
	    	}
			
			// MessageFormat substitutes part into whichever template was chosen above.
			ret = MessageFormat.format(AndroidApp.getString(templateId), part);
			
			return ret;
		}
		
	    private View createHeader(SyncedWrapper ext, ViewGroup parent) {
			View newView = activity.getLayoutInflater().inflate(R.layout.label_list_element, parent, false);
			TextView main = (TextView)newView.findViewById(R.id.text_main);
			main.setText(ext.headerType == SyncedWrapper.SYNCING_HEADER_ID ? R.string.sync_currently : R.string.sync_synced);

			return newView;
	    }
		
		/**
		 * Runs on the UI thread after the delay and applies all queued changes in order under the
		 * updates lock. It re-sorts first if a sort change is pending, keeps the counters and
		 * header rows consistent, then updates the bottom menu and empty state. The view is
		 * notified only when rows actually changed.
		 */
		public void run() {
			boolean needNotifyUpdate = false;
			
			synchronized (updates) {
				// A negative sortMode means a new mode is waiting. Example: choosing mode 1 stores
				// 1 - 10 = -9, and adding 10 restores 1 before the full sort.
				if (sortMode < 0) {
					sortMode += SORT_FLAG;
					Collections.sort(records, this); 		// sort here. good solution would be implements merge sort
					needNotifyUpdate = true;
				}
				
				// Captured before the loop so updateSyncHeaders can detect whether the change
				// crossed zero syncing rows in either direction.
				boolean oldSyncHeaders = syncCount > 0;
			
				for (SyncedWrapper ext: updates) {
					BBRecord rec = ext.rec;
					SyncedWrapper old = relations.get(rec.getPath());
					
					if (ext.function == SyncedWrapper.CHECK_ON_UPDATE_FUNC_ID) {
						// A check is resolved only for rows already listed. Otherwise the function
						// stays CHECK_ON_UPDATE and neither branch below applies.
						if (relations.get(ext.rec.getPath()) != null) {
					    	String filePath = null;
				
					    	try {
					    		filePath = DBManager.getInstance().queryForPath(ext.rec.getPath());
					    	} catch (DBException e) {
					    		Logger.getInstance().error("SyncedList exception:", e);
					    	}
					    	
					    	if (filePath != null) 
					    		ext.function = SyncedWrapper.UPDATE_FUNC_ID;
					    	else
					    		ext.function = SyncedWrapper.REMOVE_FUNC_ID;
						}		
					}				
					
					// A remove for a path that is not listed is ignored.
					if (ext.function == SyncedWrapper.REMOVE_FUNC_ID && old != null) {
					    relations.remove(rec.getPath());
					    records.remove(old);
					    needNotifyUpdate = true;
					    
					    if (old.syncing)
					        --syncCount;

					    if (old.rec != null && old.headerType == SyncedWrapper.NO_HEADER_ID && old.rec.isFolder())
							--folderCount;
					}
					
					// The old row is removed before insertion because sync state can change the
					// row's category and so its position. Folder count changes only for new paths,
					// since an update keeps the same record kind.
					if (ext.function == SyncedWrapper.UPDATE_FUNC_ID) {					
						relations.put(rec.getPath(), ext);
				 	   
						if (old != null) {
						    records.remove(old);
						    
						    if (old.syncing && !ext.syncing)
						    	--syncCount;
						    else if (!old.syncing && ext.syncing)
						    	++syncCount;
						}
						else {
						    if (ext.syncing)
						    	++syncCount;

						    if (ext.rec != null && ext.headerType == SyncedWrapper.NO_HEADER_ID && ext.rec.isFolder())
								++folderCount;
						}
					    
						
						// The new wrapper is not yet in records, so binarySearch returns
						// -(insertion point) - 1 and negating it gives the insertion point.
						// Example: a result of -4 gives index 3.
						int index =  Collections.binarySearch(records, ext, this);
						index = -(index + 1);
						
						if (index >= 0)
							records.add(index, ext);
						
						needNotifyUpdate = true;
					}
				}
				
				updates.clear();
				needUpdate = false;
				
				updateSyncHeaders(oldSyncHeaders);
				
				// At the root, resync-all needs at least one row that is not syncing. With syncing
				// rows the list also holds two headers. Example: 5 rows with 2 syncing means 2
				// headers, 2 syncing and 1 synced, and 5 > 4 enables it.
				if (top == null)
					enableResyncAll(syncCount > 0 ? records.size() > syncCount + 2 : records.size() != 0);
			
				updateSelectOption();
               
				updateEmptyListState(records.size() == 0 ? 1 : 2, false);
			}
			
			if (needNotifyUpdate)
				notifyDataSetChanged();
		}
		
		/**
		 * Adds both header rows when the first syncing row appears and removes both when the last
		 * one goes. No change is made while the count stays on the same side of zero.
		 */
		private void updateSyncHeaders(boolean oldSyncHeaders) {
			boolean newSyncHeaders = syncCount > 0;
			
			if (oldSyncHeaders && !newSyncHeaders)  {
				removeObjectWithPath("header:" + SyncedWrapper.SYNCING_HEADER_ID);
				removeObjectWithPath("header:" + SyncedWrapper.SYNCED_HEADER_ID);
			}
			else if (!oldSyncHeaders && newSyncHeaders) {
				createHeader(SyncedWrapper.SYNCING_HEADER_ID);
				createHeader(SyncedWrapper.SYNCED_HEADER_ID);
			}
		}
		
		/**
		 * Headers have their own sort categories, so binary search places them before the syncing
		 * rows and before the synced rows respectively.
		 */
		private void createHeader(int id) {
			String path = "header:" + id;
			SyncedWrapper wrapper = new SyncedWrapper();
			wrapper.headerType = id;
			
			relations.put(path, wrapper);
			
			int index =  Collections.binarySearch(records, wrapper, this);
			index = -(index + 1);
				
			records.add(index, wrapper);
		}
		
		
		private void removeObjectWithPath(String path) {
			SyncedWrapper old = relations.get(path);
			
			if (old != null) {
			    relations.remove(path);
			    records.remove(old);
			}
		}
		
		/**
		 * Selection needs rows or pending updates. It then requires the root list, a folder in the
		 * user's own directory, or at least one folder row. enableAction returns the previous
		 * state, so the menu is re-laid out only on change.
		 */
		private void updateSelectOption() {
			if (stacksManager != null) {
				boolean enabled = (records.size() != 0 || updates.size() != 0) ?
								  (top == null || userDirectory.equals(top.getUserDirectory()) || folderCount != 0) : false;
				boolean old = stacksManager.getBottomMenu().enableAction(EDIT_BOTTOM_ID, enabled);
	        		
				if (old != enabled)
					stacksManager.getBottomMenu().updateLayout();
			}
		}
		
		/**
		 * Orders rows by category first: syncing header, syncing rows, synced header, synced rows.
		 * Within a category, records are ordered by compareHierarcyTo, then by name ascending or
		 * descending according to sortMode.
		 */
		public int compare(SyncedWrapper lhs, SyncedWrapper rhs) {
			int ret;
			
			// Same-instance check; SyncedWrapper does not override equals, so only a wrapper
			// compared with itself returns 0 here.
			if (lhs.equals(rhs))
				ret = 0;
			else {
				int fCategory = getCategory(lhs);
				int sCategory = getCategory(rhs);
				
				if (fCategory != sCategory)
					ret = fCategory - sCategory ;
				else {
					ret = lhs.rec.compareHierarcyTo(rhs.rec);
					
					if (ret == 0) {
					    if (sortMode == 0)
					        ret = compareRecords(lhs.rec, rhs.rec);
					    else
					        ret = compareRecords(rhs.rec, lhs.rec);
					}
				}
			}
			
			return ret;
		}
		
		/**
		 * Names are compared case-insensitively. Folders with equal names are split by tag: a
		 * missing tag sorts first, otherwise the tags are compared case-insensitively.
		 */
		private int compareRecords(BBRecord one, BBRecord two) {
			int ret = one.toString().compareToIgnoreCase(two.toString());
			
			if (ret == 0 && one instanceof BBFolderRecord && two instanceof BBFolderRecord) {
				String tag1 = ((BBFolderRecord)one).getTagLabel();
				String tag2 = ((BBFolderRecord)two).getTagLabel();
				
				if (tag1 == null && tag2 != null)
					ret = -1;
				else if (tag1 != null && tag2 == null)
					ret = 1;
				else if (tag1 != null && tag2 != null)
					ret = tag1.compareToIgnoreCase(tag2);
			}
			
			return ret;
		}
		
		/**
		 * Example: a syncing record gives 1 and a synced one gives 3, so syncing records always
		 * come first.
		 */
		private int getCategory(SyncedWrapper ext) {
			return ext.headerType != SyncedWrapper.NO_HEADER_ID ? (ext.headerType == SyncedWrapper.SYNCING_HEADER_ID ? 0 : 2) : (ext.syncing ? 1 : 3);
		}

		/**
		 * A click first goes to multi-selection, which consumes it when selection handles the
		 * path. Otherwise files are opened with this adapter as a content source, and folders
		 * become the new top after pushing the current one for back navigation.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BBRecord rec = records.get(position).rec;
			
			if (!stacksManager.getMultiSelectionControl().handleSelection(rec.getPath())) {
				if (rec instanceof BBFileRecord) {
					ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.OPEN_CONTROL);
					h.addElement(rec);
					h.addExtra("adapter", SyncedAdapter.this);
					h.addExtra("parent", top != null ? top.toString() : AndroidApp.getString(R.string.Nav_synced));
					h.execute();
				}
				else {
					if (top != null)
						prevParents.push(top);
					
					top = rec;
					recreate();
				}
			}
		}

		/**
		 * Export works on the local file. Records with no local path, or whose lookup failed and
		 * was logged, are not exported.
		 */
		public void exportLocalFile(String representation) {
			String path = null;
			
			BBRecord rec = getRecordRelatedToRepresentation(representation);
			
			try {
				path = DBManager.getInstance().queryForPath(rec.getPath());
			} catch (DBException e) {
				Logger.getInstance().error("SyncedList: exception", e);
			}
			
			if (path != null) {
				File file = new File(path);
				
			    ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.EXPORT_CONTROL);
				h.addElement(file);
				h.execute();
			}
		}
		
		/**
		 * Order matters: the old loader is stopped before the rows are cleared, so it cannot add
		 * stale rows. The title bar reflects the new top before loading starts.
		 */
		public void recreate() {
			stopWork();
			clear();
			stacksManager.updateTitleBar(SyncedList.this);
			startObtainElements();
		}



		/**
		 * Only flags the re-sort; the actual sort happens in run() on the UI thread, under the
		 * same lock.
		 */
		public void onSortModeChanged(int id) {
			synchronized (updates) {
				sortMode = id - SORT_FLAG;
				AndroidApp.runOnUi(this);
			}
		}
		
		/**
		 * Called when a load ends or the screen returns. It forces the empty-state text, hides
		 * progress and re-enables resync-all when anything is listed or the list is inside a
		 * folder.
		 */
		private void updateDynamicStates(int count) {
			updateEmptyListState(count == 0 ? 1 : 2, true);
			
			if (stacksManager != null)
				stacksManager.setProgressVisible(false);
			
			enableResyncAll(top != null || records.size() > 0 || updates.size() > 0);
			updateSelectOption();
		}
		
	    /**
	     * Loads rows off the UI thread. Each element from the database is queued through
	     * insertSorted, then running downloads and queued sync managers are added. Completion is
	     * reported back on the UI thread.
	     */
	    private class WorkThread extends Thread implements
	            DBManager.ElementProvideCallback {
	        /**
	         * Volatile because stopWork is called from the UI thread while run() reads the flag on
	         * this thread.
	         */
	        private volatile boolean stopWork;
	        
	        /**
	         * Counts delivered elements, so updateDynamicStates can tell an empty result from a
	         * non-empty one.
	         */
	        private int count;
	        
	        public WorkThread() {
	            stopWork = false;
	        }
	        
	        public void stopWork() {
	            stopWork = true;
	        }
	        
	        @Override
	        public void run() {
	            count = 0;
	            
	            try {
	                // The root lists all root elements. A folder lists its content only when the
	                // folder still has a local path.
	                if (top == null)
	                    fillTopList();
	                else
	                    fillParentList();
	                
	                // Runs even when the database load was stopped, but not after a DBException,
	                // which skips it.
	                addRunningToList();
	                
			    } catch (DBException e) {
			    	Logger.getInstance().error("Fail to get all root folder list", e);
			    }
	            
	            
	            AndroidApp.runOnUi(new Runnable() {
	                public void run() {
	                    // Only the current thread may finish the load. A thread replaced by
	                    // recreate or stopped by stopWork leaves the newer state untouched.
	                    if (adapter.workThread == WorkThread.this) {
	                        updateDynamicStates(count);
	                        adapter.workThread = null;
	                    }
	                }
	            });
	        }
	        
            private void fillParentList() throws DBException {
				 	if (DBManager.getInstance().queryForPath(top.getPath()) != null)
	                     DBManager.getInstance().queryForContent(top.getPath(), this);
	  		}

            private void fillTopList() throws DBException {
                 DBManager.getInstance().getAllRootElements(this);            
	  		}

	        /**
	         * Rows for active transfers and queued managers are added only when inList places
	         * their record in the current folder. They are merged through the same update queue as
	         * the database rows.
	         */
	        private void addRunningToList() {
	        	DownloadQueueManager.getInstance().handleTransfers(new DownloadQueueManager.HandleTransferCallback() {
					public void handleItem(ManagedDownloader md) {
						adapter.addIfInList(md, md.getSyncState());
					}
				});

	            SyncController.handleManagersInQueue(new SyncController.HandleManagerCallback() {
					public void handleManager(SyncManager manager) {
                        adapter.addIfInList(manager, 3);
					}
				});
	        }
	        
	        /**
	         * Returns false once stopWork is set, so the database provider is told to stop
	         * delivering elements.
	         */
	        public boolean onElementProvided(Object element) {
	            if (stopWork)
	                return false;
	            ++count;
	            insertSorted((BBRecord) element);
	            return !stopWork;
	        }
	    }
	    
		public void transferStarted(TransferStatus status) {}
		public void currentTransferStatus(TransferStatus status) {}

		/**
		 * A finished HTTP download whose record belongs to this list is re-inserted. insertSorted
		 * recomputes its sync state, which is typically no longer active.
		 */
		public void transferCompleted(TransferStatus status) {
			FileTransfer t = status.getTransfer();
			
			if (t instanceof HTTPFileDownloader) {
				HTTPFileDownloader dl = (HTTPFileDownloader) t;
				BBRecord downloadedRecord = (BBRecord)dl.getMetadata();
				
				if (downloadedRecord != null && inList(downloadedRecord))
        		    insertSorted(downloadedRecord);
			}
		}

		public void transferError(TransferStatus status) {}
		public void transferManagerWorkStateChanged(ManagedDownloader manager) {}
		public void downloadsComplete(Vector successfulDownloads, Vector successfulUploads, Vector failedTransfers) {}

		public void downloadsAdded(ManagedDownloader downloader) {
			addIfInList(downloader, downloader.getSyncState());
		}

		/**
		 * When the open folder itself finished syncing, the whole list is rebuilt on the UI
		 * thread. Any other record is queued for a local-path check.
		 */
		public void downloadComplete(ManagedDownloader downloader) {
		    BBRecord rec = downloader.getSyncingRecord();
		    
			if (top != null && rec != null && top.getPath().equals(rec.getPath())) { 
			    AndroidApp.runOnUi(new Runnable() {
                    public void run() {
			    	     recreate();
                    }
                });
			}
			else if (rec != null){
			    SyncedWrapper wrapper = new SyncedWrapper();
                addUpdate(rec, wrapper, SyncedWrapper.CHECK_ON_UPDATE_FUNC_ID);
			}
		}
		
		public void syncError(String msg) {
		}

		public void onManagerAddedToQueue(ManagedDownloader manager) {
			addIfInList(manager, 3);			
		}
		/**
		 * Records outside the shown folder are ignored. A matching record replaces its row, marked
		 * syncing with the given type.
		 */
		private void addIfInList(ManagedDownloader downloader, int type) {
			BBRecord syncRec = downloader.getSyncingRecord();
		   
			if (syncRec != null) {
				if(inList(syncRec)) {
					SyncedWrapper wrapper = new SyncedWrapper();
					
					wrapper.syncing = true;
					wrapper.syncType = type;
					addUpdate(syncRec, wrapper, SyncedWrapper.UPDATE_FUNC_ID);
				}
			}
		}
		
		/**
		 * Inside a folder, a record belongs when its parent DSID equals the top path. At the root,
		 * it belongs when it has no parent or its parent has no local path. A lookup error sets a
		 * non-null marker, so the record is excluded.
		 */
		private boolean inList(BBRecord rec) {
			boolean add;
			
			String parentPath = rec.getDatastoreObject().getParentFolderDsid();

			if (top == null) {
				String filePath = null;
				
				if (parentPath != null) {
				    try {
					    	filePath = DBManager.getInstance().queryForPath(parentPath);
				    } catch (DBException e) {
				    	Logger.getInstance().error("SyncedList exception:", e);
				    	filePath = "Error";
				    }
				}
				
				add = filePath == null;
			}
			else
				add = top.getPath().equals(parentPath);	
			
			return add;
		}
		
        /**
         * Records with a JPG poster or video are always included. Other image files are included
         * only when jpgsOnly is false. Header rows are skipped.
         */
        public Vector<BBRecord> getMediaContent(boolean jpgsOnly) {
            Vector<BBRecord> result = new Vector<BBRecord>();
            
            for (SyncedWrapper wrapper : records) {
                if (wrapper.rec != null) {
                	if (wrapper.rec.isHasJpgPoster() || wrapper.rec.isVideo()) {
                		result.add(wrapper.rec);
                	}
                	else {
                		if(!jpgsOnly && (wrapper.rec instanceof BBImageFileRecord)) {
    						result.add(wrapper.rec);
    					}
                	}
                }
            }
            
            return result;
        }
        
        /**
         * Streamability is decided from the record's name through AndroidExtensionUtil.
         */
        public Vector<BBRecord> getStreamingAudioList() {
        	Vector<BBRecord> result = new Vector<BBRecord>();
            
            for (SyncedWrapper wrapper : records) {
                if (wrapper.rec != null && wrapper.rec instanceof BBFileRecord) {
                	BBFileRecord fr = (BBFileRecord)wrapper.rec;
                	boolean streamable = AndroidExtensionUtil.getInstance().isStreamableAudio(wrapper.rec.toString());
                	
                	if (streamable)
                		result.add(fr);
                }
            }
            
            return result;
        }
        
		/**
		 * Event 1 removes a listed record. Event 2 re-reads a listed record from the database and
		 * re-inserts it; records not currently shown are ignored.
		 */
		public void onSyncEvent(int event, String data) {
		    if (1 == event) {
				BBRecord rec = SyncedList.this.adapter.getRecordRelatedToRepresentation(data);

				if(rec !=null)
					SyncedList.this.adapter.remove(rec);
		    } 
		    else if (2 == event) {
				BBRecord rec = SyncedList.this.adapter.getRecordRelatedToRepresentation(data);
				
				if (rec != null) {		
			    	try {
				    	BBRecord updated = DBManager.getInstance().queryForRecordWithDSID(data);
				    	SyncedList.this.adapter.insertSorted(updated);
			    	} catch (DBException e) {
			    		Logger.getInstance().error("SyncedList exception", e);
			    	}
				
			    }
		    }
		}
    }
}
