/*
 * Turns ConnectionStateTracker events into SessionState's cache-initialized flag. prepare clears
 * the flag and creates the tracker once, using the attached application context or, failing that,
 * AndroidApp's. Later prepare calls only clear the flag until the next onInitialized. attach
 * affects the tracker only if it runs before the first prepare.
 */
package com.pelvabex.sugarsync.activity;

import android.app.Activity;
import android.content.Context;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.ConnectionStateTracker;
import com.pelvabex.sugarsync.service.ConnectionStateListener;

/**
 * Initializes the session cache: from prepare() on, the cache counts as initialized whenever the
 * service reports the connection initialized, and no longer once authentication fails.
 */
public class CacheManager implements ConnectionStateListener {

    /**
     * The public field and getInstance give the same object.
     */
    public static final CacheManager current = new CacheManager();

    private Context context;
    private ConnectionStateTracker tracker;

    public static CacheManager getInstance() {
        return current;
    }

    /**
     * The context whose connection state is followed (the application context when none is
     * attached).
     */
    public void attach(Activity activity) {
        // Keeps the application context, so no Activity is held after it finishes.
        context = activity.getApplicationContext();
    }

    public void prepare() {
        SessionState.getInstance().setCacheInitialized(false);
        // The tracker is created once, so repeated prepare calls never register this listener
        // twice.
        if (tracker == null) {
            tracker = new ConnectionStateTracker(context != null ? context : AndroidApp.getContext());
            tracker.addListener(this);
            tracker.activate();
        }
    }

    @Override
    public void onInitialized() {
        SessionState.getInstance().setCacheInitialized(true);
    }

    @Override
    public void onAuthFailed(long errorCode) {
        SessionState.getInstance().setCacheInitialized(false);
    }

    /**
     * Connection failures and reconnect attempts leave the flag unchanged.
     */
    @Override
    public void onConnectionFailed() {
    }

    @Override
    public void onConnecting() {
    }
}
