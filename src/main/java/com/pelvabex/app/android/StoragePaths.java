/*
 * Builds external-storage paths from an app directory name into public static fields, which stay
 * null until init runs.
 */
package com.pelvabex.app.android;

public class StoragePaths {

    public static String appDirName;
    public static String baseDir;
    public static String downloadDir;
    public static String trashDirPath;
    public static String APP_DIR_NAME;
    public static String APP_DIR_PATH;
    
	public static void init(String appDir) {
		appDirName = appDir;
		baseDir = "/sdcard/" + appDirName;
		// For "Foo": baseDir is /sdcard/Foo and downloadDir is /sdcard/Foo/Downloaded Files.
		downloadDir = baseDir + "/Downloaded Files";
		trashDirPath = "/sdcard/Trash";
		APP_DIR_NAME = appDirName;
		APP_DIR_PATH = baseDir;
		String logDirectory = baseDir + "//logs";
		// The older code reads the same folders from Constants.
		Constants.initDynamicConstants(appDir);
	}
}
