package com.pelvabex.app.android.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;

import app.config.records.ChangeEvent;
import app.storage.uri.UriFile;
import app.mobile.sync.ItemListener;
import app.mobile.sync.ObservableItem;
import app.mobile.sync.QueueListenerAdapter;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.SyncState;
import app.log.Logger;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.receiver.PowerConnectedChangeReceiver;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.contentsync.LocalContentManager;

import java.util.Vector;

/**
 * Provides helper functions for checking and syncing contents based on 
 * preference setting.
 * 
 */
public class PrefsHelper extends ObservableItem
	implements ItemListener
{
	private Context context;
	private boolean photoSyncing;
	private QueueListenerAdapter listener;
	private boolean folderSyncing;
	private CompositeSync syncList;

	public PrefsHelper(Context context)
	{
		this.context = context;
        syncList = new CompositeSync();
        syncList.addListener(this);
	}

	/**
	 * Skips elements that already have a transfer. The manager is added to the composite before
	 * registration, so the composite is already listening when the sync starts.
	 */
	private void syncElement(final ChangeEvent elem, String path)
	{
		Logger.getInstance().info("AUTOSYNC: prepping to sync element " + elem);
		SyncState state = SyncRegistry.getInstance().findTransferByItem(elem);
		if (state != null) {
			Logger.getInstance().info("AUTOSYNC: element already being synced " + elem);
			return;
		}
		
		SyncManager syncMgr = new SyncManager(elem);
		syncMgr.setLocalFile(new UriFile(path, false));
		syncMgr.setAutoSync(true);
		syncList.add(syncMgr);
		syncMgr.registerSync(!elem.isContainer());
	}

	
	/**
	 * Returns 0 when the orphan rows were read and 2 on a database error.
	 */
	private int syncFolders()
	{
		// iterate through the orphan rows pulled from the db and queue
		// each of them for syncing.
		try {
			final SyncRegistry registry = SyncRegistry.getInstance();
			// The listener is registered before the rows are visited, so transfers that complete
			// during the visit are still seen. The folder sync finishes when the registry empties.
			registry.addListener(listener = new QueueListenerAdapter() {
				@Override
				public void onTransferCompleted(SyncState state) {
					if(registry.isEmpty()) {
						finishFolderSync();
					}	
				}
			});
			
			OfflineDatabase.getInstance().visitOrphans(new OfflineDatabase.RowVisitor<Cursor>() 
			{
				@Override
				public boolean visit(Cursor cr) 
				{
					// This is set only for rows that yield an element, so the check below tells
					// whether any element was queued.
					ChangeEvent elem = OfflineDatabase.recordFromCursor(cr);
					// Column index 2 is read as the local path.
					String path = cr.getString(2);
					if (elem != null) {
						folderSyncing = true;
						syncElement(elem, path);
					}
					return true;
				}
			});
			
			if (!folderSyncing) {
				Logger.getInstance().info("AUTOSYNC: no sync root elements found");
				finishFolderSync();
			} else {
				Logger.getInstance().info("AUTOSYNC: sync element check complete.");
			}
			
		}
		catch(DatabaseException dbe) {
			Logger.getInstance().error("AUTOSYNC: error reading synced folders from db");
			folderSyncing = false;
			return 2;	// database error
		}
		
		return 0;
	}

	public static boolean isAutoSyncPref(String key)
	{
		if("autosync_folders".equals(key)
			|| "autosync_photos".equals(key) 
			|| "autosync_videos".equals(key)
			|| "autosync_roam".equals(key)
			|| "autosync_plugged_in".equals(key)
			|| "autosync_wifi".equals(key)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The specific preference must be on, and it is off by default. Video sync also needs Wi-Fi
	 * whatever autosync_wifi says, and then the general conditions apply.
	 */
	public static boolean isEnabled(Context context, String pref)
	{
		// first check that the specific preference is selected.
		boolean usePref = AndroidApp.getInstance().getAppPreferences().getBoolean(pref, false);
		if (!usePref) {
			Logger.getInstance().info("AUTOSYNC: prefs: autosync disabled for [" + pref + "]");
			return false;
		}
 
		// video sync only runs on wifi
		if (pref.equals("autosync_videos")) {
			boolean onWifi = ServiceRegistry.instance.getAccount().isOnWifi();
			if (!onWifi) {
				return false;
			}
		}
			
		// now check generic questions.
		return canAutoSync(context);	
	}

	private boolean isPrefEnabled(String pref)
	{
		return isEnabled(context, pref);
	}
	
	/**
	 * Listeners are notified on the sync thread, not the calling thread.
	 */
	private void notifyLater()
	{
		Runnable runner = new Runnable() 
		{
			@Override
			public void run() {        		    
	   			notifyListeners();
			}
		};
        SyncManager.runOnSyncThread(runner);
	}
	
	private void finishFolderSync()
	{
		folderSyncing = false;
		SyncRegistry.getInstance().removeListener(listener);
		listener = null;
		notifyLater();
	}
	
	/**
	 * Checks run in this order and the first failure returns false: storage mounted, data network,
	 * roaming (blocked by default), Wi-Fi only (on by default), plugged in only (off by default).
	 */
	public static boolean canAutoSync(Context context)
	{
		SharedPreferences prefs = AndroidApp.getInstance().getAppPreferences();
		// kind of broad check... at least it is something.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return false;
		}

		// check for an available data network.
		boolean hasDataNetwork = ServiceRegistry.instance.getAccount().isOnline();
		if (!hasDataNetwork) {
            Logger.getInstance().info("AUTOSYNC: prefs: no data network available");
			return false;
		}

		// ok, check for the roaming situation on the device.
		boolean allowRoaming = prefs.getBoolean("autosync_roam", false);
		if(!allowRoaming && ServiceRegistry.instance.getAccount().isRoaming()) {
            Logger.getInstance().info("AUTOSYNC: prefs: autosync disabled while roaming");
			return false;
		}
		
		// now check for only being able to autosync on wifi situation.
		boolean wifiOnly = prefs.getBoolean("autosync_wifi", true);
		if(wifiOnly && !ServiceRegistry.instance.getAccount().isOnWifi()) {
			Logger.getInstance().info("AUTOSYNC: prefs: autosync disabled while not on wifi");
			return false;
		}
		
		// now check for only being able to autosync while plugged in situation.
		boolean pluggedInOnly = prefs.getBoolean("autosync_plugged_in", false);
		if(pluggedInOnly && !PowerConnectedChangeReceiver.pluggedIn) {
			Logger.getInstance().info("AUTOSYNC: prefs: autosync disabled while not plugged in");
			return false;
		}

		// OK, it all good now.
		return true;
	}

	public void refresh()
	{
		this.notifyElements();
	}
	
	public boolean isPhotoSyncing()
	{
		return photoSyncing;
	}

	public boolean isFolderSyncing()
	{
		return folderSyncing;
	}
	
	
	/**
	 * Returns 1 if already running, 3 if photo and video sync are both disabled, and 0 once
	 * started. The video preference is not checked when photos are enabled.
	 */
	public int startContentSync(final Runnable callback)
	{
		if (photoSyncing) {
			return 1;	// already in progress
		}

        boolean syncPhotos = isPrefEnabled("autosync_photos");
		if (syncPhotos || isPrefEnabled("autosync_videos")) {
			LocalContentManager.SyncCallback manager = new LocalContentManager.SyncCallback() {	
				@Override
				public void onProgress(int done, int total) {
					// The syncing flag is cleared on the first progress callback.
					photoSyncing = false;
					if (callback != null) {
						callback.run();
					}
				}
			};
			photoSyncing = true;
			LocalContentManager.syncAll(manager);
		} else {		
			return 3;	// disabled in preferences
		}

		return 0;		
	}
	
	/**
	 * Returns 0 when started or deferred for migration, 1 if already running, 3 if disabled, and 2
	 * on a database error.
	 */
	public int startFolderSync()
	{
		Logger.getInstance().info("AUTOSYNC: folder sync started");
		if (folderSyncing) {
			// already syncing these now.
			return 1;
		}

		// check that the folder sync is selected in preferences.
		boolean syncFolders = isPrefEnabled("autosync_folders");
		if (!syncFolders) {
			// we have shut off automatic syncing of folders.
			Logger.getInstance().info("AUTOSYNC: stopping due to sync prefs.");
			folderSyncing = false;
			return 3;
		}

		// now check if the migration is in progress. (in other words we are
		// waiting for the database to become available.
		if (OfflineDatabase.getInstance().addListener(new OfflineDatabase.MigrationListener() {
			@Override
			public void onMigrated() {
				// Cleared first so that syncFolders can tell from the visitor whether any rows
				// were found.
				folderSyncing = false;
				int status = syncFolders();
				if (status != 0) {
					Logger.getInstance().info("AUTOSYNC: autosync folders failed, reason = " + status);
					finishFolderSync();
				}
			}
		}) == true) {
			// currently in migration, syncing resumes once it is done.
			Logger.getInstance().info("AUTOSYNC: stopping sync database is in migration.");
			// Stays true while migrating, so repeated calls return 1 until migration ends.
			folderSyncing = true;
			return 0;
		}

		return syncFolders();
	}
		
	/**
	 * Pauses every child sync, using a copy of the children.
	 */
	public void notifyElements()
	{
		for (ObservableItem item : syncList.getChildren()) {
			SyncState state = (SyncState) item;
			state.setPaused(true);		
		}
	}

	@Override
	public void onItemChanged(ObservableItem obj)
	{
        notifyListeners();
	}

	@Override
	public ChangeEvent getDevice()
	{
		return syncList.getDevice();
	}
	@Override
	public Vector getItems()
	{
		return syncList.getItems();
	}

	@Override
	public int getItemCount()
	{
		return syncList.getItemCount();
	}

	@Override
	public Vector getSelectedItems()
	{
		return syncList.getSelectedItems();
	}

	@Override
	public int getSelectedCount()
	{
		return syncList.getSelectedCount();
	}

	@Override
	public String toString()
	{
		return "AutoSync Manager: " + syncList.toString();
	}

	@Override
	public boolean isSelectionEmpty()
	{
		return syncList.isSelectionEmpty();
	}

	@Override
	public void reset()
	{
		syncList.reset();
	}
}
