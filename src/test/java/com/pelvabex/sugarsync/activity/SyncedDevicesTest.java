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
 * devices, with its count.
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

		new File(Environment.getExternalStorageDirectory(), "Synced").mkdirs();
		Rows.tap(phone, app.getString(R.string.option_select));
		Rows.tap(phone, "Web Archive");
		Rows.tap(phone, app.getString(R.string.menu_small_sync));
		((View) ShadowDialog.getLatestDialog().findViewById(R.id.text_tapHint).getParent()).performClick();
		phone.settle();
		Rows.inRow(phone, "Synced", R.id.btn_select).performClick();
		phone.settle();
		Rows.tap(phone, app.getString(R.string.menu_small_sync));
		phone.tap("Web Archive");
		assertTrue(phone.texts().toString(), phone.waitFor(Build.MODEL, 30));

		phone.back();
		phone.tap(app.getString(R.string.option_filter));
		assertTrue(phone.texts().toString(), phone.waitFor(Build.MODEL + " (1)", 10));
		server.stop();
	}
}
