/*
 * Provides the video side of local content sync. It uses the same DCIM and cutoff query as photos
 * on the video provider tables. Changes go straight to upload when video auto sync is enabled and
 * show no notice otherwise. It also tallies uploaded bytes across transfers for analytics.
 */
package com.pelvabex.sugarsync.contentsync;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.sync.PrefsHelper;
import app.mobile.sync.FileTransfer;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

public class VideoContentSource extends NativeContentSource implements ContentUploadQueue.UploadEnvironment {
	
	@Override
	public void onRemoved(FileTransfer item) {
		// A file whose length is 0 or less is not tallied.
		long length = new File(item.getFileName()).length();
		if (length <= 0) {
			return;
		}
		SharedPreferences prefs = AndroidApp.getInstance().getPreferences();
		length += prefs.getLong("uploaded_video_size", 0);
		// The bytes are carried across calls: each full 100 MiB logs one event and the rest is
		// saved. Example: 30 MiB saved plus a 250 MiB file gives 280 MiB, which logs two events
		// and saves 80 MiB.
		while (length >= 100 * 1024 * 1024) {
			Analytics.logEvent("Upload100MBVideo");
			length -= 100 * 1024 * 1024;
		}
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("uploaded_video_size", length);
		edit.apply();
	}
	
	public VideoContentSource() {
		super("LastUploadDate_Video", MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
	}
	
	@Override
	public void syncPending() {
		AndroidApp.execute(new Runnable() {
			@Override
			public void run() {
				// Unlike photos, no notice is cleared here, and only stored type 2 is added.
				int[] mediaTypes = new int[] {2};
				ArrayList<ContentItem> list = collectPending(mediaTypes);
				setLastUploadDate(System.currentTimeMillis());
				
				LocalContentManager.getInstance().dispatchUploads(list);
			}
		});
	}

	@Override
	protected void onDatasetChanged() {
		if (PrefsHelper.isEnabled(AndroidApp.getContext(), getSettingKey())) {
			syncPending();
		}
	}

	@Override
        protected Cursor queryMedia (long lastUploadDate, Uri uri) {
                final String[] needed = {
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATE_MODIFIED,
                        MediaStore.Video.Media._ID,
                };
                String filter = MessageFormat.format("{0}>{1} AND LOWER({2}) LIKE ''%/dcim/%'' AND NOT (LOWER({2}) LIKE ''%.thumbnails%'')", MediaStore.Video.Media.DATE_MODIFIED, Long.toString(lastUploadDate), MediaStore.Video.Media.DATA);
                String order = MediaStore.Video.Media.DATE_MODIFIED;
                ContentResolver cr = AndroidApp.getContext().getContentResolver();
                // This uses the resolver's query with no selection arguments, because the cutoff
                // is already written into the filter.
                return cr.query(uri, needed, filter, null, order);

	}
	
	public int getPendingCount() {
		// Only provider rows are counted; stored items are not included, unlike photos.
		return internalObserver.getCount() + externalObserver.getCount();
	}
	
	@Override
	public int getSyncId() {
		return 1;
	}

	@Override
	public String getMessage(int what) {
		switch (what) {
		case 0:
			return "UploadVideoStart";
		case 1:
			return "UploadVideoCompleted";
		case 2:
			return "UploadVideoErrorConnectionFailed";
		case 3:
			return "UploadVideoError";
		}
		return null;
	}

	@Override
	protected String getDataColumn() {
		return MediaStore.Video.Media.DATA;
	}

	@Override
	protected String getDateColumn() {
		return MediaStore.Video.Media.DATE_MODIFIED;
	}

	@Override
	protected int getMediaType() {
		return 2;
	}

	@Override
	protected String getSettingKey() {
		return "autosync_videos";
	}
}
