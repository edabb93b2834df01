/*
 * Builds a Projects folder record in root/2, makes it a member of the account's shortcuts path,
 * and stores it. It then opens Shortcuts from the navigation and checks the list and its title.
 */
package com.pelvabex.sugarsync.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.datastore.model.Folder;
import app.datastore.model.ObjectFactory;
import app.tables.StringValue;
import com.pelvabex.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A folder that gets a shortcut is listed under Shortcuts, titled so.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest
{
	@Test
	public void shortcutAddedToAFolderIsListed() throws Exception
	{
		Browse b = new Browse();
		Folder projects = b.newFolder("Projects", b.root + "/2");
		// The membership must be added before put, since put copies the record's bytes into the
		// store at that moment.
		projects.addMembership(new StringValue(ObjectFactory.getShortcutsPath(b.server.userId())), "shortcut", false);
		b.put(projects);
		b.phone.tap(Browse.text(R.string.Nav_shortcuts));
		assertTrue(b.phone.waitFor("Projects", 30));
		// The section header must read the same text as the Shortcuts nav entry.
		assertEquals(Browse.text(R.string.Nav_shortcuts), ((TextView) b.main().findViewById(R.id.text_section)).getText().toString());
		b.server.stop();
	}
}
