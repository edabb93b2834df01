package com.pelvabex.sugarsync.folders;

import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An empty folder shows its empty state; a file added on the server then shows up in it without
 * a refresh.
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
		b.server.stop();
	}
}
