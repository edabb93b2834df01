/*
 * Checks photo backup end to end: a provider class is registered for the media authority, the user
 * logs in, photo auto-sync is turned on, and an image file is written and inserted into the media
 * store before the service is told the media changed. The test then lists the backup folder on the
 * server until beach.jpg appears.
 */
package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.media.MediaStoreStandIn;
import stubs.server.CloudServer;

/**
 * With photo backup on, a photo the camera adds to the media store is uploaded by the content
 * upload queue to the backup folder (Mobile Photos).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoBackupTest
{
	@Test
	public void uploadsANewPhoto() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Registered before login, so the app's media store queries under the media authority
		// reach this provider class.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		CloudServer server = Connected.server();
		Phone phone = new Phone();
		assertEquals(2, Connected.logIn(phone, Connected.PASSWORD));
		AndroidApp.getInstance().getPreferences().edit().putBoolean("autosync_wifi", false)
			.putBoolean("autosync_photos", true).commit();
		phone.settle();

		File photo = new File(app.getExternalFilesDir(null), "DCIM/Camera/beach.jpg");
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3 });
		out.close();
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, photo.getPath());
		// The modified time is in seconds, set one second ahead of now.
		row.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000 + 1);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// ACTION_HANDLE_MEDIA_CHANGED is sent after the insert, so the row is already in the media
		// store when the service handles it.
		app.startService(new Intent(SugarSyncService.ACTION_HANDLE_MEDIA_CHANGED).setClass(app, SugarSyncService.class));

		// The backup folder's server path under the user's id; the test only reads it by listing.
		String backup = "/sc/" + server.userId() + "/3";
		for (int i = 0; i < 30 && !files(backup).contains("beach.jpg"); i++)
			phone.settle();
		assertTrue(files(backup).contains("beach.jpg"));
		server.stop();
	}

	/**
	 * Lists a server folder through ResponseCodes.parseContents, keeping the display names of
	 * files and ignoring sub-collections and errors; an error leaves the set empty, so the wait
	 * loop keeps going.
	 */
	private static HashSet<String> files(String folder)
	{
		final HashSet<String> names = new HashSet<String>();
		ResponseCodes.parseContents(folder, new ResponseCodes.ContentsHandler()
		{
			protected void onCollection() { }
			protected void onFile() { names.add(getDisplayName()); }
			protected void onError(int status) { }
		}, 0);
		return names;
	}
}
