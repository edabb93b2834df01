/*
 * Re-maps every orphan record found in the offline database by starting a sync for its entity on
 * the given device, then blocks the background thread until the results are in. doInBackground
 * collects the orphan rows, records each record's path in pendingMappings, and calls startSync
 * with this task as the listener. It then waits on the task's own monitor. onFinished writes each
 * returned record back to the database and wakes the waiter once no paths remain; onProgress or a
 * database error sets failed and wakes it at once. onPostExecute then runs whichever callback was
 * set through the two setters.
 */
package com.pelvabex.sugarsync.service;

import android.database.Cursor;
import android.os.AsyncTask;

import app.config.records.ChangeEvent;
import app.mobile.sync.MobileDevice;
import app.tables.Record;
import app.log.Logger;

import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;

import java.util.HashMap;
import java.util.Hashtable;

class LocalRootMigrationTask
        extends AsyncTask<MobileDevice, Void, Boolean>
        implements MobileDevice.OperationListener
{
    private Runnable onSuccess;
    private Runnable onFailure;
    /**
     * Keys are the record paths that onFinished looks up again, because it removes the path of the
     * returned record; values are the orphan row keys. Only its emptiness decides when waiting
     * ends.
     */
    private HashMap<String, String> pendingMappings = new HashMap<String, String>();
    /**
     * Read only after the wait in doInBackground; any single failure makes the whole migration
     * report false.
     */
    private boolean failed = false;

    @Override
    public void onStarted(MobileDevice requestTransactionState, Record record) {
    }

    @Override
    public void onFinished(MobileDevice requestTransactionState, Record record) {
        // Holds the same monitor that doInBackground waits on, which notify() requires, and keeps
        // the map removal ordered against the emptiness check there.
        synchronized(this) {
            try {
                ChangeEvent changeEvent = ChangeEvent.createRecord(record);
                OfflineDatabase.RecordEditor editor = OfflineDatabase.getInstance()
                        .editByDsid(changeEvent.getPath());
                editor.withRecord(changeEvent);
                // On a database error the dsid stays pending, the task is marked failed and the
                // waiting thread is woken.
                editor.update();
                pendingMappings.remove(changeEvent.getPath());
                // Only the last outstanding result wakes the waiter; earlier results just shrink
                // the map, so three started syncs need three onFinished calls.
                if(pendingMappings.isEmpty())
                    notify();
            }
            catch(DatabaseException e) {
                Logger.getInstance().error("Failed to save mapped record");
                failed = true;
                notify();
            }
        }
    }

    @Override
    public void onProgress(MobileDevice requestTransactionState, Record record, long flags) {
        // Any progress report is treated as a failed mapping, which ends the wait early even while
        // other paths are still pending.
        synchronized(this) {
            failed = true;
            notify();
        }
    }

    @Override
    protected Boolean doInBackground(MobileDevice... params) {
        final MobileDevice sr = params[0];

        // get all local roots
        try {
            final Hashtable<String, ChangeEvent> localRoots = new Hashtable<String, ChangeEvent>();
            OfflineDatabase.getInstance()
                    .visitOrphans(new OfflineDatabase.RowVisitor<Cursor>() {
                        @Override
                        public boolean visit(Cursor cursor) {
                            ChangeEvent record = OfflineDatabase.recordFromCursor(cursor);
                            // Rows that cannot be turned into a record are skipped, so they are
                            // never synced or waited for.
                            if(record != null)
                                localRoots.put(cursor.getString(2), record);
                            return true;
                        }
                    });

            // map the local roots
            synchronized (this) {
                // Holding the monitor here makes listener callbacks on other threads block until
                // every path has been registered.
                for(String localPath : localRoots.keySet()) {
                    ChangeEvent local = localRoots.get(localPath);
                    if(local == null)
                        continue;
                    pendingMappings.put(local.getPath(), localPath);
                    sr.startSync(local.getEntity(), this);
                }
            }
        }
        catch(DatabaseException e) {
            Logger.getInstance().exception("SyncUtil: migration failed! Failed to retrieve local" +
                    " root folders", e);
            failed = true;
        }

        // wait until all pending mapping results are received
        synchronized(this) {
            // With no orphans, or after a database error, nothing is pending, so the task returns
            // without waiting.
            if(!pendingMappings.isEmpty()) {
                try {
                    // Waits only once, so the first notify ends the wait: either the map has
                    // emptied or a failure was flagged.
                    wait();
                }
                catch(InterruptedException e) {
                    // ignore
                }
            }
        }
        return !failed;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(success) {
            if(onSuccess != null)
                onSuccess.run();
        }
        else {
            if(onFailure != null)
                onFailure.run();
        }
    }

    void setFailureCallback(Runnable r) {
        this.onFailure = r;
    }

    void setSuccessCallback(Runnable r) {
        this.onSuccess = r;
    }
}
