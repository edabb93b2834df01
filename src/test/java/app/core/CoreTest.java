/*
 * Robolectric tests that the factory registrations made at app start-up resolve to the expected
 * implementations, and that each one works. They check MD5 through DigestFactory; writing,
 * renaming and listing a file through FileFactory; a property round trip through two
 * FilePropertyStore instances; and the Logger writing and copying its log. Every test runs under
 * one class-level temporary folder, which is set as the platform root before each test.
 */
package app.core;

import static org.junit.Assert.*;

import app.log.Logger;
import app.util.FileUtils;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoreTest {
	/** One folder for the class: Logger keeps the log file it opened first. */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** The registrations of SugarSyncApplication.initApp. */
	@Before
	public void register() throws Exception {
		// Every file the tests write goes under this root.
		AndroidPlatform.setRootDir(tmp.getRoot().getAbsolutePath());
		PlatformProvider.setPlatform(AndroidPlatform.class);
		FileFactory.setImplementation(LocalFile.class);
		PropertyStoreFactory.setImplementation(FilePropertyStore.class);
		ConnectionFactory.setImplementation(SocketConnection.class);
		DigestFactory.setImplementation(Md5Digest.class);
	}

	@Test
	public void factoriesCreateRegisteredImplementations() {
		assertTrue(PlatformProvider.getPlatform() instanceof AndroidPlatform);
		assertTrue(FileFactory.create() instanceof LocalFile);
		assertTrue(PropertyStoreFactory.create() instanceof FilePropertyStore);
		assertTrue(ConnectionFactory.create() instanceof SocketConnection);
		assertTrue(DigestFactory.create() instanceof Md5Digest);
	}

	@Test
	public void digestIsMd5() {
		Digest digest = DigestFactory.create();
		digest.update("abc".getBytes());
		// The digest of "abc" is rendered with ByteUtil.getHexString and compared to a fixed
		// lower-case hex string.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", com.pelvabex.util.ByteUtil.getHexString(digest.digest()));
	}

	@Test
	public void fileWrittenRenamedAndListed() throws Exception {
		// No separator is added after getDataDir, so its value has to end with one.
		String dir = PlatformProvider.getPlatform().getDataDir() + "files/";
		FileUtils.ensureDirectory(dir);
		FileAccess file = FileFactory.create();
		file.setPath(dir + "a.bin");
		OutputStream out = file.openOutputStream();
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		// rename takes only the new name; the file stays in the same folder, as the listing below
		// checks.
		file.rename("b.bin");

		FileAccess folder = FileFactory.create();
		folder.setPath(dir);
		// Expects b.bin as the first entry, which holds as long as it is the only file in that
		// folder.
		assertEquals("b.bin", folder.list().elementAt(0));
		FileAccess renamed = FileFactory.create();
		renamed.setPath(dir + "b.bin");
		assertEquals(3, renamed.length());
	}

	@Test
	public void propertiesStoredAreLoadedByNewStore() {
		PropertyStore store = PropertyStoreFactory.create();
		store.setProperty("session.url", "host:1");
		// A second store instance reads the file back, so the value must have reached disk and not
		// just memory.
		store.store("test.properties");
		PropertyStore loaded = PropertyStoreFactory.create();
		loaded.load("test.properties");
		assertEquals("host:1", loaded.getProperty("session.url"));
	}

	@Test
	public void logWrittenAndCopied() throws Exception {
		Logger.getInstance().error("disk full");
		File target = tmp.newFolder("copy");
		// copyLog returns 0 on success, and the copy keeps the log's file name inside the target
		// folder.
		assertEquals(0, Logger.getInstance().copyLog(target.getAbsolutePath()));
		String copied = new String(Files.readAllBytes(new File(target, "acmedrive.log").toPath()));
		// Checks the line format the logger writes around the level and the message.
		assertTrue(copied.contains(" - ERROR - disk full"));
	}
}
