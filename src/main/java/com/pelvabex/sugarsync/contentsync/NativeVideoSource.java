/*
 * Video counterpart of the photo source. The NativeContentSource base reports store changes to
 * handleOnChange, which runs generateContent when the autosync_videos type is allowed.
 * generateContent gathers new camera-folder videos in the background, advances the last-upload
 * date and hands the videos to LocalContentManager for upload. transferCompleted keeps a running
 * byte total in user shared preferences and emits one event for each whole 100 MB uploaded.
 */
package com.pelvabex.sugarsync.contentsync;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.sync.AutoSyncManager;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.net.Session;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

public class NativeVideoSource extends NativeContentSource implements ContentUploadQueue.UploadInterface
{
	private final static long ONE_HANDRED_MEGABYTES = 100 * 1024 * 1024;

	// Settings name
	private final static String LAST_UPLOAD_SETTING_NAME = "LastUploadDate_Video";

	public NativeVideoSource()
	{
		super(LAST_UPLOAD_SETTING_NAME
		     , MediaStore.Video.Media.INTERNAL_CONTENT_URI
		     , MediaStore.Video.Media.EXTERNAL_CONTENT_URI
		     );
	}

	public int getCount()
	{
		// Unlike the photo count, stored elements are not added.
		return contentProviderInternal.getContentSize() + contentProviderExternal.getContentSize();
	}

	@Override
	public void generateContent()
	{
		AndroidApp.postOnBackground(new Runnable()
		{
		    @Override
		    public void run()
		    {
				int[] mask =
				{
					2
				};		    	
				ArrayList<ContentElement> videosList = getAllContent(mask);
		    	
		    	// Set after gathering, so the next query only returns videos taken from now on.
		    	setLastUploadDate(System.currentTimeMillis());

				// Upload content to server
				LocalContentManager.getInstance().uploadContent(videosList);
		    }
		});
	}
	
	@Override
	protected void handleOnChange()
	{
		if (AutoSyncManager.isSyncTypeAllowed(
				AndroidApp.getApplicationContext(), "autosync_videos"))
		{
			generateContent();
		}
	}
	
	@Override
	protected String getDataColumnName()
	{
		return MediaStore.Video.Media.DATA;
	}
	
	@Override
	protected String getDateTakenColumnName()
	{
		return MediaStore.Video.Media.DATE_TAKEN;
	}
	
	@Override
	protected Cursor queryCursor(long lastDate, Uri uri)
	{
		String[] proj =
		{
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DATE_TAKEN
		};

		// Doubled quotes become literal SQL quotes under MessageFormat, and the date is passed as
		// a string so no grouping separators appear in the number.
		String where = MessageFormat.format("{0}>{1} AND LOWER({2}) LIKE ''%/dcim/%'' AND NOT (LOWER({2}) LIKE ''%.thumbnails%'')",
				MediaStore.Video.Media.DATE_TAKEN, Long.toString(lastDate), MediaStore.Video.Media.DATA);

		return AndroidApp.getApplicationContext().getContentResolver().query(uri,
				proj,
				where,
				null,
				MediaStore.Video.Media.DATE_TAKEN);
	}

	@Override
	protected int getElementType()
	{
		return 2;
	}
	
	@Override
	public int getNotificationType()
	{
		return 1;
	}
	
	@Override
	public boolean prepareForUploading(Session s, Object lockObject)
	{
		return true;
	}

	@Override
	protected String getSyncKey()
	{
		return "autosync_videos";
	}
	
	@Override
	public void transferCompleted(TransferStatus status)
	{
		// The transfer ID is used as a local file path; a missing file has length 0, and nothing
		// is recorded.
		long uploadedSize = new File(status.getID()).length();
		if (uploadedSize > 0)
		{
			SharedPreferences p = AndroidApp.getInstance().getUserSharedPreferences();
			long savedSize = p.getLong("uploaded_video_size", 0);
			savedSize += uploadedSize;
			// Example: 90 MB saved plus 250 MB uploaded gives 340 MB, so three events fire and 40
			// MB is stored as the remainder.
			while (savedSize >= ONE_HANDRED_MEGABYTES)
			{
				TestBridge.onFlurryEvent("Upload100MBVideo");
				savedSize -= ONE_HANDRED_MEGABYTES;
			}
			// Save it back
			SharedPreferences.Editor ed = p.edit();
			ed.putLong("uploaded_video_size", savedSize);
			ed.commit();
		}
	}
	
	@Override
	public String getFlurryEvent(int type)
	{
		String s = null;
		// Type codes 0 to 3 map to event names; others return null.
		switch (type)
		{
		case 0:
			s = "UploadVideoStart";
			break;
		case 1:
			s = "UploadVideoCompleted";
			break;
		case 2:
			s = "UploadVideoErrorConnectionFailed";
			break; 
		case 3:
			s = "UploadVideoError";
			break; 
		default:
			break;
		}
		return s;
	}	
}
