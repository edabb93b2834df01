package com.pelvabex.app.android;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.util.FileUtils;
import app.log.Logger;
import app.tables.Record;
import app.tables.RecordException;
import app.core.PlatformProvider;
import app.datastore.model.FileGroup;
import app.session.cache.FilePutListener;
import com.pelvabex.sugarsync.MessageHub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * Manages the queue of files to upload and initiates uploads if needed
 */
public class UploadQueueManager {

	/** the instance of the queue manager */
	private static UploadQueueManager instance;
	
	/** the path where all files pending upload are stored */
	private String uploadDir;
	
	/** handler for sending UI operations to the main thread */
	private Handler handler;
	
	/** true until init has run once */
	private boolean initialized = true;
	
	/**
	 * The private constructor can be invoked only from inside the class
	 */
	private UploadQueueManager() {}
	
	/**
	 * Retrieves the path to the corresponding .rec file for the passed file
	 */
	private String getRecordFilePath(File file) {
		
		// Pending files are named "<recordId>-<name>"; the part before the first hyphen is the
		// record id. For example "42-photo.jpg" maps to "42.rec" in the same folder.
		int hyphenIdx = file.getName().indexOf('-');
		if (hyphenIdx == -1)
			return null;
		
		String potentialRecId = file.getName().substring(0, hyphenIdx);
		String parentPath = file.getParentFile().getAbsolutePath();
		return parentPath + "/" + potentialRecId + ".rec";
	}

