/*
 * Opens the sign-up screen from the login screen and checks that the terms-of-service and e-mail
 * opt-in texts are among the texts shown. No account status is set, because nothing here signs in.
 */
package com.pelvabex.sugarsync.activity;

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
 * The sign-up screen labels its terms and e-mail rows with the texts it marks as links.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupLabelsTest
{
	@Test
	public void termsAndEmailRowsAreLabelled() throws Exception
	{
		CloudServer server = CloudServer.startForTest("new@example.com", "secret123");
		Phone phone = Phone.atLogin(server.address());
		// Leaves the first screen shown by atLogin before looking for the create-account button by
		// that name.
		phone.back();
		phone.tap("createAccountBtn");
		Application app = RuntimeEnvironment.getApplication();
		// contains needs an exact match between one shown text and the whole resource string.
		assertTrue(phone.texts().contains(app.getString(R.string.SignUp_TermsOfService)));
		assertTrue(phone.texts().contains(app.getString(R.string.SignUp_emailOptLink)));
		server.stop();
	}
}
