package com.pelvabex.app.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvabex.app.android.sync.AutoSyncManager;
import com.pelvabex.log.Logger;

/**
 * Reacts to connectivity changes: reconnects the service and stops auto-sync when needed.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver
{
	private static NetworkInfo netInfo;
	private final static String stopAutoSyncCommand = "com.sugarsync.sugarsync.service.SUGARSYNC_STOP_AUTOSYNC";
	/**
	 * Static fields: every instance shares the last known network and the context passed to the
	 * latest constructor.
	 */
	private static Context context;	
	public NetworkStateChangeReceiver (Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService (Context.CONNECTIVITY_SERVICE);
		netInfo = cm.getActiveNetworkInfo ();
		context = ctx;
	}

	@Override
	public void onReceive (Context ctx, Intent intent)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo curInfo = cm.getActiveNetworkInfo ();
				
		// do we have to restart the service when the data connectivity changes
		if (shouldReconnect (curInfo)) {
			Logger.getInstance().debug("NetworkStateChangeReceiver: reconnecting...");
			// The service is started with the stored constructor context, not the ctx passed to
			// this broadcast.
			context.startService (new Intent ("com.sugarsync.sugarsync.service.RECONNECT"));
			netInfo = curInfo;
		}
		else if (intent.getBooleanExtra (ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
			Logger.getInstance ().debug ("NetworkStateChangeReceiver: connection lost");
            netInfo = null;
        }
        else {
        	netInfo = curInfo;
        }		
		
		// do we need to stop the auto-sync if conditions are not good? 
		if (!AutoSyncManager.prefsAllowSync(ctx)) {
			Logger.getInstance().debug("NetworkStateChangeReceiver: stopping sync due to changed network conditions");
			ctx.startService(new Intent(stopAutoSyncCommand));
		}
	}
	
	// true when an active network is known
	public boolean hasDataConnectivity ()
	{
		return (netInfo != null);
	}

	private boolean shouldReconnect (NetworkInfo curInfo)
	{
        // Reconnect when a network appears after none, or when the network type changes (for
        // example Wi-Fi to mobile). A change to null never reconnects.
        return (netInfo == null && curInfo != null) ||
               	(netInfo != null && curInfo != null &&
                	netInfo.getType () != curInfo.getType ());
    }
}
