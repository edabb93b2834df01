/*
 * The constructor builds a CloudServer with one account whose subscription is OK, and a Phone
 * already signed in to it. The viewer tests then call upload to place files in the account's
 * folder 2 and open to tap through rows down to a file. Both fields are fixed for the life of the
 * object.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileUploader;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * Test helper for the viewers: a user signed in from the program's start, files uploaded to the
 * stand-in's Magic Briefcase, and rows tapped to open them.
 */
class Viewing
{
	static final String USER = "viewer@example.com";

	final CloudServer server;
	final Phone phone;

	Viewing() throws Exception
	{
		// The server and the account status come first, since loggedIn connects to
		// server.address() and signs in straight away.
		server = CloudServer.startForTest(USER, "secret123");
		server.store.setSubscriptionStatus(USER, SubscriptionStatus.STATUS_ACCOUNT_OK);
		phone = Phone.loggedIn(server.address(), USER, "secret123");
	}

	/** Uploads the bytes as a file of this name into Magic Briefcase. */
	void upload(String name, byte[] bytes) throws Exception
	{
		File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(local.toPath(), bytes);
		// The one-element array lets the anonymous listener hand back an error code. It stays 0
		// unless onFailed runs, and the assert below requires 0.
		final long[] failed = { 0 };
		// The target is /sc/ plus the server's user id plus /2; for user 42 that gives /sc/42/2.
		new HttpFileUploader(local.getPath(), "/sc/" + server.userId() + "/2", new FileTransfer.TransferListenerAdapter()
		{
			public void onSuccess(String path) { }
			public void onProgress(long done) { }
			public void onFailed(long error) { failed[0] = error; }
		}).startTransfer();
		assertEquals(0, failed[0]);
	}

	/** Taps these rows in turn, each once it shows (Magic Briefcase, then a file in it). */
	void open(String... rows)
	{
		for (String row : rows)
		{
			// If the wait times out, the failure message lists every text on screen.
			assertTrue(phone.texts().toString(), phone.waitFor(row, 30));
			Rows.tap(phone, row);
		}
	}
}
