package app.session.cache;

import java.io.InputStream;

/**
 * @exclude Callback interface use to receive notification when a file request
 *              has been completed.
 */

public interface FileTransferListener {
    /**
     * Callback method to handle a ready file request
     * 
     * @param messageId the original message identifier for the request
     * @param input a stream through which the file can be accessed
     * @param fileSize the file size
     */
    public void onFileReady(long messageId, InputStream input, long fileSize);

    /**
     * Callback method to handle a failed file request
     * 
     * @param messageId the original message identifier for the request
     * @param errCode the error code
     */
    public void onFileGetError(long messageId, long errCode);

    /**
     * Callback method to handle a failed file upload
     * 
     * @param errCode the error code
     */
    public void onFilePutError(long errCode);

    /**
     * Callback method to handle file upload progress
     * 
     * @param size the current number of bytes uploaded
     * @param requestLength total length of the file
     */
    public void onFilePutProgress(long size, long requestLength);

    /**
     * Callback method to handle a complete file upload
     */
    public void onFilePutDone();
}
