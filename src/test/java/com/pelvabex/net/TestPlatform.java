/*
 * Supplies the platform for network tests. start launches a CloudServer with fixed credentials,
 * points every file location at a given folder, and registers the implementation classes with the
 * factories, this class among them. invokeLater only records the task and its delay in later, so
 * nothing scheduled runs until a test takes it out and runs it. This lets tests assert retry
 * timing without waiting. The other methods return fixed strings or plain JDK behaviour.
 */
package com.pelvabex.net;

import app.core.AndroidPlatform;
import app.core.FilePropertyStore;
import app.core.LocalFile;
import app.core.PlatformProvider;
import app.core.PropertyStoreFactory;

import com.pelvabex.framework.AndroidFile;
import com.pelvabex.framework.AndroidMD5Digest;
import com.pelvabex.framework.AndroidProperties;
import com.pelvabex.framework.AndroidSocketWrapper;
import com.pelvabex.framework.FileFactory;
import com.pelvabex.framework.MD5DigestFactory;
import com.pelvabex.framework.PlatformUtil;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.framework.PropertiesFactory;
import com.pelvabex.framework.SocketFactory;
import com.pelvabex.net.storage.FileCacheFactory;
import com.pelvabex.net.storage.FileCacheImplBase;
import com.pelvabex.util.AppData;

import java.io.File;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.server.CloudServer;

/**
 * The older stack's registrations of SugarSyncApplication.initApp, for tests: the framework classes
 * themselves, with a platform whose invokeLater hands the task and its delay to the test instead
 * of the main looper, and a plain folder as file cache.
 */
public class TestPlatform implements PlatformUtil {
    public static final String USER = "user@example.com";
    public static final String PASSWORD = "secret1";

    /** Tasks given to invokeLater, each with its delay: {Runnable, Long}. */
    public static final BlockingQueue<Object[]> later = new LinkedBlockingQueue<Object[]>();
    /**
     * Set by start, with a trailing slash; Cache and the folder getters build paths on it, so
     * start must run first.
     */
    static String root;

    /** Starts the stand-in server, registers the factories and points session.url at the server. */
    public static CloudServer start(File dir) throws Exception {
        CloudServer server = CloudServer.startForTest(USER, PASSWORD);
        root = dir.getAbsolutePath() + "/";
        AndroidPlatform.setRootDir(root);
        PlatformProvider.setPlatform(AndroidPlatform.class);
        app.core.FileFactory.setImplementation(LocalFile.class);
        PropertyStoreFactory.setImplementation(FilePropertyStore.class);
        // Registering this class's name sends the framework's platform calls, invokeLater
        // included, to this class.
        PlatformUtilFactory.initClassName(TestPlatform.class.getName());
        FileFactory.initFileClassName(AndroidFile.class.getName());
        SocketFactory.initSocketClassName(AndroidSocketWrapper.class.getName());
        MD5DigestFactory.initDigestClassName(AndroidMD5Digest.class.getName());
        PropertiesFactory.initClassName(AndroidProperties.class.getName());
        FileCacheFactory.initClassName(Cache.class.getName());
        // ConnectionManagerTest restores this same value after each test.
        AppData.getInstance().setProperty("session.url", server.address());
        return server;
    }

    public static class Cache extends FileCacheImplBase {
        /**
         * Keeps files under root/cache/<storageDir>/, creates that folder if it is missing, and
         * records maxSize.
         */
        public void open(String storageDir, long maxSize) {
            path = root + "cache/" + storageDir + "/";
            new File(path).mkdirs();
            this.maxSize = maxSize;
        }

        /**
         * Does nothing, so cached files stay under the root folder.
         */
        public void clear() {
        }
    }

    /**
     * The delay is boxed as a Long, and the task is never run here.
     */
    public void invokeLater(Runnable runnable, long delay) {
        later.add(new Object[] { runnable, delay });
    }

    public String getUserAgentString() { return "pelvabex/apps/sugarsync_mobile_android"; }
    public String getRootFolder() { return root; }
    public String getSugarSyncHomeFolder() { return root + "CloudFiles/"; }
    public String getFileCacheRootFolder() { return root + "cache/"; }
    public String getConnectionScheme() { return "ssl://"; }
    /**
     * Empty for every retry count.
     */
    public String getConnectionParams(int retryCount) { return ""; }
    public String getLogStringForThrowable(Throwable t) { return t.toString(); }
    public byte[] decodeBase64String(String s) { return Base64.getDecoder().decode(s); }
    public byte[] decodeBase64(byte[] bytes) { return Base64.getDecoder().decode(bytes); }
    public String encodeAsBase64String(byte[] b) { return Base64.getEncoder().encodeToString(b); }
    public boolean isCharacterLetter(char c) { return Character.isLetter(c); }
    /**
     * Accepts any string.
     */
    public boolean validateCharactersInEmailString(String s) { return true; }
    public String replaceInString(String str, String a, String b) { return str.replace(a, b); }
    public String getVersionString() { return "1.0"; }
}
