/*
 * Base for a disk cache that maps a url and key to a file name under path, writes each download to
 * a ".partial" file and renames it to its final name when the stream is closed. Total bytes are
 * kept in currentSize, and each complete file's last-modified time is kept in fileTimeMap, keyed
 * by file name. getWriteIOS records each stream's File in streamConnectionMap so that
 * closeWriteIOS can find, rename and measure it. After every completed write, ensureSpace evicts
 * the oldest files until currentSize fits maxSize. Opening the cache is left to subclasses.
 */
package com.pelvabex.net.storage;

import com.pelvabex.framework.File;
import com.pelvabex.framework.FileFactory;
import com.pelvabex.framework.MD5Digest;
import com.pelvabex.framework.MD5DigestFactory;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.log.Logger;
import com.pelvabex.util.ByteUtil;
import com.pelvabex.util.DirUtil;
import com.pelvabex.util.FileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

abstract public class FileCacheImplBase implements FileCache {
	
	/**
	 * Prefix joined to every cache file name by plain concatenation; no separator is inserted
	 * between them.
	 */
	protected String path;
	/**
	 * Running byte total of tracked files; changed only through changeCurrentSize, where negative
	 * values subtract.
	 */
	protected long currentSize;
	protected long maxSize;
	
	/**
	 * Maps each OutputStream handed out by getWriteIOS to its File; the entry is removed in
	 * closeWriteIOS.
	 */
	protected Hashtable streamConnectionMap = new Hashtable();
	/**
	 * File name without path mapped to a Long last-modified time; only files listed here can be
	 * evicted.
	 */
	protected Hashtable fileTimeMap = new Hashtable();

	protected static final String PARTIAL_FILE_SUFFIX = ".partial";

	protected static Logger _logger = Logger.getInstance();

	
	/**
	 * Counts an existing file, given relative to path, toward currentSize and registers its time
	 * so it can be evicted later; read errors are logged, not thrown.
	 */
	protected void processFile(String name) throws IOException {
		// compute cache size and last modified date
		File fc = FileFactory.createFile();
		fc.open(path + name);
		if (fc != null) {
			try {
				changeCurrentSize(fc.fileSize());
				
				fileTimeMap.put(name, new Long(fc.lastModified()));
			}
			catch (IOException ioe) {
				_logger.error("Unable to read file info: " + path + name, ioe);
			}
			finally {
				try {
					fc.close();
				}
				catch (IOException ioe) {
					_logger.error("Unable to close file connection: " + path + name, ioe);
				}
			}
		}
	}

	/**
	 * Synchronized because += is a read-modify-write and sizes are added and subtracted from
	 * several methods.
	 */
	protected synchronized void changeCurrentSize(long size) {
		currentSize += size;
	}
	
	/* (non-Javadoc)
	 * @see com.pelvabex.net.storage.FileCache#removeFileFromCache(java.lang.String)
	 */
	public void removeFileFromCache(String url) throws IOException {
		File fc = FileFactory.createFile();
		// Only the last path segment is kept, e.g. "dir/abc-key" becomes "abc-key", which must
		// equal the fileTimeMap key for that entry to be dropped.
		int pos = url.lastIndexOf('/');
		if (pos != -1) {
			url = url.substring(pos + 1);
		}
		fc.open(path + url);
		
		if (fc != null) {
			try {
				// The size is read before deleting so the same amount can be subtracted
				// afterwards.
				long size = fc.fileSize();
				fc.delete();
				changeCurrentSize(-size);
				fileTimeMap.remove(url);
			}
			catch (IOException ioe) {
				_logger.error("Unable to read file info: " + path + url, ioe);
			}
			finally {
				try {
					fc.close();
				}
				catch (IOException ioe) {
					_logger.error("Unable to close file connection: " + path + url, ioe);
				}
			}
		}
	}
	
	protected void ensureSpace() {
		// Stops once the map is empty even if currentSize still exceeds maxSize, for example when
		// bytes belong to files never registered in fileTimeMap.
		while (fileTimeMap.size() > 0 && currentSize > maxSize) {
			removeOldestFile();
		}
	}
	
