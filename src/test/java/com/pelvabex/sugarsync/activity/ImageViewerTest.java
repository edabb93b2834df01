/*
 * Uploads two PNG images of different widths, so that each viewer page can be told apart by the
 * width of its bitmap, opens the first through a Viewing object and swipes the ViewPager with
 * made-up touch events. shownWidth polls a page's fragment until its image view exists and reads
 * the width, while swipeLeft builds one drag gesture. The test requires the page index, the shown
 * image and the title to move to the second image together.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelvabex.sugarsync.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An image opened from its folder shows in the image viewer, and a swipe brings the next image.
 * (One test a class: the app's singletons outlive a test.)
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest
{
	/**
	 * Builds an 8-pixel-high RGB PNG of the given width in memory; only the width differs, so the
	 * width alone identifies the image.
	 */
	static byte[] png(int width) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The width of the image the page shows once it has arrived, 0 before. */
	private static int shownWidth(Viewing v, ViewPager pager, int page)
	{
		// Up to 200 passes, settling the phone after each, since the fragment's image view may not
		// exist yet on the first passes.
		for (int i = 0; i < 200; i++, v.phone.settle())
		{
			ImageView image = ((SugarSyncImageView.ImageFragment) pager.getAdapter().instantiateItem(pager, page)).getImageView();
			if (image != null)
				return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
		}
		return 0;
	}

	private static void swipeLeft(ViewPager pager)
	{
		// All events share one down time t, as one gesture needs, and each move comes 20 ms after
		// the one before.
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
		for (int i = 1; i <= 5; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, pager.getWidth() * (0.9f - 0.15f * i), y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, pager.getWidth() * 0.15f, y, 0));
	}

	@Test
	public void imageShowsInTheViewerAndASwipeReachesTheNext() throws Exception
	{
		Viewing v = new Viewing();
		v.upload("a.png", png(8));
		v.upload("b.png", png(12));
		v.open("Magic Briefcase", "a.png");
		assertTrue(v.phone.top() instanceof SugarSyncImageView);
		ViewPager pager = v.phone.top().findViewById(R.id.intro_pager);
		// Width 8 proves that page 0 shows a.png.
		assertEquals(8, shownWidth(v, pager, 0));

		swipeLeft(pager);
		v.phone.settle();
		assertEquals(1, pager.getCurrentItem());
		// Width 12 proves that page 1 shows b.png.
		assertEquals(12, shownWidth(v, pager, 1));
		assertEquals("b.png", ((TextView) v.phone.top().findViewById(R.id.text_title)).getText().toString());
		v.server.stop();
	}
}
