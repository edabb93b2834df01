/*
 * Puts two images and a text file under root/3 and switches to the photos view. It then checks
 * what the AlbumsFragment on top of the view stack holds.
 */
package com.pelvabex.sugarsync.folders;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The photos view lists the images of Mobile Photos, sorted into its grid, and leaves other files
 * out.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest
{
	@Test
	public void photosViewListsTheImages() throws Exception
	{
		Browse b = new Browse();
		String photo = b.file("beach.jpg", b.root + "/3");
		String hill = b.file("hill.jpg", b.root + "/3");
		String notes = b.file("notes.txt", b.root + "/3");
		b.phone.tap(Browse.text(R.string.Nav_photos));
		AlbumsFragment grid = (AlbumsFragment) b.main().getViewStacks().getCurrentView();
		// Settles at most 60 times and stops as soon as both images are in the grid. notes.txt is
		// checked only after that, so its absence cannot come from an empty grid.
		for (int i = 0; i < 60 && !(grid.containsPath(photo) && grid.containsPath(hill)); i++)
			b.phone.settle();
		assertTrue(grid.containsPath(photo) && grid.containsPath(hill));
		assertFalse(grid.containsPath(notes));
		b.server.stop();
	}
}
