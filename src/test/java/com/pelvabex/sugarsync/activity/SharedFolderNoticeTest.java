/*
 * Checks that tapping the new-shared-folder notification while the main screen is shown reuses
 * that screen to open the folder. The test uses the Sharing helper to sign in, creates another
 * account's folder holding a picture, and shares it with the user. It then waits for the
 * notification, taps it, goes back, reopens the folder and opens the picture.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.datastore.model.Folder;
import com.pelvabex.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The new-shared-folder notice, tapped while the main screen is up, opens the folder in that
 * screen; after back a picture opens in the image viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedFolderNoticeTest
{
	@Test
	public void noticeOpensTheFolderInTheMainScreen() throws Exception
	{
		Sharing s = new Sharing();
		// Keeps the screen instance so the assertSame below can prove the notification reused it
		// rather than starting a new one.
		MainActivity main = (MainActivity) s.phone.top();
		long owner = s.server.store.createAccount("sharer@example.com", "secret2").id;
		Folder f = new Folder();
		// The folder lives under the other account's path, so it reaches the user only through the
		// share.
		f.addFolder("Holiday", "/sc/" + owner + "/2", 900, 1);
		String holiday = s.put(f);
		s.server.store.putFile(holiday, "beach.png", ImageViewerTest.png(8));
		s.server.store.share(holiday, Sharing.USER);
		// The share triggers the notification. until keeps settling the app for up to 30 seconds
		// until the notification text names the folder.
		assertTrue(s.until(() -> s.phone.notifications().toString().contains("Holiday"), 30));

		s.phone.notification(Sharing.text(R.string.Notification_new_shared_folder));
		assertSame(main, s.phone.top());
		assertTrue(s.phone.waitFor("beach.png", 30));
		// After back, the folder is opened again from the list, and its picture must open in
		// SugarSyncImageView.
		s.phone.back();
		s.phone.tap("Holiday");
		assertTrue(s.phone.waitFor("beach.png", 30));
		s.phone.tap("beach.png");
		assertTrue(s.phone.top() instanceof SugarSyncImageView);
		s.server.stop();
	}
}
