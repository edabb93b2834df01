/*
 * Logs in with an OK account and uses the main screen's options menu twice: Help must put
 * HelpActivity on top, and Quit must then leave no activity at all. The back step between them
 * returns to the main screen, whose menu holds Quit.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * The main screen's options menu opens the help screen, and Quit closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
	@Test
	public void helpOpensTheHelpScreenAndQuitQuits() throws Exception
	{
		CloudServer server = CloudServer.startForTest("new@example.com", "secret123");
		server.store.setSubscriptionStatus("new@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone phone = Phone.loggedIn(server.address(), "new@example.com", "secret123");
		Application app = RuntimeEnvironment.getApplication();
		phone.menu(app.getString(R.string.menu_help));
		assertTrue(phone.top() instanceof HelpActivity);
		phone.back();
		phone.menu(app.getString(R.string.menu_quit));
		// A null top screen means the app has no activity left.
		assertNull(phone.top());
		server.stop();
	}
}
