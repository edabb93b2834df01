package app.session.cache;

/**
 * @exclude Callback interface for get operations
 */

public interface FileGetListener {
    /**
     * Callback method to handle a file size or error code for the request
     * 
     * @param size the file size or error code
     */
    void onFileSize(long size);

    /**
     * Callback method to handle file download progress
     * 
     * @param size the number of bytes downloaded
     * @param total total length of the file
     */
    void onGetProgress(long size, long total);

    /**
     * Callback method to handle file download completion
     * 
     * @param filePath the path to the cached file
     */
    void onGetComplete(String filePath);
}
