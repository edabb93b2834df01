/*
 * Drives one two-factor account through the login screen of a Phone attached to a CloudServer, in
 * a fixed order: the wrong password, then a denied request, then an approved one. The test and the
 * app share the server's store and the app's singletons, and the final checks read AppData and
 * ConnectionManager once the main screen is up. Each answer to the approval request comes from
 * answer, which posts to the server over plain HTTP while the phone settles between tries.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelvabex.net.ConnectionManager;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;
import com.pelvabex.util.AppData;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * A two-factor account logs in from the program's start: a wrong password is refused without a
 * request, a denied request brings the login back, an approved one (even after the user looked
 * away from the waiting screen) the main screen, and the older
 * session then signs in with the stored sign-in (user, password hash and two-factor id) and keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorLoginTest
{
	@Test
	public void approvedLoginKeepsTheStoredSignIn() throws Exception
	{
		CloudServer server = CloudServer.startForTest("tester@example.com", "secret123");
		// Both settings go into the store before the phone is created, so the first login attempt
		// already finds a two-factor account with an OK subscription.
		server.store.setTwoFactor("tester@example.com", true);
		server.store.setSubscriptionStatus("tester@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone phone = Phone.atLogin(server.address());
		// a wrong password is refused, with no approval request
		phone.logIn("tester@example.com", "wrong-password");
		assertTrue(phone.waitFor(RuntimeEnvironment.getApplication().getString(R.string.Login_failed), 30));
		assertFalse(phone.shows(RuntimeEnvironment.getApplication().getString(R.string.Auth2FA_waiting)));
		phone.tap("OK");
		phone.logIn("tester@example.com", "secret123");
		// A denied request must bring back the intro_login screen, and loginBtn then opens the
		// login form again.
		assertTrue(answer(phone, server, "deny", RuntimeEnvironment.getApplication().getString(R.string.intro_login)));
		phone.tap("loginBtn");
		phone.logIn("tester@example.com", "secret123");
		// the user looks away from the waiting screen while a status check comes due, then comes back
		assertTrue(phone.waitFor(RuntimeEnvironment.getApplication().getString(R.string.Auth2FA_waiting), 30));
		Activity waiting = phone.top();
		// The phone settles five times while the waiting activity is paused, so a status check can
		// come due while it is not resumed.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(waiting);
		for (int i = 0; i < 5; i++)
			phone.settle();
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(waiting);
		assertTrue(answer(phone, server, "allow", RuntimeEnvironment.getApplication().getString(R.string.Nav_content)));
		AppData settings = AppData.getInstance();
		// the main screen opened the older session: it signs in, or is refused
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
			&& ConnectionManager.getInstance().getUserId() == 0 && settings.getProperty("username") != null; )
			phone.settle();
		assertNotNull(settings.getProperty("username"));
		assertNotNull(settings.getProperty("password"));
		assertNotNull(settings.getProperty("unique_2fa_id"));
		// The signed-in id must be the server's own id for this account, not just any non-zero
		// value.
		assertEquals(server.userId(), ConnectionManager.getInstance().getUserId());
		server.stop();
	}

	/**
	 * The user answers the two-factor request on another device (the stand-in's validate2fa call),
	 * until the screen shows this text.
	 */
	private static boolean answer(Phone phone, CloudServer server, String status, String until) throws Exception
	{
		// The screen is checked before each post, so nothing is posted if the text already shows.
		// After 30 seconds without the text, the method returns false and the caller's assert
		// fails.
		for (long end = System.currentTimeMillis() + 30000; !phone.shows(until); phone.settle())
		{
			if (System.currentTimeMillis() > end)
				return false;
			// The answer is posted again on every pass until the screen changes, so the test need
			// not know when the app's request reached the server.
			HttpURLConnection http = (HttpURLConnection) new URL("http://" + server.address() + "/user/api/validate2fa").openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream())
			{
				out.write(("{\"identity\":\"tester@example.com\",\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8));
			}
			// getResponseCode sends the request and waits for the reply, but the code it returns
			// is not checked.
			http.getResponseCode();
		}
		return true;
	}
}
