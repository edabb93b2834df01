package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * The start as a phone runs it: launcher, splash, introduction, login, main screen, logout,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private static final String USER = "start@example.com";
	private static final String PASSWORD = "secret123";

	private CloudServer server;
	private Phone phone;

	@Before
	public void setUp() throws Exception
	{
		server = CloudServer.startForTest(USER, PASSWORD);
		server.store.setSubscriptionStatus(USER, SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone.useServer(server.address());
		phone = new Phone();
		phone.launch();
		assertTrue(phone.waitFor(text(R.string.intro_login), 30));
		phone.tap("loginBtn");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private void logIn(String password)
	{
		phone.type("EmailField", USER);
		phone.type("PasswordField", password);
		phone.tap("LoginButton");
	}

	@Test
	public void newUserLogsInAndReachesTheMainScreen()
	{
		logIn(PASSWORD);
		assertTrue(phone.waitFor(text(R.string.Nav_content), 30));
		assertTrue(phone.top() instanceof MainActivity);
	}

	@Test
	public void wrongPasswordShowsTheLoginError()
	{
		logIn("wrong-password");
		assertTrue(phone.waitFor(text(R.string.Login_failed), 30));
		assertTrue(phone.top() instanceof Login);
	}

	@Test
	public void emptyEmailOrPasswordIsRefused()
	{
		phone.type("PasswordField", PASSWORD);
		phone.tap("LoginButton");
		assertTrue(phone.texts().contains(text(R.string.Login_input_notValid)));
		phone.tap(text(R.string.JavaApp_ok));
		phone.type("EmailField", USER);
		phone.type("PasswordField", "");
		phone.tap("LoginButton");
		assertTrue(phone.texts().contains(text(R.string.Login_input_notValid)));
		assertTrue(phone.top() instanceof Login);
	}

	@Test
	public void loggingOutReturnsToTheIntroScreen()
	{
		logIn(PASSWORD);
		assertTrue(phone.waitFor(text(R.string.Nav_content), 30));
		phone.tap(text(R.string.menu_settings));
		phone.tap(text(R.string.menu_logout));
		assertTrue(phone.waitFor(text(R.string.intro_login), 30));
		assertTrue(phone.top() instanceof Introduction);
	}
}
