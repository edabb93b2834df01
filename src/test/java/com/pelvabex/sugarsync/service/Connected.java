/*
 * Shared setup for the service tests: server starts the test server with a paid account and points
 * Phone at it, logIn drives the service's login intent and polls the sticky connection broadcast,
 * and serverFolder and upload create content on the server. server must run first and logIn next,
 * since serverFolder reads the signed-in session's account and upload talks to the address Phone
 * was given.
 */
package com.pelvabex.sugarsync.service;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.datastore.model.Folder;
import app.net.session.NoOpResultListener;
import app.net.session.UserAccount;
import app.tables.Record;

import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileUploader;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * Test helper: the stand-in server with a paid account, and the app's service logging in to it
 * the way the login screen asks it to.
 */
class Connected
{
	static final String USER = "user@example.com";
	static final String PASSWORD = "secret1";

	static CloudServer server() throws Exception
	{
		CloudServer server = CloudServer.startForTest(USER, PASSWORD);
		// The account gets the OK subscription status before any login, which only happens later
		// in logIn.
		server.store.setSubscriptionStatus(USER, SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone.useServer(server.address());
		return server;
	}

	/**
	 * Sends the service ACTION_LOGIN and runs the phone until the service reports a final
	 * connection state (2 connected, 3 sign-in refused, 4 no connection); returns it, or -1.
	 */
	static int logIn(Phone phone, String password)
	{
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(SugarSyncService.ACTION_LOGIN).setClass(app, SugarSyncService.class)
			.putExtra(SugarSyncService.EXTRA_UN, USER).putExtra(SugarSyncService.EXTRA_PW, password));
		// Polls for 30 s: states below 2 are not final, so the loop ends at connected, refused or
		// no connection; -1, no sticky broadcast yet, also keeps it waiting.
		long end = System.currentTimeMillis() + 30000;
		while (state() < 2 && System.currentTimeMillis() < end)
			phone.settle();
		// what the main screen does once it shows the signed-in user's folders
		if (state() == 2)
			SessionState.getInstance().setCacheInitialized(true);
		// The state is read again rather than reused from the loop, so a timeout returns whatever
		// is current, for example 1 or -1.
		return state();
	}

	static int state()
	{
		// A null receiver only returns the last sticky broadcast for the action without listening;
		// null means the service has sent none yet and gives -1, as does a missing extra.
		Intent sticky = RuntimeEnvironment.getApplication().registerReceiver(null,
			new IntentFilter(SugarSyncService.ACTION_CONNECTION_STATE_CHANGED));
		return sticky == null ? -1 : sticky.getIntExtra(SugarSyncService.EXTRA_CONNECTION_STATE, -1);
	}

	/** A new folder "Trip" in the user's Magic Briefcase. */
	static ChangeEvent serverFolder(CloudServer server) throws Exception
	{
		// Capacity one: only the first loaded record is kept; the poll below waits up to 20 s for
		// it and yields null on timeout.
		final BlockingQueue<Record> saved = new ArrayBlockingQueue<Record>(1);
		final UserAccount account = AppSession.getInstance().getService();
		Folder folder = new Folder();
		folder.addFolder("Trip", "/sc/" + server.userId() + "/2", account.getVolumeId(), account.nextFileCounter());
		// The creation time is stored in whole seconds.
		folder.getRecord().setLong("tc", Long.valueOf(System.currentTimeMillis() / 1000));
		// Once the server saves the new folder, onObjectSaved loads it again by its path, and only
		// that loaded record reaches the queue.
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
	static String upload(String contents, String folder, String fileId) throws Exception
	{
		// The same cache file a.txt is rewritten on every call, so each upload sends a file named
		// a.txt.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write(contents.getBytes());
		out.close();
		HttpFileUploader uploader = new HttpFileUploader(file.getPath(), folder, new FileTransfer.TransferListenerAdapter()
		{
			public void onSuccess(String name) { }
			public void onProgress(long bytesDone) { }
			public void onFailed(long error) { }
		});
		// With an existing id the uploader sends a new version of that file; without one, a new
		// file.
		if (fileId != null)
			uploader.setExistingFileId(fileId);
		uploader.startTransfer();
		// The id is read after startTransfer; callers keep it to upload later versions or to load
		// the file again.
		return uploader.getId();
	}
}
