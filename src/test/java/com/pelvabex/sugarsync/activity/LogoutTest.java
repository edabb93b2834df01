/*
 * Logs in, creates a folder named Team, opens it, logs out from the settings and checks the intro
 * screen. With the account's status changed in the store to trial over, it logs in again and
 * checks the new session: the trial-over text, a new folder stored on the server, Team protected
 * and shared, and an inactivity alarm scheduled again. The status change has to come before the
 * second login so that the new session gets it. Each check goes either to the phone's screen or to
 * the server store.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.pelvabex.record.Record;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.CloudServer;

/**
 * Logging out from the settings returns to the intro screen, and logging in again works: a folder
 * shown before the log-out shows its new protection and share after it.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest
{
	@Test
	public void loggingOutReturnsToTheIntroScreen() throws Exception
	{
		CloudServer server = CloudServer.startForTest("new@example.com", "secret123");
		server.store.setSubscriptionStatus("new@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone phone = Phone.loggedIn(server.address(), "new@example.com", "secret123");
		android.app.Application app = RuntimeEnvironment.getApplication();
		phone.tap(app.getString(R.string.FileBrowser_magic_briefcase));
		phone.tap(app.getString(R.string.option_new));
		phone.type("TextField", "Team");
		phone.tap(app.getString(android.R.string.ok));
		assertTrue(phone.waitFor("Team", 30));
		// Team is opened before the log-out so that it is a folder already shown when the session
		// ends.
		phone.tap("Team");
		phone.tap(RuntimeEnvironment.getApplication().getString(R.string.menu_settings));
		phone.tap(RuntimeEnvironment.getApplication().getString(R.string.menu_logout));
		phone.tap(RuntimeEnvironment.getApplication().getString(R.string.JavaApp_yes));
		assertTrue(phone.waitFor(RuntimeEnvironment.getApplication().getString(R.string.intro_login), 30));
		assertTrue(phone.top() instanceof Introduction);
		// logging in again opens a working session: it hears the account's status (now trial over)
		// and a new folder reaches the server
		server.store.setSubscriptionStatus("new@example.com", SubscriptionStatus.STATUS_TRIAL_OVER);
		phone.tap("loginBtn");
		phone.logIn("new@example.com", "secret123");
		String upgrade = app.getString(R.string.SubscriptionStatusMonitor_upgrade);
		// The trial-over text holds a {0} placeholder for the upgrade word; replace builds the
		// exact text shown.
		assertTrue(phone.waitFor(app.getString(R.string.SubscriptionStatusMonitor_trial_over).replace("{0}", upgrade), 30));
		// Tapping My Account leaves the status dialog so that the file list can be reached.
		phone.tap(app.getString(R.string.SubStatus_MyAccount));
		phone.tap(app.getString(R.string.FileBrowser_magic_briefcase));
		phone.tap(app.getString(R.string.option_new));
		phone.type("TextField", "Again");
		phone.tap(app.getString(android.R.string.ok));
		assertTrue(phone.waitFor("Again", 30));
		boolean stored = false;
		// Looks for a child record whose dn is the new folder's name; |= keeps the flag true once
		// a match is seen.
		for (Record r : server.store.children("/sc/" + server.userId() + "/2"))
			stored |= "Again".equals(r.getStringValue("dn"));
		assertTrue(stored);
		phone.tap("Team");
		phone.tap("protect_section");
		phone.tap("button_done");
		phone.tap(app.getString(R.string.SubStatus_MyAccount));
		assertTrue(phone.waitFor(app.getString(R.string.menu_protected), 30));
		phone.tap("share_section");
		phone.tap("button_main");
		phone.tap(app.getString(R.string.title_private_sharing));
		phone.type("ToField", "friend@example.com");
		phone.tap("SendButton");
		// Quantity 2 picks and fills the plural form of shares_control_many for a count of two.
		assertTrue(phone.waitFor(app.getResources().getQuantityString(R.plurals.shares_control_many, 2, 2), 30));
		assertTrue(phone.shows("friend@example.com"));
		// the new session's activity schedules the inactivity check again
		boolean checkScheduled = false;
		// Scans Robolectric's scheduled alarms for one whose PendingIntent carries the inactivity
		// action of ConnectionStateController; the null check skips alarms that have no
		// PendingIntent.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			checkScheduled |= a.operation != null && "com.pelvabex.sugarsync.service.ConnectionStateController.inactivity".equals(shadowOf(a.operation).getSavedIntent().getAction());
		assertTrue(checkScheduled);
		server.stop();
	}
}
