/*
 * Switches the app between test runs and normal runs, based on whether a TestBridgeInterface has
 * been installed. When one is installed through establishBridge, test events, dialog handlers, the
 * last dialog and dialog layouts are forwarded to it. When none is installed, those calls do
 * nothing, and the Flurry and Kontagent analytics calls go ahead instead. So a given run either
 * forwards to the bridge or sends analytics, never both. Two notification intents are stored in
 * static fields, separate from the bridge.
 */
package com.pelvabex.app.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.kontagent.Kontagent;
import com.pelvabex.app.NetworkConfig;
import com.pelvabex.log.Logger;

import java.util.Map;

public class TestBridge {
    
    /**
     * Null in normal runs; establishBridge installs it, and passing null there switches back to
     * analytics mode.
     */
    private static TestBridgeInterface bridge = null;
    
    public static boolean bridgeEstablished() {
        return bridge != null;
    }
    
    public static void establishBridge(TestBridgeInterface newBridge) {
        bridge = newBridge;
    }
    
    /**
     * The shorter overloads pass null for the missing info and obj arguments.
     */
    public static void sendTestEvent(int test) {
        if (bridge != null) {
            bridge.sendEvent(test, null, null);
        }
    }

    public static void sendTestEvent(int test, String info) {
        if (bridge != null) {
            bridge.sendEvent(test, info, null);
        }
    }

    public static void sendTestEvent(int test, String info, Object obj) {
        if (bridge != null) {
            bridge.sendEvent(test, info, obj);
        }
    }
    
    /**
     * Hands the three listeners to the bridge in positive, negative, cancel order.
     */
    public static void setDialogHandlers(DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neg, DialogInterface.OnClickListener cancel) {
        if (bridge != null) {
            bridge.setLastDialogHandlers(pos, neg, cancel);
        }   
    } 
    
    public static void setLastDialog(DialogInterface di) {
        if (bridge != null) {
            bridge.setLastDialog(di);
        }           
    }
    
    public static TestBridgeInterface getBridge() {
        return bridge;
    }
    
    /**
     * Runs only without a bridge, so test runs send no analytics; each event is also logged at
     * warn level.
     */
    public static void onFlurryEvent(String event) {
        if (bridge == null) {
            Logger.getInstance().warn("Send event to Flurry:" + event);
            FlurryAgent.onEvent(event);
        }
    }

    public static void onFlurryEndSession(Context ctx) {
        if (bridge == null) {
            FlurryAgent.onEndSession(ctx);
        }
    }
    
    public static void setFlurryCaptureUncaughtExceptions(boolean test) {
        if (bridge == null) {
            FlurryAgent.setCaptureUncaughtExceptions(test);
        }        
    }

    public static void onFlurryStartSession(Context context, String key) {
        if (bridge == null) {
            FlurryAgent.onStartSession(context, key);            
        }
    }
    
    /**
     * Location reporting is switched off before each event; only this overload does so.
     */
    public static void onFlurryEvent(String event, Map<String, String> params) {
        if (bridge == null) {
            FlurryAgent.setReportLocation(false);
            FlurryAgent.onEvent(event, params);
        }
    }

    /**
     * The key comes from NetworkConfig, and Kontagent takes mode before userId, the reverse of
     * this method's parameter order.
     */
    public static void kontagentStartSession(Context context, String userId, String mode) {
        if (bridge == null) {
            Kontagent.startSession(NetworkConfig.getKontagentKey(), context, mode, userId);
        }
    }

    public static void kontagentStopSession() {
        if (bridge == null) {
            Kontagent.stopSession();
        }
    }

    public static void kontagentSendDeviceInfo() {
        if (bridge == null) {
            Kontagent.sendDeviceInformation(null);
        }
    }

    public static void setDialogLayout(View view) {
        if (bridge != null) {
            bridge.setDialogLayout(view);
        }
    }

    /**
     * Stored by the setters below whether or not a bridge is installed.
     */
    private static Intent ongoingNotificationIntent;
    private static Intent resultNotificationIntent;

    public static void setOngoingNotificationIntent(Intent intent) {
        ongoingNotificationIntent = intent;
    }

    public static void setResultNotificationIntent(Intent intent) {
        resultNotificationIntent = intent;
    }
}
