/*
 * Before each test, this sets up the app's registries, databases and sync dispatcher and signs in
 * to a CloudServer. Each test then builds a handler with HandlerFactory.createHandler for a
 * control id and gives it items loaded through the app's service. It answers the handler's dialogs
 * by putting results into FragmentCallbackController and dispatching an action name. Each test
 * then waits until the effect appears in the server's store or the offline database. Every wait
 * goes through await, which keeps the main looper running so that posted work gets done.
 */
package com.pelvabex.sugarsync.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.AppSession;
import app.config.EnvironmentRegistry;
import app.config.StandInSession;
import app.config.records.ChangeEvent;
import app.core.AndroidPlatform;
import app.datastore.model.DatastoreObject;
import app.mobile.sync.MobileDeviceManager;
import app.mobile.sync.QueueListenerAdapter;
import app.mobile.sync.SyncRegistry;
import app.net.session.NoOpResultListener;
import app.tables.Record;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.pelvabex.app.NetworkConfig;
import com.pelvabex.app.PendingTransferRegistry;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.AndroidPendingTransferRegistry;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.StoragePaths;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.android.search.ListAdapter2;
import com.pelvabex.app.android.sync.MobileDevice;
import com.pelvabex.app.android.sync.SyncManager;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.net.TestPlatform;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SugarSyncService;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.util.AppData;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.CloudServer;

