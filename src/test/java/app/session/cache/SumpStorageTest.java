/*
 * Round-trips files through FileUploader and UserAccount.sendFileRequest against a CloudServer. A
 * twelve-byte file and an empty file are uploaded, downloaded back and checked. Then a quota is
 * set so that a 2000-byte upload fails while the small upload queued after it still succeeds.
 * Every upload and download listener feeds one results queue, so each poll takes the next callback
 * in arrival order, and each cast assumes which kind comes next.
 */
package app.session.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.AppSession;
import app.config.StandInSession;
import app.datastore.model.FileGroup;
import app.net.session.UserAccount;
import com.pelvabex.net.TestPlatform;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SumpStorageTest
{
	private CloudServer server;

	@After
	public void stop()
	{
		AppSession.getInstance().stop(false);
		server.stop();
	}

	@Test
	public void uploadedFileDownloadsBack() throws Exception
	{
		server = StandInSession.start();
		StandInSession.signIn(TestPlatform.PASSWORD);
		UserAccount service = AppSession.getInstance().getService();
		File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
		Files.write(local.toPath(), "twelve bytes".getBytes());
		// Receives, in arrival order, Long error codes and FileGroup objects from uploads, and
		// Long sizes and String paths from downloads.
		final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

		FileUploader uploader = new FileUploader();
		uploader.setConnection(service);
		FilePutListener put = new FilePutListener()
		{
			@Override
			public void onProgress(long size, long total)
			{
			}

			@Override
			public void onFailed(long errCode)
			{
				results.add(errCode);
			}

			@Override
			public void onSaved(FileGroup remoteObject)
			{
				results.add(remoteObject);
			}
		};
		uploader.putFile(local.getPath(), service.getBaseUrl() + "/2", put);
		// The next result has to be the FileGroup of the notes.txt upload; poll returns null if
		// nothing arrives within 20 seconds.
		FileGroup saved = (FileGroup)results.poll(20, TimeUnit.SECONDS);
		File none = new File(RuntimeEnvironment.getApplication().getFilesDir(), "empty.txt");
		Files.write(none.toPath(), new byte[0]);
		uploader.putFile(none.getPath(), service.getBaseUrl() + "/2", put);
		// A zero-length upload is expected to produce a FileGroup as well.
		FileGroup empty = (FileGroup)results.poll(20, TimeUnit.SECONDS);

		FileGetListener get = new FileGetListener()
		{
			@Override
			public void onFileSize(long size)
			{
				results.add(size);
			}

			@Override
			public void onGetProgress(long size, long total)
			{
			}

			@Override
			public void onGetComplete(String filePath)
			{
				results.add(filePath);
			}
		};
		// an empty file first: the connection must read on after it
		service.sendFileRequest(1, empty.getPath().toString(), empty.getLastKey(), -1, 0, "", "empty.txt", get);
		assertEquals(0, new File((String)results.poll(20, TimeUnit.SECONDS)).length());
		// The path and last key of saved address the uploaded notes.txt. Its downloaded copy is
		// read back as text and must match the original twelve bytes.
		service.sendFileRequest(1, saved.getPath().toString(), saved.getLastKey(), -1, 0, "", "notes.txt", get);
		String copy = (String)results.poll(20, TimeUnit.SECONDS);
		assertEquals("twelve bytes", new String(Files.readAllBytes(new File(copy).toPath())));

		// an upload refused for space does not hold up the one queued behind it
		server.store.setQuota(TestPlatform.USER, 1000);
		// With a 1000-byte quota this 2000-byte file is over the limit, while the twelve-byte
		// notes.txt queued right after it fits.
		File big = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.bin");
		Files.write(big.toPath(), new byte[2000]);
		uploader.putFile(big.getPath(), service.getBaseUrl() + "/2", put);
		uploader.putFile(local.getPath(), service.getBaseUrl() + "/2", put);
		// The refusal must arrive first, as the Long -11698. assertEquals compares it with the
		// polled Object, so the code has to be boxed as a Long, not an Integer.
		assertEquals(-11698L, results.poll(20, TimeUnit.SECONDS));
		assertTrue(results.poll(20, TimeUnit.SECONDS) instanceof FileGroup);
	}
}
