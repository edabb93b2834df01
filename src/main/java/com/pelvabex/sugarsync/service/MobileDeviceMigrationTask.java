/*
 * Migrates local root folders onto a mobile device in the background and reports the outcome
 * through optional callbacks. The worker thread asks the device to map each root's record,
 * tracking pending ones in pendingMigrationMap, then waits on this object's monitor. Listener
 * callbacks clear entries or flag an error, and wake it. The map and error flag are shared with
 * those callbacks and guarded by that monitor.
 */
package com.pelvabex.sugarsync.service;

import android.os.AsyncTask;

import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.MobileDevice;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;

import java.util.ArrayList;
import java.util.HashMap;

class MobileDeviceMigrationTask extends AsyncTask<MobileDevice, Void, Boolean> implements MobileDevice.MappingListener {

    /**
     * Keyed by the found record's path and valued by the root path it was looked up with; an empty
     * map means every requested mapping has finished.
     */
    private HashMap<String, String> pendingMigrationMap = new HashMap<String, String>();
    private Runnable successCb;
    private Runnable failCb;
    private boolean error = false;

    void setSuccessCallback(Runnable cb) {
        successCb = cb;
    }

    void setFailCallback(Runnable cb) {
        failCb = cb;
    }

    @Override
    public void onObjectMapped(MobileDevice device, Record record) {
        synchronized (this) {
            try {
                BBRecord bbr = BBRecord.getWrapperForRecord(record);
                // remove both clears the entry and yields the root path to store: for a root
                // "/Photos" whose record path is p, the entry p→"/Photos" is removed and "/Photos"
                // is saved as offline data.
                DBManager.getInstance().setOfflineData(bbr, pendingMigrationMap.remove(bbr.getPath()));
                if (pendingMigrationMap.isEmpty()) {
                    notify();
                }
            } catch (DBException ex) {
                Logger.getInstance().error("Failed to save mapped record");
                error = true;
                // A failed save wakes the worker at once, even with entries still pending, so the
                // task returns false.
                notify();
            }
        }
    }

    @Override
    public void onError(MobileDevice device, Record record, long errorCode) {
        synchronized (this) {
            error = true;
            notify();
        }
    }

    @Override
    public void onObjectUnmapped(MobileDevice device, Record record) {}

    @Override
    protected Boolean doInBackground(MobileDevice... params) {
        MobileDevice device = params[0];
        try {
            ArrayList<String> rootFolders = SyncUtil.getRootFoldersList();
            // Holding the monitor while queuing makes callbacks on other threads wait until every
            // request is issued, so the map cannot empty and notify before the worker reaches
            // wait().
            synchronized(this) {
                for (int i = 0; ((i < rootFolders.size()) && !isCancelled()); i++) {
                    String root = rootFolders.get(i);
                    BBRecord rec = DBManager.getInstance().queryForRecordWithPath(root);
                    if (rec != null) {
                        pendingMigrationMap.put(rec.getPath(), root);
                        device.mapObject(rec.getRec(), this);
                    }
                }
            }
        } catch (DBException dbe) {
            Logger.getInstance().error("SyncUtil: migration failed! Failed to retrieve local root folders", dbe);
            synchronized (this) {
                error = true;
            }
        }

        synchronized(this) {
            // Waiting is skipped when nothing was queued, for example with no roots or a failed
            // lookup, since no callback would notify.
            if (!pendingMigrationMap.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException ie) {}
            }
        }
        boolean result = false;
        if (!error) {
            result = true;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            if (successCb != null) {
                successCb.run();
            }
        } else {
            if (failCb != null) {
                failCb.run();
            }
        }
    }

}
