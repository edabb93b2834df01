package com.pelvabex.app.android.media;

import android.graphics.BitmapFactory;
import android.widget.BaseAdapter;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.Contact;
import app.config.records.FileItem;
import app.config.records.FolderItem;
import app.config.records.FileVersionRecord;
import app.log.Logger;
import app.datastore.model.ContactObject;
import app.datastore.model.ObjectFactory;
import app.net.session.AbstractMessageFilter;
import app.net.session.NoOpResultListener;
import app.net.session.QueryCursor;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileDownloader;

/**
 * A memory cache for thumbnails of files.
 *
 */
public class ThumbnailCache extends ThumbnailCacheBase<FileItem, Integer>  {

	public ThumbnailCache() {
		super();
		
		maxWorkers = 8;
		keyedCaches.add(new FolderThumbLoader());
		keyedCaches.add(new ImageThumbLoader());
	}
	
	@Override
	protected String keyOf(FileItem key, Integer width) {
		// Revision and width are both in the key, so a new revision or a different size never
		// reuses an older bitmap.
		return key.getPath() + ":" + key.getFileKey() + ":" + width;
	}
	
	@Override
	protected void decode(Object observer) {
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
					entry.bitmap = BitmapFactory.decodeFile(path);
				} catch(OutOfMemoryError err) {
					Logger.get().warn("ImagesThumbHash out of memory exception while decoding of " + path);
					System.gc();
				}
			}

			@Override
			public void onFailed(long code) {
				Logger.get().warn("Fail to get thumbnail for " + entry.key + " , error = " + code);
				// Clearing the value here is what triggers the single retry below.
				entry.bitmap = null;
			}
		};
		
		String imageType = "image/jpeg";
		// For entry.size 96 this gives "image/jpeg; sq=(1);pxmax=96;pymax=96;", a square image at
		// most 96 pixels per side.
		String params = imageType + "; sq=(1);pxmax=" + entry.option + ";pymax=" + entry.option + ";";

		// if key is FileVersionRecord, include its modification time
		if (entry.key instanceof FileVersionRecord)
			params += "r=(" + ((FileVersionRecord)entry.key).getLastModified() + ");";
		
		HttpFileDownloader downloader = new HttpFileDownloader(entry.key, params, listener);
		// The null check below relies on startTransfer having run the listener before it returns.
		downloader.startTransfer();
		
		// try again once if not get the image
		if (entry.bitmap == null) {
			Logger.get().warn("Fail to decode bitmap for " + entry.key + ", try again once");
			// Drops the cached download before retrying, so the second attempt does not decode the
			// same file again. After a second failure entry.value stays null.
			downloader.deleteCache();
			downloader.startTransfer();
		}
	}

	@Override
	protected int capacity() {
		return 50;
	}

	/**
	 * Thumbnail loader for Folder
	 *
	 */
	private class FolderThumbLoader extends KeyedCache<ChangeEvent> {
		
		/**
		 * The latest request for the mobile photos cover.
		 */
		private CacheNode currentEntry;
		
		/**
		 * The query used to get last image of mobile photos.
		 */
		private LastImageQuery lastQuery;
		
		/**
		 * Return the primary key of a FileItem
		 */
		private String pathKey(FileItem item) {
			// Items that are not FileVersionRecord store 0 as the modification time, so the stored value
			// always has four fields.
			long modified = (item instanceof FileVersionRecord) ? ((FileVersionRecord)item).getLastModified() : 0; 
			// Four fields separated by single backslashes, read back in the same order by
			// loadFromCache. For example "a\\id7\\3\\0" holds the text a, id7, 3 and 0. A field
			// that itself contains a backslash makes the value unreadable later.
			return item.toString() + "\\" + item.getPath() + "\\" + item.getFileKey() + "\\" + modified;
		}
		
		/**
		 * Return the setting key of a cover.
		 */
		private String coverCacheKey(ChangeEvent key) {
			return "cache:album_cover:" + key.getPath();
		}
		
		
		/*
		 * Get FileVersionRecord of the cover based on cached primary key of the cover media.
		 */
		@Override
		protected FileItem load(final ChangeEvent key) {
			// get single key from cache database
			String value = OfflineDatabase.getInstance().getSetting(coverCacheKey(key));
			FileVersionRecord single;
			
			if (value == null)
				return null;
			
			// The regex matches one backslash. Any count other than four is treated as not cached.
			String fields[] = value.split("\\\\");
			if (fields.length != 4)
				return null;
			
			FolderEntry res = new FolderEntry();
			res.setPath(fields[1]);
			res.setName(fields[0]);
			res.setHash(fields[2]);
			// Throws NumberFormatException if the stored fourth field is not a whole number.
			res.setLastModified(fields[3]);
			single = res;
			return single;
		}

		/**
		 * Load the cover of the mobile photos folder from its last image.
		 */
		private void handleCached(CacheNode request) {
			// reuse the result of the previous request for the same folder
			if (currentEntry != null && request.key.getPath().equals(currentEntry.key.getPath()))
				request.value = currentEntry.value;
			
			// The newest request becomes currentEntry, so a running LastImageQuery delivers to it
			// rather than to an older one.
			currentEntry = request;
			
			if (request.value != null) {
				ThumbnailCache.this.getOrLoad(request.value, request.option, request.tag);
				
			} else if (lastQuery == null) {
				// Must run after currentEntry is set, because LastImageQuery reads currentEntry's
				// id when it is created.
				queryLastImage();
				
			} else if (!lastQuery.getKey().equals(request.key.getPath())) {
				// A query started for another folder is cancelled rather than allowed to deliver.
				lastQuery.cancel();
			}
		}
		
		private void queryFirstImage(CacheNode request) {
			String pkey = request.key.getPath();
			String qkey = pkey + "#one_image";
			ByteTable table = new ByteTable();
			
			try {
				String[] query = new String[1];

				query[0] = "ScImg.ScFileGroup.ScDatastoreObject["
						+"vm{*}#[vn == 'filefolder'][vp == '"+pkey+"'p]"
						+"[rm == false (true)]][global_map{last_key}#[present_on_server : true]]&max-results=1";

				// The same view value 3 is used by queryLastImage.
				LongValue view = new LongValue(3);
				Record qRecord = table.buildQuery(query,1,view,AppSession.getInstance().getService().getBaseUrl());
				new CoverImageQuery(qkey,qRecord,request);
			} catch (RecordException e) {
				Logger.get().error("ImagesThumbHash exception:",e);
			}
		}
		
		private void queryLastImage() {
			String pkey = ObjectFactory.getEventsPath(AppSession.getUserId());
			String qkey = pkey + "#last_image"; 
			ByteTable table = new ByteTable();
			
			try {
				String query[] = new String[1];
				query[0] = "ScPhoto.ScImg.ScFileGroup.ScDatastoreObject["
						+"vm{*}#[vn == 'filefolder'][vp == '"+pkey+"'p]"
						+"[rm == false (true)]][global_map{last_key}#[present_on_server : true]]&orderby=last_modified&ascending=false&max-results=1";
				LongValue view = new LongValue(3);
				Record qRecord = table.buildQuery(query,1,view,AppSession.getInstance().getService().getBaseUrl());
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
		public void onNodeAdded(CacheNode request) {
			FolderItem folder = (FolderItem) request.key;
			// The folder whose id equals the session key is the mobile photos folder. It always
			// uses its last image.
			if (ObjectFactory.getEventsPath(AppSession.getUserId()).equals(folder.getPath())) {
				handleCached(request);
				
			} else {

				String hash = null;
				try {
					StringValue image = folder.getFolderNode().getCoverImg();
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
				AppSession.getInstance().getService().loadQuery(hash, new CoverCallback(request, true));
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
		 * A FileVersionRecord that is used for cover for the Folder.
		 *
		 */
		class FolderEntry extends FileVersionRecord {
			
			public void setPath(String path) {
				this.path = path;
			}
			
			public void setHash(String hash) {
				this.fileKey = hash;
			}
			
			public void setLastModified(String last) {
				this.lastModified = Long.valueOf(Long.parseLong(last));
			}
			
			public void setName(String name) {
				this.name = name;
			}
		}
		
		/**
		 * Callback for fetching the cover image of a folder.
		 *
		 */
		class CoverCallback extends NoOpResultListener implements Runnable {

			/**
			 * A request that is waiting for results.
			 */
			private CacheNode entry;
			
			/**
			 * Whether to fall back to the first file of the folder as the cover.
			 */
			private boolean fallbackToFirst;
			
			/**
			 * Create a new call back for a cover query.
			 */
			public CoverCallback(CacheNode entry, boolean fallback) {
				this.entry = entry;
				this.fallbackToFirst = fallback;
			}
			
			@Override
			public void onObjectLoaded(Record record) {
				ChangeEvent change = ChangeEvent.createRecord(record);
				if (!(change instanceof FileVersionRecord))
					return;
				
				// Locked on the loader, so the result, the stored cover key and the delivery are
				// updated together.
				synchronized (FolderThumbLoader.this) {
					entry.value = (FileVersionRecord) change;
					
					// update cache database
					OfflineDatabase.getInstance().putSetting(
							coverCacheKey(entry.key), pathKey(entry.value));
					ThumbnailCache.this.getOrLoad(entry.value, entry.option, entry.tag);
				}
			}

			@Override
			public void onFailure(long code) {
				Logger.get().warn("Fail to load thumbnail for folder:" + entry.key + ", error = " + code);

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
		
		class CoverImageQuery extends AbstractMessageFilter {
			private QueryCursor request = null;
			private CacheNode entry;
			
			public CoverImageQuery(String qkey, Record record, CacheNode request) {
				this.entry = request;
				this.request = AppSession.getInstance().getService()
						.openCursor(qkey, record);
				this.request.setListener(this);
			}
			
			@Override
			public void onUpdatesAvailable() {
				if (request.hasNext()) {
					ChangeEvent event = ChangeEvent.createRecord(request.nextRecord().record);
					String hash = event.getPath(); 
					// The first row's id is fetched as the cover. With no rows, nothing is
					// delivered.
					AppSession.getInstance().getService().loadQuery(hash, new CoverCallback(entry, false));
				}
				// Closed in both outcomes, whether or not a row was found.
				request.close();
			}
			
			@Override
			public void onQueryError() {
				Logger.get().warn("Query error during get cover image for the folder:" + entry.key);
				request.close();
			}
			
		}
		
		class LastImageQuery extends AbstractMessageFilter {
			private QueryCursor request = null;
			/**
			 * Taken when the query is built, so it names the folder of the request that started
			 * the query.
			 */
			private String cacheKey = currentEntry.key.getPath();
			
			public LastImageQuery(String qkey, Record record) {
				this.request = AppSession.getInstance().getService()
						.openCursorWithPolicy(qkey, record, false);
				this.request.setListener(this);
			}
			
			public void cancel() {
				request.close();
			}
			
			public String getKey() {
				return cacheKey;
			}

			@Override
			public void onUpdatesAvailable() {
				// max-results=1, so at most one row is expected. Each FileItem row overwrites the
				// result and is delivered.
				while (request.hasNext()) {
					ChangeEvent event = ChangeEvent.createRecord(request.nextRecord().record);
					if (event instanceof FileItem) {
						currentEntry.value = (FileItem)event;
						OfflineDatabase.getInstance().putSetting(
								coverCacheKey(currentEntry.key), pathKey(currentEntry.value));
						ThumbnailCache.this.getOrLoad(currentEntry.value, currentEntry.option, currentEntry.tag);
					}
				}
			}

			@Override
			public void onQueryError() {
				Logger.get().warn("Query error during get last image for the mobile photos.");
				request.close();
			}
		}
	}

	private class ImageThumbLoader extends KeyedCache<ChangeEvent> {
		
		class ImageCallback extends NoOpResultListener {
			private CacheNode entry;
			
			public ImageCallback(CacheNode request) {
				this.entry = request;
			}
			
			@Override
			public void onFailure(long code) {
			}
			
			@Override
			public void onObjectLoaded(Record record) {
				ChangeEvent change = ChangeEvent.createRecord(record);
				if (!(change instanceof FileVersionRecord))
					return;

				synchronized (ImageThumbLoader.this) {
					entry.value = (FileVersionRecord) change;
					ThumbnailCache.this.getOrLoad(entry.value, entry.option, entry.tag);
				}
			}
		}
		
		@Override
		public void onNodeAdded(CacheNode entry) {
			// accepts only admits Contact keys, so this cast holds for requests routed here.
			Contact contact = (Contact) entry.key;

			ContactObject img = contact.getContact();
			String hash = null;
			try {
				if (img != null)
					hash = img.getPhoto();
			} catch (RecordException e) {
				Logger.get().error("ImagesThumbHash exception", e);
			}
			// Contacts without image info or a hash get no thumbnail and no callback.
			if (hash == null)
				return;

			AppSession.getInstance().getService().loadQuery(hash, new ImageCallback(entry));
		}

		@Override
		public boolean accepts(ChangeEvent key) {
			return key instanceof Contact;
		}
	}
}
