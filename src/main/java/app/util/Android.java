/*
 * Static forwarders to FileUtil for name checks, name encoding and copying; each method returns
 * FileUtil's result unchanged.
 */
package app.util;

import com.pelvabex.util.FileUtil;

/**
 * File name and copy helpers of the Android platform.
 */
public class Android {
	public static boolean isInvalidFileName(String name) {
		return FileUtil.nameContainsInvalidCharacters(name);
	}

	/**
	 * Replaces the characters a local file name may not hold, see FileUtil.encodeNameWithInvalidCharacters.
	 */
	public static String fixPathName(String name) {
		return FileUtil.encodeNameWithInvalidCharacters(name);
	}

	/**
	 * @return 0, or the error code of FileUtil.copyFile
	 */
	public static int copyFile(String src, String dst, boolean overwrite) {
		return FileUtil.copyFile(src, dst, overwrite);
	}
}
