package com.pelvabex.app.android.media;

import android.graphics.BitmapFactory;
import android.widget.BaseAdapter;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.Contact;
import app.config.records.FileItem;
import app.config.records.FolderItem;
import app.net.client.model.MediaItem;
import app.log.Logger;
import app.net.session.Query;
import app.net.session.QueryCallback;
import app.net.session.ResultCallback;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import app.net.util.ImageInfo;
import app.net.util.KeyUtil;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileDownloader;

/**
 * A memory cache for thumbnails of files.
 *
 */
public class ThumbnailCache extends BaseCache<FileItem, Integer>  {

	public ThumbnailCache() {
		super();
		
		limit = 8;
		loaders.add(new FolderThumbLoader());
		loaders.add(new ImageThumbLoader());
	}
	
	@Override
	protected String cacheKey(FileItem key, Integer width) {
		// Revision and width are both in the key, so a new revision or a different size never
		// reuses an older bitmap.
		return key.getId() + ":" + key.getRevision() + ":" + width;
	}
	
	@Override
	protected void notifyChanged(Object observer) {
		// notify adapter
		if (observer != null) {
			if (observer instanceof BaseAdapter) {
				((BaseAdapter) observer).notifyDataSetChanged();
				
			} else if (observer instanceof Runnable) {
				((Runnable) observer).run();
			}
		}
	}
	
	/**
	 * Get thumbnail from HttpFileDownloader.
	 */
	@Override
	protected void loadThumbnail(final Entry entry) {
		
		FileTransfer.TransferListenerAdapter listener = new FileTransfer.TransferListenerAdapter() {
			@Override
			public void onProgress(long total) {
			}

			@Override
			public void onSuccess(String path) {
				// On OutOfMemoryError entry.value is left as it was, so the retry below may run if
				// it was null.
				try {
					entry.value = BitmapFactory.decodeFile(path);
				} catch(OutOfMemoryError err) {
					Logger.get().warn("ImagesThumbHash out of memory exception while decoding of " + path);
					System.gc();
				}
			}

			@Override
			public void onFailed(long code) {
				Logger.get().warn("Fail to get thumbnail for " + entry.key + " , error = " + code);
				// Clearing the value here is what triggers the single retry below.
				entry.value = null;
			}
		};
		
		String imageType = "image/jpeg";
		// For entry.size 96 this gives "image/jpeg; sq=(1);pxmax=96;pymax=96;", a square image at
		// most 96 pixels per side.
		String params = imageType + "; sq=(1);pxmax=" + entry.size + ";pymax=" + entry.size + ";";

		// if key is MediaItem, include its modification time
		if (entry.key instanceof MediaItem)
			params += "r=(" + ((MediaItem)entry.key).getModified() + ");";
		
		HttpFileDownloader downloader = new HttpFileDownloader(entry.key, params, listener);
		// The null check below relies on start2 having run the listener before it returns.
		downloader.start2();
		
		// try again once if not get the image
		if (entry.value == null) {
			Logger.get().warn("Fail to decode bitmap for " + entry.key + ", try again once");
			// Drops the cached download before retrying, so the second attempt does not decode the
			// same file again. After a second failure entry.value stays null.
			downloader.deleteCache();
			downloader.start2();
		}
	}

	@Override
	protected int getCapacity() {
		return 50;
	}

	/**
	 * Thumbnail loader for Folder
	 *
	 */
	private class FolderThumbLoader extends Loader<ChangeEvent> {
		
		/**
		 * The latest request for the mobile photos cover.
		 */
		private Request currentEntry;
		
		/**
		 * The query used to get last image of mobile photos.
		 */
		private LastImageQuery lastQuery;
		
		/**
		 * Return the primary key of a FileItem
		 */
		private String pathKey(FileItem item) {
			// Items that are not MediaItem store 0 as the modification time, so the stored value
			// always has four fields.
			long modified = (item instanceof MediaItem) ? ((MediaItem)item).getModified() : 0; 
			// Four fields separated by single backslashes, read back in the same order by
			// loadFromCache. For example "a\\id7\\3\\0" holds the text a, id7, 3 and 0. A field
			// that itself contains a backslash makes the value unreadable later.
			return item.toString() + "\\" + item.getId() + "\\" + item.getRevision() + "\\" + modified;
		}
		
		/**
		 * Return the setting key of a cover.
		 */
		private String coverCacheKey(ChangeEvent key) {
			return "cache:album_cover:" + key.getId();
		}
		
		
		/*
		 * Get MediaItem of the cover based on cached primary key of the cover media.
		 */
		@Override
		protected MediaItem loadFromCache(final ChangeEvent key) {
			// get single key from cache database
			String value = OfflineDatabase.getInstance().getSetting(coverCacheKey(key));
			MediaItem single;
			
			if (value == null)
				return null;
			
			// The regex matches one backslash. Any count other than four is treated as not cached.
			String fields[] = value.split("\\\\");
			if (fields.length != 4)
				return null;
			
			FolderEntry res = new FolderEntry();
			res.setPath(fields[0]);
			res.setName(fields[1]);
			res.setHash(fields[2]);
			// Throws NumberFormatException if the stored fourth field is not a whole number.
			res.setLastModified(fields[3]);
			single = res;
			return single;
		}

