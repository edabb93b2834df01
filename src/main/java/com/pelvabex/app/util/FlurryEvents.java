/*
 * Holds the event name strings used across the app as public constants, grouped loosely by
 * feature: tab opens, first-run backup choices, sync intervals, file and folder actions, sharing,
 * contacts, settings toggles, upload progress, caching, size buckets, quick, multi-select and
 * bottom-bar actions. The class has no state or behaviour, and callers only read its static
 * fields. Each field is a compile-time constant, so its value is copied into calling classes when
 * they compile, and a changed string reaches them only after they are recompiled.
 */
package com.pelvabex.app.util;

public class FlurryEvents {

	/**
	 * Tab-open names: each value ends in "Tab" and differs from the plain-screen names further
	 * down, for example OpenSettingsTab here versus OpenSettings below, so the two are separate
	 * events.
	 */
	public static final String FLURRY_OPEN_CONTENT_TAB = "OpenContentTab";
	public static final String FLURRY_OPEN_FILES_TAB = "OpenFilesTab";
	public static final String FLURRY_OPEN_PHOTOS_TAB = "OpenPhotosTab";
	public static final String FLURRY_OPEN_SHARED_BY_ME_TAB = "OpenSharedByMeTab";
	public static final String FLURRY_OPEN_SHARED_WITH_ME_TAB = "OpenSharedWithMeTab";
	public static final String FLURRY_OPEN_SHAREDFOLDERS_TAB = "OpenSharedFoldersTab";
	public static final String FLURRY_OPEN_RECENT_ACTIVITY_TAB = "OpenRecentActivityTab";
	public static final String FLURRY_OPEN_CAMERA_TAB = "OpenCameraTab";
	public static final String FLURRY_OPEN_CONTACTS_TAB = "OpenContactsTab";
	public static final String FLURRY_OPEN_SETTINGS_TAB = "OpenSettingsTab";
	/**
	 * These five are declared final static rather than static final, and the modifier order makes
	 * no difference in Java. Their values use underscores after the AUPV_FTUE prefix, unlike the
	 * camel-case values elsewhere in the class.
	 */
	public final static String FLURRY_AUPV_FTUE_SCREEN = "AUPV_FTUE_Screen";
	public final static String FLURRY_AUPV_FTUE_PHOTOS_ON = "AUPV_FTUE_PhotosOn";
	public final static String FLURRY_AUPV_FTUE_VIDEOS_ON = "AUPV_FTUE_VideosOn";
	public final static String FLURRY_AUPV_FTUE_BACKUP_EXISTING_ON = "AUPV_FTUE_BackupExistingOn";
	public final static String FLURRY_AUPV_FTUE_WIFI_ONLY_NO = "AUPV_FTUE_WiFiOnlyNo";
	/**
	 * Two pairs naming a destination choice, a default target versus another location: one pair
	 * for photo and video backup, one for folder sync.
	 */
	public static final String FLURRY_PHOTO_VIDEO_BACKUP_TO_MOBILE_PHOTOS = "PhotoVideoBackuptoMobilePhotos";
	public static final String FLURRY_PHOTO_VIDEO_BACKUP_TO_OTHER_LOCATION = "PhotoVideoBackuptoOtherLocation";
	public static final String FLURRY_SYNC_TO_MY_SUGARSYNC_FOLDERS = "SyncToMySugarSyncFolders";
	public static final String FLURRY_SYNC_TO_OTHER_LOCATION = "SyncToOtherLocation";
	public static final String FLURRY_UNABLE_TO_CONNECT_SCREEN = "UnableToConnectScreen";
	
	/**
	 * Only the 15-minute value carries a unit suffix; the hour values hold bare numbers, so a
	 * reader of the raw string sees 1, 4, 8, 12 or 24 with no unit, and "Interval1" means one hour
	 * only through the constant it came from.
	 */
	public static final String FLURRY_INTERVAL_15_MIN = "Interval15Min";
	public static final String FLURRY_INTERVAL_1_HOUR = "Interval1";
	public static final String FLURRY_INTERVAL_4_HOURS = "Interval4";
	public static final String FLURRY_INTERVAL_8_HOURS = "Interval8";
	public static final String FLURRY_INTERVAL_12_HOURS = "Interval12";
	public static final String FLURRY_INTERVAL_24_HOURS = "Interval24";

