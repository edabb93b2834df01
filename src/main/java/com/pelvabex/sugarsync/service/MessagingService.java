/*
 * Receives Firebase push messages and token changes for the signed-in user. A data message whose
 * 'type' is a two-factor type becomes an intent, which is saved and then tried for automatic
 * login. If that fails, a dialog is shown over the current activity when one can resume; otherwise
 * the session shows a two-factor request. A new token is stored in the user's preferences and,
 * once the cache is initialized, handed to the service with a HANDLE_PUSH_FLOW intent.
 */
package com.pelvabex.sugarsync.service;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import app.log.Logger;

import java.util.Map;

/**
 * Firebase messaging service that handles push messages and token updates
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.getInstance().info("Push message is received with id:" + remoteMessage.getMessageId());
        Map<String, String> values = remoteMessage.getData();
        String type = values.get("type");
        if (TwoFactorManager.isTwoFactorType(type)) {
            // Obtain 2fa push message
            Intent intent = TwoFactorManager.buildIntent(this, values);
            TwoFactorManager.saveStartIntent(this, intent);
            boolean autoVerified = TwoFactorManager.handleAutoLogin(intent);
            if (!autoVerified) {
                boolean dialogShown = false;
                if (ResumeWatcher.INSTANCE.isReadyToResume()) {
                    dialogShown = TwoFactorManager.showDialogFor(ResumeWatcher.INSTANCE.getCurrentActivity());
                }
                // Falls back to the session's request when no activity can resume or the dialog
                // could not be shown.
                if (!dialogShown) {
                    String title = TwoFactorManager.buildTitle(intent);
                    ServiceRegistry.getInstance().getSession().showTwoFactorRequest(title);
                }
            }
        } else {
            Logger.getInstance().warn("Obtain push message with not valid type:" + type);
        }
    }

    @Override
    public void onNewToken(String token) {
        SharedPreferences prefs = AndroidApp.getInstance().getCurrentUserPreferences();
        // With no current user preferences, the new token is dropped.
        if (prefs != null) {
            prefs.edit().putString("firebase_token", token).apply();
            // Before the cache is initialized, only the stored token changes and nothing is sent
            // to the service.
            if (prefs.getBoolean("cache_initialized", false)) {
                Intent intent = new Intent("com.sugarsync.sugarsync.service.HANDLE_PUSH_FLOW");
                intent.putExtra("com.sugarsync.sugarsync.service.EXTRA_COMMAND", 1);
                ServiceLauncher.startServiceIntent(this, intent);
            }
        }
    }
}
