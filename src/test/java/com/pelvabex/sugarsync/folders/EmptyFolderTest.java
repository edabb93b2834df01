package com.pelvabex.sugarsync.folders;

import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An empty folder shows its empty state.
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyFolderTest
{
	@Test
	public void emptyFolderShowsItsEmptyState() throws Exception
	{
		Browse b = new Browse();
		b.folder("Empty", b.root + "/2");
		assertTrue(b.phone.waitFor("Magic Briefcase", 30));
		b.tap("Magic Briefcase");
		assertTrue(b.phone.waitFor("Empty", 30));
		b.tap("Empty");
		assertTrue(b.phone.waitFor(Browse.text(R.string.EmptyState_general), 30));
		b.server.stop();
	}
}
