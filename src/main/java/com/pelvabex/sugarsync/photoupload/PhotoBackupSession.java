/*
 * A batch upload of files: add files and listeners, then start it once, and listeners receive one
 * combined status for the whole batch.
 */
package com.pelvabex.sugarsync.photoupload;

import com.pelvabex.app.sync.ManagedDownloaderListener;

import java.io.File;

public interface PhotoBackupSession {
    void addFile(File f);
    void start();
    void addListener(ManagedDownloaderListener l);
    void removeListener(ManagedDownloaderListener l);
}
