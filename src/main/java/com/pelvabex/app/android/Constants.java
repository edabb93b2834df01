/*
 * Holds the app-wide constants: storage paths, local broadcast message codes, intent extra keys
 * and action strings, navigation mode ids and reference screen sizes. Most values are compile-time
 * constants. The storage directory fields at the top are the exception: they stay null until
 * initDynamicConstants builds them from one folder name joined to SD_DIR. Code that reads those
 * directories therefore depends on that method having run first.
 */
package com.pelvabex.app.android;

import android.graphics.Point;

public class Constants {	
	//===============dynamic configuration of constants
	public static String DOWNLOADED_FILES_DIR;
	public static String LOG_SD_DIR;
	public static String OFFLINE_CACHE_DIR;
	public static String SAVED_SUGARSYNC_FOLDERS;
	public static String TRASH_DIR;
	
	/**
	 * The private constructor blocks instantiation, since every member is static.
	 */
	private Constants() {}
	
	/**
	 * Builds the directory paths from the given folder name. SD_DIR already ends in a slash, so
	 * the name is appended with no separator. For example, ".cache" gives OFFLINE_CACHE_DIR
	 * "/sdcard/.cache" and DOWNLOADED_FILES_DIR "/sdcard/.cache/Downloaded Files". TRASH_DIR
	 * ignores the argument and is always "/sdcard/Trash".
	 */
	public static void initDynamicConstants(String offlineCacheFolder)
	{	
		Constants.SAVED_SUGARSYNC_FOLDERS = offlineCacheFolder;
		// OFFLINE_CACHE_DIR must be assigned before the two lines that read it below. Moving it
		// later would build both of those paths from null.
		OFFLINE_CACHE_DIR = SD_DIR + Constants.SAVED_SUGARSYNC_FOLDERS;
		DOWNLOADED_FILES_DIR = OFFLINE_CACHE_DIR + "/Downloaded Files";
		TRASH_DIR = Constants.SD_DIR + Constants.TRASH_DIR_NAME;
		LOG_SD_DIR = OFFLINE_CACHE_DIR + "/" + Constants.SDCARD_LOG_PATH;
	}
	//===============end of dynamic configuration
	
	//===============local broadcasting intent messages
	public static final int QUIT_CODE = 4;
	/**
	 * Each message code is distinct, so a receiver can switch on it. The codes run from 2 to 10,
	 * and 1 is not assigned.
	 */
	public static final int LOGOUT_CODE = 2;
	public static final int LOGOUT_AT_ONCE_CODE = 3;
	public static final int LOGIN_CODE = 6;
	public static final int NOOP_CODE = 7;
	public static final int LOGGED_IN_CODE = 8;
	public static final int SIGNUP_FAIL_CODE = 10;
	public static final int CLOSE_CODE = 5;
	public static final int SIGNUP_SUCCESS_CODE = 9;

	/**
	 * These local keys use a short "local." prefix, unlike the package-namespaced extras below.
	 */
	public static final String ACTION_LOCAL_PING = "local.action.ping";
	
	public static final String INTENT_PARAM_LOCAL_USER_ID = "local.param.user_id";

	//===============intent params and actions
	public static final String INTENT_PARAM_MSG = "com.sugarsync.sugarsync.intentparams.msg";
	
	public static final String INTENT_PARAM_ROOTVIEW = "com.sugarsync.sugarsync.intentparams.rootview";
	public static final String INTENT_PARAM_EMAIL = "com.sugarsync.sugarsync.intentparams.email";
	public static final String INTENT_PARAM_LOGIN_ERROR_CODE = "com.sugarsync.sugarsync.intentparams.login_error_code";
	public static final String INTENT_PARAM_SYNC_REQUEST_IDS = "com.sugarsync.sugarsync.intentparams.sync_request_ids";
	public static final String INTENT_PARAM_SYNC_REQUEST_NAMES = "com.sugarsync.sugarsync.intentparams.sync_request_names";
	public static final String INTENT_PARAM_SYNC_REQUEST_FLAGS = "com.sugarsync.sugarsync.intentparams.sync_request_flag";
	public static final String INTENT_PARAM_THIRD_PARTY_LAUNCH = "com.sugarsync.sugarsync.intentparams.third_party";
	public static final String INTENT_PARAM_THIRD_PARTY_NAME = "com.sugarsync.sugarsync.intentparams.third_party_name";
	
	public static final String INTENT_PARAM_DEMO_LOGIN = "com.sugarsync.sugarsync.intentparams.demo_login";
	public static final String INTENT_PARAM_LOCAL_FILE_LIST = "com.sugarsync.sugarsync.intentparams.local_file_set";
	
