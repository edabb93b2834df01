package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvabex.sugarsync.tools.Phone;
import com.pelvabex.util.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.CloudServer;

/**
 * The service signs in with the user's credentials, keeps them and reports the connected state.
 * (One test a class: the app's singletons outlive a test.)
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLoginTest
{
	@Test
	public void logsInAndReportsTheConnectedState() throws Exception
	{
		CloudServer server = Connected.server();
		assertEquals(2, Connected.logIn(new Phone(), Connected.PASSWORD));
		assertEquals(Connected.USER, AppData.getInstance().get("username"));
		assertNotNull(AppData.getInstance().get("password"));
		server.stop();
	}
}