	/**
	 * Open events carrying the _EVENT suffix; two of their values reappear under other constant
	 * names further down, so the emitted strings cannot tell those sources apart.
	 */
	public static final String FLURRY_OPEN_FOLDER_EVENT = "OpenFolder";
    /**
     * Same value as FLURRY_OPEN_DOC, so either constant yields "OpenDocument" and equals() on them
     * returns true.
     */
    public static final String FLURRY_OPEN_DOCUMENT_EVENT = "OpenDocument";
    public static final String FLURRY_OPEN_GALLERY_EVENT = "OpenPhotoGallery";
    /**
     * Same value as FLURRY_OPEN_PHOTO; both produce "OpenPhoto".
     */
    public static final String FLURRY_OPEN_PHOTO_EVENT = "OpenPhoto";
    public static final String FLURRY_TAKE_PHOTO_EVENT = "TakePhoto";
    public static final String FLURRY_OPEN_WEB_ARCHIVE_EVENT = "OpenWebArchive";
    public static final String FLURRY_OPEN_OWNED_BY_ME_EVENT = "OpenOwnedByMe";
    public static final String FLURRY_OPEN_RECENT_DOCS_EVENT = "OpenRecentDocs";
    public static final String FLURRY_OPEN_MAGIC_BRIEFCASE_EVENT = "OpenMagicBriefcase";
    public static final String FLURRY_OPEN_SHARED_FOLDERS_EVENT = "OpenSharedFolders";
    public static final String FLURRY_OPEN_WORKSPACE_EVENT = "OpenWorkspace";
    public static final String FLURRY_OPEN_SHARED_WITH_ME_EVENT = "OpenSharedWithMe";

    /**
     * Session events; the values do not follow the constant names word for word: LOGOUT becomes
     * "UserLogOut" and LOGIN becomes "UserLogIn".
     */
    public static final String FLURRY_LOGOUT_EVENT = "UserLogOut";
    public static final String FLURRY_QUIT_EVENT = "Quit";
    public static final String FLURRY_LOGIN_EVENT = "UserLogIn";

	public static final String FLURRY_CREATE_SUBFOLDER = "CreateSubfolder";
	public static final String FLURRY_DELETE_FILE_FOLDER = "DeleteFileFolder";
	public static final String FLURRY_SHARE_FOLDER = "ShareFolder";
	public static final String FLURRY_SHARE_FROM_NAVIGATION_MENU = "SharefromNavigationMenu";
	public static final String FLURRY_UNSYNC_FOLDER = "UnsyncFolder";
	public static final String FLURRY_UPLOAD_FAILED = "UploadFailed";
	public static final String FLURRY_COPY_LOG_FILE = "CopyLogFile";
	public static final String FLURRY_UPLOAD_EDITED_DOC = "UploadEditedDocument";
	/**
	 * Shares its value with FLURRY_OPEN_DOCUMENT_EVENT, so code comparing strings treats the two
	 * as one event.
	 */
	public static final String FLURRY_OPEN_DOC = "OpenDocument";
	public static final String FLURRY_OPEN_PHOTO = "OpenPhoto";
	public static final String FLURRY_OPEN_PHOTO_ALBUM = "OpenPhotoAlbum";
	public static final String FLURRY_OPEN_FILE = "OpenFile";

