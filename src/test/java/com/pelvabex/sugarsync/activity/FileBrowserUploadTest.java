/*
 * Puts a Reports folder in the server's store, signs in and writes a text file to external
 * storage. It then uploads the file through the file browser: the file is picked, the destination
 * chooser is opened, Reports is selected, and the upload is started. Finally the test waits for
 * the file to arrive in that folder on the server.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import app.datastore.model.Folder;
import com.pelvabex.record.Record;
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
 * A file on the phone is uploaded through the file browser into a folder the user picks; the
 * folder chooser shows folders by name, not by their ids.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserUploadTest
{
	@Test
	public void aLocalFileGoesIntoThePickedFolder() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CloudServer server = CloudServer.startForTest("files@example.com", "secret123");
		server.store.setSubscriptionStatus("files@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		// The folder is built with the client model, serialized and parsed into a Record, so the
		// server store holds it like any saved folder.
		Folder reports = new Folder();
		reports.addFolder("Reports", "/sc/" + server.userId() + "/2", 1700000000L, 1);
		reports.getRecord().setLong("tc", 1700000000L);
		Record r = new Record();
		r.setByteArray(reports.getRecord().toBytes(), true);
		server.store.put(r);
		Phone phone = Phone.loggedIn(server.address(), "files@example.com", "secret123");

		// The file is written to external storage so that the file browser lists it as report.txt.
		File local = new File(Environment.getExternalStorageDirectory(), "report.txt");
		FileOutputStream out = new FileOutputStream(local);
		out.write("quarterly numbers".getBytes());
		out.close();
		Rows.tap(phone, "Magic Briefcase");
		Rows.tap(phone, app.getString(R.string.menu_small_upload));
		Rows.tap(phone, app.getString(R.string.UploadHandler_FilesAndFolders));
		assertTrue(phone.waitFor("report.txt", 30));
		Rows.inRow(phone, "report.txt", R.id.button_main).performClick();
		phone.settle();
		phone.tap("dest_folder_chooser");
		Rows.tap(phone, "Magic Briefcase");
		assertTrue(phone.waitFor("Reports", 30));
		// The chooser must show the folder by its name, not by its path.
		assertFalse(phone.shows(reports.getPath().toString()));
		Rows.inRow(phone, "Reports", R.id.btn_select).performClick();
		phone.settle();
		Rows.tap(phone, app.getString(R.string.menu_small_upload));

		String folder = reports.getPath().toString();
		// arrives waits until the server folder holds report.txt.
		assertTrue(Rows.arrives(phone, server, folder, "report.txt"));
		server.stop();
	}
}


