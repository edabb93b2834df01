/*
 * Signs in to a CloudServer started for each test and ties the Android app, the pending-transfer
 * registry and the offline database to the Robolectric application. It then checks that syncing a
 * server folder downloads that folder's file into a local folder. The helper creates the folder
 * through the user's account, waits until it has been saved and loaded back, and uploads a text
 * file into it. The test starts a sync into a local parent folder and polls, running the main
 * looper each round, until the file appears. It then checks the file's bytes and the path the
 * offline database records for the folder.
 */
package com.pelvabex.app.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.config.AppSession;
import app.config.EnvironmentRegistry;
import app.config.StandInSession;
import app.config.records.ChangeEvent;
import app.core.AndroidPlatform;
import app.datastore.model.Folder;
import app.mobile.sync.MobileDeviceManager;
import app.net.session.NoOpResultListener;
import app.net.session.UserAccount;
import app.storage.uri.UriFile;
import app.tables.Record;
import com.pelvabex.app.PendingTransferRegistry;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.AndroidPendingTransferRegistry;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileUploader;
import com.pelvabex.net.TestPlatform;
import com.pelvabex.util.AppData;
import com.pelvabex.app.NetworkConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.CloudServer;

/** The sync engine against the stand-in server: a server folder synced into a local folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncManagerTest {
    private Application app;
    private CloudServer server;

    /**
     * Order matters here. The app and environment are registered before the server session starts,
     * and sign-in must return 0 before server.api is pointed at the server and the network config
     * cache is cleared.
     */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidApp.init(app);
        EnvironmentRegistry.setEnvironment(AndroidApp.class);
        PendingTransferRegistry.setInstance(AndroidPendingTransferRegistry.class);
        server = StandInSession.start();
        AndroidPlatform.setCacheDir(app.getCacheDir().getPath());
        assertEquals(0, StandInSession.signIn(TestPlatform.PASSWORD));
        AppData.getInstance().setProperty("server.api", "https://" + server.address());
        NetworkConfig.clearCache();
        MobileDeviceManager.initialize(MobileDevice.class);
        // The database singleton is set to null by reflection, so init builds a fresh one with new
        // tables on this test's application instead of keeping one from an earlier test.
        Field instance = OfflineDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        OfflineDatabase.init(app);
        OfflineDatabase.getInstance().createTables();
        SyncManager.startDispatcher();
    }

    @After
    public void stop() {
        AppSession.getInstance().stop(false);
        server.stop();
    }

    /** Saves a new folder "Trip" in the user's Magic Briefcase and uploads a.txt into it. */
    private ChangeEvent serverFolder() throws Exception {
        // Capacity is one because only the reloaded folder record is expected; the poll below
        // waits at most 20 seconds for it.
        final BlockingQueue<Record> saved = new ArrayBlockingQueue<Record>(1);
        final UserAccount account = AppSession.getInstance().getService();
        Folder folder = new Folder();
        folder.addFolder("Trip", "/sc/" + server.userId() + "/2", account.getVolumeId(), account.nextFileCounter());
        account.handleMessage(folder, new NoOpResultListener() {
            @Override
            public void onObjectSaved(Record record) {
                account.loadQuery(new Folder(record).getPath().toString(), this);
            }

            @Override
            public void onObjectLoaded(Record record) {
                saved.add(record);
            }
        });
        ChangeEvent trip = ChangeEvent.createRecord(saved.poll(20, TimeUnit.SECONDS));
        File local = new File(app.getFilesDir(), "a.txt");
        FileOutputStream out = new FileOutputStream(local);
        out.write("trip notes".getBytes());
        out.close();
        // The result callbacks ignore their results; the test only learns that the upload worked
        // when the sync downloads the file.
        new HttpFileUploader(local.getPath(), trip.getPath(), new FileTransfer.TransferListenerAdapter() {
            public void onSuccess(String name) { }
            public void onProgress(long bytesDone) { }
            public void onFailed(long error) { }
        }).startTransfer();
        return trip;
    }

    @Test
    public void syncsServerFolderIntoLocalFolder() throws Exception {
        ChangeEvent trip = serverFolder();
        File parent = new File(app.getFilesDir(), "Synced");
        parent.mkdirs();
        // The local target is a directory UriFile, and the sync must create a subfolder named
        // after the server folder, giving Synced/Trip/a.txt.
        SyncUtil.startSync(trip, null, new UriFile(parent.getPath(), true));

        File downloaded = new File(parent, "Trip/a.txt");
        // Up to 300 rounds of 100 ms each, about 30 seconds in all.
        for (int i = 0; i < 300 && !downloaded.exists(); i++) {
            // the cleanup step hands back through the main looper
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(downloaded.exists());
        assertEquals("trip notes", new String(Files.readAllBytes(downloaded.toPath())));
        // The offline database must map the server folder's path to the local folder's UriFile
        // string, which ends with a slash.
        assertEquals(new UriFile(new File(parent, "Trip").getPath() + "/", true).toString(),
                OfflineDatabase.getInstance().getFilePathByDsid(trip.getPath()));
    }
}