	/**
	 * OpenShortcuts and OpenShortcutsTab differ only by the "Tab" suffix, the same split as
	 * OpenSettings and OpenSettingsTab.
	 */
	public static final String FLURRY_OPEN_SHORTCUTS = "OpenShortcuts";
	public static final String FLURRY_OPEN_SHORTCUTS_TAB = "OpenShortcutsTab";
	public static final String FLURRY_OPEN_SYNCED_TAB = "OpenSyncedTab";
	public static final String FLURRY_OPEN_SETTINGS = "OpenSettings";
	public static final String FLURRY_SEARCH_FOCUS_FIELD = "SearchFocusField";
	public static final String FLURRY_SEARCH_EXECUTE = "SearchExecute";
	public static final String FLURRY_FILTER_BY_DEVICE = "FilterByDevice";
	public static final String FLURRY_SHORCUT_ADD = "ShortcutAdd";
	public static final String FLURRY_SHORTCUT_REMOVE = "ShortcutRemove";
	public static final String FLURRY_SHORTCUT_GO_TO = "ShortcutGoTo";
	public static final String FLURRY_SYNC_FOLDER_TO_DEVICE = "SyncFolderToDevice";
	public static final String FLURRY_SYNC_FILE_TO_DEVICE = "SyncFileToDevice";
	public static final String FLURRY_SYNC_FOLDER_TO_CLOUD = "SyncFolderToCloud";
	public static final String FLURRY_OPEN_OFFLINE_FOLDER = "OpenOfflineFolder";
	public static final String FLURRY_RESYNC_ALL = "ResyncAll";
	public static final String FLURRY_RESYNC_FOLDER = "ResyncFolder";
	public static final String FLURRY_SHARE_FOLDER_ERROR = "ShareFolderError";
	public static final String FLURRY_SHARE_FOLDER_PAGE_VIEW = "ShareFolderPageView";
	public static final String FLURRY_SHARE_FOLDER_VIEW_ONLY = "ShareFolderViewOnly";
	public static final String FLURRY_SHARE_FOLDER_ADD_EDIT = "ShareFolderAddEdit";
	public static final String FLURRY_SHARE_FOLDER_COPY_LINK = "SharFolderCopyLink";
	public static final String FLURRY_ADD_CONTACT = "AddContact";
	public static final String FLURRY_EDIT_CONTACT_DETAILS = "EditContactDetails";
	public static final String FLURRY_DELETE_CONTACT = "DeleteContact";
	public static final String FLURRY_VIEW_CONTACT_DETAILS = "ViewContactDetails";
	/**
	 * Accept and reject for an incoming shared folder, followed by that folder's notification on
	 * and off pair.
	 */
	public static final String FLURRY_SHARED_FOLDER_ACCEPTED = "SharedFolderAccepted";
	public static final String FLURRY_SHARED_FOLDER_REJECTED = "SharedFolderRejected";
	public static final String FLURRY_SHARED_FOLDER_NOTIFICATIONS_ON = "SharedFolderNotificationsOn";
	public static final String FLURRY_SHARED_FOLDER_NOTIFICATIONS_OFF = "SharedFolderNotificationsOff";
	/**
	 * Each setting toggle is split into separate On and Off constants rather than one name with a
	 * flag, so each state change maps to one distinct string.
	 */
	public static final String FLURRY_WIFI_ONLY_ON = "WifiOnlyOn";
	public static final String FLURRY_WIFI_ONLY_OFF = "WifiOnlyOff";
	public static final String FLURRY_EXTERNAL_POWER_ON = "ExternalPowerOn";
	public static final String FLURRY_EXTERNAL_POWER_OFF = "ExternalPowerOff";
	public static final String FLURRY_AUTOSYNC_FOLDERS_ON = "AutoSyncFoldersOn";
	public static final String FLURRY_AUTOSYNC_FOLDERS_OFF = "AutoSyncFoldersOff";
	public static final String FLURRY_AUTOSYNC_PHOTOS_ON = "AutoSyncPhotosOn";
	public static final String FLURRY_AUTOSYNC_PHOTOS_OFF = "AutoSyncPhotosOff";
	public static final String FLURRY_AUTOSYNC_VIDEOS_ON = "AutoSyncVideosOn";
	public static final String FLURRY_AUTOSYNC_VIDEOS_OFF = "AutoSyncVideosOff";
	public static final String FLURRY_RATE_THE_APP = "RatetheApp";
	public static final String FLURRY_REFERRAL_SENT = "ReferralSent";
	public static final String FLURRY_RENAME_DEVICE_OK = "RenameDeviceOK";
	public static final String FLURRY_RENAME_DEVICE_CANCEL = "RenameDeviceCancel";
	public static final String FLURRY_DETAILS_VIEW = "DetailsView";

	public static final String	FLURRY_SYNC_LARGE_BATCH = "SyncLargeBatch";


