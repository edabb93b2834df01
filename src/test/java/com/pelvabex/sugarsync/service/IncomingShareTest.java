/*
 * Builds an incoming share on the server side: a second account, a folder owned by it holding one
 * file, and a share of that folder with the test user. The test settles the phone until a posted
 * notification's text names the folder, taps the new-shared-folder notification, and checks that
 * the main screen's current navigation entry is 1 and that the shared file is listed.
 */
package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * Another user shares a folder with the user: the service takes the incoming request into its
 * list of pending shares, answers it and tells the user about the new shared folder; tapping the
 * notice opens that folder, with its files, in Content.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingShareTest
{
	@Test
	public void listsAnIncomingShare() throws Exception
	{
		CloudServer server = Connected.server();
		Phone phone = new Phone();
		assertEquals(2, Connected.logIn(phone, Connected.PASSWORD));

		long friend = server.store.createAccount("friend@example.com", "secret2").id;
		// The folder path is built under the friend's account id, so it belongs to that account,
		// not to the test user.
		String folder = "/sc/" + friend + "/900_1";
		server.store.put(object("ScFolder.ScCollection.ScDatastoreObject", folder, "Holiday"));
		// One byte of content; only the name plan.txt is looked for later.
		server.store.putFile(folder, "plan.txt", new byte[1]);
		server.store.share(folder, Connected.USER);

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.NOTIFICATION_SERVICE);
		// Up to 30 settles for the notification; the assert after it fails if the share never
		// produced one.
		for (int i = 0; i < 30 && !shown(notifications, "Holiday"); i++)
			phone.settle();
		assertTrue(shown(notifications, "Holiday"));
		phone.notification(RuntimeEnvironment.getApplication().getString(R.string.Notification_new_shared_folder));
		assertEquals(1, ((MainActivity) phone.top()).getMenuHolder().getCurrentNav());
		assertTrue(phone.texts().toString(), phone.waitFor("plan.txt", 30));
		server.stop();
	}

	/**
	 * Builds a bare server record of the given type with path, display name, the d value false and
	 * a creation time in seconds.
	 */
	private static Record object(String type, String path, String name) throws Exception
	{
		Record r = new Record(type);
		r.setValue("p", new Path(path));
		r.setValue("dn", name);
		r.setValue("d", Boolean.FALSE);
		r.setValue("tc", Long.valueOf(System.currentTimeMillis() / 1000));
		return r;
	}

	private static boolean shown(NotificationManager notifications, String text)
	{
		// Scans every notification Robolectric has recorded; String.valueOf turns a missing text
		// into "null", which does not contain the folder name.
		for (Notification n : shadowOf(notifications).getAllNotifications())
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))
				return true;
		return false;
	}
}
