/*
 * Storage back end that opens and closes, manages a local cache, uploads a record's file under a
 * name, and downloads by priority, version and object number. Transfers can be cancelled by name
 * or by listener, and an upload can be moved to the front.
 */
package com.pelvabex.net.storage;

import com.pelvabex.datastore.recordwrapper.FileGroupRecord;

import java.io.IOException;

/**
 * Base storage interface
 *
 */
public interface Storage {
    void open();
    void close();
    void clearCache();
    void removeFileFromCache(String targetName)throws IOException;
    /**
     * Results and progress are reported through the given listener.
     */
    void putFile(FileGroupRecord fmInfo, String uploadName, FileUploadListener liInfo);
    void getFile(int priority, String filePath, String outName, long versionNumber, long objectNumber, String workPathDs, String workPathDt, FileDownloadListener downloadListener);
    void cancelUpload(String uploadName,boolean removefile);
    void cancelUpload(FileUploadListener li,boolean contraints);
    void cancelDownload(String uploadName,boolean removefile);
    void cancelDownload(FileDownloadListener li,boolean contraints);
    void moveUploadToTop(String uploadName);
}
