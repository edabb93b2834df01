/*
 * Signs in to a CloudServer, points server.api at it and authorizes ResponseCodes. It then uploads
 * memo.txt with HttpFileUploader and checks the folder listing after a copy, a rename and a
 * delete. files() turns parseContents callbacks into a TreeMap from name to id, so each listing
 * check compares names in alphabetical order.
 */
package com.pelvabex.app.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.config.AppSession;
import app.config.EnvironmentRegistry;
import app.config.StandInSession;
import com.pelvabex.app.PendingTransferRegistry;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.AndroidPendingTransferRegistry;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileUploader;
import com.pelvabex.net.TestPlatform;
import com.pelvabex.util.AppData;
import com.pelvabex.app.NetworkConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.CloudServer;

/** The platform API calls against the stand-in server: upload, copy, rename, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseCodesTest {
    private CloudServer server;

    @Before
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidApp.init(app);
        EnvironmentRegistry.setEnvironment(AndroidApp.class);
        PendingTransferRegistry.setInstance(AndroidPendingTransferRegistry.class);
        server = StandInSession.start();
        // Sign-in has to return 0 before the API address is switched to this server.
        assertEquals(0, StandInSession.signIn(TestPlatform.PASSWORD));
        AppData.getInstance().setProperty("server.api", "https://" + server.address());
        // Cleared after server.api is set, so the authorize call below starts with no cached
        // config or token from earlier.
        NetworkConfig.clearCache();
        ResponseCodes.clearAuthToken();
        assertTrue(ResponseCodes.authorize());
    }

    @After
    public void stop() {
        AppSession.getInstance().stop(false);
        server.stop();
    }

    /** Name to id of the files the server lists in the folder. */
    private static TreeMap<String, String> files(String folder) {
        final TreeMap<String, String> names = new TreeMap<String, String>();
        ResponseCodes.parseContents(folder, new ResponseCodes.ContentsHandler() {
            protected void onCollection() { }
            // Only files are recorded; decodeId turns the entry's ref into the id that
            // deleteFolder later takes.
            protected void onFile() { names.put(getDisplayName(), ResponseCodes.decodeId(getRef())); }
            protected void onError(int status) { }
        }, 0);
        return names;
    }

    @Test
    public void uploadCopyRenameAndDeleteChangeTheServer() throws Exception {
        String folder = "/sc/" + server.userId() + "/2";
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "memo.txt");
        FileOutputStream out = new FileOutputStream(local);
        out.write("hello".getBytes());
        out.close();
        // A one-element array lets the anonymous listener record an error code. The check right
        // after startTransfer relies on the upload finishing inside that call.
        final long[] failed = { 0 };
        HttpFileUploader upload = new HttpFileUploader(local.getPath(), folder, new FileTransfer.TransferListenerAdapter() {
            public void onSuccess(String name) { }
            public void onProgress(long bytesDone) { }
            public void onFailed(long error) { failed[0] = error; }
        });
        upload.startTransfer();
        assertEquals(0, failed[0]);
        assertEquals("[memo.txt]", files(folder).keySet().toString());

        // A null result means success for copyFile and moveItem. Moving into the same folder under
        // a new name acts as a rename, as the listing below shows.
        assertNull(ResponseCodes.copyFile("copy.txt", upload.getId(), folder));
        assertNull(ResponseCodes.moveItem("renamed.txt", upload.getId(), false, folder));
        assertEquals("[copy.txt, renamed.txt]", files(folder).keySet().toString());

        // The id is read from a fresh listing, so deleting by it removes only copy.txt.
        assertNull(ResponseCodes.deleteFolder(files(folder).get("copy.txt")));
        assertEquals("[renamed.txt]", files(folder).keySet().toString());
    }
}
