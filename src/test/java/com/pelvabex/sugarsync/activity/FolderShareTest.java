/*
 * Drives one sharing story end to end through a single Sharing object, whose phone receives taps
 * and typing and whose server store is read to check what arrived. Each step waits with waitFor or
 * until, both given a limit as their last argument, because the app answers taps asynchronously.
 * The order of steps is needed: a refused address first, then a real member, then the member made
 * view only, then the share stopped, and last a share made from the store side and removed from
 * the phone.
 */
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
 * Shared again, its member is removed, and logging out and in again reaches the main screen.
 * (One test a class: each runs in a process of its own, as the app's singletons outlive a test.)
 */
@RunWith(RobolectricTestRunner.class)
public class FolderShareTest
{
	@Test
	public void folderIsSharedByEmailMadeViewOnlyAndUnshared() throws Exception
	{
		// Every later step reaches the phone and the server through this one object, so it is
		// built before anything else.
		Sharing s = new Sharing();
		String team = s.folder("Team");
		s.act(10, team);
		s.phone.tap(Sharing.text(R.string.title_private_sharing));
		s.phone.type("ToField", "not an address");
		s.phone.tap("SendButton");
		// The refused address is put into the error text with MessageFormat, so the wait matches
		// the exact message shown.
		assertTrue(s.phone.waitFor(MessageFormat.format(Sharing.text(R.string.SendFile_invalid_email), "not an address"), 10));
		// An empty member list proves the refused address never reached the server.
		assertTrue(s.server.store.shareMembers(team).isEmpty());
		s.phone.back();

		s.phone.tap("toggle");
		assertTrue(s.phone.shows(Sharing.text(R.string.share_control_add_and_edit)));
		s.phone.type("ToField", "friend@example.com");
		s.phone.tap("SendButton");
		// Membership is checked in the server store rather than on screen, polling until the share
		// request has landed.
		assertTrue(s.until(() -> s.server.store.shareMembers(team).toString().contains("friend@example.com"), 30));

		assertTrue(s.phone.waitFor("Magic Briefcase", 10));
		s.phone.tap("Magic Briefcase");
		assertTrue(s.phone.waitFor("Team", 30));
		s.phone.tap("Team");
		s.phone.tap("share_section");
		assertTrue(s.phone.waitFor("friend@example.com", 30));
		s.phone.tap("toggle");
		s.phone.tap(Sharing.text(R.string.option_change));
		// The read-only flag is read from the item the app holds for the folder, not from the
		// server, so this waits for the change to show in the app's own data.
		assertTrue(s.until(() -> ((FolderItem) s.item(team)).isReadOnly(), 30));

		s.phone.tap(Sharing.text(R.string.ShareHandler_UnshareButton));
		// button1 is the dialog's positive button, confirming the unshare.
		s.phone.tap("button1");
		assertTrue(s.until(() -> s.server.store.shareMembers(team).isEmpty(), 30));
		// The Handlers_Execute text leaving the screen means the progress opened by the unshare
		// has closed.
		assertTrue(s.until(() -> !s.phone.shows(Sharing.text(R.string.Handlers_Execute)), 10));
		assertFalse(((FolderItem) s.item(team)).isOwner());
		// shared again, the same page lists the member; removing it and logging out and in again
		// reaches the main screen (the removed panel no longer listens for the share list)
		s.server.store.share(team, "friend@example.com");
		// This share is made in the store, not on the phone, so the open panel must list the
		// member without any tap.
		assertTrue(s.phone.waitFor("friend@example.com", 30));
		s.phone.tap("icon_delete");
		s.phone.tap(Sharing.text(R.string.share_control_remove_button));
		assertTrue(s.phone.waitFor(Sharing.text(R.string.share_control_empty_state), 30));
		s.phone.back();
		s.phone.tap(Sharing.text(R.string.menu_settings));
		s.phone.tap(Sharing.text(R.string.menu_logout));
		s.phone.tap(Sharing.text(R.string.JavaApp_yes));
		assertTrue(s.phone.waitFor(Sharing.text(R.string.intro_login), 30));
		s.phone.tap("loginBtn");
		s.phone.logIn(Sharing.USER, "secret123");
		assertTrue(s.phone.waitFor("Magic Briefcase", 30));
		// Both the folder name and the activity type are checked, as the name alone could also be
		// on another screen.
		assertTrue(s.until(() -> s.phone.top() instanceof MainActivity, 30));
		s.server.stop();
	}
}
