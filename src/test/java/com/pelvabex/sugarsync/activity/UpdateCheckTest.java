/*
 * Checks that the app offers and downloads a newer client version. A local HTTP server serves a
 * three-byte APK, and a stub cloud server reports version 9.9.9 with that APK's URL. After a phone
 * logs in, the test waits for the new-version status text. It then checks that the app's files
 * directory holds update/Update.apk with exactly three bytes.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * A newer version reported by the server is offered on the main screen; one given as an APK is
 * first downloaded into the app's own storage.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest
{
	@Test
	public void aNewerVersionIsOffered() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// URL is built, so the test never clashes with a fixed port.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/Update.apk", exchange -> {
			// The declared length of 3 matches the body written next, and the final length
			// assertion checks for these same three bytes.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] { 1, 2, 3 });
			exchange.close();
		});
		web.start();
		CloudServer server = CloudServer.startForTest("new@example.com", "secret123");
		server.store.setSubscriptionStatus("new@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		server.setLatestVersion("9.9.9", true, "http://127.0.0.1:" + web.getAddress().getPort() + "/Update.apk");
		Phone phone = Phone.loggedIn(server.address(), "new@example.com", "secret123");
		// The expected text comes from the app's string resource, so the check follows whatever
		// wording that resource holds.
		assertTrue(phone.waitFor(RuntimeEnvironment.getApplication().getString(R.string.AppBetaVersionStatus_new_client_version), 30));
		File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update/Update.apk");
		assertEquals(3, apk.length());
		server.stop();
		web.stop(0);
	}
}
