/*
 * Starts a CloudServer that reports 9.9.9 as the latest version and signs a phone in. It then
 * waits up to 30 seconds for the main screen to show the new-client-version text.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * A newer version reported by the server is offered on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest
{
	@Test
	public void aNewerVersionIsOffered() throws Exception
	{
		CloudServer server = CloudServer.startForTest("new@example.com", "secret123");
		server.store.setSubscriptionStatus("new@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		server.setLatestVersion("9.9.9", false, "");
		Phone phone = Phone.loggedIn(server.address(), "new@example.com", "secret123");
		assertTrue(phone.waitFor(RuntimeEnvironment.getApplication().getString(R.string.AppBetaVersionStatus_new_client_version), 30));
		server.stop();
	}
}
