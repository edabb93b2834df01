/*
 * Creates a second account, stores a folder Holiday under it holding a file, and shares it with
 * the user directly in the server store, so it appears on the phone without any tap. The folder
 * must show with its owner's name, open with plan.txt and, once left from its Sharing panel,
 * vanish from the member list on the server and from the screen. Last, an own folder is opened to
 * check that the header's protect section is shown again.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import app.datastore.model.Folder;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Another user shares a folder with the user: it shows among the user's folders with its owner's
 * name, opens with its files, and the user leaves the share from its Sharing panel; an own folder
 * opened after it still shows its Protect section.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedShareTest
{
	@Test
	public void receivedFolderShowsOpensAndIsLeft() throws Exception
	{
		Sharing s = new Sharing();
		long owner = s.server.store.createAccount("sharer@example.com", "secret2").id;
		Folder f = new Folder();
		f.addFolder("Holiday", "/sc/" + owner + "/2", 900, 1);
		// put returns the folder's id, used for both the file and the share.
		String holiday = s.put(f);
		s.server.store.putFile(holiday, "plan.txt", new byte[10]);
		s.server.store.share(holiday, Sharing.USER);
		assertTrue(s.phone.waitFor("Holiday", 30));
		assertTrue(s.phone.shows(AndroidApp.getFormattedString(R.string.FolderList_OwnedByTemplate, "sharer@example.com")));

		s.phone.tap("Holiday");
		assertTrue(s.phone.waitFor("plan.txt", 30));
		s.phone.tap("share_section");
		// share_control_you marks the user's own row in the member list; its delete icon leaves
		// the share.
		assertTrue(s.phone.waitFor(Sharing.text(R.string.share_control_you), 30));
		s.phone.tap("icon_delete");
		s.phone.tap(Sharing.text(R.string.ContactInfo_LeaveSharedButton));
		// Checked on the server first, then on the screen.
		assertTrue(s.until(() -> !s.server.store.shareMembers(holiday).contains(Sharing.USER), 30));
		assertTrue(s.until(() -> !s.phone.shows("Holiday"), 30));

		// the header is one view for every folder: the received folder's hidden protect section
		// shows again for an own folder
		s.phone.tap("Magic Briefcase");
		// isShown is true only when the section and all its ancestors are visible.
		assertTrue(s.until(() -> s.phone.top().findViewById(R.id.protect_section).isShown(), 30));
		s.server.stop();
	}
}
