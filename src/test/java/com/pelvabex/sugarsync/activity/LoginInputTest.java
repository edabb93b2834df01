/*
 * Tries two logins, each with one field empty, and checks that the not-valid message appears each
 * time and that Login is still on top at the end. back between the tries dismisses the first
 * message, so the second try starts from the login form.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * An empty email or password is refused on the login screen, which stays.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginInputTest
{
	@Test
	public void emptyEmailOrPasswordIsRefused() throws Exception
	{
		CloudServer server = CloudServer.startForTest("new@example.com", "secret123");
		Phone phone = Phone.atLogin(server.address());
		String refused = RuntimeEnvironment.getApplication().getString(R.string.Login_input_notValid);
		phone.logIn("", "secret123");
		// texts is read at once with no wait, so the refusal must already be on screen when logIn
		// returns.
		assertTrue(phone.texts().contains(refused));
		phone.back();
		phone.logIn("new@example.com", "");
		assertTrue(phone.texts().contains(refused));
		assertTrue(phone.top() instanceof Login);
		server.stop();
	}
}
