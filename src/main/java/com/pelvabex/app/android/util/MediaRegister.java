/*
 * Keeps Android's MediaStore in step with files the app writes, renames or deletes. Paths to add
 * go into a queue, which a single MediaScannerConnection scans one at a time. Each connection or
 * scan callback moves the queue on, and when the queue is empty it disconnects and drops the
 * singleton. Removal deletes the matching rows from the audio, video and image tables directly.
 * Every change to shared state runs under the MediaRegister.class lock, which is also the monitor
 * of the static synchronized getInstance.
 */
package com.pelvabex.app.android.util;

import android.content.ContentResolver;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.log.Logger;

import java.io.File;
import java.util.Vector;

/**
 * Adds or removes files from MediaStore.
 */

public class MediaRegister implements MediaScannerConnection.MediaScannerConnectionClient {
	protected static final String EXTERNAL_PREFIX = "/mnt";
	protected static final int SDK_2_2 = 8;
	/**
	 * Set back to null once the queue drains, so the next getInstance builds a new connection.
	 */
	protected static MediaRegister _instance = null;
	protected Vector<String> filesForRegister = null;
	protected MediaScannerConnection connection = null;
	/**
	 * Set while a connect is pending, so a second connect is not started before
	 * onMediaScannerConnected.
	 */
	boolean blockConnection = false;
	/**
	 * Set while a scan is pending, so only the head of the queue is scanned at a time.
	 */
	boolean blockScanning = false;
	
	private MediaRegister() {
		filesForRegister = new Vector<String>();
		connection = new MediaScannerConnection(AndroidApp.getApplicationContext(), this);		
	}
	
	public static synchronized MediaRegister getInstance() {
		if (null == _instance) {
			_instance = new MediaRegister();
		}
		return _instance;
	}

	public void addMediaFileToLibrary(String fileName) {
		// Takes the class lock, the same monitor used by getInstance and both scanner callbacks.
		synchronized (MediaRegister.class) {
			filesForRegister.add(getFilePathForExternalMediaStorage(fileName));
			proccessNextFile();
		}
	}

	public boolean isWork() {
		return (filesForRegister.size() != 0);
	}

	public void removeFileFromLibrary(String fileName, boolean checkInternal) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Logger.getInstance().warn("Failed to remove file from library - external media not mounted.");
		} else {		
			String pattern;
			String[] args = new String[1];
			// A trailing slash matches every row under that folder: "/sdcard/Music/" becomes
			// "/mnt/sdcard/Music/%" with LIKE on SDK 8 and later.
			if (fileName.endsWith("/")) {
				args[0] = getFilePathForExternalMediaStorage(fileName) + "%";
				pattern = " LIKE (?)";
			} else {
				args[0] = getFilePathForExternalMediaStorage(fileName);
				pattern = "=?";
			}
			int successDeleted = 0;
	    	// Counts rows deleted across all tables only to log when nothing matched.
	    	try {
	            ContentResolver cr = AndroidApp.getApplicationContext().getContentResolver();
	            successDeleted += cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + pattern, args);
	            successDeleted += cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + pattern, args);
	            successDeleted += cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + pattern, args);
	            
	    		if (checkInternal) {
		            successDeleted += cr.delete(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + pattern, args);
		            successDeleted += cr.delete(MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + pattern, args);
		            successDeleted += cr.delete(MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + pattern, args);
	            }
	            if (successDeleted == 0) {
	            	Logger.getInstance().debug("No entries in media library for " + fileName);
	            }
	    	} catch (UnsupportedOperationException uoe) {
	    		Logger.getInstance().error("Failed to remove outdated library entries", uoe);
	    	}
		}
	}

	/**
	 * On SDK 8 and later the path gets the /mnt prefix unless it already has it or already lies
	 * under the external storage directory, e.g.
	 * /sdcard/a.mp3 becomes /mnt/sdcard/a.mp3.
	 */
	public String getFilePathForExternalMediaStorage(String fileName) {
		// Workaround for android 2.2 and later: paths are prefixed with /mnt
		return ((Integer.parseInt(Build.VERSION.SDK) >= SDK_2_2) && (!fileName.startsWith(EXTERNAL_PREFIX))
				&& (!fileName.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))) ? EXTERNAL_PREFIX + fileName : fileName;
	}
	
	/**
	 * Recurses into directories and removes each audio file's library entry, for use before a
	 * rename.
	 */
	public void preRenameFile(File file){
		if(file.isDirectory()){
					File[] listFiles = file.listFiles();
					for (int i = 0; listFiles != null && i < listFiles.length; i++) {
						preRenameFile(listFiles[i]);
					}
		}else{
			String filePath = file.getAbsolutePath();
			if(AndroidExtensionUtil.getInstance().isAudio(filePath)){
				removeFileFromLibrary(filePath, false);
			}
		}
	}

    /**
     * Recurses into directories and queues each audio file under its new path for scanning.
     */
    public void postRenameFile(String fileName){
    	File f = new File(fileName);
    	if(f.isDirectory()){
    		File[] fileList = f.listFiles();
    		for (int i = 0; fileList != null && i < fileList.length; i++) {
				postRenameFile(fileList[i].getAbsolutePath());
			}
    	}else{
	    	if(AndroidExtensionUtil.getInstance().isAudio(fileName)){
	    		addMediaFileToLibrary(fileName);
	    	}
    	}
    }

    /**
     * Callers hold the MediaRegister.class lock; each call at most starts one connect or one scan,
     * and the callbacks call it again.
     */
    private void proccessNextFile() {
    	if (filesForRegister.size() != 0) {
    		if (connection.isConnected()) {
    			if (!blockScanning) {
    				blockScanning = true;
    				connection.scanFile(filesForRegister.elementAt(0), null);    				    			
    			}
    		} else {
    			if (!blockConnection) {
    				blockConnection = true;
    				connection.connect();    		    				
    			}
    		}
    	} else {
    		connection.disconnect();
    		_instance = null;
    	}
    }
    
	@Override
	public void onMediaScannerConnected() {
		synchronized (MediaRegister.class) {
			blockConnection = false;
			proccessNextFile();
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		synchronized (MediaRegister.class) {
			blockScanning = false;
			// The head is the path just scanned, since only the head is ever passed to scanFile.
			filesForRegister.remove(0);
			proccessNextFile();
		}
	}
}
