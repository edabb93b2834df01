/*
 * Signs in an account with no status set, expects the trial-over dialog, and checks that its
 * log-out button hands a link to another app and leaves no screen of the app open.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * An unpaid account (the stand-in's own answer: trial over) meets the trial-over dialog on the
 * main screen after login; its Log Out opens the upgrade link and closes the app. (A paid account
 * meets no dialog: LoginTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class TrialOverTest
{
	@Test
	public void unpaidAccountIsStoppedByTheTrialOverDialog() throws Exception
	{
		CloudServer server = CloudServer.startForTest("trial@example.com", "secret123");
		Phone phone = Phone.atLogin(server.address());
		phone.logIn("trial@example.com", "secret123");
		Application app = RuntimeEnvironment.getApplication();
		String upgrade = app.getString(R.string.SubscriptionStatusMonitor_upgrade);
		// Builds the dialog text from its template with "{0}" replaced by the upgrade label.
		assertTrue(phone.waitFor(app.getString(R.string.SubscriptionStatusMonitor_trial_over).replace("{0}", upgrade), 30));
		phone.tap(app.getString(R.string.menu_logout));
		// The text shown when another app receives the link.
		assertTrue(phone.waitFor("Other app received", 30));
		phone.back();
		// After back, no activity of the app is left on top.
		assertNull(phone.top());
		server.stop();
	}
}
