/*
 * Signs in and, once Magic Briefcase shows, checks which top folder names the main screen lists:
 * Web Archive and Mobile Photos must be there and Deleted Files must not.
 */
package com.pelvabex.sugarsync.folders;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen lists the account's top folders. (One test a class: the app's singletons
 * outlive a test, so each runs in a process of its own.)
 */
@RunWith(RobolectricTestRunner.class)
public class TopFoldersTest
{
	@Test
	public void mainScreenListsTheTopFolders() throws Exception
	{
		Browse b = new Browse();
		assertTrue(b.phone.waitFor("Magic Briefcase", 30));
		assertTrue(b.phone.texts().contains("Web Archive"));
		assertTrue(b.phone.texts().contains("Mobile Photos"));
		assertFalse(b.phone.texts().contains("Deleted Files"));
		b.server.stop();
	}
}
