package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * Logging out from the settings returns to the intro screen.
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
		phone.tap(RuntimeEnvironment.getApplication().getString(R.string.menu_settings));
		phone.tap(RuntimeEnvironment.getApplication().getString(R.string.menu_logout));
		phone.tap(RuntimeEnvironment.getApplication().getString(R.string.JavaApp_yes));
		assertTrue(phone.waitFor(RuntimeEnvironment.getApplication().getString(R.string.intro_login), 30));
		assertTrue(phone.top() instanceof Introduction);
		server.stop();
	}
}