	public static final String FLURRY_HOME_SCREEN_SETTINGS = "HomeScreenSettings";
	public static final String FLURRY_SET_PIN = "SetPIN";
	public static final String FLURRY_RENAME_FILE_FOLDER = "RenameFileFolder";
	public static final String FLURRY_SHOW_MENU_OFF = "ShowMenuOff";
	public static final String FLURRY_SHOW_MENU_ON = "ShowMenuOn";
	public static final String FLURRY_CONN_FAILED_EVENT = "ConnectionFailed";
	public static final String FLURRY_DISABLE_PRIVATE_SHARING = "DisablePrivateSharing";
	public static final String FLURRY_DISABLE_PUBLIC_LINK = "DisablePublicLink";
	/**
	 * These values are shortened to ISR while the constant names spell the phrase out, so a search
	 * for the emitted string must use the short form.
	 */
	public static final String FLURRY_NOTIFY_INCOMING_SYNC_REQUESTS = "NotifyISR";
	public static final String FLURRY_PROCESS_INCOMING_SYNC_REQUEST = "ProcessISR";
	public static final String FLURRY_SEND_FILE_PAGE_VIEW = "SendFilePageView";
	public static final String FLURRY_SEND_FILE = "SendFile";
	public static final String FLURRY_SEND_FILE_ERROR = "SendFileError";
	/**
	 * Video and photo uploads each get four values: start, completed, a general error and a
	 * connection-failure error. The start values read "Start" even though the constant names say
	 * STARTED.
	 */
	public static final String FLURRY_UPLOAD_VIDEO_STARTED = "UploadVideoStart";
	public static final String FLURRY_UPLOAD_VIDEO_COMPLETED = "UploadVideoCompleted";
	public static final String FLURRY_UPLOAD_VIDEO_ERROR = "UploadVideoError";
	public static final String FLURRY_UPLOAD_VIDEO_ERROR_CONN_FAILED = "UploadVideoErrorConnectionFailed";
	public static final String FLURRY_UPLOAD_PHOTO_STARTED = "UploadPhotoStart";
	public static final String FLURRY_UPLOAD_PHOTO_COMPLETED = "UploadPhotoCompleted";
	public static final String FLURRY_UPLOAD_PHOTO_ERROR = "UploadPhotoError";
	public static final String FLURRY_UPLOAD_PHOTO_ERROR_CONN_FAILED = "UploadPhotoErrorConnectionFailed";
	/**
	 * Membership and permission changes on a share; the two permission values mirror the
	 * ShareFolderViewOnly and ShareFolderAddEdit pair above under a different prefix.
	 */
	public static final String FLURRY_REMOVE_MEMBER = "RemoveMember";
	public static final String FLURRY_CHANGE_PERMISSION_VIEW_ONLY = "ChangePermissionViewOnly";
	public static final String FLURRY_CHANGE_PERMISSION_ADD_EDIT = "ChangePermissionAddEdit";
	public static final String FLURRY_SHARE_ALBUM_PAGE_VIEW = "ShareAlbumPageView";
	public static final String FLURRY_SHARE_ALBUM_ERROR = "ShareAlbumError";
	public static final String FLURRY_SHARE_ALBUM = "ShareAlbum";

    /**
     * Three steps of a game sequence: started, one step completed, and the whole game completed.
     */
    public static final String FLURRY_GAME_STARTED = "GameStarted";
    public static final String FLURRY_GAME_STEP_COMPLETE = "GameStepComplete";
    public static final String FLURRY_GAME_COMPLETE = "GameComplete";

    public static final String FLURRY_DIRECT_INTERNET_CONNECTION_USED = "UseDirectConnection";

    // flurry events for file caching
    public static final String FLURRY_FILE_CACHE_HIT = "FileCacheHit";
    public static final String FLURRY_FILE_DOWNLOAD_FAILED = "FileDownloadFailed";
    public static final String FLURRY_CLEAR_CACHE = "ClearCache";

    /**
     * Size-bucket labels. The first and last name single thresholds (5MB and 100MB), and the
     * middle four name the ranges 5-10, 10-20, 20-50 and 50-100 MB, with the hyphens part of the
     * values. Nothing here maps a byte count to a label.
     */
    public static final String FLURRY_UPLOADED_EXPORT_CHANGE_5MB = "UploadedExportChange5MB";
    public static final String FLURRY_UPLOADED_EXPORT_CHANGE_5_10MB = "UploadedExportChange5-10MB";
    public static final String FLURRY_UPLOADED_EXPORT_CHANGE_10_20MB = "UploadedExportChange10-20MB";
    public static final String FLURRY_UPLOADED_EXPORT_CHANGE_20_50MB = "UploadedExportChange20-50MB";
    public static final String FLURRY_UPLOADED_EXPORT_CHANGE_50_100MB = "UploadedExportChange50-100MB";
    public static final String FLURRY_UPLOADED_EXPORT_CHANGE_100MB = "UploadedExportChange100MB";

