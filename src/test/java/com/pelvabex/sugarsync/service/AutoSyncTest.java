/*
 * Drives one auto-sync round against the test server: log in, create a server folder holding
 * a.txt, sync it into a local folder, then upload a new version and start the service's auto-sync
 * so the local copy picks it up. Afterwards the Synced Folders list is opened and Resync all is
 * tapped. The test waits for a transfer-completed callback from SyncRegistry, then checks that the
 * row still shows the folder and no longer shows the syncing or waiting texts. The server and
 * login come from Connected, and every wait moves the phone on with settle.
 */
package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import app.config.records.ChangeEvent;
import app.mobile.sync.QueueListenerAdapter;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.SyncState;
import app.storage.uri.UriFile;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * A synced folder's file changes on the server (another device saves a new version); the
 * service's auto-sync brings the new contents down. The open Synced Folders list then shows the
 * folder synced again as soon as a Resync all ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Phone phone = new Phone();

	@Test
	public void bringsTheChangedServerFileDown() throws Exception
	{
		CloudServer server = Connected.server();
		assertEquals(2, Connected.logIn(phone, Connected.PASSWORD));

		ChangeEvent trip = Connected.serverFolder(server);
		String fileId = Connected.upload("first", trip.getPath(), null);
		// The sync target lives under the app's files directory; mkdirs makes sure it exists
		// before startSync is pointed at it.
		File parent = new File(app.getFilesDir(), "Synced");
		parent.mkdirs();
		SyncUtil.startSync(trip, null, new UriFile(parent.getPath(), true));
		File local = new File(parent, "Trip/a.txt");
		assertEquals("first", waitForContents(local, "first"));

		// Folder auto-sync is switched on before the new version is uploaded and before the
		// service's auto-sync is started.
		AndroidApp.getInstance().getPreferences().edit().putBoolean("autosync_wifi", false)
			.putBoolean("autosync_folders", true).commit();
		// Passing the first upload's id makes this a new version of the same server file, not a
		// second a.txt.
		Connected.upload("second", trip.getPath(), fileId);
		// On a device the sticky connection state reaches the service's new state tracker after the
		// tracker's listener is in; Robolectric hands it over inside registerReceiver, before it. So
		// the tracker first sees "connecting", and the connected state comes after.
		Intent connected = app.registerReceiver(null, new IntentFilter(SugarSyncService.ACTION_CONNECTION_STATE_CHANGED));
		// registerReceiver with a null receiver only reads the sticky intent; the copy keeps its
		// action and extras and changes just the state to 1, and the untouched original is sent
		// again after the settle to bring the state back to connected.
		app.sendStickyBroadcast(new Intent(connected).putExtra(SugarSyncService.EXTRA_CONNECTION_STATE, 1));
		app.startService(new Intent(SugarSyncService.ACTION_START_AUTOSYNC).setClass(app, SugarSyncService.class));
		phone.settle();
		app.sendStickyBroadcast(connected);
		assertEquals("second", waitForContents(local, "second"));

		phone.launch();
		phone.tap("nav_synced");
		assertTrue(phone.waitFor("Trip", 30));
		// An AtomicInteger so the anonymous listener can raise the count through a final
		// reference.
		final AtomicInteger finished = new AtomicInteger();
		SyncRegistry.getInstance().addListener(new QueueListenerAdapter() {
			@Override
			public void onTransferCompleted(SyncState state)
			{
				finished.incrementAndGet();
			}
		});
		phone.tap(app.getString(R.string.SyncedList_resync_all));
		// Waits up to 60 s for at least one completed transfer, settling the phone each round so
		// the resync can run.
		long end = System.currentTimeMillis() + 60000;
		while (finished.get() == 0 && System.currentTimeMillis() < end)
			phone.settle();
		assertTrue(finished.get() > 0);
		// One more settle lets the list redraw after the completion before its texts are read.
		phone.settle();
		assertTrue(phone.texts().toString(), phone.shows("Trip"));
		assertFalse(phone.texts().toString(), phone.shows(app.getString(R.string.sync_currently)));
		assertFalse(phone.texts().toString(), phone.shows(app.getString(R.string.sync_wait)));
		server.stop();
	}

	/**
	 * Settles the phone up to 30 times until the file holds the expected text; returns the last
	 * contents read, or null if the file never appeared, so the caller's assertEquals shows what
	 * was actually there.
	 */
	private String waitForContents(File file, String expected) throws Exception
	{
		String contents = null;
		for (int i = 0; i < 30 && !expected.equals(contents); i++)
		{
			phone.settle();
			contents = file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
		}
		return contents;
	}
}
