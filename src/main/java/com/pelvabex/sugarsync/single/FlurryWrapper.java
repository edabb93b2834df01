/*
 * Passes analytics calls straight to FlurryAgent's static methods, behind the IFlurry interface,
 * through a shared instance.
 */
package com.pelvabex.sugarsync.single;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.pelvabex.log.Logger;

import java.util.Map;

public class FlurryWrapper implements IFlurry {

    final static FlurryWrapper single = new FlurryWrapper();


    @Override
    public void sendEvent(String flurryEvent) {
        // Logs each simple event name at warn level before sending it.
        Logger.getInstance().warn("Send event to Flurry:" + flurryEvent);
        FlurryAgent.onEvent(flurryEvent);
    }

    @Override
    public void sendEvent(String event, Map<String, String> params) {
        // Turns off location reporting before every parameterized event.
        FlurryAgent.setReportLocation(false);
        FlurryAgent.onEvent(event, params);
    }

    @Override
    public void captureUncaughtExceptions(boolean state) {
        FlurryAgent.setCaptureUncaughtExceptions(state);
    }

    @Override
    public void startSession(Context context, String apiKey) {
        FlurryAgent.onStartSession(context, apiKey);
    }

    @Override
    public void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }


}
