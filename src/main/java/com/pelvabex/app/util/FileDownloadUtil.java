/*
 * Starts a download of a file record through the current session; shorter overloads fill in
 * defaults, with no transform and a priority of Integer.MAX_VALUE, and pass on to the
 * four-argument form.
 */
package com.pelvabex.app.util;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.net.storage.FileDownloadListener;

public class FileDownloadUtil {

	public static void downloadFile (BBFileRecord rec, FileDownloadListener listener)
	{
		// A null transform makes the four-argument form pass the record's stored file size as the
		// content length.
		downloadFile(rec, null, listener);
	}
	
	public static void downloadFile (BBFileRecord rec, String transform, FileDownloadListener listener)
	{
		downloadFile(Integer.MAX_VALUE, rec, transform, listener);
	}
	
	public static void downloadFile (int priority, BBFileRecord rec, String transform, FileDownloadListener listener)
	{
		long contentLength = rec.getFileSize();
		if (transform != null)
		{
			// With a transform, -1 is passed as the content length instead of the record's stored
			// file size.
			contentLength = -1;
		}
		SessionManager.getInstance().getSession().getFile(priority, rec.getPath(), rec.getGroupKey(), contentLength, 0, transform, rec.toString(), listener);
	}
}
