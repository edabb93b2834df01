package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.tools.Phone;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.CloudServer;

/**
 * An unpaid account that acts at once after login still meets the trial-over dialog, and the
 * settings' auto-sync switch works; the main screen resuming while the dialog is up (back from the
 * settings) leaves one dialog, and after My Account the next resume shows it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class TrialOverOnceTest
{
	@Test
	public void aLoginThatActsAtOnceMeetsOneDialog() throws Exception
	{
		CloudServer server = CloudServer.startForTest("trial@example.com", "secret123");
		Phone phone = Phone.atLogin(server.address());
		Application app = RuntimeEnvironment.getApplication();
		phone.logIn("trial@example.com", "secret123");
		phone.tap(app.getString(R.string.option_new));
		phone.type("TextField", "At once");
		phone.tap(app.getString(android.R.string.ok));
		String trialOver = app.getString(R.string.SubscriptionStatusMonitor_trial_over)
				.replace("{0}", app.getString(R.string.SubscriptionStatusMonitor_upgrade));
		assertTrue(phone.waitFor(trialOver, 30));

		// the settings' switch works; leaving the settings resumes the main screen with the dialog up
		phone.tap(app.getString(R.string.menu_settings));
		Rows.tap(phone, app.getString(R.string.Preferences_autosync_folders));
		assertTrue(AndroidApp.getInstance().getPreferences().getBoolean("autosync_folders", false));
		phone.back();
		assertEquals(1, Collections.frequency(phone.texts(), trialOver));
		phone.tap(app.getString(R.string.SubStatus_MyAccount));
		assertEquals(0, Collections.frequency(phone.texts(), trialOver));
		phone.tap(app.getString(R.string.menu_settings));
		phone.back();
		assertEquals(1, Collections.frequency(phone.texts(), trialOver));
		server.stop();
	}
}
