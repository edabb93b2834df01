package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent (not served): logs sessions and events.
 */
public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "start session");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "end session");
    }

    public static void onEvent(String event) {
        Log.i(TAG, event);
    }

    public static void onEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }

    /**
     * Ignores the flag, as setReportLocation does; Flurry's agent acts on both.
     */
    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setReportLocation(boolean report) {
    }
}
