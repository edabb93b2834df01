/*
 * Creates FileCache instances by reflection from a class chosen at runtime. initClassName must run
 * first to load the class by name; createFileCache then builds a new instance with its no-argument
 * constructor, or logs the error and returns null if that fails.
 */
package com.pelvabex.net.storage;

import com.pelvabex.log.Logger;

public class FileCacheFactory {

	private static Logger _logger = Logger.getInstance();
	private static Class fileCacheClass;
	
	public static void initClassName(String className) throws ClassNotFoundException {
		fileCacheClass = Class.forName(className);
	}

	public static FileCache createFileCache() {
		FileCache fileCache;
		try {
			fileCache = (FileCache) fileCacheClass.newInstance();
		}
		catch (InstantiationException ie) {
			_logger.error("FileCache creation error.", ie);
			fileCache = null;
		}
		catch (IllegalAccessException iae) {
			_logger.error("FileCache creation error.", iae);
			fileCache = null;
		}
		return fileCache;
	}

}
