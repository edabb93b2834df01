/*
 * Static helpers that judge whether a local file or offline record needs syncing and that start,
 * relaunch, resume or detach sync managers. Each start method adds an optional registry listener,
 * builds a SyncManager, sets its local or parent file and ends with registerSync(false). startSync
 * and startSyncForPath always attach the shared BatchThrottle, relaunchSync does unless bDump is
 * set, and resumeSync never does. OfflineDatabase lookups map record paths to local file paths,
 * and database errors are logged and end in false, a null file or an early return. unsyncFolder
 * and linkSyncedFolder edit offline records and report through SyncRegistry.notifyError.
 */
package com.pelvabex.app.android.sync;

import app.datastore.model.VectorMembership;
import app.log.Logger;
import app.config.records.ChangeEvent;
import app.storage.uri.UriFile;
import app.mobile.sync.MobileDevice;
import app.mobile.sync.MobileDeviceManager;
import app.mobile.sync.QueueListener;
import app.mobile.sync.SyncRegistry;
import app.tables.Record;
import app.tables.RecordException;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;

import java.util.Vector;

public class SyncUtil {
	/**
	 * One throttle shared by every manager it is attached to.
	 */
	private static final BatchThrottle lock = new BatchThrottle();

	/**
	 * Compares the local file size and modification time with the given values.
	 * A size change counts as a change, and so does a time difference above two
	 * seconds that is not within a second of a whole multiple of 30 minutes.
	 * With hashcheck set, a change only counts when the local file is older.
	 */
	public static boolean needsRescan(UriFile localFile, long size, long modified, boolean hashcheck) {
        // && binds tighter than ||, so a size change alone decides. Example: a 30-minute time gap
        // gives (1800000 + 1000) % 1800000 = 1000, not above 2000, so no change; a 5-second gap
        // gives 6000, a change.
        boolean result = localFile.getSize() != size || Math.abs(modified - localFile.getLastModified()) > 2000L &&
                        (Math.abs(modified - localFile.getLastModified()) + 1000L) % 1800000L > 2000;
        if (!result || !hashcheck) {
            return result;
        }
		// Example with hashcheck: local time 10000 and given time 5000 return false even though
		// the times differ.
		return localFile.getLastModified() < modified;
	}
    
    public static boolean isMissingFromDb(ChangeEvent item) {
        if (item == null)
            return false;
        // Null items and containers are never reported as missing, nor is any item when the query
        // fails.
        if (!item.isContainer()) {
            try {
                OfflineDatabase db = OfflineDatabase.getInstance();
                long parentId = db.getParentId(item.getPath(), true);
                // -2 counts as missing; -1 counts as missing unless the parent folder path
                // resolves to an id other than -1; any other id counts as present.
                if (parentId == -2L)
                    return true;
                else if (parentId == -1L) {
                    String parentPath = item.getItem().getParentFolderPath();
                    if (parentPath != null && db.getParentId(parentPath, true) != -1L)
                        return false;
                    return true;
                }
            } catch (DatabaseException ex) {
                Logger.getInstance().error("SyncUtil: failed db query for " + item, ex);
            }
        }
        return false;
    }

    public static boolean isInSync(ChangeEvent item) {
        try {
            OfflineDatabase df = OfflineDatabase.getInstance();
            String path = df.getFilePathByDsid(item.getPath());
            // True only when the path maps to a local file and the item is a container or
            // isMissingFromDb reports it; a query failure gives false.
            if (path != null && (item.isContainer() || SyncUtil.isMissingFromDb(item))) {
                return true;
            }
        } catch (DatabaseException ex) {
            Logger.getInstance().error("SyncUtil: failed db query for " + item, ex);
        }
        return false;
    }

    public static void startSync(
        ChangeEvent item, QueueListener listener, UriFile localFile)
    {
        // The listener is added before registerSync, so it is already registered when this sync is
        // handed over.
        if (listener != null)
            SyncRegistry.getInstance().addListener(listener);
        SyncManager sync = new SyncManager(item);
        sync.setParentFolder(localFile);
        sync.setSuspendHandler(lock);
        sync.registerSync(false);
    }

