/*
 * Sets up a logged-in phone with one synced folder holding a.txt, then asks the server to wipe the
 * user's first registered device. The test records WipeScreen activities reaching RESUMED, waits
 * for the login text of the introduction screen, and checks that exactly one wipe screen showed
 * and is finishing, that the local synced folder is gone and that the wipe record's status on the
 * server is 2.
 */
package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.config.records.ChangeEvent;
import app.storage.uri.UriFile;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.record.Record;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.Introduction;
import com.pelvabex.sugarsync.activity.WipeScreen;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * A wipe of this device is asked for on the server while the app is in front: the wipe screen
 * shows, the local synced folders are deleted, the request is completed, the wipe screen closes
 * and the login screen comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class WipeTest
{
	@Test
	public void wipeAskedForOnTheServerClearsThePhoneAndLogsOut() throws Exception
	{
		CloudServer server = Connected.server();
		// Here the phone comes from Phone.loggedIn with the server address and credentials instead
		// of Connected.logIn.
		Phone phone = Phone.loggedIn(server.address(), Connected.USER, Connected.PASSWORD);
		ChangeEvent trip = Connected.serverFolder(server);
		Connected.upload("notes", trip.getPath(), null);
		File parent = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Synced");
		parent.mkdirs();
		SyncUtil.startSync(trip, null, new UriFile(parent.getPath(), true));
		File synced = new File(parent, "Trip");
		// The test waits for a.txt to arrive, so the wipe has a synced file on the phone to
		// delete.
		for (int i = 0; i < 30 && !new File(synced, "a.txt").exists(); i++)
			phone.settle();
		assertTrue(new File(synced, "a.txt").exists());

		// the wipe runs within one settle of the phone: the wipe screens shown are kept as they show
		final List<Activity> shown = new ArrayList<Activity>();
		ActivityLifecycleCallback watch = (activity, stage) -> {
			if (activity instanceof WipeScreen && stage == Stage.RESUMED)
				shown.add(activity);
		};
		// the monitor holds its callbacks only weakly: the test keeps this one until the wipe is over
		ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(watch);
		// The wipe is requested for the first device the server holds for the user; the returned
		// record is kept to look up its status later.
		Record wipe = server.store.requestWipe(server.userId(), server.store.devices(server.userId()).get(0));
		assertTrue(phone.waitFor(RuntimeEnvironment.getApplication().getString(R.string.intro_login), 30));
		// Removed only once the login screen is back, so the callback stays reachable through the
		// whole wipe.
		ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(watch);
		assertTrue(phone.top() instanceof Introduction);
		assertEquals(1, shown.size());
		// isFinishing shows the wipe screen has been asked to close.
		assertTrue(shown.get(0).isFinishing());
		assertFalse(synced.exists());
		// The request is fetched again by its path, so the status read is the server's current
		// one, not the one returned when it was made.
		assertEquals("2", server.store.get(wipe.getValue("p").toString()).getValue("status").toString());
		server.stop();
	}
}
