/*
 * Sets a PIN from the settings with a pause longer than ResumeWatcher.RESUME_TIMEOUT between
 * entering it and confirming it, then checks that the PIN screen is gone and the settings are
 * showing. The pause is a real Thread.sleep, so the test lasts at least that long.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.service.ResumeWatcher;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * A new PIN set from the settings, however slowly typed, leaves the user in the app: the PIN
 * screen counts as one of the app's screens, not as time in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest
{
	@Test
	public void settingAPinSlowlyKeepsTheUserIn() throws Exception
	{
		CloudServer server = CloudServer.startForTest("new@example.com", "secret123");
		server.store.setSubscriptionStatus("new@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone phone = Phone.loggedIn(server.address(), "new@example.com", "secret123");
		Application app = RuntimeEnvironment.getApplication();
		phone.tap(app.getString(R.string.menu_settings));
		phone.tap(app.getString(R.string.Preferences_pin_lock));
		// The PIN screen first asks for a new PIN, which is typed twice below.
		assertTrue(phone.texts().contains(app.getString(R.string.PinCode_enter_new)));
		phone.type("PinField", "1234");
		phone.tap("button_pinOk");
		// Sleeping RESUME_TIMEOUT plus 500 ms puts the pause past the timeout, so if the PIN
		// screen were counted as time in the background, the app would lock here.
		Thread.sleep(ResumeWatcher.RESUME_TIMEOUT + 500);
		phone.type("PinField", "1234");
		phone.tap("button_pinOk");
		// After the confirm, no PinCodeActivity may be on top, and the settings entry for the PIN
		// code must be shown.
		assertFalse(phone.top() instanceof PinCodeActivity);
		assertTrue(phone.shows(app.getString(R.string.Preferences_pin_code)));
		server.stop();
	}
}
