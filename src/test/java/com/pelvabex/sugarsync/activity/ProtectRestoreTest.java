/*
 * Stores plan.txt in one of the user's folders on the server, logs in, protects Web Archive from
 * its header and waits for the protected mark. It then goes to Protected Folders, restores the
 * archive into a new folder and, back in the content list, polls for a row whose text starts with
 * "Web Archive_". toNavigation brings each step back to the navigation panel from whatever list
 * depth it reached.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * A folder is protected from its header, its archive is listed under Protected Folders, and the
 * archive's copy is restored into a new folder holding the folder's file.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectRestoreTest
{
	@Test
	public void aFolderIsProtectedListedAndRestored() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CloudServer server = CloudServer.startForTest("protect@example.com", "secret123");
		server.store.setSubscriptionStatus("protect@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		// The file is stored before login, so the folder already holds it when it is protected and
		// restored.
		server.store.putFile("/sc/" + server.userId() + "/1", "plan.txt", "step one".getBytes());
		Phone phone = Phone.loggedIn(server.address(), "protect@example.com", "secret123");

		phone.tap("Web Archive");
		assertTrue(phone.waitFor(app.getString(R.string.menu_protect), 30));
		phone.tap(app.getString(R.string.menu_protect));
		phone.tap("button_done");
		assertTrue(phone.waitFor(app.getString(R.string.menu_protected), 30));

		toNavigation(phone);
		phone.tap("nav_protected_folders");
		assertTrue(phone.waitFor("Web Archive", 30));
		phone.tap("Web Archive");
		phone.tap("group_right");
		phone.tap(app.getString(R.string.menu_protect_restore));
		phone.tap(app.getString(R.string.ProtectRestore_newFolderOption));
		phone.tap("button_done");

		toNavigation(phone);
		phone.tap("nav_content");
		String restored = null;
		// Polls up to 30 settles for the restored folder; only the name's prefix is known in
		// advance, so the full text found is kept and tapped.
		for (int i = 0; i < 30 && restored == null; i++, phone.settle())
			for (String text : phone.texts())
				if (text.startsWith("Web Archive_"))
					restored = text;
		assertTrue(phone.texts().toString(), restored != null);
		phone.tap(restored);
		// plan.txt inside the new folder proves that the restored copy holds the folder's file.
		assertTrue(phone.waitFor("plan.txt", 30));
		server.stop();
	}

	/** Back from a list in the navigation's views to the navigation panel. */
	private static void toNavigation(Phone phone)
	{
		// One back may already reach the navigation; if its search entry is not shown, a second
		// back is needed.
		phone.back();
		if (!phone.shows(RuntimeEnvironment.getApplication().getString(R.string.Nav_search)))
			phone.back();
	}
}
