/*
 * Shows the transfers list and shares two files into Magic Briefcase, checking how the list
 * reports each upload. The 1000-byte file must show as complete. For the 100 MiB file, the test
 * runs the main looper one task at a time until the list reports it in progress, then pauses all
 * transfers. It expects the row to read cancelled and the server to hold no large.bin with a
 * last_key value. The helpers make sized files, find a list item or its status text by name, and
 * start the share.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.mobile.sync.FileTransfer;
import app.mobile.sync.SyncRegistry;
import com.pelvabex.record.Record;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * The transfers list follows an upload to its end; an upload stopped on the way shows as
 * cancelled and does not reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TransfersListTest
{
	@Test
	public void uploadsShowTheirProgressAndACancelledOneStops() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CloudServer server = CloudServer.startForTest("moves@example.com", "secret123");
		server.store.setSubscriptionStatus("moves@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone phone = Phone.loggedIn(server.address(), "moves@example.com", "secret123");
		// Opens the transfers tabs on the main screen; the list below is read directly after each
		// step.
		FileTransferTabsFragment.show((MainActivity) phone.top(), null);
		phone.settle();
		ListView uploads = (ListView) phone.top().findViewById(android.R.id.list);

		share(phone, file(app, "small.bin", 1000));
		phone.settle();
		assertEquals(app.getString(R.string.FileTransferStatus_transfer_complete), rowText(uploads, "small.bin"));

		// 100 << 20 is 104,857,600 bytes, which fits in int.
		share(phone, file(app, "large.bin", 100 << 20));
		// as soon as the list shows the upload on its way, the app stops its transfers (as when the
		// user session ends or the storage goes away). The main thread runs one task at a time: the
		// upload posts its progress so often that a whole idle() can last until the upload is done.
		int shown = 0;
		// Leaves after 60 s or once the row reports a status above 0. Sleeping 1 ms on an idle
		// looper lets the background upload move on.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && shown <= 0; )
		{
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(1);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
			FileTransfer large = item(uploads, "large.bin");
			// Treats a missing row as 0, so the loop keeps going until the upload is listed.
			shown = large == null ? 0 : large.getStatus();
			// Pauses everything only while the status is between 0 and 100, so the upload is
			// stopped midway.
			if (shown > 0 && shown < 100)
				SyncRegistry.getInstance().setAllPaused(true);
		}
		assertTrue(shown > 0 && shown < 100);
		phone.settle();
		assertEquals(app.getString(R.string.FileTransferStatus_transfer_canceled), rowText(uploads, "large.bin"));
		for (Record r : server.store.children("/sc/" + server.userId() + "/2"))
			assertTrue(!"large.bin".equals(r.getStringValue("dn")) || r.getValue("last_key") == null);
		server.stop();
	}

	private static File file(Application app, String name, int size) throws Exception
	{
		File file = new File(app.getCacheDir(), name);
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		// setLength gives the file its size without writing any bytes.
		out.setLength(size);
		out.close();
		return file;
	}

	private static FileTransfer item(ListView list, String name)
	{
		// Matches on the adapter item's toString and returns the first match, or null if none.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(list.getAdapter().getItem(i).toString()))
				return (FileTransfer) list.getAdapter().getItem(i);
		return null;
	}

	/** The status text the list shows on the file's row. */
	private static String rowText(ListView list, String name)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(list.getAdapter().getItem(i).toString()))
				return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_lastmod)).getText().toString();
		return null;
	}

	/** Another app shares the file; it goes into Magic Briefcase. */
	private static void share(Phone phone, File file)
	{
		// A file uri from the app's cache directory, started from the application context, so
		// FLAG_ACTIVITY_NEW_TASK is needed.
		RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
			.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		phone.settle();
		assertTrue(phone.waitFor("Magic Briefcase", 30));
		Rows.inRow(phone, "Magic Briefcase", R.id.btn_select).performClick();
	}
}
