/*
 * Exercises UserAccount against a CloudServer that is started and signed into before each test and
 * stopped after it. One test saves a folder and reads its name back through a save-then-load
 * listener chain. The other keeps a live query cursor open across a dropped connection. Both tests
 * report display names into the shared names queue, and reported() drains that queue until the
 * wanted name turns up.
 */
package app.net.session;

import static org.junit.Assert.assertTrue;

import app.config.AppSession;
import app.config.StandInSession;
import app.datastore.model.DatastoreObject;
import app.datastore.model.Folder;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import com.pelvabex.net.TestPlatform;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserAccountTest
{
	private CloudServer server;
	private UserAccount service;
	/**
	 * Written from listener callbacks and drained by reported(). JUnit makes a new instance per
	 * test, so each test starts with an empty queue.
	 */
	private final BlockingQueue<String> names = new LinkedBlockingQueue<String>();

	@Before
	public void signIn() throws Exception
	{
		server = StandInSession.start();
		StandInSession.signIn(TestPlatform.PASSWORD);
		service = AppSession.getInstance().getService();
	}

	@After
	public void stop()
	{
		AppSession.getInstance().stop(false);
		server.stop();
	}

	private class NameListener extends NoOpResultListener
	{
		@Override
		public void onObjectSaved(Record record)
		{
			// A save answers only with the stored record, so the listener loads it back by its
			// path. The name is then queued from onObjectLoaded, which proves the object reads
			// back from the server.
			service.loadQuery(new DatastoreObject(record).getPath().toString(), this);
		}

		@Override
		public void onObjectLoaded(Record record)
		{
			names.add(new DatastoreObject(record).getDisplayName());
		}
	}

	/**
	 * Waits for the name among those reported; false if it does not come.
	 */
	private boolean reported(String name) throws InterruptedException
	{
		// Each poll waits up to 20 seconds and names other than the wanted one are skipped. The
		// loop returns false only after 20 seconds with nothing new, so the total wait can run
		// past 20 seconds while unrelated names keep arriving.
		for (String got = names.poll(20, TimeUnit.SECONDS); got != null; got = names.poll(20, TimeUnit.SECONDS))
		{
			if (got.equals(name))
				return true;
		}
		return false;
	}

	@Test
	public void savedObjectReadsBack() throws Exception
	{
		Folder folder = new Folder();
		folder.addFolder("Saved", service.getBaseUrl() + "/2", service.getVolumeId(), service.nextFileCounter());
		service.handleMessage(folder, new NameListener());
		assertTrue(reported("Saved"));
	}

	@Test
	public void liveQueryGoesOnAfterTheServerDropsTheConnection() throws Exception
	{
		String query = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject&max-results=100";
		final QueryCursor cursor = service.openCursorWithPolicy("roots",
			new ByteTable().buildQuery(new String[] { query }, 1, new LongValue(295), AppSession.getBaseUrl()), true);
		cursor.setListener(new AbstractMessageFilter()
		{
			@Override
			public void onUpdatesAvailable()
			{
				while (cursor.hasNext())
					names.add(new DatastoreObject(cursor.nextRecord().record).getDisplayName());
			}

			@Override
			public void onQueryError()
			{
			}
		});
		assertTrue(reported("Magic Briefcase"));

		// After the drop the cursor must reconnect and resume; the pause gives it time before the
		// store changes.
		server.dropConnections();
		Thread.sleep(2000);

		// The folder under base URL /2 is renamed directly in the server store, bypassing
		// UserAccount, so "Renamed" can reach names only through the live query.
		com.pelvabex.record.Record root = server.store.get(service.getBaseUrl() + "/2");
		root.setValue("dn", "Renamed");
		server.store.put(root);
		assertTrue(reported("Renamed"));
		cursor.close();
	}
}
