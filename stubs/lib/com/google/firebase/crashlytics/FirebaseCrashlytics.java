package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (not served): logs the custom keys and user id the app sets.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, boolean value) {
        Log.d("FirebaseCrashlytics", key + "=" + value);
    }

    /**
     * Drops the id, which Crashlytics would attach to crash reports.
     */
    public void setUserId(String id) {
        Log.d("FirebaseCrashlytics", "user set");
    }
}
