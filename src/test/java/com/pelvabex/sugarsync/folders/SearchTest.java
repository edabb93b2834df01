/*
 * Places report-2024.txt inside a new Reports folder and notes.txt beside that folder in root/2.
 * It then searches for report from the search view.
 */
package com.pelvabex.sugarsync.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.pelvabex.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Search finds a file by a part of its name; a folder it finds opens in Content.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	@Test
	public void searchFindsAFileByName() throws Exception
	{
		Browse b = new Browse();
		b.file("report-2024.txt", b.folder("Reports", b.root + "/2"));
		b.file("notes.txt", b.root + "/2");
		b.phone.tap(Browse.text(R.string.Nav_search));
		EditText field = (EditText) b.main().findViewById(R.id.text_search);
		field.setText("report");
		// After the text is set, this sends the search action, as the keyboard's search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(b.phone.waitFor("report-2024.txt", 30));
		// notes.txt lies in the same folder but its name does not contain report, so it must be
		// left out.
		assertFalse(b.phone.texts().contains("notes.txt"));
		// The Reports folder must be among the results too. Tapping it must show the file inside
		// and leave the current nav at 1.
		b.phone.tap("Reports");
		assertTrue(b.phone.waitFor("report-2024.txt", 30));
		assertEquals(1, b.main().getMenuHolder().getCurrentNav());
		b.server.stop();
	}
}
