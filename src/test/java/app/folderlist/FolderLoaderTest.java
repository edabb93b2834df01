package app.folderlist;

import static org.junit.Assert.assertEquals;

import app.config.AppSession;
import app.config.StandInSession;
import app.config.records.FolderItem;
import app.datastore.model.DatastoreObject;
import app.datastore.model.Folder;
import app.net.session.NoOpResultListener;
import app.net.session.QueryCursor;
import app.net.session.UserAccount;
import app.tables.Record;
import com.pelvabex.net.TestPlatform;
import com.pelvabex.record.Path;

import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FolderLoaderTest
{
	private CloudServer server;

	@After
	public void stop()
	{
		AppSession.getInstance().stop(false);
		server.stop();
	}

	@Test
	public void listsStoredChildrenAndSeesALaterChange() throws Exception
	{
		server = StandInSession.start();
		StandInSession.signIn(TestPlatform.PASSWORD);
		UserAccount service = AppSession.getInstance().getService();
		// The test folder is created, and later listed, under this parent path.
		final String parent = service.getBaseUrl() + "/2";
		final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

		Folder docs = new Folder();
		docs.addFolder("Docs", parent, service.getVolumeId(), service.nextFileCounter());
		// No-op listeners, because the test waits on the queue rather than on these callbacks.
		service.handleMessage(docs, new NoOpResultListener());
		service.loadQuery(parent, new NoOpResultListener()
		{
			@Override
			public void onObjectLoaded(Record record)
			{
				results.add(record);
			}
		});
		// The first queue element is the parent's record from loadQuery, and it must be taken
		// before the loader adds any names.
		FolderLoader loader = new FolderLoader(new FolderItem((Record)results.poll(20, TimeUnit.SECONDS)));
		loader.addListener(new EventListener()
		{
			@Override
			public void onLoaded(Vector<QueryCursor.ChangeEntry> list)
			{
				for (QueryCursor.ChangeEntry entry : list)
					results.add(new DatastoreObject(entry.record).getDisplayName());
			}

			@Override
			public void onFailed()
			{
			}

			@Override
			public void onCompleted()
			{
			}
		});
		loader.unregister();
		// The loader's listener runs on another thread, so the test waits by polling the queue
		// with a 20-second limit.
		assertEquals("Docs", results.poll(20, TimeUnit.SECONDS));

		// The server store holds the folder under docs' path; changing its path and display name
		// there stands for an edit made outside this client.
		com.pelvabex.record.Record later = server.store.get(docs.getPath().toString());
		later.setValue("p", new Path(service.getBaseUrl() + "/later"));
		later.setValue("dn", "Later");
		server.store.put(later);
		assertEquals("Later", results.poll(20, TimeUnit.SECONDS));
		// cancel stops the loader so that it does not keep reporting after the test.
		loader.cancel();
	}
}