		/**
		 * Load the cover of the mobile photos folder from its last image.
		 */
		private void handleCached(Request request) {
			// reuse the result of the previous request for the same folder
			if (currentEntry != null && request.item.getId().equals(currentEntry.item.getId()))
				request.result = currentEntry.result;
			
			// The newest request becomes currentEntry, so a running LastImageQuery delivers to it
			// rather than to an older one.
			currentEntry = request;
			
			if (request.result != null) {
				ThumbnailCache.this.deliver(request.result, request.width, request.height);
				
			} else if (lastQuery == null) {
				// Must run after currentEntry is set, because LastImageQuery reads currentEntry's
				// id when it is created.
				queryLastImage();
				
			} else if (!lastQuery.getKey().equals(request.item.getId())) {
				// A query started for another folder is cancelled rather than allowed to deliver.
				lastQuery.cancel();
			}
		}
		
		private void queryFirstImage(Request request) {
			String pkey = request.item.getId();
			String qkey = pkey + "#one_image";
			ByteTable table = new ByteTable();
			
			try {
				String[] query = new String[1];

				query[0] = "ScImg.ScFileGroup.ScDatastoreObject["
						+"vm{*}#[vn == 'filefolder'][vp == '"+pkey+"'p]"
						+"[rm == false (true)]][global_map{last_key}#[present_on_server : true]]&max-results=1";

				// The same view value 3 is used by queryLastImage.
				LongValue view = new LongValue(3);
				Record qRecord = table.buildQuery(query,1,view,AppSession.getCurrent().getClient().getStorage());
				new CoverImageQuery(qkey,qRecord,request);
			} catch (RecordException e) {
				Logger.get().error("ImagesThumbHash exception:",e);
			}
		}
		
		private void queryLastImage() {
			String pkey = KeyUtil.toKey(AppSession.getSessionKey());
			String qkey = pkey + "#last_image"; 
			ByteTable table = new ByteTable();
			
			try {
				String query[] = new String[1];
				query[0] = "ScPhoto.ScImg.ScFileGroup.ScDatastoreObject["
						+"vm{*}#[vn == 'filefolder'][vp == '"+pkey+"'p]"
						+"[rm == false (true)]][global_map{last_key}#[present_on_server : true]]&orderby=last_modified&ascending=false&max-results=1";
				LongValue view = new LongValue(3);
				Record qRecord = table.buildQuery(query,1,view,AppSession.getCurrent().getClient().getStorage());
				lastQuery = new LastImageQuery(qkey,qRecord);
				
			} catch (RecordException e) {
				Logger.get().error("ImagesThumbHash exception:",e);
			}
		}
		
		/**
		 * Load the thumbnail of a folder.
		 * The mobile photos folder uses its last image, other folders
		 * their cover, or their first image if they have no cover.
		 */
		@Override
		public void loadItem(Request request) {
			FolderItem folder = (FolderItem) request.item;
			// The folder whose id equals the session key is the mobile photos folder. It always
			// uses its last image.
			if (KeyUtil.toKey(AppSession.getSessionKey()).equals(folder.getId())) {
				handleCached(request);
				
			} else {

				String hash = null;
				try {
					StringValue image = folder.getRecord().getStringValue();
					if (image != null)
						hash = image.toString();
					else {
						// No stored cover, so the first image is queried instead. hash stays null
						// and the fetch below is skipped.
						queryFirstImage(request);
					}
				} catch (RecordException e) {
					// On a RecordException neither the cover nor the first image is loaded.
					Logger.get().error("ImagesThumbHash exception:", e);
				}
				
				if (hash == null)
					return;

				// fetch the cover, falling back to the first image on failure
				AppSession.getCurrent().getClient().fetch(hash, new CoverCallback(request, true));
			}
		}
		
		/**
		 * we only accept folders
		 */
		@Override
		public boolean accepts(ChangeEvent key) {
			return key instanceof FolderItem;
		}

		/**
		 * A MediaItem that is used for cover for the Folder.
		 *
		 */
		class FolderEntry extends MediaItem {
			
			@Override
			public void setPath(String path) {
				this.path = path;
			}
			
			public void setHash(String hash) {
				this.hash = hash;
			}
			
			public void setLastModified(String last) {
				this.lastModified = new LongValue(Long.parseLong(last));
			}
			
			public void setName(String name) {
				this.name = name;
			}
		}
		
		/**
		 * Callback for fetching the cover image of a folder.
		 *
		 */
		class CoverCallback extends ResultCallback implements Runnable {

			/**
			 * A request that is waiting for results.
			 */
			private Request entry;
			
