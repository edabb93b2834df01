/*
 * Puts a Docs folder holding three files and a subfolder under root/2, then opens it from the main
 * screen. It checks the order of the shown texts before and after choosing Z to A, then selects
 * two rows. The files are made as b, a, c, so the first order check cannot pass just by following
 * creation order.
 */
package com.pelvabex.sugarsync.folders;

import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An opened folder lists its children in the chosen sort order. Select mode there: a selected
 * folder (its Export disabled) leaves the bottom bar its height, so the other rows stay reachable.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderSortTest
{
	/**
	 * Compares the first index of each name with that of the next name. A missing name gives -1
	 * and fails the check, and fewer than two names always pass. For shown [Docs, a.txt, b.txt,
	 * c.txt] and names a, b, c, the indices 1, 2, 3 rise, so it returns true.
	 */
	private static boolean inOrder(List<String> shown, String... names)
	{
		for (int i = 1; i < names.length; i++)
			if (shown.indexOf(names[i - 1]) < 0 || shown.indexOf(names[i - 1]) > shown.indexOf(names[i]))
				return false;
		return true;
	}

	@Test
	public void openedFolderListsItsChildrenInTheChosenOrder() throws Exception
	{
		Browse b = new Browse();
		String docs = b.folder("Docs", b.root + "/2");
		b.file("b.txt", docs);
		b.file("a.txt", docs);
		b.file("c.txt", docs);
		b.folder("Beta", docs);
		assertTrue(b.phone.waitFor("Magic Briefcase", 30));
		b.phone.tap("Magic Briefcase");
		assertTrue(b.phone.waitFor("Docs", 30));
		b.phone.tap("Docs");
		assertTrue(b.phone.waitFor("c.txt", 30));
		assertTrue(inOrder(b.phone.texts(), "a.txt", "b.txt", "c.txt"));

		b.phone.tap(Browse.text(R.string.list_menu_sort_mode));
		b.phone.tap(Browse.text(R.string.sortmode_by_name_z_a));
		assertTrue(inOrder(b.phone.texts(), "c.txt", "b.txt", "a.txt"));

		b.phone.tap(Browse.text(R.string.option_select));
		b.phone.tap("Beta");
		b.phone.tap("a.txt");
		// A folder and a file both count toward the selection.
		assertTrue(b.phone.shows("2 items selected"));
		b.server.stop();
	}
}
