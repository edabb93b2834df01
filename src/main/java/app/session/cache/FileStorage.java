package app.session.cache;

import app.datastore.model.FileGroup;

/**
 * @exclude Interface expected by file transfer clients
 */

public interface FileStorage {
    /**
     * Initializes the file storage handler
     */
    public void init();

    /**
     * Downloads a remote file to the cache
     * 
     * @param priority used when making file requests
     * @param path the absolute remote file path
     * @param query the query portion of the registered media view to render
     * @param cacheKey the cache key to be used when caching the file
     * @param rangeStart the range start parameter (-1 to download the entire
     *            file)
     * @param rangeLength the range length parameter
     * @param host the remote host address
     * @param callback a callback used to receive file transfer notifications
     */
    public void getFile(int priority, String host, String path, long rangeStart,
            long rangeLength, String query, String cacheKey, FileGetListener callback);

    /**
     * Clears files from the cache
     */
    public void clearCache();

    /**
     * Uploads a file to the remote server
     * 
     * @param obj the model object representing the file
     * @param srcPath the local path to the source file
     * @param callback a callback used to receive file transfer notifications
     */
    public void putFile(FileGroup obj, String srcPath, FilePutListener callback);

    /**
     * Closes the file storage handler
     */
    public void close();
}
