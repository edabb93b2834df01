/*
 * Watches the MediaStore internal and external image tables for photos under a DCIM path taken
 * after the last recorded upload date, and uploads them in batches through a queue of uploaders.
 * Detection passes are started by content observers on the query cursors, by preference changes,
 * by connection initialization or by explicit calls. getNewImagesList merges both stores, drops a
 * duplicate of the last detected image by EXIF comparison and re-adds earlier failed native
 * uploads. addNewPhotosToUploading starts the first ManagedUploader at once and queues or extends
 * the others. Each uploader sends its photos one by one on a background thread, then reports
 * through notifications and the UploadCallback and starts the next queued uploader on the main
 * handler; init must run before getInstance returns non-null.
 */
package com.pelvabex.sugarsync.photoupload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.sync.PrefsHelper;
import com.pelvabex.app.android.util.MediaRegister;
import com.pelvabex.app.android.util.http.HTTPFileTransfer;
import com.pelvabex.app.android.util.http.HTTPFileUploader;
import com.pelvabex.app.sync.BasicManagedDownloader;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.ManagedDownloaderListener;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.app.sync.UploadTransferStatus;
import com.pelvabex.framework.AndroidFile;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Session;
import com.pelvabex.sugarsync.ConnectionStateTracker;
import com.pelvabex.sugarsync.PreferenceManager;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.service.ConnectionStateListener;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;
import com.pelvabex.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

/**
 *  Main task is to detect a new photo, initiate it's upload, notify on upload result.
 */

public class LocalCameraUploadManager implements PreferenceManager.PreferenceChangeListener {

	/**
	 * Used only when the "images_quality" preference is on, to recompress a photo into a temporary
	 * copy before upload.
	 */
	public static final int JPEG_OPTIMIZED_QUALITY = 40;

	/**
	 * Settings key for the upload start time in milliseconds, stored as a decimal string and used
	 * as the lower bound of the MediaStore query.
	 */
	private static final String LAST_UPLOAD_SETTING_NAME="LastUploadDate";
	/**
	 * Assigned by init; getInstance returns null until then.
	 */
	private static LocalCameraUploadManager instance;

	/**
	 * Native photos whose upload failed; every detection pass appends them so they are retried,
	 * and a successful transfer removes them. Synchronized because transfer callbacks and
	 * detection passes run on different threads.
	 */
	private Set<CameraPhoto> failedUploadsHistory = Collections.synchronizedSet(new HashSet<CameraPhoto>());
	/**
	 * The head is the running uploader and the rest wait; every access is synchronized on this
	 * list.
	 */
	private LinkedList<ManagedUploader> uploadsQueue;

	/**
	 * Bound to the main looper: observers receive changes on it, and listener updates and
	 * next-uploader starts are posted to it.
	 */
	private Handler handler;
	/**
	 * Shared by all uploaders: setListener stores it and clearListener nulls it for every batch.
	 */
	private ManagedDownloaderListener listener;
	private Context context;
	private PhotoObserver contentObserverInternal = null;
	private PhotoObserver contentObserverExternal = null;
	/**
	 * Cursors from the latest query per store, kept open so the observers registered on them fire;
	 * each detection pass closes and replaces them.
	 */
	private Cursor imageCursorInternal = null;
	private Cursor imageCursorExternal = null;
	/**
	 * Cache for countNewImages; -1 means no count has been taken yet.
	 */
	int countNewImagesCache = -1;
	/**
	 * Gates checkForNewImages when auto-sync is off: a pass runs only while this is true and
	 * clears it first. Only a null query result sets it back to true.
	 */
	private boolean newImagesExist = true;
	/**
	 * Passed as the uploader id for every batch; generateId is the only place it is assigned.
	 */
	private Long lastId;
	/**
	 * Only photos whose date taken is strictly greater than this are queried; loaded in the
	 * constructor and only ever raised by setLastUploadDate.
	 */
	private long lastUploadedDate;
	/**
	 * Start time of the running uploader, used as the ongoing notification's timestamp; reset to 0
	 * on completion.
	 */
	private long uploadStartedTs;
	/**
	 * Stays null if the comparator cannot be built, and duplicate checks then always return false.
	 */
	private ExifDataComparator metadataComparator;

	/**
	 * Callback of the current batch; notifyUploadComplete calls it once and clears it.
	 */
	private UploadCallback uploadCallback;

	private ConnectionStateChangeHandler connectionHandler;

	/**
	 * Most recent accepted photo, from detection or uploadFiles; duplicate checks compare against
	 * it under the lock on this.
	 */
	private CameraPhoto lastDetectedImage;

