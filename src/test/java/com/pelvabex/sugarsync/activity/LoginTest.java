/*
 * Starts a test server with one account whose status is STATUS_ACCOUNT_OK, logs in from the login
 * screen and waits for the navigation's content entry. It then checks that MainActivity is on top
 * and that the My Account text of the account-status dialog is absent. The status is set before
 * the phone logs in, so the session sees it from the start.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertFalse;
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
 * A new user of a paid account logs in from the program's start and reaches the main screen,
 * where no account-status dialog stops it. (One test a class:
 * each runs in a process of its own, as the app's singletons outlive a test.)
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	@Test
	public void newUserLogsInAndReachesTheMainScreen() throws Exception
	{
		CloudServer server = CloudServer.startForTest("new@example.com", "secret123");
		// Set before login so that the first status the session gets is the OK one.
		server.store.setSubscriptionStatus("new@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone phone = Phone.atLogin(server.address());
		phone.logIn("new@example.com", "secret123");
		assertTrue(phone.waitFor(RuntimeEnvironment.getApplication().getString(R.string.Nav_content), 30));
		assertTrue(phone.top() instanceof MainActivity);
		// SubStatus_MyAccount is the text tapped elsewhere to leave the status dialog, so its
		// absence means no such dialog is open.
		assertFalse(phone.shows(RuntimeEnvironment.getApplication().getString(R.string.SubStatus_MyAccount)));
		server.stop();
	}
}
