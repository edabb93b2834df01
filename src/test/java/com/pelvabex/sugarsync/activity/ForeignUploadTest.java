/*
 * Simulates another app sending a file: a file is written into the app's cache and an ACTION_SEND
 * intent carrying its Uri is started, then the user picks a folder by clicking the select button
 * in that folder's row. The upload is checked by polling the server store for the file name. A
 * second account is then created, a folder is stored under it and shared with the user, and its
 * rights are widened in the stored record before the member sends a second file there. Checks go
 * to the server first and to the phone's listing last.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import app.datastore.model.Folder;
import com.pelvabex.record.Record;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * Another app shares a file with the app: the user picks a folder and the file is uploaded there,
 * also into a folder another account shared with the user for adding and editing, where it is
 * listed for its owner and for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class ForeignUploadTest
{
	@Test
	public void aSharedFileIsUploadedToThePickedFolder() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CloudServer server = CloudServer.startForTest("share@example.com", "secret123");
		// The status is set before the phone logs in, so the session starts with it.
		server.store.setSubscriptionStatus("share@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone phone = Phone.loggedIn(server.address(), "share@example.com", "secret123");

		File file = new File(app.getCacheDir(), "notes.bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write("from another app".getBytes());
		out.close();
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the Application
		// context rather than from an activity.
		app.startActivity(new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
			.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		phone.settle();
		assertTrue(phone.waitFor("Magic Briefcase", 30));
		Rows.inRow(phone, "Magic Briefcase", R.id.btn_select).performClick();

		// The picked folder is checked by its server path, built from the user's id.
		String folder = "/sc/" + server.userId() + "/2";
		assertTrue(Rows.arrives(phone, server, folder, "notes.bin"));

		long owner = server.store.createAccount("sharer@example.com", "secret2").id;
		Folder holiday = new Folder();
		holiday.addFolder("Holiday", "/sc/" + owner + "/2", 1700000000L, 1);
		// put stores the folder and returns its id, which the share, the record edit and the
		// children check below all use.
		String shared = Sharing.put(server, holiday);
		server.store.share(shared, "share@example.com");
		// the stand-in shares view only: members may add and edit (filefolder rights 11)
		Record stored = server.store.get(shared);
		Record perms = stored.getRecordValue("permset_map").getRecordValue("sharefolder_perms");
		perms.setValue("col_perms", new UnsignedLong(11));
		perms.getRecordValue("map").setValue("filefolder", new UnsignedLong(11));
		// The edited record is written back with put before the phone sends, so the store holds
		// the wider rights when the upload reaches it.
		server.store.put(stored);
		phone.put("plan.txt", "from the member");
		phone.send("plan.txt");
		assertTrue(phone.waitFor("Holiday", 30));
		Rows.inRow(phone, "Holiday", R.id.btn_select).performClick();
		// Waits up to 60000 ms of wall-clock time, settling the phone on each pass, since the
		// upload only goes ahead as the phone's queued work runs.
		long end = System.currentTimeMillis() + 60000;
		while (!server.store.children(shared).toString().contains("plan.txt") && System.currentTimeMillis() < end)
			phone.settle();
		// Checked once more after the loop, because the loop also ends when time runs out.
		assertTrue(server.store.children(shared).toString().contains("plan.txt"));
		phone.tap("Holiday");
		assertTrue(phone.waitFor("plan.txt", 30));
		server.stop();
	}
}

