package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import app.config.records.ChangeEvent;
import app.datastore.model.WipeRequest;
import app.mobile.sync.MobileDevice;
import app.mobile.sync.MobileDeviceManager;
import app.storage.uri.UriFile;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.StringValue;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * A wipe request for this device arrives on the server while the app is in the background: the
 * service answers it and deletes the local synced folders.
 */
@RunWith(RobolectricTestRunner.class)
public class WipeTest
{
	@Test
	public void wipeRequestDeletesTheSyncedFolders() throws Exception
	{
		CloudServer server = Connected.server();
		Phone phone = new Phone();
		assertEquals(2, Connected.logIn(phone, Connected.PASSWORD));
		ChangeEvent trip = Connected.serverFolder(server);
		Connected.upload("notes", trip.getPath(), null);
		File parent = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Synced");
		parent.mkdirs();
		SyncUtil.startSync(trip, null, new UriFile(parent.getPath(), true));
		File synced = new File(parent, "Trip");
		for (int i = 0; i < 30 && !new File(synced, "a.txt").exists(); i++)
			phone.settle();
		assertTrue(new File(synced, "a.txt").exists());

		final String[] device = new String[1];
		MobileDeviceManager.getInstance().registerCallback(new MobileDevice.DeviceCallback()
		{
			public void onDeviceSet(MobileDevice d) { device[0] = d.getDevice().getPath(); }
			public void onDeviceCleared() { }
		});
		// the app's process is in the background: no screen of it is shown
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = RuntimeEnvironment.getApplication().getPackageName();
		process.pkgList = new String[] { process.processName };
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
			.setProcesses(Collections.singletonList(process));
		phone.settle();
		Record rec = new Record();
		rec.setName("ScWipeRequest.ScDatastoreObject");
		WipeRequest wipe = new WipeRequest(rec);
		wipe.initWithPath("", server.userId(), 900, 1);
		wipe.addMembership(new StringValue(device[0]), "data_wipe", true);
		rec.setString("authentication_key", "k1");
		rec.setNumber("status", new LongValue(0));
		rec.setLong("tc", System.currentTimeMillis() / 1000);
		com.pelvabex.record.Record stored = new com.pelvabex.record.Record();
		stored.setByteArray(rec.toBytes(), true);
		server.store.put(stored);

		for (int i = 0; i < 30 && synced.exists(); i++)
			phone.settle();
		assertFalse(synced.exists());
		server.stop();
	}
}
