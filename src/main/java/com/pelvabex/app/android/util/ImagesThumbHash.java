/*
 * Keeps a cache of image thumbnails for file records, fetching each as a server-side JPEG
 * rendering sized by the entry's option and decoding it into a bitmap. Two keyed caches extend it:
 * folders resolve to a cover image record and contacts to their photo record. Each resolved record
 * goes back through getOrLoad, so it follows the same thumbnail path. A folder's cover comes from
 * its stored cover, else from a query for an image inside it; the mobile photos folder is kept on
 * a live query for its newest photo. Resolved folder covers are saved in DBManager settings, which
 * load reads back.
 */
package com.pelvabex.app.android.util;

import android.graphics.BitmapFactory;
import android.widget.BaseAdapter;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.media.ThumbnailCacheBase;
import com.pelvabex.app.android.util.http.HTTPFileDownloader;
import com.pelvabex.app.android.util.http.HTTPFileTransfer;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.ContactRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.log.Logger;
import com.pelvabex.net.AbstractCursorResultsListener;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.Path;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class ImagesThumbHash extends ThumbnailCacheBase<BBFileRecord, Integer> {
	/**
	 * Outer prefix of every setting name written here; getCacheEntryName adds the per-cache prefix
	 * and the path after it.
	 */
	private static final String DB_CACHE_START = "cache:";
	
	/**
	 * Notifies the given object rather than decoding anything: a BaseAdapter gets
	 * notifyDataSetChanged and a Runnable is run. Null or any other type is ignored.
	 */
	@Override
	protected void decode(Object objectForNotify) {
		if(objectForNotify != null) {
			 if( objectForNotify instanceof BaseAdapter) {
				 ((BaseAdapter)objectForNotify).notifyDataSetChanged();
			 }
			 else if(objectForNotify instanceof Runnable){
				 ((Runnable)objectForNotify).run();
			 }
		 }
	}
	
	/**
	 * Downloads the entry's key as a transformed JPEG and decodes it into entry.bitmap through the
	 * listener below. The bitmap is checked as soon as startTransfer returns; if it is null, the
	 * cached download is cleared and the transfer runs once more. A second failure leaves
	 * entry.bitmap null.
	 */
	@Override
	protected void loadThumbnail(final Entry entry) {
		final HTTPFileTransfer.HTTPFileTransferListener fdl = new HTTPFileTransfer.AbstractHTTPFileTransferListener() {

			@Override
			public void transferProgress(long downloadedBytes) {
			}

			@Override
			public void transferCompleted(String filename) {
				{
					// An OutOfMemoryError during decoding is caught and logged so it does not
					// leave the listener. entry.bitmap keeps its previous value, and System.gc()
					// is requested.
					try {
						entry.bitmap = BitmapFactory.decodeFile(filename);
					} catch (OutOfMemoryError e) {
						Logger.getInstance().error("ImagesThumbHash out of memory exception while decoding of " + filename);
						System.gc();
					}
				}
			}

			@Override
			public void transferError(long errorCode) {
				Logger.getInstance().error("Fail to get thumbnail for " + entry.key + " , error = " + errorCode);
				// Clearing the bitmap is what makes the null check after startTransfer retry the
				// download.
				entry.bitmap = null;
			}
		};
		
		// With option 96 this gives "image/jpeg; sq=(1);pxmax=96;pymax=96;", so the one option
		// bounds both axes. An image record with rotation 90 then adds "r=(90);".
		String transform = "image/jpeg; sq=(1);pxmax="+entry.option+";pymax="+entry.option+";";
		if(entry.key  instanceof BBImageFileRecord) {
			transform += "r=("+((BBImageFileRecord)entry.key).getImageRotation()+");";
		}
			
		HTTPFileDownloader downloader = new HTTPFileDownloader(entry.key, transform, fdl);
		downloader.startTransfer();
		// Reading entry.bitmap here relies on the listener having run by the time startTransfer
		// returns.
		if (entry.bitmap == null) {
			Logger.getInstance().error("Fail to decode bitmap for " + entry.key +", try again once");
			downloader.clearCacheFile();
			downloader.startTransfer();
		}
		
	}

	@Override
	protected int capacity() {
		return 50;
	}
	
	@Override
	protected String keyOf(BBFileRecord id, Integer param) {
		return id.getPath() + ":" + id.getGroupKey() + ":" + param;
	}
	
	/**
	 * Registers the folder-cover and contact-photo caches; their accepts checks claim folder
	 * records and contact records respectively.
	 */
	public ImagesThumbHash() {
		maxWorkers = 8;
		keyedCaches.add(new FolderCoverExtension());
		keyedCaches.add(new ContactIconExtension());
	}
	
	/**
	 * Resolves a folder record to the image record used as its cover and stores it as the node's
	 * value. The thumbnail itself then comes from getOrLoad on that image.
	 */
	private class FolderCoverExtension extends KeyedCache<BBRecord>{
		/**
		 * The current node for the mobile photos folder; the live query writes its results into
		 * whichever node this holds.
		 */
		private CacheNode mobilePhotosEntry;
		/**
		 * The open query for the newest mobile photo; it is started only while this is null.
		 */
		private MobilePhotosCursorResultsListener handler;
		private static final String CACHE_GLOBAL = "album_cover:";
		
		@Override
		public boolean accepts(BBRecord source) {
			return (source instanceof BBFolderRecord);
		}

		/**
		 * The mobile photos folder is handled separately. Any other folder uses its stored cover
		 * path, or queries for an image inside it when it has none. If reading the folder object
		 * throws, nothing further happens.
		 */
		@Override
		public void onNodeAdded(CacheNode entry) {
			String coverImgID = null;
			BBFolderRecord fr = (BBFolderRecord)entry.key;
			if(Metadata.getMobilePhotosPath(SessionManager.getUserId()).equals(fr.getPath())) {
				handleMobilePhotosEntry(entry);
			} else {
				try {
					Path p = fr.getFolderObject().getCoverImg();
					if(p != null) {
						coverImgID = p.toString();
					} else {
						queryFirstImage(entry);
					}
				} catch (RecordException e) {
					Logger.getInstance().error("ImagesThumbHash exception:",e);
				}
				
				if(coverImgID != null) {
					// Passes true so that a failed request for the stored cover still falls back
					// to the first-image query.
					SessionManager.getInstance().getSession().requestObject(coverImgID, new CoverVolumeListener(entry, true));
				}
			}
			
		}
		
		/**
		 * Reuses the previous node's resolved value when the path matches, so a re-added node
		 * shows its cover without a new query.
		 */
		private void handleMobilePhotosEntry(CacheNode entry) {	
			if(mobilePhotosEntry != null && entry.key.getPath().equals(mobilePhotosEntry.key.getPath())) {
				entry.value = mobilePhotosEntry.value;
			}
			// Must be set before startMobilePhotosQuery, because the listener's path field is read
			// from mobilePhotosEntry while it is constructed.
			mobilePhotosEntry = entry;
			if(entry.value != null) {
				getOrLoad(mobilePhotosEntry.value, mobilePhotosEntry.option, mobilePhotosEntry.tag);
			}	else if(handler == null){
				startMobilePhotosQuery();
			} else if(!handler.getPath().equals(entry.key.getPath())){
				handler.close();
			}
		}
		
		private void startMobilePhotosQuery() {
			String parentPath = Metadata.getMobilePhotosPath(SessionManager.getUserId());
			String name = parentPath + "#last_image";
			QueryParser queryParser = new QueryParser();
			// Sorting by last_modified descending with one result makes the cursor yield the
			// newest photo in the folder.
			String spec[] = {"ScPhoto.ScImg.ScFileGroup.ScDatastoreObject" +
					"[vm{*}#[vn == 'filefolder'][vp == '" + parentPath + "'p][rm == false (true)]]" +
					"[global_map{last_key}#[present_on_server : true]]" +
					"&orderby=last_modified&ascending=false&max-results=1"};
			try {
				Record queryRec = queryParser.createQuery(spec, spec.length, new UnsignedLong(3), SessionManager.getInstance().getSession().getWorkingDirectory());
	            // Kept in handler because openQuery leaves the cursor open: every later update
	            // replaces the cover until error() or close().
	            handler = new MobilePhotosCursorResultsListener(name, queryRec);
			}
			catch ( RecordException  e ) {
				Logger.getInstance().error("ImagesThumbHash exception:",e);
			}
		}
		
		private void queryFirstImage(CacheNode entry)  {
			String parentPath = entry.key.getPath();
			String name = parentPath + "#one_image";
			QueryParser queryParser = new QueryParser();
			// No ordering is given, so max-results=1 returns some image in the folder, not a
			// defined first one.
			String spec[] = {"ScImg.ScFileGroup.ScDatastoreObject" +
					"[vm{*}#[vn == 'filefolder'][vp == '" + parentPath + "'p][rm == false (true)]]" +
					"[global_map{last_key}#[present_on_server : true]]" +
					"&max-results=1"};
			try {
				Record queryRec = queryParser.createQuery(spec, spec.length, new UnsignedLong(3), SessionManager.getInstance().getSession().getWorkingDirectory());
	            // The listener registers itself on the cursor in its constructor, so creating it
	            // is what starts the query; no reference to it is kept.
	            new CoverCursorResultsListener(name, queryRec, entry);
			}
			catch ( RecordException  e ) {
				Logger.getInstance().error("ImagesThumbHash exception:",e);
			}
			
		}
		
		
		/**
		 *  Cache entry body format: name\path\groupKey\rotation
		 */
		@Override
		protected BBImageFileRecord load(BBRecord source) {
			// Reads the body written by getCacheEntryBody. A missing setting, or a part count
			// other than four (as a backslash inside the name would cause), returns null.
			String cached = DBManager.getInstance().getSetting(getCacheEntryName(source));
			if(cached != null) {
				// The regex "\\\\" matches one backslash, so "a.jpg\/Photos/a.jpg\gk1\90" splits
				// into name, path, group key and rotation.
				String[] parts = cached.split("\\\\");
				if(parts.length == 4) {
					BBFakeImageFileRecord record = new BBFakeImageFileRecord();
					record.setName(parts[0]);
					record.setPath(parts[1]);
					record.setGroupKey(parts[2]);
					record.setImageRotation(parts[3]);
					return record;
				}
			}
			return null;
		}
		
		private String getCacheEntryName(BBRecord source) {
			// A folder at /Photos, for example, is stored under "cache:album_cover:/Photos".
			return DB_CACHE_START + CACHE_GLOBAL + source.getPath();
		}
		
		private String getCacheEntryBody(BBFileRecord dest) {
			// Records that are not image records are saved with rotation 0.
			long orientation = 0;
			if(dest instanceof BBImageFileRecord) {
				orientation = ((BBImageFileRecord)dest).getImageRotation();
			}
			// Writes the four fields in the order load reads them back.
			return dest.toString() + "\\" + dest.getPath() + "\\" + dest.getGroupKey() + "\\" + orientation;
		}
		
		/**
		 * Holds only the four persisted fields, so a cached cover can be rebuilt without a server
		 * request.
		 */
		class BBFakeImageFileRecord extends BBImageFileRecord {

			@Override
			public void setName(String name) {
				this.displayName = name;
			}

			public void setPath(String path) {
				this.path = path;
			}
			
			public void setGroupKey(String groupKey) {
				this.groupKey = groupKey;
			}
			
			public void setImageRotation(String rotation) {
				this.rotation = new UnsignedLong(Long.parseLong(rotation));
			}
		}
		
		
		/**
		 * Used to retrieve actual cover image after its id is resolved, or to fall back to the first image.
		 */
		class CoverVolumeListener extends BasicVolumeListener  implements Runnable{
			private CacheNode entry;
			private boolean fallbackToFirstImage;
			
			/**
			 * fallbackToFirstImage is false when the request comes from
			 * CoverCursorResultsListener, so a failure there does not loop back into another
			 * first-image query.
			 */
			public CoverVolumeListener(CacheNode entry, boolean fallbackToFirstImage) {
				this.entry = entry;
				this.fallbackToFirstImage = fallbackToFirstImage;
			}
			@Override
			public void sendError(long errorCode) {
				Logger.getInstance().error("Fail to load thumbnail for folder:" + entry.key +", error = " + errorCode);
				if(fallbackToFirstImage) {
					Logger.getInstance().error("Try to use the first image for the cover");
					// The fallback query runs later through run() on the UI thread, not inside
					// this callback.
					AndroidApp.runOnUi(this);
				}
			}
			
			@Override
			public void sendGetObjectResponse(Record record) {
				BBRecord bbr = BBRecord.getWrapperForRecord(record);
				if( bbr instanceof BBImageFileRecord) {
					// Locks the enclosing extension while the node's value is set, saved and
					// passed to getOrLoad. A response that is not an image record is ignored.
					synchronized (FolderCoverExtension.this) {
						entry.value = (BBImageFileRecord)bbr;
						DBManager.getInstance().setSetting(getCacheEntryName(entry.key),getCacheEntryBody(entry.value));
						getOrLoad(entry.value, entry.option, entry.tag);
					}
				}
			}
			
			@Override
			public void run() {
				queryFirstImage(entry);
			}
		}
		
		class MobilePhotosCursorResultsListener extends AbstractCursorResultsListener {

			private Cursor cursor = null;
			/**
			 * Read when the listener is built, so it keeps the path of the node current at that
			 * moment; handleMobilePhotosEntry compares it against later nodes.
			 */
			private String path = mobilePhotosEntry.key.getPath();
			
	        public MobilePhotosCursorResultsListener( String name, Record queryRec ) {
	            cursor = SessionManager.getInstance().getSession().openQuery( name, queryRec, false );
	            cursor.setResultsListener( this );
	        }
	        
	        public void close() {
	        	cursor.close();
	        }
	        
	        public String getPath() {
	        	return path;
	        }
	        
	        @Override
	        public void error() {
	            Logger.getInstance().error("Query error during get last image for the mobile photos.");
	            cursor.close();
	        }

	        /**
	         * Drains every available row. Each file record overwrites the node's value, is saved
	         * and is loaded, so the last row read wins. Any BBFileRecord is accepted here, not
	         * only image records.
	         */
	        @Override
	        public void updatesAvailable() {
	            while( cursor.hasMoreRecords() ) {
	                Cursor.CursorEntry entry = cursor.getNextRecord();
	                BBRecord rec = BBRecord.getWrapperForRecord(entry.record);
	                if (rec instanceof BBFileRecord) {
						mobilePhotosEntry.value = (BBFileRecord) rec;
						DBManager.getInstance()
								.setSetting(
										getCacheEntryName(mobilePhotosEntry.key),
										getCacheEntryBody(mobilePhotosEntry.value));
						 getOrLoad(mobilePhotosEntry.value, mobilePhotosEntry.option, mobilePhotosEntry.tag);
	                }
	            }
	        }	        
		}
		
		class CoverCursorResultsListener extends AbstractCursorResultsListener {

			private Cursor cursor = null;
			private CacheNode entry;

	        public CoverCursorResultsListener( String name, Record query, CacheNode entry) {
	            this.entry = entry;
	            // This listener serves a one-shot lookup: updatesAvailable closes the cursor after
	            // its first call whether or not a row arrived.
	            cursor = SessionManager.getInstance().getSession().executeQuery( name, query );
	            cursor.setResultsListener( this );
	        }

	        @Override
	        public void error() {
	            Logger.getInstance().error("Query error during get cover image for the folder:" + entry.key);
	            cursor.close();
	        }

	        @Override
	        public void updatesAvailable() {
	            // Only the first row is used. The local entry shadows the field, hence this.entry
	            // in the request below.
	            if( cursor.hasMoreRecords() ) 
	            {
	                Cursor.CursorEntry entry = cursor.getNextRecord();
	                String id = BBRecord.getWrapperForRecord(entry.record).getPath();
	                // Passes false so that an error on this request ends the search instead of
	                // starting another query.
	                SessionManager.getInstance().getSession().requestObject(id, new CoverVolumeListener(this.entry, false));
	            }
	            cursor.close();
	        }
	        
		}
	}
	
	/**
	 * Resolves a contact record to its photo image record. Unlike folder covers, nothing is saved,
	 * so each new node asks the server again.
	 */
	private class ContactIconExtension extends KeyedCache<BBRecord>{
		
		@Override
		public boolean accepts(BBRecord source) {
			return (source instanceof BBContactRecord);
		}

		@Override
		public void onNodeAdded(CacheNode entry) {
			String coverImgID = null;
			ContactRecord contact = ((BBContactRecord)entry.key).getContactObject();
			// A null contact, a RecordException or a contact without a photo leaves coverImgID
			// null. No request is then sent, and the node keeps no value.
			if(contact != null) {
				try {
					coverImgID = contact.getPhoto();
					
				} catch (RecordException e) {
					Logger.getInstance().error("ImagesThumbHash exception",e);
				}
			}
			if(coverImgID != null){
				SessionManager.getInstance().getSession().requestObject(coverImgID, new PhotoVolumeListener(entry));
			}
			
		}
		
		class PhotoVolumeListener extends BasicVolumeListener {
			private CacheNode entry;
			
			public PhotoVolumeListener(CacheNode entry) {
				this.entry = entry;
			}
			
			/**
			 * Errors are dropped, so a failed photo request leaves the node without a value.
			 */
			@Override
			public void sendError( long error) {
				//do nothing now;
			}

			@Override
			public void sendGetObjectResponse(Record rec) {
				BBRecord bbr = BBRecord.getWrapperForRecord(rec);
				if (bbr instanceof BBImageFileRecord) {
					// Same locking as CoverVolumeListener: the extension instance guards the value
					// update and the getOrLoad call.
					synchronized (ContactIconExtension.this) {
						entry.value = (BBImageFileRecord) bbr;
						getOrLoad(entry.value, entry.option, entry.tag);
					}
				}
			}
		}

	}
}
