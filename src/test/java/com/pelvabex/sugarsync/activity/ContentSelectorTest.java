/*
 * Starts a server holding one text file in the user's folder, signs in, and sends an openable
 * GET_CONTENT request for any type. The user goes to the file in the picker and taps it. The test
 * waits for the picker to finish and reads the file's bytes through the content resolver from the
 * result uri.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * Another app asks for a file (GET_CONTENT); the user picks one on the server and the other app
 * reads its bytes from the returned uri.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSelectorTest
{
	@Test
	public void anotherAppGetsThePickedFile() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CloudServer server = CloudServer.startForTest("pick@example.com", "secret123");
		server.store.setSubscriptionStatus("pick@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		server.store.putFile("/sc/" + server.userId() + "/2", "menu.txt", "soup of the day".getBytes());
		Phone phone = Phone.loggedIn(server.address(), "pick@example.com", "secret123");

		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		app.startActivity(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
			.addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		phone.settle();
		// The picker is kept before navigating, so its result code and intent can still be read
		// after it finishes.
		Activity picker = phone.top();
		assertTrue(phone.waitFor("Magic Briefcase", 30));
		Rows.tap(phone, "Magic Briefcase");
		assertTrue(phone.waitFor("menu.txt", 30));
		Rows.tap(phone, "menu.txt");
		// Settles up to 60 times, stopping once the picker is finishing.
		for (int i = 0; i < 60 && !picker.isFinishing(); i++)
			phone.settle();

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		InputStream in = app.getContentResolver().openInputStream(shadowOf(picker).getResultIntent().getData());
		assertEquals("soup of the day", new String(in.readAllBytes()));
		in.close();
		server.stop();
	}
}
