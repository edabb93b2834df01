/*
 * Callbacks through which an upload worker reports the local file and, on failure, an error code.
 */
package com.pelvabex.sugarsync.activity;

import com.pelvabex.sugarsync.handlers.UploadWorker;

import java.io.File;

public interface UploadWorkerListener {
    public void uploadSuccess(UploadWorker worker, File localPath);
    public void uploadFailure(UploadWorker worker, File localPath, long errorCode);
}
