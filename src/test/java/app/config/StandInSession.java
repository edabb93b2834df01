/*
 * Prepares a test process for AppSession. start launches the CloudServer through TestPlatform in
 * the Robolectric files folder, registers the socket and MD5 implementations, and seeds the volume
 * id and file counter with "0". signIn then sets the credentials on ConnectionManager and turns
 * the asynchronous connect into a blocking call with a latch. Call start first, because signIn
 * relies on those registrations and settings.
 */
package app.config;

import app.core.ConnectionFactory;
import app.core.DigestFactory;
import app.core.Md5Digest;
import app.core.SocketConnection;
import app.net.session.ConnectionEvents;
import app.net.session.ConnectionManager;
import app.net.session.Transport;
import app.tables.Record;
import com.pelvabex.net.TestPlatform;
import com.pelvabex.util.AppData;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * Test helper: the stand-in server and the registrations of SugarSyncApplication.initApp (those of
 * the older stack through TestPlatform, which the newer one shares for its file cache), with the
 * app's settings pointing at the server.
 */
public class StandInSession
{
	public static CloudServer start() throws Exception
	{
		CloudServer server = TestPlatform.start(RuntimeEnvironment.getApplication().getFilesDir());
		ConnectionFactory.setImplementation(SocketConnection.class);
		DigestFactory.setImplementation(Md5Digest.class);
		// These seeds are set in memory only; nothing here calls save.
		AppData.getInstance().setProperty("session.volume_id", "0");
		AppData.getInstance().setProperty("session.file_counter", "0");
		return server;
	}

	/**
	 * Signs in through AppSession; returns 0, or the error code the session reported.
	 */
	public static long signIn(String password) throws InterruptedException
	{
		// Starts at 1, so a timeout without any callback returns 1 rather than 0.
		final long[] result = { 1 };
		final CountDownLatch done = new CountDownLatch(1);
		ConnectionManager.getInstance().setCredentials(TestPlatform.USER, password);
		AppSession.getInstance().connect(new ConnectionEvents()
		{
			@Override
			public void onMessage(Transport connection, Record body)
			{
				// Any message counts as a successful sign-in.
				result[0] = 0;
				done.countDown();
			}

			@Override
			public void onError(Transport connection, long errorCode)
			{
				result[0] = errorCode;
				done.countDown();
			}

			// Disconnects are ignored; only a message or an error releases the latch.
			@Override
			public void onDisconnect(Transport connection, IOException ex, boolean active)
			{
			}
		});
		// The await result is not checked; after 30 seconds, whatever result[0] holds is returned.
		done.await(30, TimeUnit.SECONDS);
		return result[0];
	}
}