			/**
			 * Whether to fall back to the first file of the folder as the cover.
			 */
			private boolean fallbackToFirst;
			
			/**
			 * Create a new call back for a cover query.
			 */
			public CoverCallback(Request entry, boolean fallback) {
				this.entry = entry;
				this.fallbackToFirst = fallback;
			}
			
			@Override
			public void onResult(Record record) {
				ChangeEvent change = ChangeEvent.fromRecord(record);
				if (!(change instanceof MediaItem))
					return;
				
				// Locked on the loader, so the result, the stored cover key and the delivery are
				// updated together.
				synchronized (FolderThumbLoader.this) {
					entry.result = (MediaItem) change;
					
					// update cache database
					OfflineDatabase.getInstance().putSetting(
							coverCacheKey(entry.item), pathKey(entry.result));
					ThumbnailCache.this.deliver(entry.result, entry.width, entry.height);
				}
			}

			@Override
			public void onFailure(long code) {
				Logger.get().warn("Fail to load thumbnail for folder:" + entry.item + ", error = " + code);

				if (fallbackToFirst) {
					Logger.get().warn("Try to use the first image for the cover");
					// The first-image query is started on the main thread through run(), not from
					// within this failure callback.
					AndroidApp.runOnMainThread(this);
				}
			}

			/**
			 * Try to use the first image as the cover
			 */
			@Override
			public void run() {
				queryFirstImage(entry);
			}
		}
		
		class CoverImageQuery extends QueryCallback {
			private Query request = null;
			private Request entry;
			
			public CoverImageQuery(String qkey, Record record, Request request) {
				this.entry = request;
				this.request = AppSession.getCurrent().getClient()
						.startQuery(qkey, record);
				this.request.setListener(this);
			}
			
			@Override
			public void onComplete() {
				if (request.hasNext()) {
					ChangeEvent event = ChangeEvent.fromRecord(request.nextRow().record);
					String hash = event.getId(); 
					// The first row's id is fetched as the cover. With no rows, nothing is
					// delivered.
					AppSession.getCurrent().getClient().fetch(hash, new CoverCallback(entry, false));
				}
				// Closed in both outcomes, whether or not a row was found.
				request.close();
			}
			
			@Override
			public void onError() {
				Logger.get().warn("Query error during get cover image for the folder:" + entry.item);
				request.close();
			}
			
		}
		
		class LastImageQuery extends QueryCallback {
			private Query request = null;
			/**
			 * Taken when the query is built, so it names the folder of the request that started
			 * the query.
			 */
			private String cacheKey = currentEntry.item.getId();
			
			public LastImageQuery(String qkey, Record record) {
				this.request = AppSession.getCurrent().getClient()
						.startQueryWithFlag(qkey, record, false);
				this.request.setListener(this);
			}
			
			public void cancel() {
				request.close();
			}
			
			public String getKey() {
				return cacheKey;
			}

			@Override
			public void onComplete() {
				// max-results=1, so at most one row is expected. Each FileItem row overwrites the
				// result and is delivered.
				while (request.hasNext()) {
					ChangeEvent event = ChangeEvent.fromRecord(request.nextRow().record);
					if (event instanceof FileItem) {
						currentEntry.result = (FileItem)event;
						OfflineDatabase.getInstance().putSetting(
								coverCacheKey(currentEntry.item), pathKey(currentEntry.result));
						ThumbnailCache.this.deliver(currentEntry.result, currentEntry.width, currentEntry.height);
					}
				}
			}

			@Override
			public void onError() {
				Logger.get().warn("Query error during get last image for the mobile photos.");
				request.close();
			}
		}
	}

	private class ImageThumbLoader extends Loader<ChangeEvent> {
		
		class ImageCallback extends ResultCallback {
			private Request entry;
			
			public ImageCallback(Request request) {
				this.entry = request;
			}
			
			@Override
			public void onFailure(long code) {
			}
			
			@Override
			public void onResult(Record record) {
				ChangeEvent change = ChangeEvent.fromRecord(record);
				if (!(change instanceof MediaItem))
					return;

				synchronized (ImageThumbLoader.this) {
					entry.result = (MediaItem) change;
					ThumbnailCache.this.deliver(entry.result, entry.width, entry.height);
				}
			}
		}
		
		@Override
		public void loadItem(Request entry) {
			// accepts only admits Contact keys, so this cast holds for requests routed here.
			Contact contact = (Contact) entry.item;

			ImageInfo img = contact.getImageInfo();
			String hash = null;
			try {
				if (img != null)
					hash = img.getHash();
			} catch (RecordException e) {
				Logger.get().error("ImagesThumbHash exception", e);
			}
			// Contacts without image info or a hash get no thumbnail and no callback.
			if (hash == null)
				return;

			AppSession.getCurrent().getClient().fetch(hash, new ImageCallback(entry));
		}

		@Override
		public boolean accepts(ChangeEvent key) {
			return key instanceof Contact;
		}
	}
}
