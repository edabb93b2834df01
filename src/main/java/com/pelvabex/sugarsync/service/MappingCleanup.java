/*
 * Removes this device's old mappings once per user by running a batch of unmap operations.
 * Completion is then recorded in the user's shared preferences so that later runs skip the batch.
 */
package com.pelvabex.sugarsync.service;

import android.content.SharedPreferences;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.sync.UnmapOperationFactory;
import com.pelvabex.app.android.util.BatchOperation;
import com.pelvabex.app.sync.MobileDevice;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;

class MappingCleanup extends BatchOperation<Record>
{
    private static final String OLD_MAPPINGS_REMOVED_KEY = "com.pelvabex.app.android.sync.MappingCleanup.old_map_removed";

    MappingCleanup(MobileDevice device) {
        super(new UnmapOperationFactory(device),
                new DeviceMappingArgumentProvider(device),
                null);
    }

    public void execute() {
        SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
        // When the flag is already set, the batch is skipped and onComplete runs directly, which
        // writes the same true value again.
        if(prefs.getBoolean(OLD_MAPPINGS_REMOVED_KEY, false)) {
            Logger.getInstance().debug("Mappings up-to-date");
            onComplete();
        } else {
            Logger.getInstance().debug("Removing old mappings");
            super.execute();
        }
    }

    protected void onComplete() {
        super.onComplete();
        SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
        // commit writes the flag synchronously before it returns.
        prefs.edit().putBoolean(OLD_MAPPINGS_REMOVED_KEY, true).commit();
    }
}