    /**
     * Relaunches the sync; for an existing item the local file is taken from the db.
     * @param item null when a new object is coming in
     */
    public static void relaunchSync(
        ChangeEvent item, QueueListener listener, UriFile parentFolder, boolean bDump)
    {
        if (listener != null)
            SyncRegistry.getInstance().addListener(listener);
        SyncManager sync = new SyncManager(item);

        // A null item has no db entry, so the parent id is loaded from parentFolder; a failure is
        // logged and registration still goes ahead.
        if (item == null) {
            try {
                sync.loadParentId(parentFolder);
            } catch (SyncException ex) {
                /* Not much to do here */
                Logger.getInstance().error("SyncUtil.launchSync() failed", ex);
            }
        } else {
            UriFile localFile = null;
            try {
                OfflineDatabase df = OfflineDatabase.getInstance();
                String path = df.getFilePathByDsid(item.getPath());
                if (path != null) {
                    localFile = new UriFile(path, false);
                }
            } catch (DatabaseException ex) {
                ex.printStackTrace();
                    // Not much we can do here
                return;
            }
            // For an existing item parentFolder is replaced by the db's local file, which is null
            // when the db has no path; a query error returns before registering.
            parentFolder = localFile;
        }

        // Unlike startSync, the chosen file goes to setLocalFile, not setParentFolder.
        sync.setLocalFile(parentFolder);
        if (!bDump)
            sync.setSuspendHandler(lock);
        sync.registerSync(false);
    }
    
    public static void startSyncForPath(
        UriFile localFile, String syncKey, QueueListener syncListener)
    {
        if (syncListener != null) {
        	SyncRegistry.getInstance().addListener(syncListener);
        }
        
        // A manager without an item, identified by syncKey; a failed loadParentId is logged and
        // the manager is still registered.
        SyncManager syncManager = new SyncManager(null);
        syncManager.setSyncKey(syncKey);
        syncManager.setLocalFile(localFile);
        
        try {
        	syncManager.loadParentId(localFile);
        } catch (SyncException ex) {
            /* Not much to do here */
            Logger.getInstance().error("SyncUtil.launchSync() failed", ex);
        }
        
        syncManager.setSuspendHandler(lock);
        syncManager.registerSync(false);
    }
    
    /**
     * No throttle is attached, and the manager is registered even when the local file stays null
     * after a missing path or a failed query.
     */
    public static void resumeSync(ChangeEvent item, UriFile parentFolder) {
        SyncManager sync = new SyncManager(item);
        sync.setParentFolder(parentFolder);

        UriFile localFile = null;
        try {
            OfflineDatabase df = OfflineDatabase.getInstance();
            String path = df.getFilePathByDsid(item.getPath());
            if (path != null)
                localFile = new UriFile(path, false);
        } catch (DatabaseException ex) {
            Logger.getInstance().error("SyncUtil: failed db query for " + item, ex);
        }
        sync.setLocalFile(localFile);
        sync.registerSync(false);
    }

    /**
     * Stops syncing the folder on the device and deletes its offline record.
     */
    public static void unsyncFolder(final UriFile localFolder, boolean pausePending) {
        try {
        	OfflineDatabase db = OfflineDatabase.getInstance();
            // The record is looked up by the folder's local path; without one the method logs and
            // stops before pausing or deleting anything.
            final ChangeEvent folder = db.getRecord(localFolder.toString(), false);
            if (folder == null) {
                Logger.getInstance().warn("SyncUtil: folder to unsync is not a valid sync folder");
                Analytics.logCode(22);
                return;
            }

            MobileDeviceManager deviceManager = MobileDeviceManager.getInstance();
            if (pausePending) {
                SyncRegistry.getInstance().setPausedFor(folder, true);
            }
            
            // The record delete and the notifyError below run right away, without waiting for this
            // callback, whose outcomes are only logged to Analytics.
            deviceManager.registerCallback(new MobileDevice.DeviceCallback() {
                @Override
                public void onDeviceSet(MobileDevice device) {
                    device.stopSync(folder.getEntity(), new MobileDevice.NullListener() {
                        @Override
                        public void onStarted(MobileDevice device, Record object) {
                            Analytics.logCode(22);
                        }
                        @Override
                        public void onProgress(MobileDevice device, Record object, long byteCount) {
                            Analytics.logCode(22);
                        }
                    });
                }
                
                @Override
                public void onDeviceCleared() {
                    Logger.getInstance().error(String.format("Failed to unmap sync folder %s - device unavailable", folder));
                    Analytics.logCode(22);
                }
            });
            
            db.editByFilePath(localFolder.toString()).delete();
            SyncRegistry.getInstance().notifyError(1, folder.getPath());
            Analytics.logEvent("UnsyncFolder");
        } catch (DatabaseException ex) {
        	Logger.getInstance().error("SyncUtil exception:", ex);
        	Analytics.logCode(22);
        }
    }

