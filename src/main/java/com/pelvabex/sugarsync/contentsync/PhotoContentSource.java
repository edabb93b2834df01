/*
 * Provides the photo side of local content sync. It queries images under DCIM paths that are newer
 * than the cutoff, and reacts to changes by auto-uploading or by showing a new-photos notice. It
 * also supplies upload-queue messages and deletes provider photos that duplicate a given file by
 * EXIF. Its uploads run on the background executor: collect items, advance the cutoff, then hand
 * the list to `LocalContentManager.dispatchUploads`.
 */
package com.pelvabex.sugarsync.contentsync;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.media.MediaScanner;
import com.pelvabex.app.android.sync.PrefsHelper;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import app.log.Logger;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;

class PhotoContentSource extends NativeContentSource implements Comparator<ContentItem>, ContentUploadQueue.UploadEnvironment {
	
	/**
	 * Stays null if its constructor throws, and duplicate detection is then skipped.
	 */
	private ExifComparator exifComparator;
	private final ServiceRegistry services;

	public PhotoContentSource() {
		super("LastUploadDate", MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		this.services = getServiceLocator();
		initExifComparator();
	}
	
	/**
	 * The first other item with matching EXIF wins. Items at the same absolute path are skipped,
	 * and a failed EXIF read is logged and the loop moves on to the next item.
	 */
	private ContentItem findDuplicate(ContentItem item, ArrayList<ContentItem> items) {
		if (exifComparator == null) {
			return null;
		}
		for (ContentItem i : items) {
			if (i.getFile().getAbsolutePath().equals(item.getFile().getAbsolutePath())) {
				continue;
			}
			try {
				if (exifComparator.isSameExif(item.getFile(), i.getFile())) {
					return i;
				}
			}
			catch (IOException ex) {
				Logger.getInstance().error("findDuplicatePhoto: Failed to retrieve EXIF data", ex);
			}
		}
		return null;
	}
	
	private void initExifComparator() {
		try {
			exifComparator = new ExifComparator();
		}
		catch (Throwable t) {
			Logger.getInstance().error("ExifDataComparator is unavailable", t);
		}
	}

	private void showPendingNotification() {
		final int cntInternal = internalObserver.getCount();
		final int cntExternal = externalObserver.getCount();
		final int count = cntInternal + cntExternal;
		// With no new provider photos no notice is shown, even if stored items exist.
		if (count == 0) {
			return;
		}
		ArrayList<ContentItem> stored = LocalContentManager.getStoredPhotos(new int[] {0});
		int storedCount = stored != null ? stored.size() : 0;
		services.getSession().showNewPhotosFound(true, count, storedCount);
	}

	public void uploadAll() {
		AndroidApp.execute(new Runnable() {
			@Override
			public void run() {
				// The notice is cleared before collecting so it is not left showing for items now
				// being uploaded.
				services.getSession().showNewPhotosFound(false, 0, 0);
				int[] mediaTypes = new int[]{0};
				ArrayList<ContentItem> list = collectPending(mediaTypes);
				// The cutoff moves before dispatch, and its requery changes only the cursors and
				// not the list already collected.
				setLastUploadDate(System.currentTimeMillis());
				for (ContentItem item : list) {
					item.resetKind();
				}
				LocalContentManager.getInstance().dispatchUploads(list);
			}
		});		
	}

	public int getPendingCount() {
		// Unlike the video count, this adds stored items scanned with a null type filter.
		return internalObserver.getCount() + externalObserver.getCount() + LocalContentManager.getStoredPhotos(null).size();
	}

	protected ServiceRegistry getServiceLocator() {
		return ServiceRegistry.instance;
	}
	
	/**
	 * The given file may itself be listed. Any other provider photo with matching EXIF is removed from
	 * the media index and deleted from disk.
	 */
	void removeDuplicate(final String path) {
		AndroidApp.execute(new Runnable() {
			@Override
			public void run() {
				File f = new File(path);
				if (f.exists()) {
					ContentItem item = new ContentItem(f, 0, 0);
					// Both observers requery first so the candidates match current provider rows.
					// Only one duplicate is deleted per call.
					externalObserver.queryCount();
					internalObserver.queryCount();
					ArrayList<ContentItem> list = new ArrayList<ContentItem>();
					internalObserver.collectItems(list);
					externalObserver.collectItems(list);
					ContentItem dup = findDuplicate(item, list);
					if (dup != null) {
						File dupFile = dup.getFile();
						Logger.getInstance().info("Duplicate photo founded : " + dupFile.getPath());
						MediaScanner.getInstance().deleteMediaEntries(dupFile.getAbsolutePath(), true);
						Logger.getInstance().info("Delete file:" + dupFile + " this is duplicate photo");
						dupFile.delete();
					}
				}
			}
		});
	}

	public boolean onActivityResumed(Activity activity) {
		if (LocalContentManager.isAutoSyncPhotos()) {
			// Both paths return false. Stored photos of type 0 are dispatched only when auto sync
			// is off.
			return false;
		}
		ArrayList<ContentItem> list = LocalContentManager.getStoredPhotos(new int[] {0});
		if (list != null) {
			LocalContentManager.getInstance().dispatchUploads(list);
		}
		return false;
	}

	@Override
	public void syncPending() {
		AndroidApp.execute(new Runnable() {
			@Override
			public void run() {
				services.getSession().showNewPhotosFound(false, 0, 0);
				// Covers stored types 1 and 0, while `uploadAll` passes only 0.
				ArrayList<ContentItem> list = collectPending(new int[] {1, 0});
				setLastUploadDate(System.currentTimeMillis());
				LocalContentManager.getInstance().dispatchUploads(list);
			}
		});		
	}

	@Override
	protected void onDatasetChanged() {
		// The same key is checked in the app preferences and through `PrefsHelper`, and both must
		// be true to upload.
		if (LocalContentManager.isAutoSyncPhotos()) {
			if (PrefsHelper.isEnabled(AndroidApp.getContext(), "autosync_photos")) {
				syncPending();
			}
		} else {
			OfflineDatabase db = OfflineDatabase.getInstance();
			// The notice is skipped once the "DontNotifyNewPhotos" setting exists or while
			// disconnected.
			if (db.getSetting("DontNotifyNewPhotos") == null && LocalContentManager.getInstance().isConnected()) {
				showPendingNotification();
			}
		}
	}

	@Override
        protected Cursor queryMedia (long lastUploadDate, Uri uri) {
                final String[] needed = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.Media._ID};
                // The cutoff is passed as a string because `MessageFormat` would add grouping
                // separators to a number. The doubled quotes become literal SQL quotes. Rows must
                // be newer than the cutoff and have a path containing /dcim/ in any case, but not
                // .thumbnails.
                String filter = MessageFormat.format("{0}>{1} AND LOWER({2}) LIKE ''%/dcim/%'' AND NOT (LOWER({2}) LIKE ''%.thumbnails%'')", MediaStore.Images.ImageColumns.DATE_MODIFIED, Long.toString(lastUploadDate), MediaStore.Images.Media.DATA);
                String order = MediaStore.Images.ImageColumns.DATE_MODIFIED;
                ContentResolver cr = AndroidApp.getContext().getContentResolver();
                return MediaStore.Images.Media.query(cr, uri, needed, filter, order);
        }
	
	@Override
	public int compare(ContentItem lhs, ContentItem rhs) {
		// The sign of the long difference is returned, not a cast, so large gaps cannot overflow
		// an int.
		long diff = lhs.getFile().lastModified() - rhs.getFile().lastModified();
		if (diff == 0) {
			return 0;
		}
		return diff > 0 ? 1 : -1;
	}

	@Override
	public int getSyncId() {
		return 0;
	}

	@Override
	public String getMessage(int what) {
		switch(what) {
		case 0:
			return "UploadPhotoStart";
		case 1:
			return "UploadPhotoCompleted";
		case 2:
			return "UploadPhotoErrorConnectionFailed";
		case 3:
			return "UploadPhotoError";
		default:
			return null;
		}
	}

	@Override
	protected String getDataColumn() {
		return MediaStore.Images.Media.DATA;
	}

	@Override
	protected String getDateColumn() {
		return MediaStore.Images.ImageColumns.DATE_MODIFIED;
	}

	@Override
	protected int getMediaType() {
		return 1;
	}

	@Override
	protected String getSettingKey() {
		return "autosync_photos";
	}

}
