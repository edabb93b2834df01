/*
 * Opens a file's share screen through the Sharing object, checks that the private-sharing tab is
 * inactive, creates the public link and compares the clipboard with the item's download URL. It
 * then opens the info panel, disables the link and checks both the item and the screen. Link state
 * is read from the app's item for the file, with polling.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.pelvabex.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A file's public link is created from the share screen, its address copied, then the link is
 * disabled on the info panel.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicLinkTest
{
	@Test
	public void publicLinkIsCreatedCopiedAndDisabled() throws Exception
	{
		Sharing s = new Sharing();
		String report = s.file("report.txt", 100, false);
		s.act(10, report);
		// a file has no private-sharing page: its tab is disabled and not the selected one
		View privateTab = (View) Rows.find(s.phone, Sharing.text(R.string.title_private_sharing)).getParent();
		assertFalse(privateTab.isEnabled() || privateTab.isSelected());
		s.phone.tap(Sharing.text(R.string.SendHandler_CopyLink));
		assertTrue(s.until(() -> s.item(report).isWebLinked(), 30));
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard must hold exactly the URL the item builds.
		assertEquals(s.item(report).buildDownloadUrl(), clipboard.getText().toString());

		s.phone.back();
		s.act(340, report);
		s.phone.tap(Sharing.text(R.string.share_control_disable_link));
		// Confirms the disable in the dialog that follows.
		s.phone.tap(Sharing.text(R.string.DisableWLHandler_ButtonOne));
		assertTrue(s.until(() -> !s.item(report).isWebLinked(), 30));
		// Once the link is disabled, the disable button itself must be gone.
		assertFalse(s.phone.texts().contains(Sharing.text(R.string.share_control_disable_link)));
		s.server.stop();
	}
}
