/*
 * Checks under Robolectric that AppData settings outlive the object that wrote them. Before each
 * test the property store is pointed at a fresh temporary folder, so a second AppData reads back
 * only what an earlier one saved, and nothing carries over between tests.
 */
package com.pelvabex.util;

import static org.junit.Assert.*;

import app.core.AndroidPlatform;
import app.core.FileFactory;
import app.core.FilePropertyStore;
import app.core.LocalFile;
import app.core.PlatformProvider;
import app.core.PropertyStoreFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The registrations of SugarSyncApplication.initApp that the store uses. */
	@Before
	public void register() throws Exception {
		// This runs before any AppData is built, so the store works under this test's own
		// temporary folder.
		AndroidPlatform.setRootDir(tmp.getRoot().getAbsolutePath());
		PlatformProvider.setPlatform(AndroidPlatform.class);
		FileFactory.setImplementation(LocalFile.class);
		PropertyStoreFactory.setImplementation(FilePropertyStore.class);
	}

	@Test
	public void savedSettingsAreReadBackByANewStore() {
		AppData written = new AppData();
		written.setProperty("session.url", "127.0.0.1:4443");
		written.put("session.volume_id", "42");
		written.save();

		AppData read = new AppData();
		assertEquals("127.0.0.1:4443", read.getString("session.url"));
		assertEquals("42", read.getProperty("session.volume_id"));
	}

	@Test
	public void clearDropsSessionDataButKeepsTheServer() {
		AppData data = new AppData();
		data.setProperty("session.url", "127.0.0.1:4443");
		data.setProperty("session.volume_id", "42");
		data.setProperty("username", "someone");
		data.save();
		data.clear();

		AppData read = new AppData();
		assertNull(read.getProperty("username"));
		// clear has already reached the store, since nothing is saved after it. The new store sees
		// username removed and session.volume_id reset to "0", while session.url survives.
		assertEquals("0", read.getProperty("session.volume_id"));
		assertEquals("127.0.0.1:4443", read.getProperty("session.url"));
	}
}
