package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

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
 * Another app shares a file with the app: the user picks a folder and the file is uploaded there.
 */
@RunWith(RobolectricTestRunner.class)
public class ForeignUploadTest
{
	@Test
	public void aSharedFileIsUploadedToThePickedFolder() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CloudServer server = CloudServer.startForTest("share@example.com", "secret123");
		server.store.setSubscriptionStatus("share@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone phone = Phone.loggedIn(server.address(), "share@example.com", "secret123");

		File file = new File(app.getCacheDir(), "notes.bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write("from another app".getBytes());
		out.close();
		app.startActivity(new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
			.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		phone.settle();
		assertTrue(phone.waitFor("Magic Briefcase", 30));
		Rows.inRow(phone, "Magic Briefcase", R.id.btn_select).performClick();

		String folder = "/sc/" + server.userId() + "/2";
		assertTrue(Rows.arrives(phone, server, folder, "notes.bin"));
		server.stop();
	}
}

