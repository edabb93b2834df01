/*
 * Watches the internal and external media provider URIs for one media kind through two
 * `CursorObserver`s. Each observer keeps an open cursor of rows newer than a persisted last-upload
 * cutoff and counts only rows whose file exists. A provider change, gated by `active`, triggers a
 * background recount, and a changed count calls the subclass's `onDatasetChanged`.
 * `collectPending` reads those same cursors, plus stored items, to build upload lists.
 * `setLastUploadDate` moves the cutoff, persists it and forces a recount.
 */
package com.pelvabex.sugarsync.contentsync;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.sync.PrefsHelper;
import app.log.Logger;
import app.mobile.sync.FileTransfer;
import app.mobile.sync.TransferListener;

import java.io.File;
import java.util.ArrayList;

public abstract class NativeContentSource implements ContentItemListener {

	protected class CursorObserver extends ContentObserver implements Runnable {
		private final Uri uri;
		/**
		 * The cursor stays open between `queryCount` and later `collectItems` calls. Collecting
		 * only reads the rows from the last query.
		 */
		private Cursor cursor;
		
		private int count;
		
		// 0: idle, 1: run scheduled, 2: change arrived while a run was scheduled
		private int pendingState;

		public CursorObserver(Uri uri) {
			super(LocalContentManager.getHandler());
			this.uri = uri;
			cursor = null;
			count = 0;
			pendingState = 0;
		}

		public void refreshCount() {
			count = queryCount();
		}

