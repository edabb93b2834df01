/*
 * Opens a 10-byte file through the Magic Briefcase row and writes new text to the URI in the top
 * activity's intent. It then goes back to the list and waits for the changed size.
 */
package com.pelvabex.sugarsync.folders;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A file opened in another app is edited there and uploaded again as a new version: the open
 * list keeps its row, which then shows the new size.
 */
@RunWith(RobolectricTestRunner.class)
public class EditedFileTest
{
	@Test
	public void editedFileStaysInTheList() throws Exception
	{
		Browse b = new Browse();
		b.file("c.txt", b.root + "/2");
		assertTrue(b.phone.waitFor("Magic Briefcase", 30));
		b.phone.tap("Magic Briefcase");
		assertTrue(b.phone.waitFor("c.txt", 30));
		b.phone.tap("c.txt");
		// The new text is 23 bytes long, which is why the list must then show 23 B.
		b.phone.put(b.phone.top().getIntent().getData().toString(), "edited in the other app");
		b.phone.back();
		assertTrue(b.phone.waitFor("23 B", 30));
		assertTrue(b.phone.shows("c.txt"));
		b.server.stop();
	}
}
