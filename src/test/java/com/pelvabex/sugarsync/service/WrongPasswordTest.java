package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;

import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.CloudServer;

/**
 * A wrong password: the service reports the refused sign-in (state 3), not a lost connection.
 */
@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest
{
	@Test
	public void reportsTheRefusedSignIn() throws Exception
	{
		CloudServer server = Connected.server();
		assertEquals(3, Connected.logIn(new Phone(), "wrong"));
		server.stop();
	}
}
