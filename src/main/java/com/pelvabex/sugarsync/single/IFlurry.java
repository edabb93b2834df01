package com.pelvabex.sugarsync.single;

import android.content.Context;

import java.util.Map;

public interface IFlurry {

    /**
     * Send simple event, like open, click button, startup.
     *
     * @param flurryEvent simple event identifier.
     */
    void sendEvent(String flurryEvent);

    /**
     * Send Map event with parameters
     *
     * @param flurryEvent event identified.
     * @param parameters  parameters for Flurry event.
     */
    void sendEvent(String flurryEvent, Map<String, String> parameters);

    /**
     * Indicates is need to capture exeptions or not.
     *
     * @param state exeptionsCaptureState.
     */
    void captureUncaughtExceptions(boolean state);

    /**
     * Starts new flurry session
     *
     * @param context android context
     * @param apiKey  flurry api key
     */
    void startSession(Context context, String apiKey);

    /**
     * End session.
     *
     * @param context android context
     */
    void endSession(Context context);
}