/**
 * The item actions, each through the handler HandlerFactory builds for its control id, against
 * the stand-in server with the app signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HandlerFactoryTest
{
	/**
	 * Filled in by signIn for each test and read by the tests and helpers; root is /sc/ plus the
	 * server's user id.
	 */
	private CloudServer server;
	private FragmentActivity activity;
	private String root;

	@Before
	public void signIn() throws Exception
	{
		// The registrations of SugarSyncApplication.initApp that the actions use.
		android.app.Application context = RuntimeEnvironment.getApplication();
		AndroidApp.init(context);
		AndroidApp.resourceClass = R.class;
		EnvironmentRegistry.setEnvironment(AndroidApp.class);
		PendingTransferRegistry.setInstance(AndroidPendingTransferRegistry.class);
		app.config.PendingTransferRegistry.setInstance(com.pelvabex.app.android.PendingTransferStore.class);
		server = StandInSession.start();
		AndroidPlatform.setCacheDir(context.getCacheDir().getPath());
		// set before the sign-in, which stores the settings that authorize() reads back
		AppData.getInstance().setProperty("server.api", "https://" + server.address());
		// The sign-in must return 0 before anything below runs.
		assertEquals(0, StandInSession.signIn(TestPlatform.PASSWORD));
		// Cached network settings and the auth token are dropped, so authorize starts from the
		// settings just stored for this server, and it must succeed.
		NetworkConfig.clearCache();
		ResponseCodes.clearAuthToken();
		assertTrue(ResponseCodes.authorize());
		MobileDeviceManager.initialize(MobileDevice.class);
		// The private static instance is set to null by reflection, so OfflineDatabase.init does
		// not find the instance a previous test left in the process, and createTables then runs on
		// the new one.
		Field instance = OfflineDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		OfflineDatabase.init(context);
		OfflineDatabase.getInstance().createTables();
		SyncManager.startDispatcher();
		StoragePaths.init("My Cloud Files");
		// A bare FragmentActivity hosts the dialogs and fragments the handlers show, and answer
		// reaches them through its fragment manager.
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		root = "/sc/" + server.userId();
	}

	@After
	public void stop()
	{
		AppSession.getInstance().stop(false);
		server.stop();
	}

	/**
	 * Polls the condition for up to 60 seconds, running everything queued on the main looper and
	 * sleeping 50 ms between calls. The assert calls the condition once more after the loop, so a
	 * condition that turns true right at the deadline still passes, and one that throws fails the
	 * test.
	 */
	private static void await(Callable<Boolean> done) throws Exception
	{
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !done.call(); ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	/**
	 * loadQuery answers through the listener, and the first record it delivers ends the wait. That
	 * record is wrapped as the ChangeEvent that addItem is given here.
	 */
	private ChangeEvent load(String path) throws Exception
	{
		final AtomicReference<Record> found = new AtomicReference<>();
		AppSession.getInstance().getService().loadQuery(path, new NoOpResultListener() {
			@Override
			public void onObjectLoaded(Record record)
			{
				found.set(record);
			}
		});
		await(() -> found.get() != null);
		return ChangeEvent.createRecord(found.get());
	}

	/** The server keeps the older codec's records; the bytes are the same. */
	private static Record fromServer(com.pelvabex.record.Record r) throws Exception
	{
		// A null from the store passes through, which lets findByName treat a path with nothing
		// stored as a miss.
		if (r == null)
			return null;
		Record n = new Record();
		// The bytes are read with their header, the same form toByteArray(true) writes.
		n.loadWithHeader(r.toByteArray(true), true);
		return n;
	}

	private static com.pelvabex.record.Record toServer(Record r) throws Exception
	{
		com.pelvabex.record.Record o = new com.pelvabex.record.Record();
		// Does the reverse copy, used when a test changes a record and puts it back into the
		// store.
		o.setByteArray(r.toBytes(), true);
		return o;
	}

	/** The server object named name, among the paths this client's volume and the platform API made. */
	private Record findByName(String name) throws Exception
	{
		// Tries suffixes 0 to 49 after both prefixes, in turn, and returns the first object with a
		// matching name. With volume id v, that order is root/v_0, root/0_0, root/v_1 and so on.
		// An object numbered 50 or higher is never found.
		String volume = root + "/" + AppSession.getInstance().getService().getVolumeId() + "_";
		for (int n = 0; n < 50; n++) {
			for (String path : new String[] { volume + n, root + "/0_" + n }) {
				Record r = fromServer(server.store.get(path));
				if (r != null && name.equals(new DatastoreObject(r).getDisplayName()))
					return r;
			}
		}
		return null;
	}

	private void answer(String action, String key, Object value)
	{
		// Lets the pending fragment transactions (the controller, the dialog) run first.
		shadowOf(Looper.getMainLooper()).idle();
		FragmentCallbackController fcc = FragmentCallbackController.getOrCreate(activity.getSupportFragmentManager());
		// Only String and Integer values are handled, and any other type fails the Integer cast.
		if (value instanceof String)
			fcc.getPendingResults().putString(key, (String) value);
		else
			fcc.getPendingResults().putInt(key, (Integer) value);
		fcc.dispatchResult(action);
	}

	private String parentOf(Record r)
	{
		return new DatastoreObject(r).getParentFolderPath();
	}

	private ChangeEvent createFolder(String name) throws Exception
	{
		// Control id 160 builds a NewItemHandler, as the route table below checks. Its item is the
		// loaded root/2 folder, which is where the new folder goes.
		HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(activity, 160);
		handler.addItem(load(root + "/2"));
		handler.setParameter("adapter", new ListAdapter2(null));
		handler.start();
		answer("InputDialogFragment_Positive", "text", name);
		// The folder is found by name on the server, then loaded again through the app by its
		// path, so later handlers get the record the app itself sees.
		await(() -> findByName(name) != null);
		return load(new DatastoreObject(findByName(name)).getPath().toString());
	}

	@Test
	public void bothFactoriesBuildTheHandlerOfEveryControlId()
	{
		// Each entry is a handler's simple class name followed by the control ids that must build
		// it. For example, RenameHandler 100 means createHandler(activity, 100) must return a
		// RenameHandler.
		String[] newer = { "SendHandler 10 30 120", "DeleteRecordHandler 40", "DeleteFileHandler 50",
			"SyncHandler 60", "CopyHandler 70 80", "CopyFileHandler 90", "RenameHandler 100", "UnsyncHandler 110",
			"DisableWebLinkHandler 130", "NewItemHandler 140 145 150 153 156 160 170 180",
			"ShareRequestHandler 190 200 210 220", "UploadHandler 230 240 245 246 250 270 280 290 440 445 450",
			"ShortcutHandler 300 301", "LeaveShareHandler 310", "EditContactHandler 330", "LogFileActionHandler 340",
			"OpenHandler 350 360 370 380 390 395", "RenameFolderHandler 400", "PendingShareHandler 410 420",
			"ExportHandler 430", "LogCollectionHandler 460", "LinkCreateCallback 480",
			"ProtectArchivesHandler 490 495 500", "ProtectedRestoreHandler 510" };
		// The same kind of entries for ElementHandlerFactory.createImpl. Some ids appear in only
		// one table, such as 20, 260 and 470 here, or 245, 246 and 510 in the table above.
		String[] older = { "SendToExternalHandler 10 20 30 120", "DeleteRecordHandler 40", "DeleteFileHandler 50",
			"SyncHandler 60", "CopierRecordHandler 70 80", "CopyFileHandler 90", "RenameFileHandler 100",
			"UnsyncHandler 110", "DisableWebLinkHandler 130", "AddHandler 140 145 150 153 156 160 170 180",
			"ShareRequestHandler 190 200 210 220", "UploadHandler 230 240 250 260 270 280 290 440 450",
			"ShortcutHandler 300 301", "LeaveShareHandler 310", "RemoveContactHandler 320", "EditContactHandler 330",
			"ShowDetailsHandler 340", "OpenHandler 350 360 370 380 390", "RenameRecordHandler 400",
			"PendingShareHandler 410 420", "ExportHandler 430", "CopyLogHandler 460", "WipeCreateHandler 470",
			"CheckDatastoreObjectAvailabilityHandler 480" };
		for (String[] routes : new String[][] { newer, older })
			for (String route : routes) {
				String[] ids = route.split(" ");
				for (int i = 1; i < ids.length; i++) {
					int id = Integer.parseInt(ids[i]);
					// routes == newer compares the array references, which picks the factory for
					// the table being walked.
					Object handler = routes == newer ? HandlerFactory.createHandler(activity, id)
						: com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory.createImpl(activity, id);
					// The route line is the failure message, so a mismatch names the entry it came
					// from.
					assertEquals(route, ids[0], handler.getClass().getSimpleName());
				}
			}
	}

	@Test
	public void createsRenamesMovesAndDeletesAFolder() throws Exception
	{
		final ChangeEvent folder = createFolder("Reports");
		assertEquals(root + "/2", parentOf(findByName("Reports")));

		// Id 400 builds a RenameFolderHandler, and the positive answer of its input dialog carries
		// the new name.
		HandlerFactory.ActionHandler rename = HandlerFactory.createHandler(activity, 400);
		rename.addItem(folder);
		rename.start();
		answer("InputDialogFragment_Positive", "text", "Minutes");
		await(() -> findByName("Minutes") != null);

		// The paste target comes from the bottom menu's paste button.
		activity.setContentView(R.layout.main);
		ShareButtonController.forIndex(1).bind(new BottomMenu(activity));
		// Id 70 builds a CopyHandler. With root/1 passed to execute as the target, the folder must
		// end up with root/1 as its parent.
		CopyHandler move = (CopyHandler) HandlerFactory.createHandler(activity, 70);
		// The rename leaves the path as it was and changes only the display name, so this load
		// returns the renamed record.
		move.addItem(load(folder.getPath()));
		move.start();
		move.execute(load(root + "/1"), new ListAdapter2(null));
		await(() -> (root + "/1").equals(parentOf(findByName("Minutes"))));

		HandlerFactory.ActionHandler delete = HandlerFactory.createHandler(activity, 40);
		delete.addItem(load(folder.getPath()));
		delete.start();
		// Id 40 builds a DeleteRecordHandler, confirmed through dialog id 2353. Afterwards the
		// record is still in the store, with root/9 as its parent.
		answer("GeneralDialogFragment.Positive_action", "id", 2353);
		await(() -> (root + "/9").equals(parentOf(findByName("Minutes"))));
	}

	@Test
	public void syncsAndUnsyncsAFolder() throws Exception
	{
		final ChangeEvent folder = createFolder("Travel");
		// Id 60 builds a SyncHandler and id 110 an UnsyncHandler, and both get the silent
		// parameter with a null value. Each is judged by whether the offline database holds a file
		// path for the folder's dsid.
		HandlerFactory.ActionHandler sync = HandlerFactory.createHandler(activity, 60);
		sync.addItem(folder);
		sync.setParameter("silent", null);
		sync.start();
		await(() -> OfflineDatabase.getInstance().getFilePathByDsid(folder.getDsid()) != null);

		HandlerFactory.ActionHandler unsync = HandlerFactory.createHandler(activity, 110);
		unsync.addItem(folder);
		unsync.setParameter("silent", null);
		unsync.start();
		await(() -> OfflineDatabase.getInstance().getFilePathByDsid(folder.getDsid()) == null);
	}

	@Test
	public void resyncingASyncedFileAddsNoVersion() throws Exception
	{
		// The file holds hello world, 11 bytes, so the downloaded copy must reach length 11.
		final String path = new DatastoreObject(fromServer(server.store.putFile(root + "/2", "t.txt", "hello world".getBytes()))).getPath().toString();
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		download.mkdirs();
		HandlerFactory.ActionHandler sync = HandlerFactory.createHandler(activity, 60);
		sync.addItem(load(path));
		sync.start();
		// Idles first so the handler's pending results are in place before the destination folder
		// is put in. answer then adds the dialog id and dispatches.
		shadowOf(Looper.getMainLooper()).idle();
		FragmentCallbackController.getOrCreate(activity.getSupportFragmentManager()).getPendingResults()
			.putString("dest_folder_param", download.getPath());
		answer("GeneralDialogFragment.Positive_action", "id", 8010);
		final File copy = new File(download, "t.txt");
		// Waits for the copy and for an empty SyncRegistry, so the first sync is over before the
		// listener below is added and its completion is not counted.
		await(() -> copy.length() == 11 && SyncRegistry.getInstance().isEmpty());

		// the resync's transfer ends the queue once it is done
		final boolean[] done = {false};
		SyncRegistry.getInstance().addListener(new QueueListenerAdapter() {
			@Override
			public void onQueueComplete(Vector dl, Vector ul, Vector fail)
			{
				done[0] = true;
			}
		});
		HandlerFactory.ActionHandler resync = HandlerFactory.createHandler(activity, 60);
		resync.addItem(load(path));
		resync.start();
		await(() -> done[0]);
		// After the second sync, the file's global_map record must still hold exactly one field,
		// and the copy must keep its text.
		assertEquals(1, ((com.pelvabex.record.Record) server.store.get(path).getValue("global_map")).getNumFields());
		assertEquals("hello world", new String(Files.readAllBytes(copy.toPath())));
	}

	@Test
	public void uploadsALocalFile() throws Exception
	{
		// A 5-byte local file, written before the upload starts.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("hello".getBytes());
		}
		// The app's service hands out the uploaders once it runs and is bound.
		android.app.Application context = RuntimeEnvironment.getApplication();
		FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
			.setApplicationId("1:1:android:1").setProjectId("test").setApiKey("test").build());
		SugarSyncService service = Robolectric.setupService(SugarSyncService.class);
		// Robolectric is told which binder to hand out for this component, so binding to
		// SugarSyncService yields the service set up just above.
		shadowOf(context).setComponentNameAndServiceForBindService(
			new ComponentName(context, SugarSyncService.class), service.onBind(null));
		ServiceLauncher.connect(binder -> { });
		// signed in (2) and done with its login work
		await(() -> {
			// Registering with a null receiver returns the last sticky broadcast for that action,
			// or null if none was sent yet. The -1 default keeps a missing extra from matching 2.
			Intent state = context.registerReceiver(null, new IntentFilter(SugarSyncService.ACTION_CONNECTION_STATE_CHANGED));
			return state != null && state.getIntExtra(SugarSyncService.EXTRA_CONNECTION_STATE, -1) == 2;
		});
		// the phone ends the upload after the server has the file: its last steps post to the main
		// looper (the service leaving the foreground, then this broadcast) and must not spill into the
		// next test's set-up, where they find no application
		final boolean[] stopped = {false};
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent)
			{
				stopped[0] = true;
			}
		}, new IntentFilter(DownloadQueueManager.STOP_TRANSFERS));
		// Id 290 builds an UploadHandler. Its item is the File itself, and the parent parameter
		// names the target folder path.
		HandlerFactory.ActionHandler upload = HandlerFactory.createHandler(activity, 290);
		upload.addItem(file);
		upload.setParameter("parent", root + "/2");
		upload.start();
		await(() -> findByName("notes.txt") != null);
		assertEquals(root + "/2", parentOf(findByName("notes.txt")));
		await(() -> stopped[0]);
	}

	@Test
	public void disablesAPublicLink() throws Exception
	{
		ChangeEvent folder = createFolder("Public");
		DatastoreObject item = folder.getItem();
		// The link is switched on by changing the record and putting it straight into the store.
		// The record is then loaded back through the app to confirm that the app sees the flag.
		item.enableWebLink(server.userId());
		server.store.put(toServer(item.getRecord()));
		final ChangeEvent linked = load(folder.getPath());
		assertTrue(linked.isWebLinked());

		// Id 130 builds a DisableWebLinkHandler, confirmed through dialog id 2353. Each pass of
		// the wait runs a new load, which itself waits, until the flag reads off.
		HandlerFactory.ActionHandler disable = HandlerFactory.createHandler(activity, 130);
		disable.addItem(linked);
		disable.start();
		answer("GeneralDialogFragment.Positive_action", "id", 2353);
		await(() -> !load(linked.getPath()).isWebLinked());
	}

	@Test
	public void leavesAShare() throws Exception
	{
		ChangeEvent folder = createFolder("Shared");
		// The received-share record is put directly into the store at the path that
		// sharefolderPermsPath gives for this folder under root.
		String infoPath = app.datastore.model.ReceivedShareInfo.sharefolderPermsPath(folder.getPath(), root);
		app.datastore.model.ReceivedShareInfo info = new app.datastore.model.ReceivedShareInfo(new Record());
		info.initWithPath("", server.userId(), 0, 0);
		info.setPathValue(new app.tables.StringValue(infoPath));
		server.store.put(toServer(info.getRecord()));

		final boolean[] done = {false};
		HandlerFactory.ActionHandler leave = HandlerFactory.createHandler(activity, 310);
		leave.addItem(folder);
		// The handler's success callback is the end signal, and the server record is checked only
		// after it has run.
		leave.setParameter("success_callback", (Runnable) () -> done[0] = true);
		leave.start();
		answer("GeneralDialogFragment.Positive_action", "id", 7690);
		await(() -> done[0]);
		// Leaving the share must keep the share record in the store, marked hidden.
		assertTrue(new app.datastore.model.ReceivedShareInfo(fromServer(server.store.get(infoPath))).isHidden());
	}

	@Test
	public void nameCheckRefusesEmptyAndInvalidNames()
	{
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.textinputdialog);
		// The checker gets the dialog, the cache dir path and a.txt. It reacts to every text
		// change, so each setText below runs it again.
		FileNameChecker checker = new FileNameChecker(dialog, activity.getCacheDir().getPath(), "a.txt");
		EditText field = dialog.findViewById(R.id.TextField);
		field.addTextChangedListener(checker);

		// Empty text and a name with a colon must both disable OK, and a plain name must enable it
		// again.
		field.setText("");
		assertFalse(dialog.findViewById(R.id.OKButton).isEnabled());
		field.setText("bad:name");
		assertFalse(dialog.findViewById(R.id.OKButton).isEnabled());
		field.setText("good");
		assertTrue(dialog.findViewById(R.id.OKButton).isEnabled());
	}
}
