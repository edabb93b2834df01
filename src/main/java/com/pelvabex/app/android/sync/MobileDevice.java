/*
 * Registers this Android device with the account and watches its server record. The device id
 * hashes the wifi MAC joined with the Android ID. The device path is kept in preferences, and the
 * first non-empty path, or a path found by lookup, registers this object as a session listener.
 * Each session resume reopens a cursor on the device record. When that cursor finishes with the
 * record absent, initialize clears the path and requests a logout, at most once until reset.
 */
package com.pelvabex.app.android.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import app.config.AppSession;
import app.mobile.sync.DeviceRegistration;
import app.log.Logger;
import app.datastore.model.ObjectFactory;
import app.net.session.CursorListener;
import app.net.session.QueryCursor;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.service.ServiceLauncher;

public class MobileDevice extends DeviceRegistration implements AppSession.SessionListener, CursorListener 
{

	private String storedPath;
	private boolean registered;
	private boolean hasPath;
	private QueryCursor recordObserver;
	private boolean recordPresent;
	private boolean removed;

	public MobileDevice()
	{
		super();
	}

	@SuppressLint("HardwareIds")
	private static String getAndroidId()
	{
		Context context = AndroidApp.getContext();
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceId()
	{
        String connectivityId = getWifiMac() + getAndroidId();
        String deviceId;

        // hash the combined wifi mac and android id
        deviceId = AndroidApp.getInstance().getHasher().getHash(connectivityId);
		return deviceId;
	}

	private static String getWifiMac()
	{
		WifiManager wifiManager = (WifiManager) AndroidApp.getContext().getSystemService("wifi");
		String mac = "";
		if (wifiManager != null) {
			// Concatenating with "" turns a null MAC into the text "null" instead of a null
			// reference.
			mac = "" + wifiManager.getConnectionInfo().getMacAddress();
		} else {
			Logger.getInstance().warn("Connectivity ID undefined");
		}
		return mac;
	}
	
	@Override
	protected synchronized void setDevicePath(String path)
	{
		// store it in the preferences here.
		SharedPreferences prefs = AndroidApp.getInstance().getPreferences(false);
		// With no preferences the path is not persisted, but the flags below are still updated.
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("mobile_device_stored_path", path);
			editor.apply();
		}
		// A null or empty path leaves hasPath and registered as they are. Only the first non-empty
		// path is kept and adds the listener, until reset clears registered.
		if (path != null && path.length() > 0) {
			hasPath = true;
			if(!registered) {
				this.storedPath = path;
				registered = true;
				AppSession.getInstance().addListener(this);
			}
		}
	}
	
	@Override
	protected synchronized void findDeviceByPath(String path)
	{
		// Unlike setDevicePath, this neither persists the path nor checks registered before adding
		// the listener.
		storedPath = path;
		registered = true;
		AppSession.getInstance().addListener(this);
	}
	
	@Override
	protected String getDeviceType()
	{
		return getDeviceId();
	}

	@Override
	protected String getDeviceName()
	{
        SharedPreferences prefs = AndroidApp.getInstance().getCurrentUserPreferences();
		return prefs.getString("device_name", Build.MODEL);
	}

	@Override
	protected String getPlatform()
	{
		return "Android " + Build.VERSION.RELEASE;
	}

	// method for SessionListener interface
	@Override
	public void onSessionResumed()
	{
		ByteTable table = new ByteTable();
		Record filter = null;
		String path = "/sc/" + ObjectFactory.parseObjectId(storedPath);
		String query = "ScDatastoreObject [p == '" + storedPath + "'p]";
		try {
			// On a RecordException the filter stays null, so no cursor is opened and any existing
			// one is kept.
			filter = table.buildQuery(new String[]{ query}, 1, new LongValue(163L), path);
		}
		catch(RecordException re) {
			Logger.getInstance().error("AndroidMobileDevice exception ", re);
		}
		
		if(filter != null) {
			// The previous cursor is closed before it is replaced, so repeated resumes keep one
			// observer open.
			if(recordObserver != null)
				recordObserver.close();
			recordObserver = AppSession.getInstance().getService().openCursorWithPolicy("android_device_record_observe", filter, false);
			recordObserver.setListener(this);
		}
	}

	// methods for CursorListener interface.
	@Override
	public void onUpdatesAvailable() 
	{
		// Type 1 marks the record present, binds it if no path is known yet, and stops reading.
		// Types 2 and 9 mark it absent and keep reading, and other types are skipped. For example,
		// entries 2 then 1 leave recordPresent true and exit with any later entries unread.
		while(recordObserver.hasNext()) {
			QueryCursor.ChangeEntry entry = recordObserver.nextRecord();
			switch (entry.type) {
			case 1:
				if (!hasPath) {
					hasPath = true;
					bindDevice(entry.record);
				}
				recordPresent = true;
				break;
				
			// these types mean the observed record has gone away.
			case 2:
			case 9:
				recordPresent = false;
				continue;
				
			default:
				continue;
			}
			break;		// break out of outer while loop.
		}
		// Removal is acted on only once the cursor reports it is complete, so an absent state seen
		// mid-stream does not log out.
		if (recordObserver.isUpdatesComplete() && !recordPresent) {
			initialize();
		}
	}
	
	@Override
	public void onQueryError() 
	{
		Logger.getInstance().error("AndroidMobileDevice error in observer mobile record");
		// Clearing the path persists an empty value but leaves hasPath and registered set.
		setDevicePath("");
		retryLookup(true);
	}

	@Override
	protected String getStoredPath()
	{
		SharedPreferences prefs = AndroidApp.getInstance().getPreferences(false);
		// Returns "" when no path was stored, but null when preferences are unavailable.
		if(prefs != null)
			return prefs.getString("mobile_device_stored_path", "");
		else
			return null;
	}
	
	@Override
	protected void bindDevice(Record record) 
	{
		super.bindDevice(record);
        SharedPreferences prefs = AndroidApp.getInstance().getCurrentUserPreferences();
        String updatedName = getDevice().toString();
        String existingName = prefs.getString("device_name", Build.MODEL);
        // The stored name follows the bound record's string form, and it is written only when it
        // differs.
        if (!updatedName.equals(existingName)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_name", updatedName);
            editor.apply();
        }
	}
	
	@Override
	public synchronized void reset() 
	{
		super.reset();
		if(recordObserver != null)
			recordObserver.close();
		recordPresent = false;
		hasPath = false;
		storedPath = null;
		registered = false;
		// Clearing removed lets a later removal trigger logout again.
		removed = false;
	}

	@Override
	public synchronized void initialize() 
	{
		// This guard makes the logout request fire once per reset cycle, even if several update
		// batches report the record gone.
		if (!removed) {
			// empty out the stored device path.
			removed = true;
			setDevicePath("");	
			Logger.getInstance().error("The record has been removed");
			ServiceLauncher.requestLogout();
		}
	}

	@Override
	public boolean accepts(Record record)
	{
		return true;
	}
	
	@Override
	protected long getPingInterval()
	{
		return 4;
	}
}
