/*
 * Walks the settings path that collects the logs and sends them to another app, then checks that
 * the receiving app read the whole archive through the link it was given. The test signs in an
 * account whose subscription is marked OK, taps three menu labels in order, and compares the byte
 * count the receiver reports with the size of the single archive on disk.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.service.ExportContentProvider;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * Settings → Collect logs → Send with another app: the other app reads the archive just made
 * through the link it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogsTest
{
	@Test
	public void theSharedLinkReadsTheArchive() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CloudServer server = CloudServer.startForTest("logs@example.com", "secret123");
		server.store.setSubscriptionStatus("logs@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone phone = Phone.loggedIn(server.address(), "logs@example.com", "secret123");

		phone.tap(app.getString(R.string.menu_settings));
		phone.tap(app.getString(R.string.Preferences_collectLogs));
		phone.tap(app.getString(R.string.CollectLogs_sendViaExternalApp));
		// The receiving app reports the type it was handed. On failure the message lists every
		// text on screen.
		assertTrue(phone.texts().toString(), phone.waitFor("type: application/zip", 30));
		// The log directory must hold exactly one file, so archives[0] is the archive just made
		// and its length is the size the receiver should report.
		File[] archives = new File(ExportContentProvider.getLogDirectory(app)).listFiles();
		assertEquals(1, archives.length);
		// The expected line joins the provider's content uri for "#curLog" with the archive's
		// length, for example " (2048 bytes read)" for a 2048-byte zip. It only matches if the
		// receiver read every byte through that uri.
		assertTrue(phone.texts().toString(), phone.shows("uri: " + ExportContentProvider.buildContentUri("#curLog")
			+ " (" + archives[0].length() + " bytes read)"));
		server.stop();
	}
}