		/**
		 * Appends one item per row with a non-empty path to an existing file. It uses the row's
		 * date column, the subclass media type and a URI built from this observer's URI plus the
		 * row `_id`. With a null cursor, or one with no rows, the list is left unchanged.
		 */
		protected void collectItems(ArrayList<ContentItem> list) {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String fn = cursor.getString(cursor.getColumnIndex(getDataColumn()));
					if (fn != null && fn.length() != 0) {
						File f = new File(fn);
						if (f.exists()) {
							long lastModified = cursor.getLong(cursor.getColumnIndex(getDateColumn()));
							ContentItem item = new ContentItem(f, lastModified, getMediaType());
							item.setListener(NativeContentSource.this);
                            long id = cursor.getLong(cursor.getColumnIndex("_id"));
							item.setUri(Uri.withAppendedPath(uri, Long.toString(id)).toString());
							list.add(item);
						}
					}
				} while (cursor.moveToNext());
			}
		}

		public int getCount() { return count; }
		
		/**
		 * Unlike `onChange`, this is not gated by `active`, so a cutoff change always triggers a
		 * recount.
		 */
		public void scheduleRun() {
			synchronized(this) {
				if (pendingState == 0) {
					pendingState = 1;
					AndroidApp.execute(this);
				} else {
					pendingState = 2;
				}
			}
		}

		public int queryCount() {
			if (cursor != null) {
				// Before Android Q the observer is attached to the cursor itself, so the old
				// cursor must drop it before closing.
				if (!LocalContentManager.isAndroidQ()) {
					cursor.unregisterContentObserver(this);
				}
				cursor.close();
			}
			try {
				// The cutoff is kept in milliseconds, but the query gets seconds. For example,
				// 1500000 ms becomes 1500.
				cursor = queryMedia(lastUploadDate / 1000, uri);
			} catch (SecurityException e) {
				// A missing media permission leaves the cursor null and the count 0.
				cursor = null;
			}
			int cnt = 0;
			if (cursor != null) {
				if (!LocalContentManager.isAndroidQ()) {
					cursor.registerContentObserver(this);
				}
				if (cursor.moveToFirst()) {
					do {
						String fn = cursor.getString(cursor.getColumnIndex(getDataColumn()));
						if (fn != null && fn.length() != 0) {
							File f = new File(fn);
							if (f.exists()) {
								cnt++;
							}
						}
					} while(cursor.moveToNext());
				}
			}
			return cnt;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Changes that arrive while the source is inactive are ignored entirely, not deferred.
			if (active) {
				synchronized(this) {
					switch (pendingState) {
					case 0:
						AndroidApp.execute(this);
						pendingState = 1;
						break;
					case 1:
						pendingState = 2;
						break;
					default:
						break;
					}
				}
			}
		}

		@Override
		public void run() {
			synchronized(this) {
				// A change that arrives during this run sets the state back to 2. At the end that
				// queues one more run, which resets the state to 1 on entry and to 0 on exit.
				if (pendingState == 2) {
					pendingState = 1;
				}
			}
			int newcount = queryCount();
			// The subclass is notified only on a count change, not when the same number of
			// different rows appears.
			if (cursor != null && newcount != count) {
				count = newcount;
				Logger.getInstance().info("ContentProvider dataset changed for uri:" + uri);
				onDatasetChanged();
			}
			synchronized(this) {
				switch (pendingState) {
				case 1:
					pendingState = 0;
					break;
				case 2:
					AndroidApp.execute(this);
					break;
				default:
					break;
				}
			}
		}
	}

	private final String settingName;
	private boolean active;

	protected NativeContentSource(String tag, Uri uriInternal, Uri uriExternal) {
		this.settingName = tag;
		active = false;
		internalObserver = new CursorObserver(uriInternal);
		externalObserver = new CursorObserver(uriExternal);
	}
	
	/**
	 * Simulates a provider change on both observers, so it only does something while active.
	 */
	public void refresh() {
		if (active) {
			internalObserver.onChange(true);
			externalObserver.onChange(true);
		}
	}
	
	/**
	 * Provider items come first, then stored items of the given types. It does not requery, so
	 * results reflect the last count.
	 */
	protected ArrayList<ContentItem> collectPending(int mediaTypes[]) {
		ArrayList<ContentItem> result = new ArrayList<ContentItem>();
		internalObserver.collectItems(result);
		externalObserver.collectItems(result);
		
		ArrayList<ContentItem> stored = LocalContentManager.getStoredPhotos(mediaTypes);
		if (stored != null) {
			result.addAll(stored);
		}
		return result;
	}
	
	public boolean isAutoSyncEnabled() {
		return PrefsHelper.isEnabled(LocalContentManager.getContext(), getSettingKey());
	}
	
	/**
	 * When auto sync is off, the immediate (0, 0) report still counts toward the counter's total.
	 * When it is on, the callback is attached to the queue from the background executor after
	 * `syncPending` has been submitted.
	 */
	public void uploadPending(final ContentUploadQueue queue, final LocalContentManager.CountingCallback callback) {
		if (isAutoSyncEnabled()) {
			syncPending();
			AndroidApp.execute(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						queue.setCompletionCallback(callback);
					}
				}
			});
		} else {
			if (callback != null) {
				callback.onProgress(0, 0);
			}
		}
	}
	
	public void setLastUploadDate(long date) {
		lastUploadDate = date;
		// The new cutoff is persisted before both observers are rescheduled, so their requery uses
		// it.
		OfflineDatabase.getInstance().putUserLong(settingName, date);
		externalObserver.scheduleRun();
		internalObserver.scheduleRun();
	}
	
	protected abstract String getDataColumn();
	protected abstract String getDateColumn();
	protected abstract int getMediaType();
	protected abstract String getSettingKey();
	protected abstract void onDatasetChanged();
	
	public void setActive(boolean act) {
		if (act) {
			final OfflineDatabase db = OfflineDatabase.getInstance();
			// A cutoff kept under the older string setting is moved into the per-user long setting
			// and removed. Later activations read the long value.
			String uploadedDate = db.getSetting(settingName);
			if (uploadedDate != null && uploadedDate.length() != 0) {
				lastUploadDate = Long.parseLong(uploadedDate);
				db.putUserLong(settingName, lastUploadDate);
				db.deleteSetting(settingName);
			}
			else {
				lastUploadDate = db.getLongSetting(settingName);
			}
			Logger.getInstance().debug("NativeContentSource: last uploaded date for settingName=" + settingName + " is " + lastUploadDate );
			active = true;
			AndroidApp.execute(new Runnable() {			
				@Override
				public void run() {
					// `refreshCount` sets the baseline count without calling `onDatasetChanged`.
					internalObserver.refreshCount();
					externalObserver.refreshCount();
				}
			});
		} else {
			active = false;
		}
	}
	
	/**
	 * Only flips the flag, with no reload of the cutoff and no recount, unlike `setActive`.
	 */
	public void setEnabled(boolean enabled) {
		this.active = enabled;
	}
	
	protected abstract Cursor queryMedia(long lastUploadDate, Uri uri);
	
	protected CursorObserver internalObserver;
	protected CursorObserver externalObserver;
	private long lastUploadDate;

	@Override
	public void onRemoved(FileTransfer item) {
	}

	@Override
	public void setObserver(TransferListener session) {
	}

	@Override
	public void onProgress(FileTransfer item) {
	}

	@Override
	public void onUpdated(FileTransfer item) {
	}

}