	public static final String INTENT_PARAM_IMAGE_COUNT = "com.sugarsync.sugarsync.intentparams.image_count";
	public static final String INTENT_PARAM_TARGET_FOLDER = "com.sugarsync.sugarsync.intentparams.target_folder";
	public static final String INTENT_PARAM_IMGS_ARRAY = "com.sugarsync.sugarsync.intentparams.images_array";
	public static final String INTENT_PARAM_FROM_INTERNAL_CAMERA = "com.sugarsync.sugarsync.intentparams.from_internal_camera";
	public static final String INTENT_PARAM_LOCAL_FILE = "com.sugarsync.sugarsync.intentparams.local_file";
	public static final String INTENT_PARAM_SHOW_NAVIGATION = "com.sugarsync.sugarsync.intentparams.show_navigation";
	public static final String INTENT_PARAM_WORK_MODE = "com.sugarsync.sugarsync.intentparams.work_mode";
	public static final String INTENT_PARAM_INVOKED_FOR_AUTO_SYNC = "com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync";
	public static final String INTENT_PARAM_PENDING_PHOTOS_COUNT = "com.sugarsync.sugarsync.intentparams.pending_photos_count";
	public static final String INTENT_PARAM_AUTOSYNC_TIPS_MODE = "com.sugarsync.sugarsync.intentparams.autosync_tips_mode";
	public static final String INTENT_PARAM_DETAILS = "com.sugarsync.sugarsync.intentparams.details";
	public static final String INTENT_PARAM_FORCE_MANAGE_QUERY = "com.sugarsync.sugarsync.intentparams.manage_handler";
	public static final String INTENT_PARAM_TITLE = "com.sugarsync.sugarsync.intentparams.title";
	public static final String INTENT_PARAM_SYNC_SUCCESS_LIST = "com.sugarsync.sugarsync.intentparams.sync_success_list";
	public static final String INTENT_PARAM_SYNC_FAIL_LIST = "com.sugarsync.sugarsync.intentparams.sync_fail_list";
	public static final String INTENT_PARAM_NEW_NATIVE_PHOTOS_COUNT = "com.sugarsync.sugarsync.intentparams.native_photos_count";
	public static final String INTENT_PARAM_UPLOAD_PHOTOS_MODE = "com.sugarsync.sugarsync.intentparams.upload_photos_mode";
	public static final String INTENT_PARAM_OPEN_IN_PACKAGE = "com.sugarsync.sugarsync.intentparams.open_in_package";
	public static final String INTENT_PARAM_STORED_PATHS = "com.sugarsync.sugarsync.intentparams.stored_paths";
	
	public static final String BBSS_SIGNUP_URL = "https://www.signup-service.example/ss/mobilesignup.do";

	public static final String ACTION_SHOW_SYNC_RESULTS = "com.sugarsync.sugarsync.SHOW_SYNC_RESULTS";
	public static final String ACTION_SHOW_SYNC_REQUEST_ALERT = "com.sugarsync.sugarsync.SHOW_SYNC_REQUEST_ALERT";
	public static final String ACTION_FILE_TRANSFER_STATUS = "com.sugarsync.sugarsync.FILE_TRANSFER_STATUS";
	public static final String ACTION_SHOW_PHOTO_UPLOAD_RESULTS = "com.sugarsync.sugarsync.SHOW_PHOTO_UPLOAD_RESULTS";
	public static final String INTENT_ACTION_SPLASH_SIMPLE_LOGIN = "com.sugarsync.sugarsync.intentaction.splash_simple_login";
	public static final String ACTION_FILE_TRANSFER_STATUS_FILES = "com.sugarsync.sugarsync.FILE_TRANSFER_STATUS_FILES";
	public static final String ACTION_FILE_TRANSFER_STATUS_CONTENT = "com.sugarsync.sugarsync.FILE_TRANSFER_STATUS_CONTENT";

	public static final String SDCARD_LOG_PATH = "/logs";
	public static final String SD_DIR = "/sdcard/";
	/**
	 * SD_DIR ends in a slash, so appending a dot-prefixed name gives a hidden folder directly
	 * under /sdcard.
	 */
	public static final String SUGARSYNC_ROOT_SD_CARD_PATH = SD_DIR + ".sugarsync";
	public static final String OLD_SUGARSYNC_ROOT_SD_CARD_PATH = SD_DIR + "sugarsync_tmp";
	public static final String SUGARSYNC_CAMERA_PHOTO_DIR = SUGARSYNC_ROOT_SD_CARD_PATH + "/camera";
	/**
	 * This path is relative and ends in a slash, so callers must prepend a base directory and can
	 * append a file name directly.
	 */
	public static final String UPLOAD_QUEUE_DIR = "upload/";
	public static final String DCIM_FOLDER = "/dcim/";
	
	public static final String RECORD_FILE_SUFFIX = ".rec";
	
	public static final String TRASH_DIR_NAME = "Trash";
	
	/**
	 * CrashLogManager builds its log path from its own literal under this same directory rather
	 * than from this constant. Changing one does not change the other.
	 */
	public static final String CRASH_LOG_SD_DIR = "/logs/crash";

	public static final String BUILD_TYPE_FILE_NAME = "build.properties";
	public static final String BUILD_OS_TYPE_KEY = "type";

	/**
	 * Navigation ids are compared by value, and 2 is not assigned.
	 */
	public static final int BACKUP_TARGET_NAVIGATION  = 1;
	public static final int ALBUM_LIST_NAVIGATION = 3;
	public static final int FOLDER_LIST_NAVIGATION = 4;
	public static final int SYNCED_NAVIGATION = 5;
	public static final int RECENT_ACTIVITIES_NAVIGATION = 6;

	/**
	 * A Point stores x as the width and y as the height, so 320 by 480 is portrait and
	 * MID_SCREEN_SIZE is landscape. Point fields are public and mutable, so treat these shared
	 * instances as read-only.
	 */
	public static final Point G1_SCREEN_SIZE = new Point(320, 480);
    public static final Point MID_SCREEN_SIZE = new Point(800, 480);
	public static final Point DROID_SCREEN_SIZE = new Point(480, 854);
    public static final Point NEXUS1_SCREEN_SIZE = new Point(480, 800);
    
    /**
     * This equals the portrait width of DROID_SCREEN_SIZE and NEXUS1_SCREEN_SIZE.
     */
    public static final int HIGH_RES_SCREEN_WIDTH = 480;

	public static final int NEW_PHOTOS_MODE = 1;
}
