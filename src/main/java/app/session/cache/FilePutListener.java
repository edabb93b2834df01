package app.session.cache;

import app.datastore.model.FileGroup;

/**
 * @exclude Callback interface for put operations
 */

public interface FilePutListener {
    /**
     * Callback method to handle progress during file transfer
     * 
     * @param size the number of bytes uploaded
     * @param total total length of the file
     */
    void onProgress(long size, long total);

    /**
     * Callback method to handle failed file transfer
     * 
     * @param errCode the error code
     */
    void onFailed(long errCode);

    /**
     * Callback method to handle successful file transfer
     * 
     * @param remoteObject a copy of the model object representing the file
     */
    void onSaved(FileGroup remoteObject);
}
