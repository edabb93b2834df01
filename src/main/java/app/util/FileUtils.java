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
}