    /**
     * Merges a newly linked item into its existing offline record, unless a
     * transfer for the item or for its source path is already running.
     * @param linkCandidate the newly linked item
     */
    public static void linkSyncedFolder(ChangeEvent linkCandidate) {
        final String linkedDsid = linkCandidate.getPath();
        SyncRegistry sr = SyncRegistry.getInstance();
        try {
            ChangeEvent aalObject = null;
            OfflineDatabase db = OfflineDatabase.getInstance();
            aalObject = db.getRecordByDsid(linkedDsid);
            String ppath = db.getFilePathByDsid(linkedDsid);
            // Acts only when the db has both a record and a local path for the dsid; otherwise
            // nothing is written.
            if (aalObject != null && ppath != null ) {
                // A running transfer for the dsid or for the candidate's virtual path leaves the
                // stored record unchanged.
                if (sr.findTransfer(linkedDsid, true) != null) {
                    return;
                }

                VectorMembership membership = linkCandidate.getItem().getFileFolderMembership();
                if (membership != null && membership.getVirtualPath() != null)
                {
                    String srcPath = membership.getVirtualPath().toString();
                    if (sr.findTransfer(srcPath, true) != null) {
                    	return;
                    }
                }

                // The candidate's item is merged into the stored record, which is written back
                // under its own path before notifyError reports the dsid.
                aalObject.getItem().mergeFrom(linkCandidate.getItem());
                OfflineDatabase.RecordEditor editor = db.editByDsid(aalObject.getPath()); 
                editor.withRecord(aalObject);
                editor.update();
                sr.notifyError(2, linkedDsid);
            }
        } catch (DatabaseException e) {
        	Logger.getInstance().error("SyncUtil exception:", e);
        } catch (RecordException e) {
        	Logger.getInstance().error("SyncUtil exception:", e);
        }
    }

    /**
     * Returns what isDetached reports for the folder; database errors reach the caller.
     */
    public static boolean canSync(UriFile folder) throws DatabaseException {
        return OfflineDatabase.getInstance().isDetached(folder);
    }

    /** A file record is synced on its own when its parent folder is not synced. */
    public static boolean isStandaloneFileSyncRecord(BBRecord rec) {
        try {
            // A null parent dsid or one with no db row makes the record standalone; a DBException
            // gives false.
            String parentPath = rec.getDatastoreObject().getParentFolderDsid();
            return parentPath == null || DBManager.getInstance().queryForPath(parentPath) == null;
        } catch (DBException e) {
            Logger.getInstance().error("SyncUtil.isStandaloneFileSyncRecord exception", e);
            return false;
        }
    }

    /** A synced folder is a root when no other folder of the list contains it. */
    public static boolean validRootSyncFolder(String folderPath, Vector<String> folders) {
        for (String other : folders) {
            // Appending "/" keeps sibling prefixes apart: /ab is not inside /a, while /a/b is; an
            // entry equal to folderPath is skipped.
            if (!other.equals(folderPath) && folderPath.startsWith(other.endsWith("/") ? other : other + "/")) {
                return false;
            }
        }
        return true;
    }
}
