/*
 * Asks Android's media scanner to index files and removes media store rows for deleted files,
 * walking directory trees recursively in both cases. The scan requests are broadcasts posted to
 * the main thread. Deletion first tries the path with a "/mnt" prefix and then the path as given,
 * stopping at the first try that removes rows.
 */
package com.pelvabex.app.android.media;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import com.pelvabex.app.android.AndroidApp;
import app.log.Logger;

public class MediaScanner {
	/**
	 * Example: "/sdcard/a.mp3" becomes "/mnt/sdcard/a.mp3", while "/mnt/sdcard/a.mp3" is returned
	 * unchanged.
	 */
	private String ensureMntPrefix(String path) {
		if (path.startsWith("/mnt"))
			return path;
		return "/mnt" + path;
	}
	
    private static MediaScanner instance;
    
    /**
     * Creates the shared instance lazily on the first call and returns that same instance
     * afterwards.
     */
    public static MediaScanner getInstance() {
    	if (instance == null)
    		instance = new MediaScanner();
    	return instance;
    }
	
	/**
	 * The broadcast is sent from a Runnable on the main thread, so the scan request is queued
	 * rather than sent from the calling thread.
	 */
	public void scanUri(final Uri uri) {
        AndroidApp.runOnMainThread(new Runnable() {
			public void run() {
		        AndroidApp.getContext().sendBroadcast(
		                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			}
		});
	}
	
	public void scanPath(final String path) {
        AndroidApp.runOnMainThread(new Runnable() {
			public void run() {
		        AndroidApp.getContext().sendBroadcast(
		                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
			}
		});
	}
	
	/**
	 * A directory whose listFiles returns null is skipped, and only files that isMediaFile accepts
	 * are sent for scanning.
	 */
	public void scanTree(String path) {
		File root = new File(path);
		
		if (root.isDirectory()) {
			File[] children = root.listFiles();
			if (children != null) {
				for (File child : children) {
					scanTree(child.getAbsolutePath());
				}
			}
		} else {
			if (AndroidApp.getInstance().isMediaFile(path))
				scanPath(path);
		}
	}
	
	/*
	 * File was deleted - remove from database.
	 */
	public void removeFileTree(File file) {
		
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null)
				for (File f : children)
					removeFileTree(f);
		} else {
			String path = file.getAbsolutePath();
			// Remove from library only if it's media file
			if (AndroidApp.getInstance().isMediaFile(path))
				deleteMediaEntries(path, false);
		}
	}
	
	public void deleteMediaEntries(String path, boolean includeInternal) {
		// With external storage unmounted, nothing is deleted and only an info message is logged.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Logger.get().info("Failed to remove file from library - external media not mounted.");
			return;
		}

		// Selection for the path, or the path prefix for directories
		String[] selection = new String[1];
		String matchStr = " LIKE (?)";
		String equalStr = "=?";

		boolean foundExact  = false;
		int rows            = 0;

		// First try the path with the /mnt prefix, then the path as given
		while (true) {
			String operator;
			if (path.endsWith("/")) {
				// A trailing slash selects a directory prefix, so "/sdcard/m/" first matches
				// "/mnt/sdcard/m/%" with LIKE.
				selection[0] = (foundExact ? path : ensureMntPrefix(path)) + "%";
				operator = matchStr;
			} else {
				selection[0] = foundExact ? path : ensureMntPrefix(path);
				operator = equalStr;
			}
			// Trace for "/sdcard/a.mp3": the first pass deletes "/mnt/sdcard/a.mp3". If that
			// removes no rows, foundExact is set and the second pass uses the raw path. A path
			// already starting with "/mnt" gets only one pass.
			if (!foundExact && path.equals(selection[0]))
				foundExact = true;
			
			try {
				ContentResolver contentResolver = AndroidApp.getContext().getContentResolver();
	
				rows += contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + operator, selection);
				rows += contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + operator, selection);
				rows += contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + operator, selection);
				if (includeInternal) {
					rows += contentResolver.delete(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + operator, selection);
					rows += contentResolver.delete(MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + operator, selection);
					rows += contentResolver.delete(MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + operator, selection);
				}
	
			} catch (UnsupportedOperationException ex) {
				Logger.get().error("Failed to remove outdated library entries", ex);
			}
			
			// The loop ends after the pass that deletes rows, or after the raw-path pass finds
			// none.
			if (rows == 0 && foundExact) {
				Logger.get().debug("No entries in media library for " + path);
				return;
			}
			
			if (rows != 0)
				break;
			
			foundExact = true;
		}
	}
}
