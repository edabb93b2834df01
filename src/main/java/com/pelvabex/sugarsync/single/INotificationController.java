package com.pelvabex.sugarsync.single;

import com.pelvabex.app.recordwrapper.BBShareRequest;

import java.util.ArrayList;
import java.util.Set;

public interface INotificationController {

	/**
	 * Fixed notification IDs; each must stay unique so one notification does not replace another.
	 */
	public static int NEW_PHOTO_NOTIFICATION_ID = 107;
	public static int SYNC_LARGE_BATCH_ID      = 108;
    public static int INCOMING_SYNC_REQUEST_ID      = 109;
	public static int ONGOING_NOTIFICATION_FILE_ID  = 100;
	public static int ONGOING_NOTIFICATION_MEDIA_ID = 101;
	public static int RESULT_NOTIFICATION_FILE_ID   = 102;
	public static int RESULT_NOTIFICATION_MEDIA_ID  = 103;
	public static int UPLOAD_NOTIFICATION_ID        = 104;
	public static int PLAY_NOTIFICATION_ID			= 105;
	public static int EXPORT_CACHE_UPLOAD_NOTIFICATION_ID = 110;
	/**
	 * Shared folder notifications take IDs from this range, kept clear of the fixed IDs above.
	 */
	public static int MIN_SHARED_FOLDER_NOTIFICATION_ID = 1000;
	public static int MAX_SHARED_FOLDER_NOTIFICATION_ID = 2000;
	/**
	 * Values passed to setSyncState.
	 */
	public static int CHANGED_SYNC_STATE  = 0;
	public static int NOTIFIED_SYNC_STATE = 1;
	/**
	 * Values for the mediaType parameter of notifyNewPhotos.
	 */
	public static int PHOTO_MEDIA_TYPE    = 0;
	public static int VIDEO_MEDIA_TYPE    = 1;

	/******************* File Download **************************************************/

	/**
	 * Notifies user when file Backup is ongoing.
	 * @param total
	 * @param done
	 * @param errors
	 * @param isUpload
	 */
	public void notifyBackupOngoing(boolean isUpload, int total, int done, int errors);

	/**
	 * Notifies user when file download is completed.
	 * @param isSyncOn
	 * @param downloaded
	 * @param downloadedNames
	 * @param failed
	 */
	public void notifyBackupResult(boolean isSyncOn, int failed, ArrayList<String> downloaded, ArrayList<String> downloadedNames);

	/******************** File Upload **************************************************/

	/**
	 * Notifies user when uploading a file.
	 * @param total
	 * @param done
	 */
	public void notifyFileOngoing(int total, int done);

	/**
	 * Notifies user when file upload is completed.
	 * @param isSyncOn
	 * @param uploadedNames
	 * @param notuploadedNames
	 */
	public void notifyFileResult(boolean isSyncOn, ArrayList<String> uploadedNames, ArrayList<String> notuploadedNames);

	/**
	 * Notifies user about the upload of one file of overallFiles.
	 */
	public void notifyFileUpload(boolean complete, int index, int overallFiles);

	/********************* Share List Folder **************************/

	public void notifyNewSharedFolder(BBShareRequest sharedFolder);
	/**
	 * Cancels the new-shared-folder notifications of folders that are no longer shared.
	 */
	public void updatesComplete();
	/**
	 * Shows or resets the notification for sync requests from the named devices.
	 */
	public void notifyIncomingSyncRequest(boolean resetNotification, Set<String> deviceNames);

	/************************ Sync(Magic Briefcase) **********************************/

	/**
	 * Sends notification when other device starts uploading files in Magic briefcase.
	 */
	public void notifySyncOngoing();

	/**
	 * Sends notification when sync completed.
	 * @param silent
	 */
	public void notifySyncResult(boolean silent);


	/**
	 * Notifies users when large batch of files uploaded
	 */
	public void notifySyncLargeButch(boolean  silent);
	// Stop all progress notifications
	public void notifyStopOngoing();

	/**
	 * Play incoming recording notification.
	 * @param data
	 */
	public void notifyPlayAudio(String data);

    /**
     * Send notification about new photo
     * @param resetNotification need of set new notification or no
     * @param length media list size
     */
    void notifyNewPhotos(boolean resetNotification, int length, int mediaType);

    /**
     * Sets user authenticated state.
     * @param isUserAuthenticated
     */

	void setUserAuthenticated(boolean isUserAuthenticated);
    /**
     * Sets the sync state.
     */
    void setSyncState(int state);

    /**
     * Notifies user some files uploaded from Export cache folder
     * @param silent Is need to export files from cache folder
     * @param complete is work with exports files complete
     */
    public void notifyExportCacheUploading(boolean silent, boolean complete);

}