	protected void removeOldestFile() {
		// Linear scan for the smallest time; on ties the first name seen in enumeration order
		// wins.
		long oldestFileTime = Long.MAX_VALUE;
		String oldestFileName = null;
		for (Enumeration e = fileTimeMap.keys(); e.hasMoreElements(); ) {
			String filename = (String) e.nextElement();
			long t = ((Long) fileTimeMap.get(filename)).longValue();
			if (t < oldestFileTime) {
				oldestFileTime = t;
				oldestFileName = filename;
			}
		}
		
		if (oldestFileName != null) {
			File file = null;
			try {
				file = FileFactory.createFile();
				file.open(path + oldestFileName);
				// The entry is removed before the size is read and the file deleted, so the map
				// shrinks even if those steps throw and ensureSpace's loop still ends; in that
				// case currentSize is not reduced.
				fileTimeMap.remove(oldestFileName);
				long fileSize = file.fileSize();
				file.delete();
				changeCurrentSize(-fileSize);
			}
			catch (IOException ioe) {
				_logger.error("Error deleting file: " + path + oldestFileName, ioe);
			}
			finally {
				if (file != null) {
					try {
						file.close();
					}
					catch (IOException ioe) {
						_logger.error("Error closing file connection: " + path + oldestFileName, ioe);
					}
				}
			}
		}
	}

	public String getCachedPartialFilePath(String url, String groupId) {
		String filename;
		String physicalFilename = getPhysicalFilename(url, groupId);
		
		try {
			File fc = FileFactory.createFile();
			filename = physicalFilename + PARTIAL_FILE_SUFFIX;
			fc.open(filename, 1);
			if (!fc.exists()) {
				filename = null;
			}
		}
		catch (IOException ioe) {
			_logger.error("Unable to create file: " + physicalFilename + PARTIAL_FILE_SUFFIX, ioe);
			filename = null;
		}

		return filename;
	}

	public String getCachedFilePath(String url, String groupId) {
		String filename;
		filename = getPhysicalFilename(url, groupId);
		
		if (filename == null || !exists(filename)) {
			_logger.debug("File (" + url + ", " + groupId +") not found in cache");
			filename = null;
		}
		
		return filename;
	}
	
	public OutputStream getWriteIOS(String url, String groupId) {
		String filename;
		filename = getPhysicalFilename(url, groupId);
				
		OutputStream os = null;
		try {
			File fc = FileFactory.createFile();
			fc.open(filename + PARTIAL_FILE_SUFFIX, 1);
			// An existing partial file is reused rather than recreated.
			if (!fc.exists()) {
				fc.create();
			}
			os = fc.openOutputStream(true);
			// The mapping stays until the stream is passed to closeWriteIOS.
			streamConnectionMap.put(os, fc);
		}
		catch (IOException ioe) {
			_logger.error("Unable to create file: " + filename + PARTIAL_FILE_SUFFIX, ioe);
		}
		
		return os;
	}
	
	/**
	 * Returns false when the file cannot be opened as well as when it is absent.
	 */
	protected static boolean exists(String path) {
		boolean ret = false;
		File file = null;
		try {
			file = FileFactory.createFile();
			file.open(path);
			ret = file.exists();
		}
		catch (IOException ioe) {
			_logger.error("Unable to open file connection: " + path, ioe);
		}
		finally {
			try {
				if (file != null) file.close();
			}
			catch(Exception e) {
				_logger.error("Unable to close file connection: " + path, e);
			}
		}
		
		return ret;
	}
	
	protected boolean createCacheDirectory(String path) {
		return DirUtil.createDir(PlatformUtilFactory.getPlatformUtil().getFileCacheRootFolder(), path);
	}

