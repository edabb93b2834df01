package app.config;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.pelvabex.net.TestPlatform;

import stubs.server.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppSessionTest
{
	private CloudServer server;

	@Before
	public void start() throws Exception
	{
		server = StandInSession.start();
	}

	@After
	public void stop()
	{
		// AppSession is a singleton shared by every test, so it is stopped after each one.
		AppSession.getInstance().stop(false);
		server.stop();
	}

	@Test
	public void signsInWithTheRightPassword() throws Exception
	{
		assertEquals(0, StandInSession.signIn(TestPlatform.PASSWORD));
		assertEquals(server.userId(), AppSession.getUserId());
		// The base URL is "/sc/" followed by the user id, the shape that FileUtil.getUIDFromDSID
		// parses.
		assertEquals("/sc/" + server.userId(), AppSession.getBaseUrl());
	}

	@Test
	public void tellsALaterListenerTheSignIn() throws Exception
	{
		StandInSession.signIn(TestPlatform.PASSWORD);
		// the service is open already: the second listener hears the earlier sign-in at once
		assertEquals(0, StandInSession.signIn(TestPlatform.PASSWORD));
	}

	@Test
	public void refusesAWrongPassword() throws Exception
	{
		// auth result 2 (wrong password) - 11399
		assertEquals(-11397, StandInSession.signIn("wrong"));
	}
}
