/*
 * Opens the info panel of a 2048-byte file through the Sharing object and checks the screen for
 * the file's download URL, its name and its size. The expected size text comes from the account's
 * own formatSize with the app's byte_sizes labels, so the check follows whatever units the app
 * picks.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The info panel of a file shows its name, its size and its sharing (the public link).
 */
@RunWith(RobolectricTestRunner.class)
public class InfoPanelTest
{
	@Test
	public void infoPanelShowsNameSizeAndPublicLink() throws Exception
	{
		Sharing s = new Sharing();
		String notes = s.file("notes.txt", 2048, true);
		s.act(340, notes);
		// Waiting for the link first gives the panel time to fill in, so the name and size are
		// then read without waiting.
		assertTrue(s.phone.waitFor(s.item(notes).buildDownloadUrl(), 30));
		String size = ServiceRegistry.getInstance().getAccount().formatSize(2048,
			RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.byte_sizes));
		assertTrue(s.phone.texts().contains("notes.txt"));
		// The list of texts on screen is the failure message, to show what was there instead.
		assertTrue(s.phone.texts().toString(), s.phone.texts().contains(size));
		s.server.stop();
	}
}
