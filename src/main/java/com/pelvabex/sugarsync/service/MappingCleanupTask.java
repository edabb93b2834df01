/*
 * Runs a one-time batch operation over a device's records, built from an orphan checker and a
 * queued result reader, and guarded by a shared-preference flag. When the flag is already set,
 * execute skips the batch and goes straight to onFinished. Whenever onFinished runs, it commits
 * the flag, so later runs skip the batch.
 */
package com.pelvabex.sugarsync.service;

import android.content.SharedPreferences;

import app.mobile.sync.MobileDevice;
import app.tables.Record;
import app.log.Logger;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.sync.OrphanCheckerFactory;
import com.pelvabex.app.android.media.BatchOperation;

class MappingCleanupTask
        extends BatchOperation<Record>
{
    MappingCleanupTask(MobileDevice r) {
        super(new OrphanCheckerFactory(r), new QueuedResultReader(r), null);
    }

    @Override
    public void execute() {
        SharedPreferences p = AndroidApp.getInstance()
                .getPreferences();
        if(p.getBoolean(
                "com.pelvabex.app.android.sync.MappingCleanup.old_map_removed", false)) {
            // mapping already removed
            Logger.getInstance().debug(
                    "Mappings up-to-date");
            // Calling onFinished on the skip path keeps the completion path the same as after a
            // real run, including rewriting the flag.
            onFinished();
        }
        else {
            // remove old mappings
            Logger.getInstance().debug(
                    "Removing old mappings");
            super.execute();
        }
    }

    @Override
    protected void onFinished() {
        // The base completion runs before the flag is written.
        super.onFinished();

        // set flag
        AndroidApp.getInstance()
        .getPreferences().edit()
            .putBoolean(
                "com.pelvabex.app.android.sync.MappingCleanup.old_map_removed", true)
            .commit();
    }
}
