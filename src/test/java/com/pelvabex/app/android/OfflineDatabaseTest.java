/*
 * Tests OfflineDatabase in a Robolectric application: per-user tables of synced file records,
 * prefix-keyed settings, and migration of rows from an older per-user table. open() sets up the
 * platform, file and environment implementations and resets the database singleton so it binds to
 * this test's application. It also starts the sync dispatcher. useUser picks which user's tables
 * createTables builds by writing user_id into the preferences.
 */
package com.pelvabex.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.config.EnvironmentRegistry;
import app.core.AndroidPlatform;
import app.core.FileFactory;
import app.core.LocalFile;
import app.core.PlatformProvider;
import app.config.records.ChangeEvent;
import app.datastore.model.FileGroup;
import com.pelvabex.app.android.sync.SyncManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineDatabaseTest {
    private Application app;
    private OfflineDatabase db;

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidPlatform.setRootDir(app.getFilesDir() + "/");
        PlatformProvider.setPlatform(AndroidPlatform.class);
        FileFactory.setImplementation(LocalFile.class);
        AndroidApp.init(app);
        EnvironmentRegistry.setEnvironment(AndroidApp.class);
        // the database of an earlier test's application is not this one's
        Field instance = OfflineDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its target object.
        instance.set(null, null);
        OfflineDatabase.init(app);
        db = OfflineDatabase.getInstance();
        SyncManager.startDispatcher();
    }

    /** Without a signed-in session the tables are those of the user last stored in the preferences. */
    private void useUser(String userId) throws DatabaseException {
        // commit() writes synchronously, so createTables sees the new user_id.
        AndroidApp.getInstance().getCurUserPreferences().edit().putString("user_id", userId).commit();
        db.createTables();
    }

    private static ChangeEvent fileRecord(String name, long userId, long counter) {
        FileGroup file = new FileGroup();
        // The path this builds from name, user id and counter is the dsid by which the database
        // rows are looked up.
        file.initWithPath(name, userId, 1, counter);
        return ChangeEvent.createRecord(file.getRecord());
    }

    @Test
    public void storesFindsAndRemovesSyncedFilePerUser() throws Exception {
        useUser("7");
        ChangeEvent file = fileRecord("notes.txt", 7, 1);
        db.editByDsid(file.getPath()).withRecord(file).withFilePath("file:///sdcard/Docs/notes.txt").withParentId(-2L).insert();
        assertEquals("file:///sdcard/Docs/notes.txt", db.getFilePathByDsid(file.getPath()));
        // The stored record comes back, and its toString gives the file name.
        assertEquals("notes.txt", db.getRecordByDsid(file.getPath()).toString());

        useUser("8");
        // Switching to user 8 swaps in that user's tables, where the same dsid has no row.
        assertNull(db.getFilePathByDsid(file.getPath()));

        // Back on user 7, the row inserted earlier is still there to delete.
        useUser("7");
        db.editByDsid(file.getPath()).delete();
        assertNull(db.getRecordByDsid(file.getPath()));
    }

    @Test
    public void settingsOfAPrefixAreReadByValueAndSkipNullValues() throws Exception {
        // A setting with a null value under the prefix is left out of getSettings.
        db.putSetting("ShareNotifyInfo:1000", null);
        db.putSetting("ShareNotifyInfo:1001", "/sc/7/2_1");
        // The map runs from value to key, the reverse of putSetting, so it is keyed by /sc/7/2_1.
        assertEquals(java.util.Collections.singletonMap("/sc/7/2_1", "ShareNotifyInfo:1001"), db.getSettings("ShareNotifyInfo:"));
    }

    @Test
    public void migratesRowsOfTheOldTable() throws Exception {
        SQLiteDatabase old = app.openOrCreateDatabase("SugarSyncDB", Context.MODE_PRIVATE, null);
        // Builds the old table for user 9 in a separate database file, with the columns the
        // migration reads.
        old.execSQL("CREATE TABLE rec_to_offline_file_9 (Dsid VARCHAR, FilePath VARCHAR, Record BLOB, LastMod INTEGER, SyncTime INTEGER);");
        // The first row is the folder /sdcard/Docs/ and the second a file inside it; after
        // migration the file's parent id must be the folder's row id.
        String[][] rows = { { "/sc/9/1_1", "/sdcard/Docs/" }, { "/sc/9/1_2", "/sdcard/Docs/a.txt" } };
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("Dsid", row[0]);
            values.put("FilePath", row[1]);
            values.put("Record", fileRecord("a.txt", 9, 2).getEntity().toBytes());
            values.put("LastMod", 0L);
            values.put("SyncTime", 0L);
            old.insert("rec_to_offline_file_9", null, values);
        }

        final CountDownLatch migrated = new CountDownLatch(1);
        useUser("9");
        // The result of addListener decides the wait. When it is true the test waits up to 20
        // seconds for onMigrated; when it is false the test goes straight to the checks.
        if (db.addListener(new OfflineDatabase.MigrationListener() {
            @Override
            public void onMigrated() {
                migrated.countDown();
            }
        })) {
            assertTrue(migrated.await(20, TimeUnit.SECONDS));
        }

        assertEquals("file:///sdcard/Docs/a.txt", db.getFilePathByDsid("/sc/9/1_2"));
        assertEquals(db.findIdByDsid("/sc/9/1_1").longValue(), db.getParentId("/sc/9/1_2", true));
        assertEquals(-2L, db.getParentId("/sc/9/1_1", true));
    }
}