	private LocalCameraUploadManager(Context context) {
		// A missing or empty setting gives 0, so every photo with a positive date taken qualifies
		// on the first query.
		String val = DBManager.getInstance().getSetting(LAST_UPLOAD_SETTING_NAME);
		if (val != null && val.length() != 0)
			lastUploadedDate = Long.parseLong(val);
		else lastUploadedDate = 0;
		Logger.getInstance().debug("LocalCameraUploadManager: last uploaded date is " + lastUploadedDate);

		this.context = context;
		// Must exist before the observers below are built, since PhotoObserver passes this handler
		// to ContentObserver.
		this.handler = new Handler(context.getMainLooper());

		// create directory to store optimized images
		File f = new File("/sdcard/.sugarsync/camera");
		// An existing directory still holds temp images left by an interrupted run, so its files
		// are deleted.
		if (!f.exists()) f.mkdirs();
		else // need to clean up the temp images after "crash"
		{
			File[] tempImages = f.listFiles();
			for (File file : tempImages) file.delete();
		}

		contentObserverInternal = new PhotoObserver();
		contentObserverExternal = new PhotoObserver();

		uploadsQueue = new LinkedList<ManagedUploader>();

		// Any Throwable from building the comparator is only logged, which turns duplicate
		// detection off.
		initMetadataComparator();

		PreferenceManager.getInstance().addPreferenceChangeListener(this);

		// Connection tracking starts here; onInitialized triggers a detection pass.
		connectionHandler = new ConnectionStateChangeHandler(context);
		connectionHandler.activate();
	}

    public static void init(Context context)
	{
		// Creates the singleton that getInstance returns.
		instance = new LocalCameraUploadManager(context);
	}

	private void initMetadataComparator()
	{
		try {
			metadataComparator = new ExifDataComparator();
		}
		catch (Throwable t) {
			Logger.getInstance().debug("ExifDataComparator is unavailable", t);
		}
	}

	public static LocalCameraUploadManager getInstance()
	{
		return instance;
	}

	public static void destroy() {
		if (instance != null) {
			instance.destroyInstance();
		}
	}

	private void destroyInstance() {
		// Cancels notification 101, the ongoing-upload and new-photos notification, then stops
		// listening for preferences and connection changes; the instance field stays set.
		NotificationManager nm = (NotificationManager) AndroidApp.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(101);
		PreferenceManager.getInstance().removePreferenceChangeListener(this);
		connectionHandler.deactivate();
	}


	private Cursor setCursorForURI(ArrayList<CameraPhoto> imagesList, Uri contentURI)
	{
		Cursor ret;
		// Stores the cursor in the field matching the store so the next pass can close it; any URI
		// other than the internal one goes to the external field.
		if (contentURI.compareTo(MediaStore.Images.Media.INTERNAL_CONTENT_URI)==0)
		{
			imageCursorInternal = getUploadListFromMediaStore(imagesList, contentURI);
			ret = imageCursorInternal;
		}
		else
		{
			imageCursorExternal = getUploadListFromMediaStore(imagesList, contentURI);
			ret = imageCursorExternal;
		}
		return ret;
	}

	/*
		This method should be called only if array list is up to date,
		i.e. all the old cursors were checked/read, their and private copies
		were properly updated.
		All the stored cursors are re-registered the observers.
	*/
	private ArrayList<CameraPhoto> getNewImagesListFromCursor(Cursor cursor, PhotoObserver observer,
															  Uri contentURI)
	{
		//close cursor if it is valid
		if ( cursor != null ) {
			// The old cursor is unregistered and closed before a new query, so each observer stays
			// attached to one live cursor per store.
			if (observer!=null) cursor.unregisterContentObserver(observer);
			cursor.close();
		}

		// The new cursor reaches the field through setCursorForURI; reassigning the parameter only
		// serves the checks below.
		ArrayList<CameraPhoto> imagesList = new ArrayList<CameraPhoto>();
		// get new cursor and start listening
		cursor = setCursorForURI(imagesList, contentURI);

		// Without an observer the cursor has no further use once read, so it is closed right away.
		if (cursor != null)
		{
			if (observer!=null) cursor.registerContentObserver(observer);
			else cursor.close(); // necessary for final cleanup
		}
		else
		{
			// A null query result means the store could not be read; newImagesExist is set so
			// checkForNewImages queries again.
			Log.e("SugarSync:PhotosUploadManager", "Receive null while compound the images array");
			newImagesExist=true; //just in case - check the storage again
		}

		return imagesList;
	}

