package app.config;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
		AppSession.getInstance().stop(false);
		server.stop();
	}

	@Test
	public void signsInWithTheRightPassword() throws Exception
	{
		assertEquals(0, StandInSession.signIn(StandInSession.PASSWORD));
		assertEquals(server.userId(), AppSession.getUserId());
		assertEquals("/sc/" + server.userId(), AppSession.getAuthToken());
	}

	@Test
	public void refusesAWrongPassword() throws Exception
	{
		// auth result 2 (wrong password) - 11399
		assertEquals(-11397, StandInSession.signIn("wrong"));
	}
}
