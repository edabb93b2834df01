package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.records.FolderItem;
import com.pelvabex.sugarsync.R;

import java.text.MessageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A folder is shared with an email address (an invalid one is refused first), its member is
 * changed to view only on the info panel, then the share is stopped and its progress closes.
 * (One test a class: each runs in a process of its own, as the app's singletons outlive a test.)
 */
@RunWith(RobolectricTestRunner.class)
public class FolderShareTest
{
	@Test
	public void folderIsSharedByEmailMadeViewOnlyAndUnshared() throws Exception
	{
		Sharing s = new Sharing();
		String team = s.folder("Team");
		s.act(10, team);
		s.phone.tap(Sharing.text(R.string.title_private_sharing));
		s.phone.type("ToField", "not an address");
		s.phone.tap("SendButton");
		assertTrue(s.phone.waitFor(MessageFormat.format(Sharing.text(R.string.SendFile_invalid_email), "not an address"), 10));
		assertTrue(s.server.store.shareMembers(team).isEmpty());
		s.phone.back();

		s.phone.tap("toggle");
		assertTrue(s.phone.shows(Sharing.text(R.string.share_control_add_and_edit)));
		s.phone.type("ToField", "friend@example.com");
		s.phone.tap("SendButton");
		assertTrue(s.until(() -> s.server.store.shareMembers(team).toString().contains("friend@example.com"), 30));

		assertTrue(s.phone.waitFor("Magic Briefcase", 10));
		s.phone.tap("Magic Briefcase");
		assertTrue(s.phone.waitFor("Team", 30));
		s.phone.tap("Team");
		s.phone.tap("share_section");
		assertTrue(s.phone.waitFor("friend@example.com", 30));
		s.phone.tap("toggle");
		s.phone.tap(Sharing.text(R.string.option_change));
		assertTrue(s.until(() -> ((FolderItem) s.item(team)).isReadOnly(), 30));

		s.phone.tap(Sharing.text(R.string.ShareHandler_UnshareButton));
		s.phone.tap("button1");
		assertTrue(s.until(() -> s.server.store.shareMembers(team).isEmpty(), 30));
		assertTrue(s.until(() -> !s.phone.shows(Sharing.text(R.string.Handlers_Execute)), 10));
		assertFalse(((FolderItem) s.item(team)).isOwner());
		s.server.stop();
	}
}
