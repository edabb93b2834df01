package com.pelvabex.app.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.pelvabex.app.android.AndroidApp;

/**
 * Listen for phone going to be charged
 */
public class PowerConnectedChangeReceiver extends BroadcastReceiver {

    /**
     * Last known plug state, written by both refreshPluggedState and onReceive.
     */
    public static boolean pluggedIn;

    public static void refreshPluggedState() {
        // A null receiver registers nothing and returns the current sticky battery intent, which
        // can be null.
        Intent batteryStatus = AndroidApp.getContext().
                    registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if( batteryStatus == null ) {
			// no sticky battery intent available, fall back to the last cached value
			SharedPreferences preferences = AndroidApp.getInstance().getDefaultPreferences();
			pluggedIn = preferences.getBoolean("pref_plugged_in_state", false);
		} else {
			// EXTRA_PLUGGED is 0 on battery, so any nonzero source (AC, USB, wireless) counts as
			// plugged in.
			pluggedIn = (batteryStatus.
							getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any action other than ACTION_POWER_CONNECTED, including disconnect, is treated as
        // unplugged.
        pluggedIn = action.equals(Intent.ACTION_POWER_CONNECTED);

		// cache the last value so it can be read when no battery intent is available
		SharedPreferences preferences = AndroidApp.getInstance().getDefaultPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("pref_plugged_in_state", pluggedIn);
		// commit writes synchronously, so the cached value is stored before onReceive returns.
		editor.commit();
    }
}
