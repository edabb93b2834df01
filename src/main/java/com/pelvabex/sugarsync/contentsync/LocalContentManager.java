/*
 * Keeps one process-wide instance that owns the photo and video content sources, their two upload
 * queues and the media storage scanner, and routes found media into those queues. `init` must run
 * first: it builds the instance and registers for the connected and logout local broadcasts.
 * Before that, the static accessors log a warning and return null. A connected broadcast activates
 * both sources and pushes all pending items. A logout deactivates them and cancels the queue
 * workers. On Android Q and later it also schedules or cancels a background media job.
 */
package com.pelvabex.sugarsync.contentsync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.service.BackgroundJobService;
import app.log.Logger;

import java.util.ArrayList;

public class LocalContentManager extends BroadcastReceiver{				
	static Context getContext() {
		if (instance != null) {
			return instance.context;
		} else {
			Logger.getInstance().warn("LocalContentManager.getContext instance not initialized yet");
			return null;
		}
	}
	static Handler getHandler() {
		if (instance != null) {
			return instance.handler;
		} else {
			Logger.getInstance().warn("LocalContentManager.getHandler instance not initialized yet");
			return null;
		}
	}
	public static LocalContentManager getInstance() { return instance; }
	static MediaStorage getStorage() {
		if (instance != null) {
			return instance.storage;
		} else {
			Logger.getInstance().warn("LocalContentManager.getStorage instance not initialized yet");
			return null;
		}
	}
	/**
	 * Delegates to `MediaStorage.scanMedia` with the given media type codes, so the result comes
	 * from storage and not from the media provider cursors.
	 */
	static ArrayList<ContentItem> getStoredPhotos(int mediaTypes[]) {
		if (instance != null) {
			return instance.storage.scanMedia(mediaTypes);
		} else {
			Logger.getInstance().warn("LocalContentManager.getStoredPhotos instance not initialized yet");
			return null;
		}
	}
	static boolean isAutoSyncPhotos() {
		SharedPreferences prefs = AndroidApp.getInstance().getPreferences();
		return prefs.getBoolean("autosync_photos", false);
	}
		
	static boolean isAndroidQ() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
	
	/**
	 * Calling `init` again replaces the instance and registers a second receiver set; the previous
	 * instance is not unregistered here.
	 */
	public static void init(Context context) {
		instance = new LocalContentManager(context);
		instance.registerReceivers();
	}

	/**
	 * The counter waits for two reports, one from each source, before passing their summed numbers
	 * on. With a null callback no counter is made and the sources get null.
	 */
	public static void syncAll(SyncCallback callback) {
		CountingCallback counter = null;
		if (callback != null) {
			counter = new CountingCallback(callback, 2);
		}
		instance.photoSource.uploadPending(instance.photoQueue, counter);
		instance.videoSource.uploadPending(instance.videoQueue, counter);
	}
	
	private static LocalContentManager instance;
	private final Context context;
	private boolean connected;
	
	private Handler handler;
	
	/**
	 * Field initializers run before the constructor body, so this calls the overridable locator
	 * while the object is still being built.
	 */
	private final ServiceRegistry services = getServiceLocator();
	
	private MediaStorage storage;
	private PhotoContentSource photoSource;
	private VideoContentSource videoSource;
	private ContentUploadQueue photoQueue;
	private ContentUploadQueue videoQueue;
	
	
	private LocalContentManager(Context context) {
		this.context = context;
		connected = false;
	}
	
	private void registerReceivers() {
		// The handler has to exist before the sources are built: each source's observers pass
		// `getHandler()` to `ContentObserver`, and `instance` is already assigned when `init`
		// calls this method.
		handler = new Handler(context.getMainLooper());
		services.localBroadcast.registerReceiver(this, new IntentFilter("SugarSyncService.connected"));
		services.localBroadcast.registerReceiver(this, new IntentFilter("SugarSyncService.logout"));
		
		storage = new MediaStorage();
		photoSource = new PhotoContentSource();
		videoSource = new VideoContentSource();
		
		photoQueue = new ContentUploadQueue(photoSource);
		videoQueue = new ContentUploadQueue(videoSource);
		
		// Any queue worker left over is cancelled at startup, so uploads begin only through later
		// sync calls.
		photoQueue.cancelWorker();
		videoQueue.cancelWorker();
	}

	public void startPhotoSync() {
		photoSource.uploadAll();
	}

