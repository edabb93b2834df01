package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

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
 * picked), its files show up on disk, then it is unsynced.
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
		server.store.putFile("/sc/" + server.userId() + "/2", "plan.txt", "step one".getBytes());
		Phone phone = Phone.loggedIn(server.address(), "synced@example.com", "secret123");

		File synced = new File(Environment.getExternalStorageDirectory(), "Synced");
		synced.mkdirs();
		Rows.tap(phone, app.getString(R.string.option_select));
		Rows.tap(phone, "Magic Briefcase");
		Rows.tap(phone, app.getString(R.string.menu_small_sync));
		assertTrue(phone.shows(app.getString(R.string.SyncHandler_noTargetFolder)));
		phone.tap(app.getString(R.string.SyncHandler_tapHint));
		Rows.inRow(phone, "Synced", R.id.btn_select).performClick();
		phone.settle();
		Rows.tap(phone, app.getString(R.string.menu_small_sync));
		File plan = new File(synced, "Magic Briefcase/plan.txt");
		for (int i = 0; i < 60 && !plan.exists(); i++)
			phone.settle();
		assertEquals("step one", new String(Files.readAllBytes(plan.toPath())));
		String dsid = "/sc/" + server.userId() + "/2";
		assertNotNull(OfflineDatabase.getInstance().getRecordByDsid(dsid));

		phone.tap("nav_synced");
		Rows.tap(phone, app.getString(R.string.option_select));
		Rows.tap(phone, "Magic Briefcase");
		Rows.tap(phone, app.getString(R.string.menu_small_unsync));
		Rows.tap(phone, app.getString(R.string.menu_small_unsync));
		assertNull(OfflineDatabase.getInstance().getRecordByDsid(dsid));
		server.stop();
	}
}


