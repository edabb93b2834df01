/*
 * Signs in an account with no status set, which meets the trial-over dialog, and checks that the
 * dialog is never shown twice. Going Home and back leaves one copy. My Account dismisses it. The
 * auto-sync switch in settings still stores its value, and coming back from settings shows the
 * dialog once again. Counting is done with Collections.frequency over all texts on screen.
 */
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
 * An unpaid account meets the trial-over dialog after login; the main screen resuming while it is
 * up (the user leaves with Home and comes back) leaves one dialog, and after My Account the
 * settings' auto-sync switch works and the next resume shows the dialog again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class TrialOverOnceTest
{
	/**
	 * The screen size is set by the h4000dp qualifier on the class.
	 */
	@Test
	public void aResumeWithTheDialogUpLeavesOne() throws Exception
	{
		CloudServer server = CloudServer.startForTest("trial@example.com", "secret123");
		Phone phone = Phone.atLogin(server.address());
		Application app = RuntimeEnvironment.getApplication();
		phone.logIn("trial@example.com", "secret123");
		// The dialog text is the trial-over template with "{0}" replaced by the upgrade label,
		// built the same way here.
		String trialOver = app.getString(R.string.SubscriptionStatusMonitor_trial_over)
				.replace("{0}", app.getString(R.string.SubscriptionStatusMonitor_upgrade));
		assertTrue(phone.waitFor(trialOver, 30));

		// the user leaves with Home and comes back: the main screen resumes with the dialog up
		phone.home();
		// Exactly one copy; a second dialog added on resume would make the count 2.
		assertEquals(1, Collections.frequency(phone.texts(), trialOver));
		phone.tap(app.getString(R.string.SubStatus_MyAccount));
		assertEquals(0, Collections.frequency(phone.texts(), trialOver));
		// the settings' switch works; back from the settings, the main screen shows the dialog again
		phone.tap(app.getString(R.string.menu_settings));
		Rows.tap(phone, app.getString(R.string.Preferences_autosync_folders));
		// The default false means a missing key also fails, so only a stored true passes.
		assertTrue(AndroidApp.getInstance().getPreferences().getBoolean("autosync_folders", false));
		phone.back();
		// Back from settings resumes the main screen, which must show the dialog again, once.
		assertEquals(1, Collections.frequency(phone.texts(), trialOver));
		server.stop();
	}
}
