/*
 * Plays another app sharing a content uri with the app, then checks that the file is uploaded into
 * the picked folder and that it was read on a thread other than the main one. A small provider
 * serves one file and records the thread that queries it in a static field. The test reads that
 * field once the upload has arrived on the server.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * Another app shares content (a content uri) with the app: it is read and copied off the main
 * thread, so the screen does not freeze, and uploaded into the picked folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedContentUploadTest
{
	/**
	 * Written by the provider's query on whatever thread the app reads from, and read by the test
	 * on its own thread. volatile makes that write visible to the test. It stays null until a
	 * query runs.
	 */
	static volatile Thread reader;

	/** The sharing app's provider: one file, memo.txt; it notes the thread that reads it. */
	public static class Shared extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// Records the calling thread before answering; the test's final check rests on this
			// value.
			reader = Thread.currentThread();
			// One column, DISPLAY_NAME, which gives the name the upload is stored under on the
			// server.
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { "memo.txt" });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			// Opens memo.txt in the files directory of the context the provider runs in,
			// read-only. The test writes that file before the share starts.
			return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "memo.txt"), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri)
		{
			return "text/plain";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	@Test
	public void sharedContentIsCopiedOffTheMainThread() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CloudServer server = CloudServer.startForTest("share@example.com", "secret123");
		server.store.setSubscriptionStatus("share@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone phone = Phone.loggedIn(server.address(), "share@example.com", "secret123");

		// Writes the file the provider serves. This must happen before the share starts, or
		// openFile finds nothing to open.
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "memo.txt"));
		out.write("from another app".getBytes());
		out.close();
		// Registers the provider under the same authority as the uri put in the intent, so the
		// app's resolver reaches it.
		Robolectric.setupContentProvider(Shared.class, "com.example.shared");
		// The activity is started from the application context, not from an activity, so
		// FLAG_ACTIVITY_NEW_TASK is needed.
		app.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
			.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.shared/memo")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		phone.settle();
		assertTrue(phone.waitFor("Magic Briefcase", 30));
		// Picks Magic Briefcase as the target by clicking its row's select button.
		Rows.inRow(phone, "Magic Briefcase", R.id.btn_select).performClick();

		// The server path under the user's id that the test expects the file to land in.
		String folder = "/sc/" + server.userId() + "/2";
		assertTrue(Rows.arrives(phone, server, folder, "memo.txt"));
		// Non-null means query ran at least once. The next line requires that thread to differ
		// from the main looper's thread.
		assertNotNull(reader);
		assertNotSame(Looper.getMainLooper().getThread(), reader);
		server.stop();
	}
}
