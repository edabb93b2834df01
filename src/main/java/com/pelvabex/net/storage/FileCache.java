package com.pelvabex.net.storage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Cache of downloaded files on the local filesystem, keyed by url and groupId. A file is written
 * under a ".partial" name and renamed to its complete name only once closeWriteIOS runs.
 */
public interface FileCache {

	
   /**
    * @param storageDir - the directory to be used for the cache.
    * @param maxSize - the desired maximum size of the cache.
    */
	public void open(String storageDir, long maxSize);
	
   /**
    * deletes all files in the cache.
    */
	public void clear();

   /**
    * @param url - the url of the file.
    * @param groupId -the groupId of the file.
    * @return - the location on the local filesystem of the partial file for this url and
    *           groupId if it exists or null otherwise.
    */
	public String getCachedPartialFilePath(String url, String groupId);

   /**
    * @param url - the url of the file.
    * @param groupId -the groupId of the file.
    * @return - the location on the local filesystem of the complete file for this url and
    *           groupId if it exists or null otherwise.
    */
	public String getCachedFilePath(String url, String groupId);
	
   /**
    * @param url - the url of the file.
    * @param groupId -the groupId of the file.
    * @return - a stream writing to the partial file that is created for 
    *           this url and groupId, or null if it could not be created.
    */
	public OutputStream getWriteIOS(String url, String groupId);

   /**
    * Closes the stream and rename the partial file (.partial) to its complete name
    * @param os - the stream used to write the file.
    * @return - the location on the local filesystem of the complete file for this url.
    */
	public String closeWriteIOS(OutputStream os);
	
   /**
    * Removes the file with the specified url from the cache.
    * @param url - the url of the file that should be removed from the cache.
    */
	public void removeFileFromCache(String url) throws IOException;

   /**
    * constructs the url of a file from its path, key and transform.
    * @param fileUrl - the logical path used to identify the file.
    * @param fileKey - the key of the requested file.
    * @param transform - the transform query appended to the url.
    */
	public String getFileUrl(String fileUrl, String fileKey, String transform);

   /**
    * returns the file key a cached file was stored under, or null if the path is no file of this cache.
    * @param filePath - the path of the file in the cache.
    */
	public String lookupName(String filePath);
}
