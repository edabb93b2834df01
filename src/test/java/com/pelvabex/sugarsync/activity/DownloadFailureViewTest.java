/*
 * Uploads an image, opens its folder, stops the server once the file is listed, then opens the
 * file and waits up to 60 for the download failure message.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;

import java.text.MessageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An image whose download finds the server gone shows the failure and its code in the viewer
 * (1: no connection could be made). (One test a class: the app's singletons outlive a test.)
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFailureViewTest
{
	@Test
	public void downloadFromAServerThatIsGoneShowsTheFailure() throws Exception
	{
		Viewing v = new Viewing();
		v.upload("a.png", new byte[] { 1, 2, 3 });
		v.open("Magic Briefcase");
		assertTrue(v.phone.waitFor("a.png", 30));
		// The server is stopped after the listing, so the row exists but the download cannot
		// connect.
		v.server.stop();
		v.open("a.png");
		String failed = MessageFormat.format(RuntimeEnvironment.getApplication().getString(R.string.FileView_download_failed), "a.png", 1);
		// If this times out, the assertion message lists every text on screen.
		assertTrue(v.phone.texts().toString(), v.phone.waitFor(failed, 60));
	}
}
