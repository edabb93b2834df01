/*
 * Opens ContactEdit over the top activity of a new Sharing, enters a name and an email, and saves.
 * It waits for the contact's details screen, then edits the last name and waits until the server's
 * stored record shows the change.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.datastore.recordwrapper.ContactRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A contact is added (its details open), then edited; the server keeps both versions' names.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditTest
{
	@Test
	public void contactIsAddedThenEdited() throws Exception
	{
		Sharing s = new Sharing();
		Activity main = s.phone.top();
		main.startActivity(new Intent(main, ContactEdit.class));
		s.phone.settle();
		s.phone.type("edit_first_name", "Ann");
		s.phone.type("edit_last_name", "Lee");
		s.phone.type("edit_first_email", "ann@example.com");
		s.phone.tap("btn_action");
		assertTrue(s.until(() -> s.phone.top() instanceof ContactInfo, 30));
		// The saved contact's path comes from the data exchange and is used to read the same
		// record from the server after both saves.
		String path = SugarSyncDataExchange.getInstance().getRecord().getPath();
		assertTrue("Lee".equals(new ContactRecord(s.server.store.get(path)).getLastName()));

		s.phone.tap("button_edit");
		s.phone.type("edit_last_name", "Smith");
		s.phone.tap("btn_action");
		assertTrue(s.until(() -> "Smith".equals(new ContactRecord(s.server.store.get(path)).getLastName()), 30));
		s.server.stop();
	}
}