	public void startPhotoQueue() {
		photoQueue.cancelUpload(1);
	}
	
	public void startVideoQueue() {
		videoQueue.cancelUpload(2);
	}
	
	public void refreshObservers() {
		photoSource.refresh();
		videoSource.refresh();
	}
	
	public int getPendingPhotoCount() {
		return photoSource.getPendingCount();
	}
	
	public int getPendingVideoCount() {
		return videoSource.getPendingCount();
	}
	
	protected ServiceRegistry getServiceLocator() {
		return ServiceRegistry.instance;
	}
	
	/**
	 * `setActive(true)` loads each source's persisted cutoff date before `syncAll` collects
	 * pending items against it.
	 */
	void onConnected() {
		connected = true;
		photoSource.setActive(true);
		videoSource.setActive(true);
		syncAll(null);
		if (isAndroidQ()) {
			BackgroundJobService.scheduleMediaJob(context);
		}
	}
	
	public void onLogout() {
		connected = false;
		photoSource.setActive(false);
		videoSource.setActive(false);
		photoQueue.cancelWorker();
		videoQueue.cancelWorker();
		if (isAndroidQ()) {
			BackgroundJobService.cancelMediaJob(context);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the two registered actions are handled; any other action is ignored.
		if (intent.getAction().equals("SugarSyncService.connected")) {
			onConnected();
		} else if (intent.getAction().equals("SugarSyncService.logout")) {
			onLogout();
		}
	}
	
	boolean isConnected() {
		return connected;
	}
	
	public void removeDuplicatePhoto(final String fileName) {
		photoSource.removeDuplicate(fileName);
	}
	
	public void setPhotoObserving(boolean observe) {
		photoSource.setEnabled(observe);
	}
	
	public void setVideoObserving(boolean observe) {
		videoSource.setEnabled(observe);
	}
	
	public boolean handleActivityResume(Activity activity) {
		return photoSource.onActivityResumed(activity);
	}
	
	/**
	 * Sort list out by types
	 * and add to queue - photoQueue and videoQueue 
	 * @param list
	 */
	void dispatchUploads(ArrayList<ContentItem> list) {
		
		ArrayList<ContentItem> photoList = new ArrayList<ContentItem>();
		ArrayList<ContentItem> videoList = new ArrayList<ContentItem>();
		
		for (ContentItem item : list) {
			// Kinds 0 and 1 go to the photo queue, kind 2 to the video queue, and any other kind
			// is dropped. Example: kinds [1, 2, 0, 5] give two photo items, one video item and one
			// dropped item.
			if (item.getKind() == 0 || item.getKind() == 1) {
				photoList.add(item);
			} else if (item.getKind() == 2) {
				videoList.add(item);
			}
		}
		
		// Empty lists are not enqueued, so a queue gets no call when it has no work.
		if (photoList.size() > 0) {
			photoQueue.enqueue(photoList);
		}
		
		if (videoList.size() > 0) {
			videoQueue.enqueue(videoList);
		}
	}
	
	public void setPhotoAutoSync(boolean autoSync) {
		// Turning auto sync off moves the cutoff to now, so media that already exists is no longer
		// counted as pending. For photos it also hides the new-photos notice.
		if (autoSync) {
			photoSource.syncPending();
		} else {
			services.getSession().showNewPhotosFound(false, 0, 0);
			photoSource.setLastUploadDate(System.currentTimeMillis());
		}
	}
	
	public void setVideoAutoSync(boolean autoSync) {
		if (autoSync) {
			videoSource.syncPending();
		} else {
			videoSource.setLastUploadDate(System.currentTimeMillis());
		}
	}
		
	/**
	 * Collects `remaining` progress reports and forwards the summed values once.
	 */
	static class CountingCallback implements SyncCallback {
		private int firstSum;
		private int secondSum;
		private final SyncCallback callback;
		private int remaining;
		
		public CountingCallback(SyncCallback callback, int count) {
			this.callback = callback;
			this.remaining = count;
		}

		@Override
		public void onProgress(int x, int y) {
			firstSum += x;
			secondSum += y;
			remaining--;
			// With a count of 2, reports (3, 5) then (1, 2) give one forward of (4, 7) after the
			// second call.
			if (remaining <= 0) {
				callback.onProgress(firstSum, secondSum);
			}
		}
		
	};

	public interface SyncCallback {
		void onProgress(int completed, int total);
	}

}
