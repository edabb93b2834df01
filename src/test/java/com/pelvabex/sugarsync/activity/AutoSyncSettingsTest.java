/*
 * Signs in to a CloudServer account, opens settings, turns auto-sync on and picks a 15-minute
 * interval, then checks the repeating alarm. The Wi-Fi-only switch is then turned off and
 * confirmed, after which the stored auto-sync check reports it as enabled.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.pelvabex.app.android.sync.PrefsHelper;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.server.CloudServer;

/**
 * Settings turn auto-sync on, change its interval and the Wi-Fi-only switch; the service's timer
 * and its auto-sync check run on what they store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class AutoSyncSettingsTest
{
	@Test
	public void intervalAndWifiOnlyReachTheService() throws Exception
	{
		CloudServer server = CloudServer.startForTest("sync@example.com", "secret123");
		// The account needs an OK subscription status before sign-in.
		server.store.setSubscriptionStatus("sync@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone phone = Phone.loggedIn(server.address(), "sync@example.com", "secret123");
		phone.tap("nav_settings_extra");

		Rows.tap(phone, text(R.string.Preferences_autosync_folders));
		Rows.tap(phone, text(R.string.Preferences_autosync_interval));
		Rows.tap(phone, "15 minutes");
		// 15 minutes is 900000 ms, the interval the service's alarm must repeat at.
		assertEquals(15 * 60000L, autoSyncAlarm().getIntervalMs());

		// the phone is on a mobile network: Wi-Fi only holds auto-sync back until it is switched off
		assertFalse(PrefsHelper.isEnabled(RuntimeEnvironment.getApplication(), "autosync_folders"));
		Rows.tap(phone, text(R.string.Preferences_autosync_wifi));
		// A dialog follows the switch, and tapping OK accepts it.
		Rows.tap(phone, text(R.string.JavaApp_ok));
		assertTrue(PrefsHelper.isEnabled(RuntimeEnvironment.getApplication(), "autosync_folders"));
		server.stop();
	}

	/** The service's repeating timer, whose period is the shortest of its enabled tasks. */
	private static ScheduledAlarm autoSyncAlarm()
	{
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Finds the alarm by its pending intent's action and returns null when no such alarm is
		// scheduled.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			if ("com.sugarsync.sugarsync.broadcast.SUGARSYNC_AUTOSYNC".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	/**
	 * Rows are tapped by their shown label, so resource ids are turned into the app's strings.
	 */
	private static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}
}