	// Compound list of new images.
	// In option detect new images for the first time in this function. On the next sessions
	// we will use observers to catch appearance of the new image and the array get new item(s).
	private ArrayList<CameraPhoto> getNewImagesList(boolean watchStorage)
	{
		// The result holds internal photos then external ones, each in ascending date-taken order,
		// followed by the failed-upload history.
		ArrayList<CameraPhoto> imagesList = new ArrayList<CameraPhoto>();

		imagesList.addAll(getNewImagesListFromCursor(imageCursorInternal,
				watchStorage?contentObserverInternal:null, MediaStore.Images.Media.INTERNAL_CONTENT_URI));
		imagesList.addAll(getNewImagesListFromCursor(imageCursorExternal,
				watchStorage?contentObserverExternal:null, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

		// Only the photo with the newest file modification time is checked. Because
		// isDuplicateOfLastImage ignores same-type pairs, two native photos never count as
		// duplicates; a native photo matching a CUSTOM file from uploadFiles is dropped.
		if (!imagesList.isEmpty()) {
			CameraPhoto cp = Collections.max(imagesList, new CameraPhotoComparator());
			synchronized (this) {
				if (isDuplicateOfLastImage(cp)) {
					Logger.getInstance().debug("Ignoring duplicate photo: " + cp);
					imagesList.remove(cp);
				} else setLastDetectedImage(cp);
			}
		}

		// Failed photos are appended after the duplicate check, so they are never filtered and
		// also count in countNewImages.
		synchronized (failedUploadsHistory) {
			imagesList.addAll(failedUploadsHistory);
		}

		return imagesList;
	}

	private void setLastDetectedImage(CameraPhoto cp) {
		Logger.getInstance().debug("Last detected image: " + cp);
		lastDetectedImage = cp;
	}

	// check the code that handles the upload completion notification!
	public boolean forceKickOffImageDetectChecked() {
		// Returns whether the autosync_photos preference is on, not whether a pass ran; the pass
		// needs PrefsHelper.canAutoSync as well.
		boolean ret = false;

		if (autosyncPhotosEnabled()) {
			if (PrefsHelper.canAutoSync(context))
				forceKickOffNewImageDetect();
			ret = true;
		}

		return ret;
	}

	/**
	 * A limit of -1 keeps every detected photo.
	 */
	public void forceKickOffNewImageDetect() {
		forceKickOffNewImageDetect(-1);	}

	public void forceKickOffNewImageDetect(int limit)
	{
		forceKickOffNewImageDetect(true, null, limit);
	}

	/**
	 * Passing lastId lets this batch join an unfinished uploader with the same id instead of
	 * queuing a new one; a null callback keeps the current one.
	 */
	public void forceKickOffNewImageDetect(boolean watchStorage, UploadCallback callback, int limit)
	{
		doUpload(lastId, getNewImagesList(watchStorage), callback, limit);
	}

	// compares EXIF data with the last detected image of a different type
	private boolean isDuplicateOfLastImage(CameraPhoto cp)
	{
		// Only photos of different types are compared, and only when an earlier photo exists; an
		// IOException while reading EXIF counts as not equal.
		boolean ret = false;
		if (lastDetectedImage==null || lastDetectedImage.getType() == cp.getType()) return ret;

		try {
			if (metadataComparator!=null)
			ret = metadataComparator.imagesEqual(cp.getFile(), lastDetectedImage.getFile());
		}
		catch(IOException ioe)
		{
			Logger.getInstance().debug("Failed to retrieve EXIF data", ioe);
		}
		return ret;
	}

	/**
	 * Each file becomes a CUSTOM photo with date taken 0, so it is never added to the
	 * failed-upload history.
	 */
	public Long uploadFiles(Collection<File> files, UploadCallback callback)
	{
		ArrayList<CameraPhoto> imagesList = new ArrayList<CameraPhoto>(files.size());
		for (File image:files) {
			CameraPhoto cp = new CameraPhoto(image, 0, CameraPhoto.Type.CUSTOM);
			synchronized (this) {
				// For a duplicate with auto-sync on, the file is dropped and the callback is kept
				// so the auto-sync batch reports to it. With auto-sync off, the earlier detected
				// image is removed from the media library and from disk, and this file uploads
				// instead.
				if (!isDuplicateOfLastImage(cp)) {
					setLastDetectedImage(cp);
					imagesList.add(cp);
				} else
				{
					Logger.getInstance().warn("Duplicate image: " + lastDetectedImage + " is on the uploader queue");
					if (autosyncPhotosEnabled()) {
						Logger.getInstance().debug("The upload request for " + cp + " dropped - it will be uploaded by AutoSync");
						uploadCallback = callback;
					} else {
						Logger.getInstance().debug("AutoSync is disabled. Fixing dupes...");
						removeLastDetectedImage();
						Logger.getInstance().debug("File " + cp + " added to uploading");
						setLastDetectedImage(cp);
						imagesList.add(cp);
					}
				}
			}
		}

		// Returns the uploader id, or null when no file was added.
		return doUpload(lastId, imagesList, callback, -1);
	}

	private void removeLastDetectedImage()
	{
		// Only reached after isDuplicateOfLastImage returned true, which needs a non-null
		// lastDetectedImage.
		File file = lastDetectedImage.getFile();
		Logger.getInstance().debug("Removing image from library and file system: " + file.getAbsolutePath());
		MediaRegister.getInstance().removeFileFromLibrary(file.getAbsolutePath(), false);
		if(!file.delete()) Logger.getInstance().debug("Failed to remove");
	}

	/**
	 * Returns the id from addNewPhotosToUploading, or null when the trimmed list is empty.
	 */
	private Long doUpload(Long uploaderId, ArrayList<CameraPhoto> imagesList, UploadCallback callback, int limit) {
		Long retId=null;
		// A pass without a callback (photo detection) keeps the one a running batch waits on.
		if (callback != null)
			uploadCallback = callback;
		imagesList = trimListToLimit(imagesList, limit);

		// An empty list with an empty queue reports a 0 of 0 completion at once so the callback is
		// not left waiting; with an uploader queued, that uploader reports later.
		if (imagesList.size()>0)
			retId = addNewPhotosToUploading(uploaderId, imagesList);
		else if (uploadsQueue.isEmpty())
			// nothing to upload
			notifyUploadComplete(new ArrayList<CameraPhoto>(), new ArrayList<CameraPhoto>());
		return retId;
	}

	/**
	 * With cache true, only the first call queries; each query is a full detection pass that also
	 * re-registers observers and updates lastDetectedImage.
	 */
	public int countNewImages(boolean cache) {
		if (!cache || countNewImagesCache == -1) {
			countNewImagesCache = getNewImagesList(true).size();
		}
		return countNewImagesCache;
	}

	public boolean checkForNewImages() {
		boolean connected = forceKickOffImageDetectChecked();
		boolean ret;

		// When auto-sync is on, the method returns true without querying here.
		if (connected)
			ret = true; //new images will be checked later on connection establishment
		else
		{
			if (!newImagesExist)	ret=false;
			else	{
				newImagesExist = false;
				// The list is only counted; the photos are not uploaded by this call.
				ArrayList<CameraPhoto> imagesList = getNewImagesList(true);
				boolean newImages = imagesList.size() > 0;
				ret = newImages;
			}
		}
		return ret;
	}

	//use this function at startup when checking if there are new images.
	public void setNewImagesHandled()
	{
		// Stops the next checkForNewImages from querying until a null query result sets the flag
		// again.
		newImagesExist=false;
	}

	private Cursor getUploadListFromMediaStore(ArrayList<CameraPhoto> list, Uri contentURI)
	{
		String[] proj = new String[] {
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN
		};

		// Sorted by date taken ascending; e.g. with a stored date of 1000, photos taken at 900 and
		// 1500 give only the one at 1500. The returned cursor stays open and belongs to the
		// caller.
		Cursor imagesCursor = MediaStore.Images.Media.query(AndroidApp.getApplicationContext().getContentResolver(),
				contentURI, proj, "datetaken>"+lastUploadedDate, MediaStore.Images.Media.DATE_TAKEN);
		if (imagesCursor != null) {
			int addedCount = 0;
			for (int i=0; i<imagesCursor.getCount();i++) {
				imagesCursor.moveToPosition(i);
				String name = imagesCursor.getString(imagesCursor.getColumnIndex(MediaStore.Images.Media.DATA));
				// Paths are matched case-insensitively on "/dcim/", so images outside camera
				// folders are skipped.
				if (name != null && name.length() != 0 && name.toLowerCase().contains("/dcim/")) {
					long taken = imagesCursor.getLong(imagesCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
					list.add(new CameraPhoto(new File(name), taken, CameraPhoto.Type.NATIVE));
					addedCount++;
				}
			}
		if (addedCount > 0)
			Logger.getInstance().debug("LocalCameraUploadManager: " + addedCount + " new photos added");
		}
		return imagesCursor;
	}

	// a negative limit keeps the whole list, otherwise up to limit items
	// are taken from the end of the list in reverse order
	private ArrayList<CameraPhoto> trimListToLimit(ArrayList<CameraPhoto> imagesList, int limit) {
		ArrayList<CameraPhoto> list;
		if ( limit < 0 )
			list = imagesList;
		else if (limit == 0)
			list = new ArrayList<CameraPhoto>();
		else {
			list = new ArrayList<CameraPhoto>();
			// Example: [a, b, c, d] with limit 2 gives [d, c], the items added last to the list.
			for (int i = imagesList.size()-1; i >= 0&&list.size() < limit; i--) list.add(imagesList.get(i));
			return list;
		}
		return list;
	}

	private Long generateId() {
		// Creates id 0 on first use and returns the same value afterwards.
		if (lastId == null) lastId = new Long(0);
		return lastId;
	}

	private Long addNewPhotosToUploading(Long id, ArrayList<CameraPhoto> imagesList)
	{
		synchronized (uploadsQueue) {
			if (id == null) //create Uploader ID
				id = generateId();
			// Raising the stored date to now means the next query skips this batch's photos even
			// if they fail; failed native ones return only through failedUploadsHistory.
			setLastUploadDate(System.currentTimeMillis());

			// Only the first uploader starts at once; any later one waits in the queue until
			// filesUploaded starts it.
			if (uploadsQueue.isEmpty()) {
				Logger.getInstance().debug("LocalCameraUploadManager: new batch upload started");
				ManagedUploader uploader = new ManagedUploader(id, imagesList);
				uploadsQueue.add(uploader);
				DownloadQueueManager.getInstance().registerDownload(uploader);
				uploader.uploadFiles();
			} else {
				ManagedUploader enqueued = null;
				// An uploader with the same id that has not stopped accepts the files; one that
				// has finished sets stopUpload and refuses, so a new uploader is queued.
				for (ManagedUploader mu : uploadsQueue) {
					if (mu.getId().equals(id)) {
						Logger.getInstance().debug("LocalCameraUploadManager: appended to existing [" + id + "]");
						if (mu.enqueueFiles(imagesList)) {
							// enqueued to unfinished uploader
							enqueued = mu;
							break;
						}
					}
				}
				if (enqueued == null) {
					Logger.getInstance().debug("LocalCameraUploadManager: new uploader enqueued [" + id + "]");
					ManagedUploader upl = new ManagedUploader(id, imagesList);
					// not found, create new Uploader
					uploadsQueue.add(upl);
					// Registered but not started; filesUploaded starts it when it reaches the
					// head.
					DownloadQueueManager.getInstance().registerDownload(upl);
				}
			}
			return id;
		}
	}

	private boolean autosyncPhotosEnabled()
	{
		// Defaults to false when the preference is absent.
		return AndroidApp.getInstance().getUserSharedPreferences().getBoolean("autosync_photos", false);
	}

	public void setLastUploadDate(long date)
	{
    	//change LastUploadDate here and store
    	if (date > lastUploadedDate) {
        	lastUploadedDate = date;
          	DBManager.getInstance().setSetting(LAST_UPLOAD_SETTING_NAME, String.valueOf(date));
    	}
	}

	private void notifyUploadComplete(Collection<CameraPhoto> successList, Collection<CameraPhoto> failList) {
		uploadStartedTs = 0;
		// Only NATIVE failures are kept for retry; CUSTOM files from uploadFiles are not.
		for (CameraPhoto p : failList) {
			if (p.getType() == CameraPhoto.Type.NATIVE)
				failedUploadsHistory.add(p);
		}
		showUploadResultNotification(successList, failList);
		// Reports (succeeded, succeeded plus failed) once, then clears the callback so later
		// batches without one report nothing.
		if (uploadCallback!=null) {
			uploadCallback.onUploadComplete(successList.size(), successList.size()+failList.size());
			uploadCallback = null;
		}
	}

	private File getOptimizedFile(CameraPhoto cp)
	{
		File f = null;
		// The temp copy keeps the original file name under the app directory, and any earlier file
		// there is deleted first.
		File tmp = new File("/sdcard/.sugarsync/"+cp.getFile().getName());
		if (tmp.exists()) tmp.delete();

		Bitmap bm = BitmapFactory.decodeFile(cp.getFile().getAbsolutePath());
		// A photo that cannot be decoded returns null, and the caller uploads the original.
		if (bm == null) return null;
		boolean fail=false;
		FileOutputStream fos=null;

		try {
			tmp.createNewFile();
			fos = new FileOutputStream(tmp);

			// The recompressed JPEG (quality 40) stays in the temp file; the original photo is
			// left as it is.
			if (!bm.compress(Bitmap.CompressFormat.JPEG, JPEG_OPTIMIZED_QUALITY, fos))
			     fail=true;
		}
		catch(FileNotFoundException fnf)
		{
			fnf.printStackTrace();
			fail=true;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			fail = true;
		}
		finally {
			if(fos!=null)
				try {
					fos.close();
				} catch (IOException ioe) {
				}
		}
		// Bitmap memory is freed whether or not the write succeeded; a null result again means the
		// original is uploaded.
		bm.recycle();
		if (!fail)
		{
			f = tmp;
		}
		return f;
	}

    private void createAndDisplayNewPhotosNotification(Collection<CameraPhoto> imagesList)
    {
    	// Uses notification id 101, the same as the ongoing-upload notification, so the two
    	// replace each other.
    	if (imagesList.isEmpty()) return;
    	Context context = AndroidApp.getApplicationContext();
    	String ns = Context.NOTIFICATION_SERVICE;
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

    	int imageCount = imagesList.size();

        Intent notificationIntent = new Intent(AndroidApp.getApplicationContext(), UploadMedia.class);
        ArrayList<String> imageFiles = new ArrayList<String>(imageCount);
        for (CameraPhoto photo: imagesList) {
        	imageFiles.add(photo.getFile().getAbsolutePath());
        }
        notificationIntent.putExtra("com.sugarsync.sugarsync.intentparams.local_file_set", imageFiles);
        PendingIntent contentIntent = PendingIntent.getActivity(AndroidApp.getApplicationContext(),
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The plural form is picked by count and MessageFormat fills the count into it.
        String template = context.getResources().getQuantityString(
                R.plurals.LocalCameraUploadManager_new_photos_found, imageCount);
        String message = MessageFormat.format(template, imageCount);
        Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
        notification.setLatestEventInfo(
        		context,
        		message,
        		context.getString(R.string.LocalCameraUploadManager_tap_here),
        		contentIntent);

        mNotificationManager.notify(101, notification);
	}

    private void filesUploaded(final ManagedUploader uploader) {
        // Runs on the main handler after a batch finishes; the next uploader's start is posted,
        // and uploadFiles then spawns its own thread.
        DownloadQueueManager.getInstance().removeDownload(uploader);
        synchronized (uploadsQueue) {
            uploadsQueue.remove(uploader);
            // peek leaves the next waiting uploader at the head of the queue while it runs, so
            // later batches append to it and it is removed only when it finishes.
            final ManagedUploader nextUploader = uploadsQueue.peek();
            if (nextUploader != null)
                handler.post(new Runnable() {
                    public void run() {
                        nextUploader.uploadFiles();
                    }
                });
        }
    }

	private void showUploadResultNotification(Collection<CameraPhoto> uploadedPhotos, Collection<CameraPhoto> failedUploads)
	{
		Context context = AndroidApp.getApplicationContext();
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		// Removes the ongoing notification before posting the result under id 102 with
		// auto-cancel.
		mNotificationManager.cancel(101);

		Notification notification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		int totalCount = uploadedPhotos.size() + failedUploads.size();
		// Both checks together skip only a batch with no attempted photos, such as the 0 of 0
		// report from doUpload.
		if (totalCount == 0 && uploadedPhotos.isEmpty()) {
			Logger.getInstance().info("All photos uploaded. Skipping notification");
			return;
		}
		// Filled with the success count, the total and the plural word for the total, e.g. 3 and 4
		// when one of four photos failed.
		String template = context.getString(R.string.Service_autosync_synchronized);
		String message = MessageFormat.format(template, uploadedPhotos.size(), totalCount,
				context.getResources().getQuantityString(R.plurals.photos, totalCount));

		Intent intent = new Intent("com.sugarsync.sugarsync.SHOW_PHOTO_UPLOAD_RESULTS");
		ArrayList<String> successFileNames = new ArrayList<String>();
		for (CameraPhoto cp : uploadedPhotos) successFileNames.add(cp.getFile().getAbsolutePath());
		intent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_success_list", successFileNames);
		ArrayList<String> failFileNames = new ArrayList<String>();
		for (CameraPhoto cp : failedUploads) failFileNames.add(cp.getFile().getAbsolutePath());
		intent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_fail_list", failFileNames);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, context.getString(R.string.sugarsync),
				message, pendingIntent);
		mNotificationManager.notify(102, notification);
	}

	/**
	 * Receives change callbacks on the main handler for the store whose cursor it is registered
	 * on.
	 */
	private class PhotoObserver extends ContentObserver {
		public PhotoObserver() {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// With auto-sync on, the check itself starts the pass; otherwise, unless the
			// "DontNotifyNewPhotos" setting exists, a detection pass lists new photos in a
			// notification and re-registers the observers.
			Logger.getInstance().debug("LocalCameraUploadManager:onChange()");
			//Auto-upload to be called immediately after detecting the file!!!
			if (!forceKickOffImageDetectChecked() && DBManager.getInstance().getSetting("DontNotifyNewPhotos") == null) {
				createAndDisplayNewPhotosNotification(getNewImagesList(true));
			}
		}
	}

	/**
	 * One upload batch: files may grow through enqueueFiles while it runs, and photos are sent
	 * strictly in list order.
	 */
	private class ManagedUploader extends BasicManagedDownloader {

		private LinkedList<CameraPhoto> files;
		private ArrayList<CameraPhoto> failedUploads;
		private Long id;
		private boolean stopUpload;
		private HashMap<CameraPhoto,HTTPFileUploader> transferMap;
		/**
		 * Index of the next photo and count of finished ones; the run ends when it reaches
		 * files.size().
		 */
		private int numCompleted;

		ManagedUploader(Long id, ArrayList<CameraPhoto> files)
		{
			super();
			this.id = id;
			this.files = new LinkedList<CameraPhoto>(files);
			this.failedUploads = new ArrayList<CameraPhoto>();
			this.transferMap =  new HashMap<CameraPhoto,HTTPFileUploader>();
		}


		/**
		 * Returns false once stopUpload is set, because the batch finished or was stopped, which
		 * makes the caller create a new uploader.
		 */
		public boolean enqueueFiles(Collection<CameraPhoto> newFiles) {
			synchronized (files) {
				if (!stopUpload) {
					for (CameraPhoto file : newFiles) {
						if (files.contains(file) == false)
							files.add(file);
					}

					// if added to last uploader, notification will be updated.
					// (else uploader is already known about this upload)
					if (uploadsQueue.getLast() == this) {
						// The ongoing notification is refreshed only when this is the last queued
						// uploader.
						showUploadOngoingNotification(numCompleted, uploadStartedTs);
					}
					return true;
				}
				else return false;
			}
		}

		public Long getId() {
			return id;
		}

		@Override
		public void clearListener() {
			// Clears the shared listener, so no uploader reports further updates.
			listener = null;
		}

		@Override
		public Vector<TransferStatus> getAllPendingUploads() {
			// Covers photos not yet complete; transferMap.get gives null for photos whose transfer
			// has not started.
			Vector<TransferStatus> result = new Vector<TransferStatus>();
			for (CameraPhoto cp : files)
				if (!cp.isComplete())
					result.add(new UploadTransferStatus(transferMap.get(cp), new AndroidFile(cp.getFile())));
			return result;
		}

		@Override
		public boolean getBackgroundSync() {
			return true;
		}

		@Override
		public void setListener(ManagedDownloaderListener listener) {
			LocalCameraUploadManager.this.listener = listener;
		}

		/**
		 * Checked before each photo and in oneUploadDone, which then ends the batch and counts the
		 * photos not reached as failed.
		 */
		@Override
		public void stopSync(boolean force) {
			stopUpload = true;
		}

        @Override
        public boolean isAutoSync() {
            return true;
        }

        /**
         * Binds the service and runs the batch on a new thread; the optimization preference is
         * read once per run.
         */
        private void uploadFiles()
		{
			ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {
				public void run(final ISugarSyncService service) {
					Thread t = new Thread() {
						public void run() {
							Logger.getInstance().info("LocalCameraUploadManager: started uploading");
							Session session = service.getSessionManager().getSession();

							boolean optimization = AndroidApp.getInstance()
									.getUserSharedPreferences().getBoolean("images_quality", false);
							uploadStartedTs = System.currentTimeMillis();
							showUploadOngoingNotification(0, uploadStartedTs);
							while (!stopUpload) {
								CameraPhoto nextPhoto;
								// The next photo is read under the files lock because enqueueFiles
								// may append at the same time; the thread ends when all photos are
								// done.
								synchronized (files) {
									if (numCompleted == files.size())
										return;
									nextPhoto = files.get(numCompleted);
								}
								uploadOnePhoto(nextPhoto, optimization, session);
							}
						}
					};
					t.start();
				}

			});
		}

		private void uploadOnePhoto(CameraPhoto photo, boolean optimization, Session session)
		{
			File file;
			// The recompressed copy is used only when optimization is on and recompression
			// succeeded.
			if (!optimization || (file = getOptimizedFile(photo))==null)
				file = photo.getFile();

			final File fileFinal = file;
			final CameraPhoto cameraPhoto = photo;

			FlurryAgent.onEvent("UploadPhotoStart");
			HTTPFileTransfer.HTTPFileTransferListener fdl = new HTTPFileTransfer.AbstractHTTPFileTransferListener() {

				public void transferCompleted(String attachmentId) {
					handler.post(new Runnable() {
						public void run() {

							if (listener != null) {
								listener.transferCompleted(new UploadTransferStatus(transferMap.get(cameraPhoto), new AndroidFile(cameraPhoto.getFile())));
							}
						}
					});
					FlurryAgent.onEvent("UploadPhotoCompleted");
					// Success drops the photo from the retry set; an error adds it to this batch's
					// failures, and both paths then call oneUploadDone.
					failedUploadsHistory.remove(cameraPhoto);
					oneUploadDone(cameraPhoto, fileFinal);
				}

				public void transferError(final long errorCode) {
					handler.post(new Runnable() {
						public void run() {
							if (listener != null) {
								UploadTransferStatus ts = new UploadTransferStatus(transferMap.get(cameraPhoto), new AndroidFile(cameraPhoto.getFile()));
								ts.setErrorCode(errorCode);
								listener.transferError(ts);
							}
						}
					});
					failedUploads.add(cameraPhoto);
					// The analytics event name depends on the error code.
					FlurryAgent.onEvent(errorCode == 6 ?
							"UploadPhotoErrorConnectionFailed" : "UploadPhotoError");
					oneUploadDone(cameraPhoto, fileFinal);
				}

				public void transferProgress(final long uploadedBTytes) {
					handler.post(new Runnable() {
						public void run() {
							if (listener != null) {
								UploadTransferStatus status = new UploadTransferStatus(transferMap.get(cameraPhoto), new AndroidFile(cameraPhoto.getFile()));
								// Percent of the file actually sent, e.g. 512000 of 1024000 bytes
								// gives 50; fileFinal may be the smaller recompressed copy.
								status.setProgress((int) ((((double) uploadedBTytes) / fileFinal.length()) * 100.0));
								listener.currentTransferStatus(status);
							}
						}
					});

				}
			};

			// Upload target built from the session's user id.
			String target = "/sc/" + session.getUserId() + "/3";
			HTTPFileUploader transfer = new HTTPFileUploader(fileFinal.getAbsolutePath(), target, fdl);
			// Stored before the start is announced so listener statuses can find the transfer.
			transferMap.put(photo, transfer);

			handler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.transferStarted(new UploadTransferStatus(transferMap.get(cameraPhoto), new AndroidFile(cameraPhoto.getFile())));
					}
				}
			});
			transfer.startTransfer();
		}

		private void oneUploadDone(CameraPhoto cp, File uploadedFile) {
			cp.setComplete();
			transferMap.remove(cp);
			numCompleted++;
			// A different path means uploadedFile is a temp copy and is deleted: getOptimizedFile
			// returns its temp file, so the original is never removed here.
			if (!uploadedFile.getAbsolutePath().equals(cp.getFile().getAbsolutePath()))
				uploadedFile.delete(); // clean up optimized temp file

			// Either photos remain and progress is shown, or the batch finished or stopped; e.g.
			// with [a, b, c] stopped after a, b and c are counted as failed and [a] as succeeded.
			synchronized (files) {
				if (numCompleted < files.size() && !stopUpload) {
					showUploadOngoingNotification(numCompleted, uploadStartedTs);
				} else { // upload canceled or finished
					for (int i = numCompleted; i<files.size(); i++)
						failedUploads.add(files.get(i)); //complete with failed
					ArrayList<CameraPhoto> succeededUploads = new ArrayList<CameraPhoto>(files);
					succeededUploads.removeAll(failedUploads);

					notifyUploadComplete(succeededUploads, failedUploads);
					failedUploads.clear();
					files.clear();
					numCompleted = 0;
					// Marks the batch closed so enqueueFiles refuses more files, then
					// filesUploaded removes it from the queue on the main handler.
					stopUpload=true;
					handler.post(new Runnable() {
						public void run() {
							filesUploaded(ManagedUploader.this);
						}
					});
				}
			}
		}

		private void showUploadOngoingNotification(int currentIndex, long startTs) {
			Context context = AndroidApp.getApplicationContext();
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

			Notification notification = new Notification(R.drawable.icon, null, startTs);

			Intent intent = new Intent("com.sugarsync.sugarsync.FILE_TRANSFER_STATUS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", true);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			String template = context.getString(R.string.Service_autosync_synchronizing);
			// The total is this uploader's current list size, which grows when files are enqueued.
			int uploadCount = files.size();
			String message = MessageFormat.format(template, currentIndex, uploadCount,
					context.getResources().getQuantityString(R.plurals.photos, uploadCount));
			notification.setLatestEventInfo(AndroidApp.getApplicationContext(), context.getString(R.string.sugarsync),
					message, pendingIntent);
			// Ongoing and non-clearable until showUploadResultNotification cancels id 101.
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			mNotificationManager.notify(101, notification);
		}

	}

	private class CameraPhotoComparator implements Comparator<CameraPhoto> {

		/**
		 * Orders by file modification time, not date taken, and returns the sign of the long
		 * difference instead of casting it, which could wrap in an int.
		 */
		public int compare(CameraPhoto cp1, CameraPhoto cp2) {
			long tsDiff = cp1.getFile().lastModified() - cp2.getFile().lastModified();
			return tsDiff == 0 ? 0 : tsDiff > 0 ? 1 : -1;
		}
	}

	@Override
	public void onPreferenceChange(String key, Object newValue) {
		// Detection starts only when an auto-sync key changed, photo auto-sync is enabled and the
		// app is in the foreground.
		if (PrefsHelper.isAutoSyncPref(key)
				&& PrefsHelper.isEnabled(context, "autosync_photos")
				&& SugarSyncDataExchange.isFlagSet(SugarSyncDataExchange.APP_FOREGROUND)) {
			Logger.getInstance().debug("LocalCameraUploadManager: photo sync -> ON, detecting new images");
			forceKickOffImageDetectChecked();
		}
	}

	/**
	 * Turns connection events into detection passes: initialization starts one, an authentication
	 * failure stops tracking, and connecting or failed states are ignored.
	 */
	private class ConnectionStateChangeHandler extends ConnectionStateTracker implements ConnectionStateListener {

		public ConnectionStateChangeHandler(Context context) {
			super(context);
			addListener(this);
		}

		@Override
		public void onInitialized() {
			forceKickOffImageDetectChecked();
		}

		@Override
		public void onAuthFailed(long errorCode) {
			deactivate();
		}

		@Override
		public void onConnecting() {
		}

		@Override
		public void onConnectionFailed() {
		}

	}

	/**
	 * totalDone is the success count and totalPlanned the success count plus the failure count;
	 * both are 0 when nothing needed uploading.
	 */
	public interface UploadCallback {
		public void onUploadComplete(int totalDone, int totalPlanned);
	}
}
