/*
 * Sets up the Android platform, file and property-store implementations on a temporary root and
 * writes the session.url and server.api settings into AppData. It then checks that NetworkConfig
 * takes its base URL and server name straight from those settings and flags a test server.
 */
package com.pelvabex.app;

import static org.junit.Assert.*;

import app.core.AndroidPlatform;
import app.core.FileFactory;
import app.core.FilePropertyStore;
import app.core.LocalFile;
import app.core.PlatformProvider;
import app.core.PropertyStoreFactory;

import com.pelvabex.util.AppData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serverAddressesComeFromTheSettings() throws Exception {
		AndroidPlatform.setRootDir(tmp.getRoot().getAbsolutePath());
		PlatformProvider.setPlatform(AndroidPlatform.class);
		FileFactory.setImplementation(LocalFile.class);
		PropertyStoreFactory.setImplementation(FilePropertyStore.class);

		AppData.getInstance().setProperty("session.url", "127.0.0.1:4443");
		AppData.getInstance().setProperty("server.api", "https://127.0.0.1:8443");
		// Cleared after the settings are written, so the getters that follow read these values.
		NetworkConfig.clearCache();

		assertEquals("https://127.0.0.1:8443", NetworkConfig.getBaseUrl());
		// With these loopback settings, isTestServer returns true.
		assertTrue(NetworkConfig.isTestServer());
		assertEquals("127.0.0.1:4443", NetworkConfig.getServerName());
	}
}
