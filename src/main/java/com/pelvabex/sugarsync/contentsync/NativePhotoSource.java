/*
 * Watches the device image store and turns new camera-folder photos into upload work for
 * LocalContentManager. When the NativeContentSource base calls handleOnChange, the source either
 * gathers and uploads content through generateContent, if photo autosync is on and allowed, or
 * shows a new-photos notification. queryCursor limits the base class queries to images under a
 * dcim path taken after the stored last-upload date, and generateContent moves that date forward.
 * removePhotoWithSameContent deletes a store photo whose EXIF data matches a given file. It uses
 * the comparator built in the constructor, which may be absent.
 */
package com.pelvabex.sugarsync.contentsync;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.sync.AutoSyncManager;
import com.pelvabex.app.android.util.MediaRegister;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Session;
import com.pelvabex.sugarsync.single.Single;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;

class NativePhotoSource extends NativeContentSource implements 
	Comparator<ContentElement>
  , ContentUploadQueue.UploadInterface
{
	// Settings name
	private final static String LAST_UPLOAD_SETTING_NAME = "LastUploadDate";

	/**
	 * Singleton dispatcher, resolved once in the constructor through getRoot and used to reach the
	 * notification controller.
	 */
	private Single root;
	/**
	 * Null when ExifDataComparator could not be built; findDuplicatePhoto then finds nothing.
	 */
	private ExifDataComparator metadataComparator;

	public NativePhotoSource()
	{
		super(LAST_UPLOAD_SETTING_NAME
		    , MediaStore.Images.Media.INTERNAL_CONTENT_URI
		    , MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		root = getRoot();
		initMetadataComparator();
	}
	
	@Override
	public void generateContent()
	{
		AndroidApp.postOnBackground(new Runnable()
		{
		    @Override
		    public void run()
		    {
		    	// The work runs on a background thread, and the notification is reset to zero
		    	// counts before any content is gathered.
		    	root.getNotificationController().notifyNewPhotos(false, 0, 0);
		    	
				// Content is gathered before the last-upload date moves to now. This run still
				// sees photos since the previous cutoff, and the next run starts from this moment.
				ArrayList<ContentElement> imagesList = getAllContent(new int[]{1, 0});
		    	setLastUploadDate(System.currentTimeMillis());

				// Upload content to server
				LocalContentManager.getInstance().uploadContent(imagesList);
		    }});
	}

	@Override
	public int compare(ContentElement cp1, ContentElement cp2)
	{
		// Orders by file modification time and takes the sign of the long difference rather than
		// casting it to int, which could overflow for large gaps. Example: 5000 vs 3000 gives
		// 2000, so 1.
		long tsDiff = cp1.getFile().lastModified() - cp2.getFile().lastModified();
		return tsDiff == 0 ? 0 : tsDiff > 0 ? 1 : -1;
	}
	
	public int getCount()
	{
		// Counts pending rows in both stores plus all stored elements; a null stored list counts
		// as 0.
		int newNativePhotos = contentProviderInternal.getContentSize() + contentProviderExternal.getContentSize();
		ArrayList<ContentElement> storedElements = LocalContentManager.getStoredElements(null);
		
		return (storedElements == null ? 0 : storedElements.size()) + newNativePhotos;
	}

	public boolean showUploadRequest(Activity parentActivity)
	{
		boolean retVal = false;
		// When autosync is off, every stored element is queued for upload in one call. retVal is
		// never reassigned, so the result is false.
		if (LocalContentManager.autosyncPhotosEnabled() == false)
		{
			ArrayList<ContentElement> storedElements = LocalContentManager.getStoredElements(null);
			if (storedElements != null)
			{
				LocalContentManager.getInstance().uploadContent(storedElements);
			}
		}

		return retVal;
	}

	protected Single getRoot()
	{
		return Single.single;
	}

	void removePhotoWithSameContent(final String filePath)
	{
		AndroidApp.postOnBackground(new Runnable()
		{
			@Override
			public void run()
			{
				File f = new File(filePath);
				// Does nothing if the file no longer exists.
				if(f.exists())
				{
					ContentElement c = new ContentElement(f, 0, 0);
					// Both cursors are refreshed before reading so the search sees the current
					// image rows, internal first, then external.
					contentProviderExternal.updateCursor();
					contentProviderInternal.updateCursor();
				
					ArrayList<ContentElement> imagesList = new ArrayList<ContentElement>();
					contentProviderInternal.getContent(imagesList);
					contentProviderExternal.getContent(imagesList);
				
					// The first match wins. Only that one copy is unregistered from the media
					// library and deleted from disk.
					ContentElement duplicate = findDuplicatePhoto(c, imagesList);
					if(duplicate != null )
					{
						Logger.getInstance().warn("Duplicate photo founded : " + duplicate.getFile().getPath());
						MediaRegister.getInstance().removeFileFromLibrary(duplicate.getFile().getAbsolutePath(), true);
						Logger.getInstance().warn("Delete file:" + duplicate.getFile() + " this is duplicate photo");
						duplicate.getFile().delete();
					}
				}
			}
		});
	}

	private void initMetadataComparator()
	{
		try
		{
			metadataComparator = new ExifDataComparator();
		}
		catch (Throwable t)
		{
			Logger.getInstance().debug("ExifDataComparator is unavailable", t);
		}
	}

	private void createAndDisplayNewPhotosNotification()
	{
		int newNativePhotos = contentProviderInternal.getContentSize() + contentProviderExternal.getContentSize();
		// Nothing is shown when neither store has new rows. Otherwise the counts of new photos and
		// of stored photos are both passed on.
		if (newNativePhotos != 0)
		{
			ArrayList<ContentElement> storedPhotos = LocalContentManager.getStoredElements(new int[]{0, 1});
			int i = storedPhotos == null ? 0 : storedPhotos.size();

			root.getNotificationController().notifyNewPhotos(true, newNativePhotos, i);
		}
	}
	
	private ContentElement findDuplicatePhoto(ContentElement photo, ArrayList<ContentElement> array)
	{
		if (metadataComparator != null)
		{
			for (ContentElement element : array)
			{
				try
				{
					if (metadataComparator.imagesEqual(photo.getFile(), element.getFile()))
					{
						return element;
					}
				}
				catch (IOException ioe)
				{
					// A file whose EXIF data can't be read only skips that element; the loop goes
					// on with the rest.
					Logger.getInstance().debug("findDuplicatePhoto: Failed to retrieve EXIF data", ioe);
				}
			}
		}

		return null;
	}	
	
	@Override
	protected void handleOnChange()
	{
		// With autosync on, no notification is shown, and upload runs only if the autosync_photos
		// type is allowed. With it off, a notification appears unless the DontNotifyNewPhotos
		// setting exists or no user is logged in.
		if (LocalContentManager.autosyncPhotosEnabled())
		{
			if (AutoSyncManager.isSyncTypeAllowed(
					AndroidApp.getApplicationContext(), "autosync_photos"))
			{
				generateContent();
			}
		}
		else
		{
			if(DBManager.getInstance().getSetting("DontNotifyNewPhotos") == null && 
					LocalContentManager.getInstance().isLogin())
			{
				createAndDisplayNewPhotosNotification();
			}
		}
	}

	@Override
	protected String getDataColumnName()
	{
		return MediaStore.Images.Media.DATA;
	}
	
	@Override
	protected String getDateTakenColumnName()
	{
		return MediaStore.Images.Media.DATE_TAKEN;
	}
	
	@Override
	protected Cursor queryCursor(long lastDate, Uri uri)
	{
		String[] proj =
		{
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DATE_TAKEN
		};

		// In MessageFormat a doubled quote yields a literal quote, so the LIKE patterns get SQL
		// quotes. lastDate goes in as a string so no grouping separators are inserted:
		// 1700000000000 stays one number, not 1,700,000,000,000. Rows come back sorted by date
		// taken.
		String where = MessageFormat.format("{0}>{1} AND LOWER({2}) LIKE ''%/dcim/%'' AND NOT (LOWER({2}) LIKE ''%.thumbnails%'')",  
				MediaStore.Images.Media.DATE_TAKEN, Long.toString(lastDate), MediaStore.Images.Media.DATA);

		return MediaStore.Images.Media.query(AndroidApp.getApplicationContext().getContentResolver(),
				uri,
				proj,
				where,
				MediaStore.Images.Media.DATE_TAKEN);
	}

	@Override
	protected int getElementType()
	{
		return 1;
	}

	@Override
	public int getNotificationType()
	{
		return 0;
	}

	@Override
	public boolean prepareForUploading(Session s, Object lockObject)
	{
		return true;
	}

	@Override
	protected String getSyncKey()
	{
		return "autosync_photos";
	}

	@Override
	public String getFlurryEvent(int type)
	{
		// Maps type codes 0 to 3 to event names; any other code returns null.
		String s = null;
		switch (type)
		{
		case 0:
			s = "UploadPhotoStart";
			break;
		case 1:
			s = "UploadPhotoCompleted";
			break;
		case 2:
			s = "UploadPhotoErrorConnectionFailed";
			break;
		case 3:
			s = "UploadPhotoError";
			break;
		default: 
			break;
		}
		return s;
	}


}
