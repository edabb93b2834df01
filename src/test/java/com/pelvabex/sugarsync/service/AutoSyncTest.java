package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.datastore.model.Folder;
import app.net.session.NoOpResultListener;
import app.net.session.UserAccount;
import app.storage.uri.UriFile;
import app.tables.Record;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileUploader;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.CloudServer;

/**
 * A synced folder's file changes on the server (another device saves a new version); the
 * service's auto-sync brings the new contents down.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Phone phone = new Phone();

	@Test
	public void bringsTheChangedServerFileDown() throws Exception
	{
		CloudServer server = Connected.server();
		assertEquals(2, Connected.logIn(phone, Connected.PASSWORD));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		ChangeEvent trip = serverFolder(server);
		String fileId = upload("first", trip.getPath(), null);
		File parent = new File(app.getFilesDir(), "Synced");
		parent.mkdirs();
		SyncUtil.startSync(trip, null, new UriFile(parent.getPath(), true));
		File local = new File(parent, "Trip/a.txt");
		assertEquals("first", waitForContents(local, "first"));

		AndroidApp.getInstance().getPreferences().edit().putBoolean("autosync_wifi", false)
			.putBoolean("autosync_folders", true).commit();
		upload("second", trip.getPath(), fileId);
		app.startService(new Intent(SugarSyncService.ACTION_START_AUTOSYNC).setClass(app, SugarSyncService.class));
		assertEquals("second", waitForContents(local, "second"));
		server.stop();
	}

	/** A new folder "Trip" in the user's Magic Briefcase. */
	private ChangeEvent serverFolder(CloudServer server) throws Exception
	{
		final BlockingQueue<Record> saved = new ArrayBlockingQueue<Record>(1);
		final UserAccount account = AppSession.getInstance().getService();
		Folder folder = new Folder();
		folder.addFolder("Trip", "/sc/" + server.userId() + "/2", account.getVolumeId(), account.nextFileCounter());
		folder.getRecord().setLong("tc", Long.valueOf(System.currentTimeMillis() / 1000));
		account.handleMessage(folder, new NoOpResultListener()
		{
			@Override
			public void onObjectSaved(Record record)
			{
				account.loadQuery(new Folder(record).getPath().toString(), this);
			}

			@Override
			public void onObjectLoaded(Record record)
			{
				saved.add(record);
			}
		});
		return ChangeEvent.createRecord(saved.poll(20, TimeUnit.SECONDS));
	}

	/** Uploads a.txt with these contents into the folder, as a new version of fileId if given. */
	private String upload(String contents, String folder, String fileId) throws Exception
	{
		File file = new File(app.getCacheDir(), "a.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write(contents.getBytes());
		out.close();
		HttpFileUploader uploader = new HttpFileUploader(file.getPath(), folder, new FileTransfer.TransferListenerAdapter()
		{
			public void onSuccess(String name) { }
			public void onProgress(long bytesDone) { }
			public void onFailed(long error) { }
		});
		if (fileId != null)
			uploader.setExistingFileId(fileId);
		uploader.start2();
		return uploader.getId();
	}

	private String waitForContents(File file, String expected) throws Exception
	{
		String contents = null;
		for (int i = 0; i < 30 && !expected.equals(contents); i++)
		{
			phone.settle();
			contents = file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
		}
		return contents;
	}
}
