/*
 * Drives a one-time setup sequence for a device and reports the result to a single listener.
 * initialize registers a device callback. When the device arrives, a cleanup AsyncTask runs; when
 * it completes, the local root migration is posted to the main thread, and migration success
 * persists the initialized flag and reports success. The initializing flag drops repeated calls
 * while a run is in progress, and the initialized flag makes later calls report success
 * immediately.
 */
package com.pelvabex.sugarsync.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import app.mobile.sync.MobileDevice;
import app.mobile.sync.MobileDeviceManager;
import app.log.Logger;

import com.pelvabex.app.android.AndroidApp;

public class MobileInWebManager {
    private boolean initializing;
    private boolean initialized;
    private MobileDevice syncRoot;
    private Context context;
    private MobileInWebListener listener;

    MobileInWebManager(Context context) {
        this.context = context;
        // Loaded from the preference written by markInitialized, so a completed setup is skipped
        // across restarts.
        this.initialized = AndroidApp.getInstance()
                .getPreferences().getBoolean(
                        "com.pelvabex.sugarsync.service.MobileInWeb.initialized", false);
    }

    private void notifyError() {
        initializing = false;
        // After an error, initialized is also set, but only in memory; only markInitialized writes
        // the preference.
        initialized = true;
        listener.onError();
        // The listener is cleared after use, so a new initialize call must supply a new one.
        listener = null;
    }

    private void notifySuccess() {
        initializing = false;
        initialized = true;
        listener.onSuccess();
        listener = null;
    }

    private void onCleanupDone() {
        startMigration();
    }
    private void onMigrationSuccess() {
        markInitialized();
    }

    private void startCleanupTask() {
        new CleanupTask().execute();
    }

    private void startMigration() {
        // local to global roots migration task
        final LocalRootMigrationTask migrationTask = new LocalRootMigrationTask();

        Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                onMigrationSuccess();
            }
        };
        Runnable onFailure = new Runnable() {
            @Override
            public void run() {
                notifyError();
            }
        };
        migrationTask.setSuccessCallback(onSuccess);
        migrationTask.setFailureCallback(onFailure);

        // this is called from callback. we need to launch in the main thread
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                migrationTask.execute(syncRoot);
            }
        });
    }

    void initialize(MobileInWebListener listener) {
        Logger.getInstance().debug("Initializing Mobile in Web");
        // Drops the call entirely, so the new listener is never told anything and the first
        // caller's listener gets the result.
        if(initializing) {
            Logger.getInstance().debug("Mobile in Web is being initialized. Ignoring call");
            return;
        }
        this.listener = listener;
        if(initialized) {
            Logger.getInstance().debug("Mobile in Web already initialized");
            notifySuccess();
            return;
        }
        initializing = true;
        // Each initialize that gets this far registers another callback; the cleanup starts from
        // onDeviceSet, not from this call.
        MobileDeviceManager.getInstance().registerCallback(new MobileDevice.DeviceCallback() {
            @Override
            public void onDeviceSet(MobileDevice r) {
                syncRoot = r;
                startCleanupTask();
            }

            @Override
            public void onDeviceCleared() {
                notifyError();
            }
        });
    }

    boolean isInitialized() {
        return initialized;
    }

    void markInitialized() {
        Logger.getInstance().debug("Mobile in Web initialization complete");
        AndroidApp.getInstance()
                .getPreferences().edit()
                .putBoolean("com.pelvabex.sugarsync.service.MobileInWeb.initialized", true)
                .commit();
        notifySuccess();
    }

    public interface MobileInWebListener {
        void onSuccess();
        void onError();
    }

    private class CleanupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the cleanup task's background thread; onPostExecute calls onCleanupDone on
            // the main thread once this returns.
            new MappingCleanupTask(syncRoot).execute();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onCleanupDone();
        }
    }
}
