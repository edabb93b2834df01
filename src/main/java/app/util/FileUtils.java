/*
 * Static file helpers. Copying, existence checks and folder creation forward to FileUtil and
 * DirUtil, while delete and the rename step of moveFile use java.io.File.
 */
package app.util;

import com.pelvabex.util.DirUtil;
import com.pelvabex.util.FileUtil;

public class FileUtils {
	/**
	 * Creates the folder and any missing parents.
	 */
	public static void ensureDirectory(String dir) {
		DirUtil.createDir(dir);
	}

	/**
	 * Copies the file src to dst; an existing dst is replaced only when overwrite is set.
	 * @return 0, or the error code of FileUtil.copyFile
	 */
	public static int copy(String src, String dst, boolean overwrite) {
		return FileUtil.copyFile(src, dst, overwrite);
	}

	public static boolean exists(String path) {
		return FileUtil.exists(path);
	}

	public static boolean delete(String path) {
		return new java.io.File(path).delete();
	}

	/**
	 * Moves the file src to dst.
	 * @return 0, 1 when the file could not be written, 2 when dst exists and overwrite is not set
	 */
	public static int moveFile(String src, String dst, boolean overwrite) {
		// Checked first because File.renameTo may replace an existing target on some platforms.
		if (!overwrite && exists(dst))
			return 2;
		if (new java.io.File(src).renameTo(new java.io.File(dst)))
			return 0;
		// Used when rename fails, for example across file systems: the file is copied, then the
		// source deleted. If the copy works but the delete fails, 1 is returned and both files
		// exist.
		return (copy(src, dst, overwrite) == 0 && delete(src)) ? 0 : 1;
	}
}
