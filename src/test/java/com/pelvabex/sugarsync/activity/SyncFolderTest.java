/*
 * Drives folder sync end to end on one server and one phone in a fixed order, each step relying on
 * the state left by the previous one. Magic Briefcase is synced into the phone's Synced directory,
 * with the target picked when the dialog asks for it, and then unsynced. A folder shared by a
 * second account, with members allowed to add and edit, is synced, picks up the owner's new file
 * on resync all, and is dropped when the user leaves it. Magic Briefcase is then synced again, and
 * finally both case-variant files are checked in the synced list. Files are polled on disk and
 * sync state is checked through the offline database.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import app.datastore.model.DatastoreObject;
import app.datastore.model.Folder;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * A server folder is synced to the phone (its dialog asks for a folder on the phone until one is
 * picked), its files show up on disk, then it is unsynced. A folder another user shares with the
 * user (members can add and edit) is synced too and gets the owner's new file; once the user leaves
 * it, it is unsynced and an own folder syncs again; its two files whose names differ only in case
 * both show in the synced folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncFolderTest
{
	@Test
	public void aServerFolderComesDownAndIsUnsynced() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CloudServer server = CloudServer.startForTest("synced@example.com", "secret123");
		server.store.setSubscriptionStatus("synced@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		// Two names that differ only in case; the last step needs both to show.
		server.store.putFile("/sc/" + server.userId() + "/2", "plan.txt", "step one".getBytes());
		server.store.putFile("/sc/" + server.userId() + "/2", "Plan.txt", "step zero".getBytes());
		Phone phone = Phone.loggedIn(server.address(), "synced@example.com", "secret123");

		// The phone directory must exist so the folder picker can offer it.
		File synced = new File(Environment.getExternalStorageDirectory(), "Synced");
		synced.mkdirs();
		Rows.tap(phone, app.getString(R.string.option_select));
		Rows.tap(phone, "Magic Briefcase");
		Rows.tap(phone, app.getString(R.string.menu_small_sync));
		// No target folder has been picked yet, so the sync dialog asks for one.
		assertTrue(phone.shows(app.getString(R.string.SyncHandler_noTargetFolder)));
		phone.tap(app.getString(R.string.SyncHandler_tapHint));
		Rows.inRow(phone, "Synced", R.id.btn_select).performClick();
		phone.settle();
		// With the target now picked, the sync is asked for again and goes ahead.
		Rows.tap(phone, app.getString(R.string.menu_small_sync));
		// The server folder arrives as a subdirectory named after it inside Synced.
		File plan = new File(synced, "Magic Briefcase/plan.txt");
		// Settles at most 60 times before reading the file, so a missing file fails in
		// readAllBytes.
		for (int i = 0; i < 60 && !plan.exists(); i++)
			phone.settle();
		assertEquals("step one", new String(Files.readAllBytes(plan.toPath())));
		String dsid = "/sc/" + server.userId() + "/2";
		// A record for the folder's dsid in the offline database marks it as synced; it must be
		// gone after the unsync.
		assertNotNull(OfflineDatabase.getInstance().getRecordByDsid(dsid));

		phone.tap("nav_synced");
		Rows.tap(phone, app.getString(R.string.option_select));
		Rows.tap(phone, "Magic Briefcase");
		Rows.tap(phone, app.getString(R.string.menu_small_unsync));
		// The same label is tapped a second time before the offline record is checked.
		Rows.tap(phone, app.getString(R.string.menu_small_unsync));
		assertNull(OfflineDatabase.getInstance().getRecordByDsid(dsid));

		// a folder another user shares with the user, members can add and edit, stays synced
		long owner = server.store.createAccount("sharer@example.com", "secret2").id;
		Folder f = new Folder();
		f.addFolder("Alpha", "/sc/" + owner + "/2", 900, 1);
		String alpha = Sharing.put(server, f);
		server.store.share(alpha, "synced@example.com");
		// Reads the shared folder back, grants the permission on its permission set and stores it
		// again, so the user can add and edit in it.
		DatastoreObject writable = Sharing.item(server.store.get(alpha)).getItem();
		writable.getPermSet().grantPermission();
		Sharing.put(server, writable);
		phone.back();
		phone.tap("nav_content");
		assertTrue(phone.waitFor("Alpha", 30));
		Rows.tap(phone, app.getString(R.string.option_select));
		Rows.tap(phone, "Alpha");
		Rows.tap(phone, app.getString(R.string.menu_small_sync));
		Rows.tap(phone, app.getString(R.string.menu_small_sync));
		File news = new File(synced, "Alpha/news.txt");
		// Waits up to 60 s for the Alpha directory, so the owner's file is added only after the
		// sync has set it up and has to come in as a change.
		long end = System.currentTimeMillis() + 60000;
		while (!news.getParentFile().isDirectory() && System.currentTimeMillis() < end)
			phone.settle();
		server.store.putFile(alpha, "news.txt", "from the owner".getBytes());
		phone.back();
		phone.tap("nav_synced");
		// Resync all must bring the owner's new file down.
		Rows.tap(phone, app.getString(R.string.SyncedList_resync_all));
		end = System.currentTimeMillis() + 60000;
		while (!news.exists() && System.currentTimeMillis() < end)
			phone.settle();
		assertEquals("from the owner", new String(Files.readAllBytes(news.toPath())));
		assertNotNull(OfflineDatabase.getInstance().getRecordByDsid(alpha));

		// the user leaves it: its sync ends and takes it off the synced folders, and an own folder syncs after it
		phone.back();
		phone.tap("nav_content");
		phone.tap("Alpha");
		phone.tap("share_section");
		assertTrue(phone.waitFor(app.getString(R.string.share_control_you), 30));
		phone.tap("icon_delete");
		phone.tap(app.getString(R.string.ContactInfo_LeaveSharedButton));
		end = System.currentTimeMillis() + 60000;
		// Leaving the share must end the sync, so the loop waits up to 60 s for the folder's
		// offline record to go.
		while (OfflineDatabase.getInstance().getRecordByDsid(alpha) != null && System.currentTimeMillis() < end)
			phone.settle();
		assertNull(OfflineDatabase.getInstance().getRecordByDsid(alpha));
		server.store.putFile(dsid, "later.txt", "step two".getBytes());
		Rows.tap(phone, app.getString(R.string.option_select));
		Rows.tap(phone, "Magic Briefcase");
		Rows.tap(phone, app.getString(R.string.menu_small_sync));
		Rows.tap(phone, app.getString(R.string.menu_small_sync));
		// The second sync is expected in "Magic Briefcase (1)", next to the directory the first
		// sync created.
		File later = new File(synced, "Magic Briefcase (1)/later.txt");
		end = System.currentTimeMillis() + 60000;
		while (!later.exists() && System.currentTimeMillis() < end)
			phone.settle();
		assertTrue(later.exists());

		// two files whose names differ only in case both show in the synced folder
		phone.back();
		phone.tap("nav_synced");
		Rows.tap(phone, "Magic Briefcase");
		// The second wait is shorter because the list is already on screen once the first name
		// shows.
		assertTrue(phone.texts().toString(), phone.waitFor("Plan.txt", 30) && phone.waitFor("plan.txt", 10));
		server.stop();
	}
}


