package com.pelvabex.sugarsync.activity;

import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.server.CloudServer;

// scratch diagnostics of the share helper; not to land
@RunWith(RobolectricTestRunner.class)
public class ShareDebugTest
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		CloudServer server = CloudServer.startForTest("new@example.com", "secret123");
		server.store.setSubscriptionStatus("new@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone.useServer(server.address());
		Phone phone = new Phone();
		phone.launch();
		phone.waitFor("Log In", 15);
		System.out.println("TOP " + phone.top() + " " + phone.texts());
	}
}