    public static final String FLURRY_HI_RES_PHOTO = "HighResPhoto";

    public static final String FLURRY_OPEN_HELP = "OpenHelp";

    /**
     * Roaming toggle, following the same On and Off pairing as the other settings.
     */
    public static final String FLURRY_ROAMING_ON = "RoamingOn";
    public static final String FLURRY_ROAMING_OFF = "RoamingOff";

    public static final String FLURRY_UPLOAD_FILES_AND_FOLDERS = "UploadFilesandFolders";
    public static final String FLURRY_UPLOAD_LOCAL_FILE = "UploadLocalFile";
    public static final String FLURRY_100MB_VIDEO_UPLOADED = "Upload100MBVideo";

    public static final String FLURRY_UPLOAD_PHOTOS_AND_VIDEOS = "UploadPhotosandVideos";

    public static final String FLURRY_SEND_FILE_COPY_LINK = "SendFileCopyLink";
    public static final String FLURRY_SHARED_FOLDER_NOTIFICATION_DELIVERED = "SharedFolderNotificationDelivered";

    /**
     * Media actions: record, stream video or audio, and view a photo or video. ViewPhoto is a
     * different value from OpenPhoto above.
     */
    public static final String FLURRY_RECORD_VIDEO = "RecordVideo";
    public static final String FLURRY_STREAM_VIDEO = "StreamVideo";
    public static final String FLURRY_STREAM_AUDIO = "StreamAudio";
    public static final String FLURRY_VIEW_PHOTO = "ViewPhoto";
    public static final String FLURRY_VIEW_VIDEO = "ViewVideo";

    /**
     * QuickActions alone is the umbrella name, and each suffixed value names one action. This set
     * has Export and Info, which the MultiSelect group below lacks.
     */
    public static final String FLURRY_QUICK_ACTIONS = "QuickActions";
    public static final String FLURRY_QUICK_ACTIONS_MOVE = "QuickActionsMove";
    public static final String FLURRY_QUICK_ACTIONS_COPY = "QuickActionsCopy";
    public static final String FLURRY_QUICK_ACTIONS_DELETE = "QuickActionsDelete";
    public static final String FLURRY_QUICK_ACTIONS_SYNC = "QuickActionsSync";
    public static final String FLURRY_QUICK_ACTIONS_SHARE = "QuickActionsShare";
    public static final String FLURRY_QUICK_ACTIONS_EXPORT = "QuickActionsExport";
    public static final String FLURRY_QUICK_ACTIONS_SHORTCUT = "QuickActionsShortcut";
    public static final String FLURRY_QUICK_ACTIONS_INFO = "QuickActionsInfo";

    /**
     * MultiSelect mirrors the quick-action names only for move, copy, delete, sync, share and
     * shortcut.
     */
    public static final String FLURRY_MULTI_SELECT = "MultiSelect";
    public static final String FLURRY_MULTI_SELECT_MOVE = "MultiSelectMove";
    public static final String FLURRY_MULTI_SELECT_COPY = "MultiSelectCopy";
    public static final String FLURRY_MULTI_SELECT_DELETE = "MultiSelectDelete";
    public static final String FLURRY_MULTI_SELECT_SYNC = "MultiSelectSync";
    public static final String FLURRY_MULTI_SELECT_SHARE = "MultiSelectShare";
    public static final String FLURRY_MULTI_SELECT_SHORTCUT = "MultiSelectShortcut";

    /**
     * Four bottom-bar actions: new, upload, select and sort.
     */
    public static final String FLURRY_BOTTOM_BAR_ACTION_NEW = "BottomBarActionNew";
    public static final String FLURRY_BOTTOM_BAR_ACTION_UPLOAD = "BottomBarActionUpload";
    public static final String FLURRY_BOTTOM_BAR_ACTION_SELECT = "BottomBarActionSelect";
    public static final String FLURRY_BOTTOM_BAR_ACTION_SORT = "BottomBarActionSort";

    /**
     * The value "ContactPickerLaunched" adds a word the constant name leaves out.
     */
    public static final String FLURRY_CONTACT_PICKER = "ContactPickerLaunched";

    public static final String FLURRY_CREATE_ROOT_FOLDER = "CreateRootFolder";

    /**
     * Private so no instance can be created; every member is static.
     */
    private FlurryEvents() {}
}
