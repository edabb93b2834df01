/*
 * Edits an exported file through the app's content provider and waits for the edit to reach the
 * server. After login the test waits for the service binder to connect, uploads a file, downloads
 * it into the export cache and rewrites it through the provider's URI, first in read-write mode
 * with an explicit truncate, then in write mode with shorter text. After each edit it keeps
 * downloading the server's latest version into the ordinary cache until the new text comes back,
 * which shows the export cache uploaded it.
 */
package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.ParcelFileDescriptor;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.net.session.NoOpResultListener;
import app.tables.Record;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileDownloader;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * A server file opened in another app: the app edits the export cache's copy through
 * ExportContentProvider, and the export cache uploads the edited file as a new version.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportEditTest
{
	@Test
	public void uploadsTheEditedFile() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CloudServer server = Connected.server();
		Phone phone = new Phone();
		assertEquals(2, Connected.logIn(phone, Connected.PASSWORD));
		// the service takes the other app's edits only once its sign-in is done (mobile in web ready)
		long end = System.currentTimeMillis() + 60000;
		// Up to 60 s for the service binder to report connected; every later createDownloader call
		// goes through that binder.
		while (!ServiceLauncher.getServiceBinder().isConnected() && System.currentTimeMillis() < end)
			phone.settle();
		assertTrue(ServiceLauncher.getServiceBinder().isConnected());
		// The new file goes into the folder under the user's id that the other tests also use; its
		// returned id is the path loaded by download.
		String file = Connected.upload("draft", "/sc/" + server.userId() + "/2", null);

		// what opening the file in another app does: download into the export cache, share its URI
		String cached = download(file, true);
		assertNotNull(cached);
		ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(
			ServiceRegistry.instance.getPreferences().getUri(cached), "rw");
		FileOutputStream out = new FileOutputStream(fd.getFileDescriptor());
		// Read-write mode keeps the old bytes, so the channel is truncated first and the file then
		// holds exactly the 13 bytes of the new text.
		out.getChannel().truncate(0);
		out.write("final version".getBytes());
		out.close();
		fd.close();

		String contents = null;
		end = System.currentTimeMillis() + 60000;
		// Each round downloads the latest server version again, so the loop ends once the edit has
		// been uploaded or after 60 s.
		while (!"final version".equals(contents) && System.currentTimeMillis() < end)
		{
			phone.settle();
			contents = new String(Files.readAllBytes(Paths.get(download(file, false))));
		}
		assertEquals("final version", contents);

		// a shorter save in plain write mode replaces the whole file
		cached = download(file, true);
		fd = app.getContentResolver().openFileDescriptor(
			ServiceRegistry.instance.getPreferences().getUri(cached), "w");
		out = new FileOutputStream(fd.getFileDescriptor());
		out.write("short".getBytes());
		out.close();
		fd.close();
		end = System.currentTimeMillis() + 60000;
		while (!"short".equals(contents) && System.currentTimeMillis() < end)
		{
			phone.settle();
			contents = new String(Files.readAllBytes(Paths.get(download(file, false))));
		}
		assertEquals("short", contents);
		server.stop();
	}

	/** Downloads the server file's latest version into the export cache or the app's HTTP cache. */
	private static String download(String path, boolean export) throws Exception
	{
		// The file's record is loaded by path first; poll gives up after 20 s.
		final BlockingQueue<Record> loaded = new ArrayBlockingQueue<Record>(1);
		AppSession.getInstance().getService().loadQuery(path, new NoOpResultListener()
		{
			@Override
			public void onObjectLoaded(Record record)
			{
				loaded.add(record);
			}
		});
		FileItem item = (FileItem) ChangeEvent.createRecord(loaded.poll(20, TimeUnit.SECONDS));
		final String[] result = new String[1];
		// The export flag chooses the export cache, and only then is the storage set to the export
		// cache's preferences object, whose getUri the test uses to reach the content provider.
		HttpFileDownloader downloader = ServiceLauncher.getServiceBinder().createDownloader(item, null, export,
			new FileTransfer.TransferListenerAdapter()
			{
				public void onSuccess(String name) { result[0] = name; }
				public void onProgress(long bytesDone) { }
				public void onFailed(long error) { }
			});
		if (export)
			downloader.setStorage(ServiceRegistry.instance.getPreferences());
		downloader.startTransfer();
		// The name is set only by onSuccess, so it is non-null only if the transfer finished
		// inside startTransfer.
		return result[0];
	}
}
