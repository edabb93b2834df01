/*
 * Repeats one ping cycle twice: clear the stored time of the last timer task, send the auto-sync
 * broadcast with the connection state going from connecting to connected, and wait until the timer
 * task's time is written again. Each round then checks the app's wake lock is held, advances the
 * main looper 31 s and checks it is released, so the second round shows that a later ping holds
 * the lock again.
 */
package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.tools.Phone;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * The timer alarm wakes the phone to send the hourly ping; each ping, not only the first, keeps
 * the phone awake for the 30 s it holds the service, and the wake lock goes when the hold ends.
 */
@RunWith(RobolectricTestRunner.class)
public class PingHoldTest
{
	@Test
	public void eachPingHoldsTheWakeLockForThirtySeconds() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Phone phone = new Phone();
		CloudServer server = Connected.server();
		assertEquals(2, Connected.logIn(phone, Connected.PASSWORD));
		for (int ping = 1; ping <= 2; ping++)
		{
			// the last ping was an hour ago, so the alarm's auto-sync start sends one
			SharedPreferences prefs = AndroidApp.getInstance().getPreferences(false);
			// Zero is also what the wait below reads as not yet run, so a nonzero value proves
			// this round's task ran.
			prefs.edit().putLong("last_timer_task:1", 0).commit();
			Intent connected = app.registerReceiver(null, new IntentFilter(SugarSyncService.ACTION_CONNECTION_STATE_CHANGED));
			// Connecting is made sticky first and the saved connected intent is resent after a
			// settle, the same order AutoSyncTest uses, so the service sees a change to connected.
			app.sendStickyBroadcast(new Intent(connected).putExtra(SugarSyncService.EXTRA_CONNECTION_STATE, 1));
			// The alarm's broadcast is sent directly, limited to the app's package.
			app.sendBroadcast(new Intent("com.sugarsync.sugarsync.broadcast.SUGARSYNC_AUTOSYNC").setPackage(app.getPackageName()));
			phone.settle();
			app.sendStickyBroadcast(connected);
			for (int i = 0; i < 10 && prefs.getLong("last_timer_task:1", 0) == 0; i++)
				phone.settle();
			assertTrue("ping " + ping, prefs.getLong("last_timer_task:1", 0) != 0);
			assertTrue("ping " + ping, awake());
			// 31 s of main-looper time passes the 30 s hold by one second, so the release
			// scheduled for its end has run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
			phone.settle();
			assertFalse("ping " + ping, awake());
		}
		server.stop();
	}

	/** Whether the app's wake lock on the phone is held. */
	private static boolean awake() throws Exception
	{
		// Read by reflection from AndroidApp's private wakeLock field.
		Field lock = AndroidApp.class.getDeclaredField("wakeLock");
		lock.setAccessible(true);
		return ((PowerManager.WakeLock) lock.get(AndroidApp.getInstance())).isHeld();
	}
}
