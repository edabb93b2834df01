/*
 * Keeps analytics session starts and stops from overlapping, through one lazily created instance
 * driven by the static startSession and stopSession. A start runs on a background thread, so a
 * stop that arrives while it is pending only sets stateSwitch, and the thread performs that stop
 * once it reaches STARTED; a further start before then clears the flag again. A start is attempted
 * only when current user preferences exist, cache_initialized is set and NetworkConfig is valid,
 * and device info is sent only while the kontagent_device_info preference is unset, which is then
 * set.
 */
package com.pelvabex.sugarsync;

import android.content.SharedPreferences;

import com.pelvabex.app.NetworkConfig;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.TestBridge;

public class KontagentLifecycle {
    
    private static final int STOPPED_STATE = 0;
    private static final int START_SHEDULED_STATE = 1;
    private static final int STARTED_STATE = 2;
    private static final int STOP_SCHEDULED_STATE = 3;
    
    private int state = STOPPED_STATE;
    private boolean stateSwitch = false;
    
    private static KontagentLifecycle instance = null;
    
    public static void startSession() {
        getInstance().signalStart();
    }
    
    public static void stopSession() {
        getInstance().signalStop();
    }
    
    private static KontagentLifecycle getInstance() {
        if (instance == null) {
            instance = new KontagentLifecycle();
        }
        return instance;
    }
    
    private synchronized void signalStart() {
        switch (state) {
            case STOPPED_STATE:
                sheduleStart();
                break;
            // A stop is queued behind the pending start; a new start cancels that stop.
            case START_SHEDULED_STATE:
                stateSwitch = false;
                break;
            case STOP_SCHEDULED_STATE:
                stateSwitch = true;
                break;
        }
    }
    
    private synchronized void signalStop() {
        switch (state) {
            case STARTED_STATE:
                sheduleStop();
                break;
            case START_SHEDULED_STATE:
                // The start thread is still running, so the stop is deferred until it sets
                // STARTED.
                stateSwitch = true;
                break;
            case STOP_SCHEDULED_STATE:
                stateSwitch = false;
                break;
        }
    }
    
    /**
     * Always runs with this object's lock held, reached from signalStart or through sheduleStop.
     * If the preconditions fail, state stays STOPPED, so a later startSession tries again.
     */
    private void sheduleStart() {
        SharedPreferences p = AndroidApp.getInstance().getCurUserPreferences();
        if (p != null && p.getBoolean("cache_initialized", false) && NetworkConfig.isValid()) {
            state = START_SHEDULED_STATE;
            new Thread() {
                public void run() {
                    String userId = p.getString("user_id", null);
                    TestBridge.kontagentStartSession(
                        AndroidApp.getApplicationContext(), 
                        userId, 
                        NetworkConfig.isCustomConfiguration() 
                            ? "test" : "production"
                    );
                    // send information about device
                    SharedPreferences userPrefs = AndroidApp.getInstance().getUserSharedPreferences(false);
                    if (userPrefs != null && !userPrefs.getBoolean("kontagent_device_info", false)) {
                        TestBridge.kontagentSendDeviceInfo();
                        SharedPreferences.Editor ed = userPrefs.edit();
                        ed.putBoolean("kontagent_device_info", true);
                        ed.commit();
                    }
                    // Sets STARTED under the lock, then performs any stop requested while the
                    // start was in progress.
                    synchronized (KontagentLifecycle.this) {
                        state = STARTED_STATE;
                        if (stateSwitch) {
                            stateSwitch = false;
                            sheduleStop();
                        }
                    }
                }
            }.start();
        }
    }
    
    /**
     * Stops the session on the calling thread and returns straight to STOPPED.
     */
    private void sheduleStop() {
        TestBridge.kontagentStopSession();
        state = STOPPED_STATE;
        if (stateSwitch) {
            stateSwitch = false;
            sheduleStart();
        }
    }
}
