package com.pelvabex.sugarsync.activity;

import java.io.File;

public interface UploadWorkerListener {
    /**
     * Both callbacks pass the worker and the local file. On failure, an error code is also given.
     */
    public void uploadSuccess(FileBrowser.UploadWorker worker, File localPath);
    public void uploadFailure(FileBrowser.UploadWorker worker, File localPath, long errorCode);
}
