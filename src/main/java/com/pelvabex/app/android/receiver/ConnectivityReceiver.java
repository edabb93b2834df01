/*
 * Tracks the device's active network and reacts to connectivity broadcasts. Each broadcast
 * re-reads the active network and compares it with the stored one. When a network appears or its
 * type changes, the attached sync service reconnects and a local broadcast is sent. A lost
 * connection clears the stored network and sends the same broadcast. After every broadcast the
 * sync service's auto-sync is stopped when PrefsHelper no longer allows it.
 */
package com.pelvabex.app.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.Logger;

import com.pelvabex.app.android.sync.PrefsHelper;
import com.pelvabex.sugarsync.service.SugarSyncService;

public class ConnectivityReceiver extends BroadcastReceiver {

    private static final Intent networkChangeIntent = new Intent("NetworkStateChangeReceiver_networkChange");
    /**
     * Static, so it is shared by every instance: each constructor overwrites it, onReceive updates
     * it, and isConnected reads it.
     */
    private static NetworkInfo currentNetworkInfo;
    private SugarSyncService syncService;

    public ConnectivityReceiver(Context context) {
        currentNetworkInfo = getActiveNetworkInfo(context);
    }

    private NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    /**
     * True for null to a network (null to Wi-Fi), or when both are present and their types differ
     * (Wi-Fi to mobile). Non-null to null gives false; onReceive handles that case through
     * EXTRA_NO_CONNECTIVITY.
     */
    private boolean isNetworkChanged(NetworkInfo newNetworkInfo) {
        return currentNetworkInfo == null && newNetworkInfo != null ||
                (currentNetworkInfo != null && newNetworkInfo != null &&
                        currentNetworkInfo.getType() != newNetworkInfo.getType());
    }

    public boolean isConnected() {
        return currentNetworkInfo != null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final NetworkInfo newNetworkInfo = getActiveNetworkInfo(context);
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // The no-connectivity branch runs only when no change was detected, so a new network type
        // takes precedence over the extra.
        if (isNetworkChanged(newNetworkInfo)) {
            Logger.getInstance().debug("NetworkStateChangeReceiver: reconnecting..., serviceLive = " + syncService);
            if (syncService != null) {
                syncService.reconnect();
            }
            // Stored after reconnect is requested, so later broadcasts compare against the new
            // network.
            currentNetworkInfo = newNetworkInfo;
            localBroadcastManager.sendBroadcast(networkChangeIntent);
        } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            Logger.getInstance().debug("NetworkStateChangeReceiver: connection lost");
            currentNetworkInfo = null;
            localBroadcastManager.sendBroadcast(networkChangeIntent);
        } else {
            // No change and no loss flag, so the latest info is still stored, keeping later type
            // comparisons current.
            currentNetworkInfo = newNetworkInfo;
        }
        // Runs after every branch, so sync can be stopped even when the network itself did not
        // change.
        if (!PrefsHelper.canAutoSync(context)) {
            Logger.getInstance().debug("NetworkStateChangeReceiver: stopping sync due to changed network conditions, serviceLive = " + syncService);
            if (syncService != null) {
                syncService.stopAutoSync();
            }
        }
    }

    public void setSyncService(SugarSyncService syncService) {
        this.syncService = syncService;
    }
}
