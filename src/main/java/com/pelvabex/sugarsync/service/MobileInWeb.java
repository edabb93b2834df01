/*
 * Performs a one-time, persisted setup of the local mobile device: it fetches the device, runs a
 * mapping cleanup in the background, then runs MobileDeviceMigrationTask, and finally stores a
 * flag in the user's shared preferences. Each step starts the next from its completion callback,
 * so the chain runs in this order, and inProgress keeps a second initialize from starting it
 * again. Either outcome is reported once to the listener held in initListener, which is then
 * cleared.
 */
package com.pelvabex.sugarsync.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.sync.MobileDevice;
import com.pelvabex.app.sync.MobileDeviceFactory;
import com.pelvabex.log.Logger;

public class MobileInWeb {

    private static final String INIT_KEY = "com.pelvabex.sugarsync.service.MobileInWeb.initialized";

    private boolean ready = false;
    private boolean inProgress;
    private Context context;
    private InitializationListener initListener;
    private MobileDevice mobileDevice;

    MobileInWeb(Context context) {
        this.context = context;
        SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
        // A flag stored by an earlier successful run lets this instance skip the setup entirely.
        ready = prefs.getBoolean(INIT_KEY, false);
    }

    void initialize(InitializationListener listener) {
        Logger.getInstance().debug("Initializing Mobile in Web");
        // A caller arriving mid-run is ignored, and its listener is never notified.
        if (inProgress) {
            Logger.getInstance().debug("Mobile in Web is being initialized. Ignoring call");
            return;
        }
        initListener = listener;
        if (ready) {
            Logger.getInstance().debug("Mobile in Web already initialized");
            fireInitialized();
            return;
        }
        inProgress = true;
        MobileDeviceFactory.getInstance().requestLocalMobileDevice(new MobileDevice.DeviceListener() {
            @Override
            public void onDeviceAvailable(MobileDevice device) {
                mobileDevice = device;
                startCleanup();
            }
            @Override
            public void onError() {
                fireError();
            }
        });
    }

    boolean isReady() {
        return ready;
    }

    void onInitCompleted() {
        Logger.getInstance().debug("Mobile in Web initialization complete");
        SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
        // commit writes synchronously, so the flag is stored before listeners hear of success.
        prefs.edit().putBoolean(INIT_KEY, true).commit();
        fireInitialized();
    }

    private void fireInitialized() {
        inProgress = false;
        ready = true;
        initListener.onInitialized();
        initListener = null;
    }

    private void fireError() {
        inProgress = false;
        // ready is set on failure too, so a later initialize on this instance reports success at
        // once; only a new instance, reading the unset preference, repeats the setup.
        ready = true;
        initListener.onError();
        initListener = null;
    }

    private void startCleanup() {
        MappingCleanupTask cleanupTask = new MappingCleanupTask();
        cleanupTask.execute();
    }

    private void onCleanupCompleted() {
        startMigration();
    }

    private void startMigration() {
        final MobileDeviceMigrationTask mdmt = new MobileDeviceMigrationTask();
        Runnable successCb = new Runnable() {
            @Override
            public void run() {
                onMigrationCompleted();
            }
        };
        Runnable errorCb = new Runnable() {
            @Override
            public void run() {
                fireError();
            }
        };
        mdmt.setSuccessCallback(successCb);
        mdmt.setFailCallback(errorCb);
        // Posts execute to the main looper so that the migration task is started on the main
        // thread, whatever thread reaches here.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mdmt.execute(mobileDevice);
            }
        });
    }

    private void onMigrationCompleted() {
        onInitCompleted();
    }

    private class MappingCleanupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread; onPostExecute then continues the chain on the main
            // thread.
            new MappingCleanup(mobileDevice).execute();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onCleanupCompleted();
        }

    }

    public interface InitializationListener {
        void onInitialized();
        void onError();
    }

}
