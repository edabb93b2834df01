/*
 * Static holder for the process-wide app. setApp replaces any earlier value.
 */
package com.pelvabex.app;

/**
 * Holds the one SugarSyncApp of the process; getApp returns null until setApp has run.
 */
public class SugarSyncAppFactory {
    private static SugarSyncApp app;

    public static void setApp(SugarSyncApp sugarSyncApp) {
        app = sugarSyncApp;
    }

    public static SugarSyncApp getApp() {
        return app;
    }
}
