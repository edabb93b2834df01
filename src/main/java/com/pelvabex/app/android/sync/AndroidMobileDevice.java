/*
 * Supplies the Android-specific device identity that LocalMobileDevice needs: a hashed device ID,
 * the OS string, a display name, a fixed type code and a persisted path. The device name is kept
 * in the current user's preferences under "device_name", falling back to Build.MODEL.
 * onDeviceFound overwrites that name with the found record's string form. The stored path lives in
 * the user's shared preferences and is read or written only when those preferences exist.
 */
package com.pelvabex.app.android.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.sync.LocalMobileDevice;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;

public class AndroidMobileDevice extends LocalMobileDevice {

	/**
	 * Fixed type code reported by getDeviceType for every Android device.
	 */
	private static final int DEVICE_TYPE_ANDROID = 4;
	
	public AndroidMobileDevice() {
		super();
	}

	@Override
	protected String getDeviceId() {
		// The seed is the Wi-Fi MAC address followed by the telephony device ID. A missing system
		// service contributes an empty string. A null returned by either getter becomes the text
		// "null" through string concatenation, so the hash stays defined.
		String idSeed = this.getDeviceConnectivityID() + this.getDevicePhoneID();
		return AndroidApp.getInstance().getMD5Util().getHash(idSeed);
	}

	private String getDeviceConnectivityID() {
		String id = "";
		WifiManager wm = (WifiManager)AndroidApp.getApplicationContext()
			.getSystemService(Context.WIFI_SERVICE);
		if ( wm != null ) {
			id += wm.getConnectionInfo().getMacAddress();
		} else {
			Logger.getInstance().warn("Connectivity ID undefined");
		}
		return id;
	}
	
	private String getDevicePhoneID() {
		String id = "";
		TelephonyManager tm = (TelephonyManager)AndroidApp.getApplicationContext()
			.getSystemService(Context.TELEPHONY_SERVICE);
		if ( tm != null ) {
			id += tm.getDeviceId();
		} else {
			Logger.getInstance().warn("Telephony ID undefined");
		}
		return id;		
	}
	
	@Override
	protected String getDeviceOs() {
		return "Android " + Build.VERSION.RELEASE;
	}

	@Override
	protected String getDeviceName() {
		// A name the user or onDeviceFound has stored takes precedence over the hardware model
		// name.
		SharedPreferences prefs = AndroidApp.getInstance().getCurUserPreferences();
		return prefs.getString("device_name", android.os.Build.MODEL);
	}

	@Override
	protected long getDeviceType() {
		return DEVICE_TYPE_ANDROID;
	}

	@Override
	protected void onDeviceFound(Record record) {
		super.onDeviceFound(record);
		SharedPreferences prefs = AndroidApp.getInstance().getCurUserPreferences();
		// The found record's string form becomes the stored device name, so a later getDeviceName
		// returns what the server knows. commit writes synchronously and only runs when the value
		// differs.
		String vmPath = getRecord().toString();
		if ( !vmPath.equals(prefs.getString("device_name", android.os.Build.MODEL)) ) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("device_name", vmPath);
			editor.commit();
		}		
	}

    @Override
    protected String getStoredPath() {
        // getUserSharedPreferences(false) can return null, for example when no user preferences
        // are available. In that case this returns null, while an existing preferences object with
        // no stored value yields an empty string.
        SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences(false);
        if (prefs != null) {
            return prefs.getString("mobile_device_stored_path", "");
        }
        return null;
    }

    @Override
    protected void storeObtainedPath(String path) {
        // Without user preferences the path is silently not stored.
        SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences(false);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("mobile_device_stored_path", path);
            edit.commit();
        }        
    }
	
}