	/**
	 * os must be a stream from getWriteIOS that has not yet been closed here, since its File is
	 * looked up in streamConnectionMap.
	 */
	public String closeWriteIOS(OutputStream os) {
		File fc = (File) streamConnectionMap.get(os);
		String filename = fc.getURL();
		try {
			os.close();
		}
		catch (IOException ioe) {
			_logger.error("Unable to close file: " + filename, ioe);
		}
		if (filename.endsWith(PARTIAL_FILE_SUFFIX)) {
			String fname = fc.getName();
			// Strips the suffix, e.g. "abc-key.partial" becomes "abc-key".
			fname = fname.substring(0, fname.length() - PARTIAL_FILE_SUFFIX.length());
			File fcOld = null;
			try {
				fcOld = FileFactory.createFile();
				fcOld.open(fc.getPath() + fname, 1);
				// An older complete copy is deleted and its size subtracted before the rename, so
				// its bytes are not counted twice.
				if (fcOld.exists()) {
					long oldSize = fcOld.fileSize();
					fcOld.delete();
					changeCurrentSize(-oldSize);
				}
				fc.rename(fname);
				// filename becomes the complete path only when the rename succeeds; otherwise it
				// keeps the partial path.
				filename = fc.getPath() + fname;
			}
			catch (IOException ioe) {
				_logger.error("Unable to rename partial file: " + filename, ioe);
			}
			finally {
				if (fcOld != null) {
					try {
						fcOld.close();
					}
					catch (IOException ioe) {
						_logger.error("Unable to close file", ioe);
					}
				}
			}
		}
		else {
			_logger.error("Invalid partial file name: " + filename);
		}
		
		if (fc != null) {
			try {
				// The finished file is counted and timed here. ensureSpace below may then evict
				// older files, and may evict this file too if it is the oldest entry left while
				// the cache is still over maxSize.
				changeCurrentSize(fc.fileSize());
				
				fileTimeMap.put(fc.getName(), new Long(fc.lastModified()));
				fc.close();
			}
			catch (IOException ioe) {
				_logger.error("Unable to close file: " + filename, ioe);
			}
		}
		
		streamConnectionMap.remove(os);
		ensureSpace();
		return filename;
	}
	
	/**
	 * Three forms are possible. A valid key of at most 209 characters (209 + 32 + 8 < 250) gives
	 * path + 32-hex MD5 of the url + "-" + key, e.g. "<md5>-photo.jpg". A longer valid key gives
	 * "s" + ByteUtil.getHexString of the url bytes with 100. A key with invalid characters gives
	 * "t" + MD5 + the encoded extension. If no digest is available, the MD5 part is empty.
	 */
	protected String getPhysicalFilename(String fileUrl, String fileKey){
		int index;

		if ( !FileUtil.nameContainsInvalidCharacters(fileKey) ) {
			// 32 is the length of the hex MD5 prefix
			if ( fileKey.length() + 32 + PARTIAL_FILE_SUFFIX.length() < 250 ){
				final MD5Digest md = MD5DigestFactory.createDigest();
				String sid = "";
				if (md != null) {
					md.update(fileUrl.getBytes());
					sid = ByteUtil.getHexString(md.getDigest());
				}

				return path + sid + "-" + fileKey;
			}
			return path + "s" + ByteUtil.getHexString(fileUrl.getBytes(), 100);
		} 
		else {
			index = fileKey.lastIndexOf('.');
			String ext = null;
			// The extension is kept only if the last dot is within the final four characters, e.g.
			// "a:b.png" has length 7 and the dot at 3, so 7 - 3 = 4 keeps ".png", while ".jpeg"
			// would be dropped.
			if ((index != -1) && (fileKey.length() - index <= 4)) {
				ext = fileKey.substring(index);
			}

			final MD5Digest md = MD5DigestFactory.createDigest();
			String sid = "";
			if (md != null) {
				md.update(fileUrl.getBytes());
				sid = ByteUtil.getHexString(md.getDigest());
			}

			return path + "t" + sid + (ext != null ? FileUtil.encodeNameWithInvalidCharacters(ext) : "");
		}
	}

	
	/* (non-Javadoc)
	 * @see com.pelvabex.net.storage.FileCache#getFileUrl(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String getFileUrl(String fileUrl, String fileKey, String transform) {
		// Plain concatenation, e.g. ("/docs/", "a.txt", "w=10") gives "/docs/a.txt?w=10"; no
		// separator is added and "?" is always appended.
		return fileUrl + fileKey + "?" + transform;
	}

	/**
	 * Reverses getPhysicalFilename for its usual form: "<32 hex MD5>-<key>" directly under path
	 * gives the key.
	 */
	public String lookupName(String filePath) {
		if (!filePath.startsWith(path)) {
			return null;
		}
		String name = filePath.substring(path.length());
		// Requires the first hyphen to sit exactly at index 32, so the "s" and "t" forms, and
		// names built without a digest, return null.
		return (name.indexOf('-') == 32) ? name.substring(33) : null;
	}

}
