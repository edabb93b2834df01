/*
 * Creates folders on the local file system and reports success as a boolean.
 */
package com.pelvabex.util;

import java.io.File;

public class DirUtil {
	/**
	 * Creates the folder and any missing parents; true when it exists afterwards.
	 */
	public static boolean createDir(String dir) {
		File f = new File(dir);
		// isDirectory is checked first because mkdirs returns false for a folder that already
		// exists.
		return f.isDirectory() || f.mkdirs();
	}

	/**
	 * Creates path (which may hold several levels) under the folder root; a path that already
	 * starts with root is taken as it is.
	 */
	public static boolean createDir(String root, String path) {
		// No separator is inserted, so root must end with one; for example, "/data/" and "a/b"
		// give "/data/a/b".
		return createDir(path.startsWith(root) ? path : root + path);
	}
}
