package com.pelvabex.app.android;

public class StoragePaths {

    public static String appDirName;
    public static String baseDir;
    public static String downloadDir;
    public static String trashDir;
    
	/**
	 * Must run before any of the paths are read, since they stay null until then. The trash
	 * directory sits outside the app directory.
	 */
	public static void init(String appDir) {
		appDirName = appDir;
		baseDir = "/sdcard/" + appDirName;
		downloadDir = baseDir + "/Downloaded Files";
		trashDir = "/sdcard/Trash";
		String logDirectory = baseDir + "//logs";
	}
}
