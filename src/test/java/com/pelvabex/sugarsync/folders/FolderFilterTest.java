/*
 * Checks the top folders on the main screen before and after the cloud-only device filter is
 * chosen from the options menu.
 */
package com.pelvabex.sugarsync.folders;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device filter of the top folders: folders on no device count as cloud only, and choosing a
 * filter names it under the title.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderFilterTest
{
	@Test
	public void topFoldersAreFilteredToCloudOnlyFolders() throws Exception
	{
		Browse b = new Browse();
		assertTrue(b.phone.waitFor("Magic Briefcase", 30));
		String cloudOnly = Browse.text(R.string.DeviceFilter_CloudOnly);
		// Before any filter is chosen, the cloud-only label must not appear anywhere on screen.
		assertFalse(b.phone.texts().contains(cloudOnly));
		b.phone.tap(Browse.text(R.string.option_filter));
		// The menu entry carries a count in parentheses, so the tap needs the full label, here
		// with 3.
		b.phone.tap(cloudOnly + " (3)");
		assertTrue(b.phone.texts().contains(cloudOnly));
		assertTrue(b.phone.texts().contains("Magic Briefcase"));
		b.server.stop();
	}
}