	/**
	 * Reads the whole file, returns null if it can't be read
	 */
	private static byte[] readFileBytes(String path) {
		
		// Streams are closed in finally, and any read error gives null rather than a partial
		// array.
		FileInputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		
		byte[] outputBytes = null;
		try {
			inputStream = new FileInputStream(path);
			outputStream = new ByteArrayOutputStream();
			
			int read;
			byte[] bytes = new byte[1024];
			while ((read = inputStream.read(bytes)) != -1)
				outputStream.write(bytes, 0, read);
			
			outputStream.flush();
			outputBytes = outputStream.toByteArray();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();				
				} catch (IOException e) {
				}
			if (outputStream != null)
				try {
					outputStream.close();
				} catch (IOException e) {
				}
		}
		return outputBytes;
	}
	
	/**
	 * Returns the single instance, creating it if needed
	 */
	public static UploadQueueManager getInstance() {
	
		if (instance == null)
			instance = new UploadQueueManager();
		return instance;
	}
	
	private void uploadFiles(File[] files) {
		
		for (int i = 0; i < files.length; i++)
			uploadFile(files[i]);
	}
		
	private void uploadFile(final File file) {
		
		String recordFilePath = getRecordFilePath(file);
		if (recordFilePath == null)
			return;
		
		byte[] recordData = readFileBytes(recordFilePath);
		if (recordData == null)
			return;
		
		try {
			final Record record = new Record();
			record.load(recordData);
			
			FileItem item = new FileItem(record);
			AppSession.getInstance().getService().getFileTransfer().putFile(item.getFileNode(), file.getAbsolutePath(), new FilePutListener() {
			
				@Override
				public void onFailed(final long stat) {
					
					// This status is skipped on purpose, so no failure message is shown for it.
					if (stat == -11692) // this status is not reported
						return; 
					
					// Listener callbacks may run off the main thread, so the toast is posted to
					// the handler on the main looper.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							
							Toast.makeText(AndroidApp.getContext(), file.getName() + " upload failed due to error " + stat, Toast.LENGTH_LONG).show();
						}
					});
				}
				
				@Override
				public void onSaved(FileGroup item) {
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							
							Toast.makeText(AndroidApp.getContext(), file.getName() + " successfully uploaded.", Toast.LENGTH_LONG).show();
						}
					});
					
					// file was uploaded
					removeRecord(ChangeEvent.fromRecord(record));
				}
				
				@Override
				public void onProgress(long uploaded, long length) {}
			});
			
		} catch (RecordException e) {
			
			e.printStackTrace();
		}
	}
	
	private void showMessage(final String message) {
		
		AndroidApp.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				
				MessageHub.showSugarSyncMessage(message);
			}
		});
	}
	
	private boolean isUploadableRecord(File file) {
		
		// Record files are only companions of uploads, so they are never uploaded themselves.
		if (file.getName().endsWith(".rec"))
			return false;
		
		String path = getRecordFilePath(file);
		if (path == null)
			return false;
		
		// A data file counts as pending only while its matching .rec file exists.
		return FileUtils.exists(path);
	}
	
	/**
	 * Stores info of the passed change record into record file
	 */
	private boolean saveRecord(ChangeEvent event) {
		
		return writeRecordFile(event, getRecordPath(event));
	}
	
	private static boolean writeRecordFile(ChangeEvent item, String filePath) {
		
		File file = new File(filePath);
		// Any old record is deleted first, so a failed write leaves no record rather than old
		// contents.
		if (file.exists()) {
			 
			Logger.getInstance().debug("Delete file:" + file + " remove old file while storing record info.");
			file.delete();
		}
		FileOutputStream outputStream = null;
		try {

			file.createNewFile();
			
			outputStream = new FileOutputStream(filePath);
			outputStream.write(item.getEntity().toBytes());
			
			return true;
		} catch (FileNotFoundException e) {
		} catch (RecordException e) {
		} catch (IOException e) {
		} finally {
			
			if (outputStream != null) {
			
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}		
		return false;
	}
	
	/**
	 * Collects the pending files and uploads them unless prepareOnly is set
	 */
	public void processQueue(boolean prepareOnly) {
			
		// listFiles returns null if uploadDir is missing or cannot be listed, so this method
		// expects init to have created it.
		File[] files = new File(uploadDir).listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				
				if (file.isDirectory())
					return false;
				
				return isUploadableRecord(file);
			}
		});
		
		// With prepareOnly set, the folder is scanned but nothing is uploaded.
		if (files.length > 0 && !prepareOnly)
			uploadFiles(files);
	}
	
	public void removeRecord(ChangeEvent event) {
		
		FileUtils.delete(getItemFilePath(event));
		FileUtils.delete(getRecordPath(event));
	}
	
	/**
	 * Enqueues the file passed by path to be uploaded to the server
	 * Returns true if file has been enqueued successfully, false otherwise
	 */
	public boolean enqueue(String filePath, ChangeEvent eventItem) {

		// Without a record id, the file and record names cannot be built.
		if (eventItem.getResolvedPath() == null) {
			
			showMessage(MessageFormat.format(AndroidApp.getStringByName("JavaApp_UploadQueueManager_corrupt_record"), eventItem.toString()));
			return false;
		}
		
		String uploadFilePath = getItemFilePath(eventItem);
		// put the file into the upload directory
		switch (FileUtils.moveFile(filePath, uploadFilePath, false)) {
		case 0:
			break;
		// file write failed
		case 1:
			showMessage(MessageFormat.format(AndroidApp.getStringByName("JavaApp_UploadQueueManager_file_write_fail"), uploadFilePath));
			return false;
		
		// there's a pending upload of the file already
		case 2:
			showMessage(MessageFormat.format(AndroidApp.getStringByName("JavaApp_UploadQueueManager_pending_upload"), uploadFilePath, eventItem.toString()));
			return false;
		}
		
		// store the associated change event to keep track of the upload
		if (!saveRecord(eventItem)) {
			
			// without a record the file would never be uploaded, so put it back where it came from
			FileUtils.moveFile(uploadFilePath, filePath, false);
			showMessage(MessageFormat.format(AndroidApp.getStringByName("JavaApp_UploadQueueManager_record_write_fail"), eventItem.toString()));
			return false;
		}
		
		return true;
	}
	
	public String getItemFilePath(ChangeEvent eventItem) {
		
		// uploadDir ends with "/", so this makes "<uploadDir><recordId>-<event>", the form
		// getRecordFilePath parses.
		return uploadDir + eventItem.getResolvedPath() + "-" + eventItem.toString(); 	
	}
	
	public String getRecordPath(ChangeEvent eventItem) {
		
		return uploadDir + eventItem.getResolvedPath() + ".rec";
	}
	
	public void init(Context context) {
		
		// The name is inverted: true means init has not run yet, so only the first call sets up
		// the directory and handler.
		if (!initialized)
			return;		
		initialized = false;
		
		uploadDir = PlatformProvider.getPlatform().getDataPath() + "upload/";
		FileUtils.ensureDirectory(uploadDir);
		
		handler = new Handler(context.getMainLooper());
		// Pending uploads left from earlier runs are started once the main looper handles this
		// post.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				processQueue(false);
			}
		});
	}
}
