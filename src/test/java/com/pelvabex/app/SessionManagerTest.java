/*
 * Tests the com.pelvabex session layer, where SessionManager signs in once for the whole class
 * against a CloudServer. The tests save, read, remove and query folder records, and push and fetch
 * a file. A query requested before createSession must start once sign-in succeeds, which
 * waitingQueryStarted records. Volume calls report through the shared listener into results, and
 * each test polls that queue for the next callback in order.
 */
package com.pelvabex.app;

import static org.junit.Assert.*;

import com.pelvabex.datastore.recordwrapper.FileGroupRecord;
import com.pelvabex.datastore.recordwrapper.FolderRecord;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.net.Session;
import com.pelvabex.net.TestPlatform;
import com.pelvabex.net.storage.FileDownloadListener;
import com.pelvabex.net.storage.FileUploadListener;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.UnsignedLong;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.CloudServer;

/** The older generation's session against the stand-in server, signed in once for the class. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionManagerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static CloudServer server;
    static Session session;
    static final CountDownLatch waitingQueryStarted = new CountDownLatch(1);

    /** Results of the volume calls, in arrival order: records, "removed" or error codes. */
    final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    /**
     * Each callback only queues its outcome, so the test thread can wait for it with a timeout.
     */
    final BasicVolumeListener listener = new BasicVolumeListener() {
        public void sendSaveObjectResponse(Record r) { results.add(r); }
        public void sendGetObjectResponse(Record r) { results.add(r); }
        public void sendRemoveObjectResponse() { results.add("removed"); }
        public void sendError(long code) { results.add(code); }
    };

    @BeforeClass
    public static void signIn() throws Exception {
        server = TestPlatform.start(tmp.getRoot());
        session = SessionManager.getInstance().getSession();
        session.setCredentials(TestPlatform.USER, TestPlatform.PASSWORD);
        // Requested before createSession, so it can run only after sign-in completes.
        SessionManager.getInstance().requestQuery(new SessionManager.Query() {
            public void startQueryOnValidSession() {
                waitingQueryStarted.countDown();
            }
        });
        SessionManager.getInstance().createSession();
    }

    @AfterClass
    public static void signOut() {
        session.logout(true);
        server.stop();
    }

    @Test
    public void signInStartsTheWaitingAndLaterQueries() throws Exception {
        // Test order is not fixed, so this waits up to 10 seconds for the query that was queued
        // before sign-in.
        assertTrue(waitingQueryStarted.await(10, TimeUnit.SECONDS));
        assertEquals(server.userId(), SessionManager.getUserId());
        assertEquals("/sc/" + server.userId(), SessionManager.getWorkingDirectory());
        // A one-element array lets the anonymous class set a flag. Checking it right after
        // requestQuery shows that, with a valid session, the query starts before requestQuery
        // returns.
        final boolean[] started = new boolean[1];
        SessionManager.getInstance().requestQuery(new SessionManager.Query() {
            public void startQueryOnValidSession() {
                started[0] = true;
            }
        });
        assertTrue(started[0]);
    }

    @Test
    public void folderQueryReturnsStoredObjectsAndLiveUpdates() throws Exception {
        // Folder 3 under the user root is the parent for both saved folders and the value the
        // query filters on.
        String parent = "/sc/" + server.userId() + "/3";
        session.saveObject(folder("Docs", parent), listener);
        assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof Record);

        // Matches folders whose vm map has an entry with vn 'filefolder' and vp equal to parent,
        // and whose rm is false, with a default of true. It uses notify mask 291 and the session's
        // working directory.
        Record query = new QueryParser().createQuery(new String[] { "ScFolder.ScCollection.ScDatastoreObject"
                + "[vm{*}#[vn == 'filefolder'][vp == '" + parent + "'p][rm == false (true)]]" },
                1, new UnsignedLong(291L), session.getWorkingDirectory());
        final Cursor cursor = session.openQuery("photos folders", query, false);
        // The results listener drains the cursor into entries on every update, so the test thread
        // can poll them with a timeout.
        final BlockingQueue<Cursor.CursorEntry> entries = new LinkedBlockingQueue<Cursor.CursorEntry>();
        cursor.setResultsListener(new CursorResultsListener() {
            public boolean acceptCursorEntry(Record rec) { return true; }
            public void updatesAvailable() {
                while (cursor.hasMoreRecords())
                    entries.add(cursor.getNextRecord());
            }
            public void error() { }
        });
        // The first entry is the Docs folder saved above, returned by the initial query.
        assertEquals("Docs", new FolderRecord(entries.poll(10, TimeUnit.SECONDS).record).getDisplayName());

        // Written straight into the server store, so it can reach the test only as a live update
        // on the open cursor.
        server.store.put(folder("Later", parent).getRecord());
        Cursor.CursorEntry live = entries.poll(10, TimeUnit.SECONDS);
        // A live addition arrives with entry type 1, and updatesComplete is then true.
        assertEquals(1, live.type);
        assertEquals("Later", new FolderRecord(live.record).getDisplayName());
        assertTrue(cursor.updatesComplete());
        cursor.close();
    }

    @Test
    public void objectIsSavedReadAndRemoved() throws Exception {
        FolderRecord saved = folder("Temp", "/sc/" + server.userId() + "/1");
        String path = saved.getPath().toString();
        session.saveObject(saved, listener);
        assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof Record);
        session.getObjectRequest(path, listener);
        assertEquals("Temp", new FolderRecord((Record) results.poll(10, TimeUnit.SECONDS)).getDisplayName());
        session.removeObject(path, listener);
        assertEquals("removed", results.poll(10, TimeUnit.SECONDS));
        session.requestObject(path, listener);
        // Once the object is removed, requestObject reports error -11498 instead of a record.
        assertEquals(-11498L, results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void filePushedIsFetchedBackByteForByte() throws Exception {
        byte[] data = new byte[10000];
        // Seeding Random with 1 gives the same 10000 bytes on every run; Arrays.equals then checks
        // the copy byte for byte.
        new Random(1).nextBytes(data);
        File file = tmp.newFile("report.bin");
        Files.write(file.toPath(), data);
        final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
        session.putFile(file.getAbsolutePath(), "/sc/" + server.userId() + "/2", new FileUploadListener() {
            public void fileUploadProgress(long length, long totalLength) { }
            public void fileUploadFailed(long errCode) { done.add(errCode); }
            public void fileUploadComplete(FileGroupRecord fileRecord) { done.add(fileRecord); }
        });
        FileGroupRecord uploaded = (FileGroupRecord) done.poll(10, TimeUnit.SECONDS);

        // Asks for data.length bytes of the uploaded file by its path and last key, saved as
        // copy.bin; fileAvailable hands back the local path.
        session.getFile(0, uploaded.getPath().toString(), uploaded.getLastKey(), data.length, 0, "", "copy.bin",
                new FileDownloadListener() {
                    public void fileDownloadProgress(long length, long totalLength) { }
                    public void fileAvailable(String filePath) { done.add(filePath); }
                    public void fileDownloadFailed(long errCode) { done.add(errCode); }
                });
        String copy = (String) done.poll(10, TimeUnit.SECONDS);
        assertTrue(Arrays.equals(data, Files.readAllBytes(new File(copy).toPath())));
    }

    /**
     * Uses the static session for the local volume id and file counter, so it works only after
     * signIn has run.
     */
    private static FolderRecord folder(String name, String parent) throws Exception {
        FolderRecord folder = new FolderRecord();
        folder.buildFolderObject(name, parent, session.getLocalVolumeId(), session.getFileCounter());
        return folder;
    }
}
