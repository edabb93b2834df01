/*
 * Opens the empty root/2 folder, then changes its contents from outside the list twice. The first
 * change goes into the server's store and the second through the app's own service, and each time
 * the test waits for the new row.
 */
package com.pelvabex.sugarsync.folders;

import static org.junit.Assert.assertTrue;

import app.config.AppSession;
import app.net.session.NoOpResultListener;
import com.pelvabex.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An empty folder shows its empty state; a file added on the server then shows up in it without
 * a refresh, and so does a folder the app itself saves there, as its new-folder action does.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest
{
	@Test
	public void fileAddedOnTheServerShowsUp() throws Exception
	{
		Browse b = new Browse();
		assertTrue(b.phone.waitFor("Magic Briefcase", 30));
		b.phone.tap("Magic Briefcase");
		assertTrue(b.phone.waitFor(Browse.text(R.string.EmptyState_general), 30));
		b.file("new.txt", b.root + "/2");
		assertTrue(b.phone.waitFor("new.txt", 30));
		// handleMessage is given a Folder record built by Browse.newFolder, so this save goes
		// through the app's service and not through the store.
		AppSession.getInstance().getService().handleMessage(b.newFolder("Mine", b.root + "/2"), new NoOpResultListener());
		assertTrue(b.phone.waitFor("Mine", 30));
		b.server.stop();
	}
}
