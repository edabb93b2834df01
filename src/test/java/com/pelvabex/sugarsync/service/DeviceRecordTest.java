/*
 * Checks that the phone's device record on the server is found again after the stored device path
 * is removed: the path from the first lookup must equal the one MobileDeviceManager reports after
 * a reset. The record's dn value must equal Build.MODEL.
 */
package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import app.mobile.sync.MobileDevice;
import app.mobile.sync.MobileDeviceManager;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.CloudServer;

/**
 * The phone's device record carries the phone's name; looked up again by that name (the stored
 * path gone, as after a new install), it is the same record, not a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRecordTest
{
	@Test
	public void thePhoneKeepsOneRecordUnderItsName() throws Exception
	{
		CloudServer server = Connected.server();
		Phone phone = new Phone();
		assertEquals(2, Connected.logIn(phone, Connected.PASSWORD));
		String first = device(phone);
		assertEquals(Build.MODEL, server.store.get(first).getStringValue("dn"));

		// Removing the stored path and resetting the manager makes the next callback come from a
		// fresh lookup rather than from the saved path.
		AndroidApp.getInstance().getPreferences(false).edit().remove("mobile_device_stored_path").commit();
		MobileDeviceManager.getInstance().reset();
		assertEquals(first, device(phone));
		server.stop();
	}

	private static String device(Phone phone)
	{
		// A one-element array so the callback can hand back the path; it stays null if 30 settles
		// pass without onDeviceSet.
		final String[] path = new String[1];
		MobileDeviceManager.getInstance().registerCallback(new MobileDevice.DeviceCallback()
		{
			public void onDeviceSet(MobileDevice device)
			{
				path[0] = device.getDevice().getPath();
			}

			public void onDeviceCleared()
			{
			}
		});
		for (int i = 0; i < 30 && path[0] == null; i++)
			phone.settle();
		return path[0];
	}
}
