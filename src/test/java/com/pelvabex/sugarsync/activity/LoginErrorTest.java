/*
 * Logs in with a wrong password against a test server and checks that the login failure message
 * appears and that Login stays on top. After the message is dismissed with OK and the app is sent
 * home, the message must not be shown again.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * A wrong password brings the login screen back with the login error, shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorTest
{
	@Test
	public void wrongPasswordShowsTheLoginError() throws Exception
	{
		CloudServer server = CloudServer.startForTest("new@example.com", "secret123");
		Phone phone = Phone.atLogin(server.address());
		phone.logIn("new@example.com", "wrong-password");
		// The expected text is read from the app's resources, so it matches the shown message
		// whatever the strings are.
		assertTrue(phone.waitFor(RuntimeEnvironment.getApplication().getString(R.string.Login_failed), 30));
		assertTrue(phone.top() instanceof Login);
		// the error dismissed, leaving the app and coming back does not show it again
		phone.tap(RuntimeEnvironment.getApplication().getString(R.string.JavaApp_ok));
		phone.home();
		// shows reads the screen as it is now, without waiting.
		assertFalse(phone.shows(RuntimeEnvironment.getApplication().getString(R.string.Login_failed)));
		server.stop();
	}
}
