package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.pelvabex.app.android.sync.AutoSyncManager;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.CloudServer;

/**
 * Settings turn auto-sync on, change its interval and the Wi-Fi-only switch; the service's
 * auto-sync manager runs on what they store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class AutoSyncSettingsTest
{
	@Test
	public void intervalAndWifiOnlyReachTheAutoSyncManager() throws Exception
	{
		CloudServer server = CloudServer.startForTest("sync@example.com", "secret123");
		server.store.setSubscriptionStatus("sync@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
			.setApplicationId("1:1:android:1").setProjectId("test").setApiKey("test").build());
		Phone phone = Phone.atLogin(server.address());
		phone.logIn("sync@example.com", "secret123");
		assertTrue(phone.waitFor(text(R.string.Nav_content), 30));
		com.pelvabex.sugarsync.cache.ServiceRegistry.instance.syncClient.addUserMetadataListener("/sub_status", e -> System.out.println("DEBUG2 " + e.getClass() + " " + e.getEntity().getName()));
		phone.settle();
		phone.tap("nav_settings_extra");

		Rows.tap(phone, text(R.string.Preferences_autosync_folders));
		Object mon = com.pelvabex.sugarsync.cache.ServiceRegistry.instance.sessionService; java.lang.reflect.Field fs = mon.getClass().getDeclaredField("started"); fs.setAccessible(true); java.lang.reflect.Field fa = mon.getClass().getDeclaredField("account"); fa.setAccessible(true); System.out.println("DEBUG started=" + fs.get(mon) + " account=" + fa.get(mon) + " ready=" + ((com.pelvabex.sugarsync.SubscriptionStatusMonitor) com.pelvabex.sugarsync.cache.ServiceRegistry.instance.sessionService).isReady() + " folders=" + com.pelvabex.app.android.AndroidApp.getInstance().getPreferences().getBoolean("autosync_folders", false) + " texts=" + phone.texts());
		Rows.tap(phone, text(R.string.Preferences_autosync_interval));
		Rows.tap(phone, "4 hours");
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		assertEquals(4 * 3600000L, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());

		// the phone is on a mobile network: Wi-Fi only holds auto-sync back until it is switched off
		assertFalse(AutoSyncManager.prefsAllowSync(RuntimeEnvironment.getApplication()));
		Rows.tap(phone, text(R.string.Preferences_autosync_wifi));
		Rows.tap(phone, text(R.string.JavaApp_ok));
		assertTrue(AutoSyncManager.prefsAllowSync(RuntimeEnvironment.getApplication()));
		server.stop();
	}

	private static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
