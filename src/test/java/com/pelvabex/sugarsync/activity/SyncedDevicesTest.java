/*
 * Checks that a folder synced to the phone names the phone, Build.MODEL, as its device in its
 * header and in the filter's device list with a count. It checks this for a top-level folder, Web
 * Archive, and for a new folder made inside Magic Briefcase. syncToPhone does the selecting,
 * picking the Synced target and opening the row.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.CloudServer;

/**
 * A folder synced to the phone names the phone as its device: in its header and in the filter's
 * devices, with its count; so does a folder inside another folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncedDevicesTest
{
	@Test
	public void aFolderSyncedToThePhoneShowsThePhone() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CloudServer server = CloudServer.startForTest("devices@example.com", "secret123");
		server.store.setSubscriptionStatus("devices@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone phone = Phone.loggedIn(server.address(), "devices@example.com", "secret123");

		// The Synced directory must exist before syncToPhone picks it.
		new File(Environment.getExternalStorageDirectory(), "Synced").mkdirs();
		syncToPhone(phone, "Web Archive");
		assertTrue(phone.texts().toString(), phone.waitFor(Build.MODEL, 30));

		phone.back();
		phone.tap(app.getString(R.string.option_filter));
		// After one synced folder, the filter lists the phone with a count of one.
		assertTrue(phone.texts().toString(), phone.waitFor(Build.MODEL + " (1)", 10));

		phone.back();
		phone.tap(app.getString(R.string.FileBrowser_magic_briefcase));
		phone.tap(app.getString(R.string.option_new));
		// Names the new folder in the new-folder dialog and confirms it with OK.
		phone.type("TextField", "SyncMe");
		phone.tap(app.getString(android.R.string.ok));
		assertTrue(phone.waitFor("SyncMe", 30));
		syncToPhone(phone, "SyncMe");
		assertTrue(phone.texts().toString(), phone.waitFor(Build.MODEL, 30));
		server.stop();
	}

	/** Selects the row, syncs it to the phone's folder Synced and opens it. */
	private static void syncToPhone(Phone phone, String row)
	{
		Application app = RuntimeEnvironment.getApplication();
		Rows.tap(phone, app.getString(R.string.option_select));
		Rows.tap(phone, row);
		Rows.tap(phone, app.getString(R.string.menu_small_sync));
		((View) ShadowDialog.getLatestDialog().findViewById(R.id.text_tapHint).getParent()).performClick();
		phone.settle();
		Rows.inRow(phone, "Synced", R.id.btn_select).performClick();
		phone.settle();
		// Asks for the sync again now that a target is picked, then opens the row so its header
		// can be read.
		Rows.tap(phone, app.getString(R.string.menu_small_sync));
		phone.tap(row);
	}
}
