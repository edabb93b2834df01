package app.config;

import app.core.AndroidPlatform;
import app.core.ConnectionFactory;
import app.core.DigestFactory;
import app.core.FileFactory;
import app.core.FilePropertyStore;
import app.core.LocalFile;
import app.core.Md5Digest;
import app.core.PlatformProvider;
import app.core.PropertyStoreFactory;
import app.core.SocketConnection;
import app.net.session.ConnectionEvents;
import app.net.session.ConnectionManager;
import app.net.session.Transport;
import app.tables.Record;
import com.pelvabex.app.android.AndroidFileCacheImpl;
import com.pelvabex.framework.AndroidPlatformUtil;
import com.pelvabex.framework.AndroidFile;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.net.storage.FileCacheFactory;
import com.pelvabex.util.AppData;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * Test helper: the registrations of SugarSyncApplication.initApp that the session uses, a stand-in
 * server, and the app's settings pointing at it.
 */
public class StandInSession
{
	public static final String USER = "tester@example.com";
	public static final String PASSWORD = "secret123";

	public static CloudServer start() throws Exception
	{
		CloudServer server = CloudServer.startForTest(USER, PASSWORD);
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		AndroidPlatform.setRootDir(dir.getAbsolutePath());
		AndroidPlatform.setCacheDir(dir.getAbsolutePath());
		PlatformProvider.setPlatform(AndroidPlatform.class);
		FileFactory.setImplementation(LocalFile.class);
		PropertyStoreFactory.setImplementation(FilePropertyStore.class);
		ConnectionFactory.setImplementation(SocketConnection.class);
		DigestFactory.setImplementation(Md5Digest.class);
		AndroidPlatformUtil.setRootDir(dir.getAbsolutePath());
		AndroidPlatformUtil.setFileCacheRootDir(dir.getAbsolutePath());
		PlatformUtilFactory.initClassName(AndroidPlatformUtil.class.getName());
		com.pelvabex.framework.FileFactory.initFileClassName(AndroidFile.class.getName());
		FileCacheFactory.initClassName(AndroidFileCacheImpl.class.getName());
		AppData.getInstance().setProperty("session.url", server.address());
		AppData.getInstance().setProperty("session.volume_id", "0");
		AppData.getInstance().setProperty("session.file_counter", "0");
		return server;
	}

	/**
	 * Signs in through AppSession; returns 0, or the error code the session reported.
	 */
	public static long signIn(String password) throws InterruptedException
	{
		final long[] result = { 1 };
		final CountDownLatch done = new CountDownLatch(1);
		ConnectionManager.getInstance().setCredentials(USER, password);
		AppSession.getInstance().connect(new ConnectionEvents()
		{
			@Override
			public void onMessage(Transport connection, Record body)
			{
				result[0] = 0;
				done.countDown();
			}

			@Override
			public void onError(Transport connection, long errorCode)
			{
				result[0] = errorCode;
				done.countDown();
			}

			@Override
			public void onDisconnect(Transport connection, IOException ex, boolean active)
			{
			}
		});
		done.await(30, TimeUnit.SECONDS);
		return result[0];
	}
}
