package com.kontagent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Kontagent analytics SDK (not served): logs sessions.
 */
public class Kontagent {

    private static final String TAG = "Kontagent";

    public static void startSession(String apiKey, Context context, String mode, String userId) {
        Log.i(TAG, "start session " + mode);
    }

    public static void stopSession() {
        Log.i(TAG, "stop session");
    }

    public static void sendDeviceInformation(Map<String, String> info) {
        Log.i(TAG, "device information");
    }
}
