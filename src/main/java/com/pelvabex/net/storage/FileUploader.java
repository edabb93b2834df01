/*
 * Uploads a local file to storage in two steps: putFile or modifyFile builds or updates a
 * FileGroupRecord and saves it through the session, then a handler created for that call reacts to
 * the session's callbacks. When the save is confirmed, the handler passes the record and file path
 * to the session's storage. Progress and completion go back to the caller's listener. A failed
 * save is retried once, and a failed upload makes the handler request removal of the saved record.
 * open must be called first, because both entry points use the session.
 */
package com.pelvabex.net.storage;

import com.pelvabex.datastore.recordwrapper.FileGroupRecord;
import com.pelvabex.datastore.recordwrapper.MusicRecord;
import com.pelvabex.datastore.recordwrapper.PhotoRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Session;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.util.FileUtil;

import java.io.IOException;

/**
 * Use this one to upload to pelvaBex storage
 * 
 */
public class FileUploader {
	private static final Logger _logger = Logger.getInstance();
	
	FileUploadListener uploadListener = null;
	Session session = null;
	
	public void open(Session session) {
		this.session = session;
	}
	/**
	 * Each handler serves one upload and acts as both the session callback and the storage
	 * listener, so it holds the record, the path and the caller's listener.
	 */
	class FileUploaderEventHandler implements VolumeListener,FileUploadListener{
		FileGroupRecord fileGroupRecord;
		String filePath;
		String parentPath;
		FileUploadListener uploadListener;
		int retryCount = 0;
		boolean removing = false;
		
		@Override
		public void sendError(long errorcode) {
			// While a removal is pending, errors are only logged. The first save error retries the
			// save and raises retryCount from 0 to 1. A second error reports the failure to the
			// caller.
			if(removing) {
				_logger.error("FileUploader - removeobject failed. Errorcode: " + errorcode);
			}else if(retryCount == 0) {
				try {
					_logger.debug("Retry saveobject for: " + fileGroupRecord.getPath());
				}catch(RecordException e) {}
				retryCount++;
				session.saveObject(fileGroupRecord,this);
			}else {
				try {
					_logger.error("saveobject failed for: " + fileGroupRecord.getPath() + "with error:" + errorcode);
				}catch(RecordException e) {}
				this.uploadListener.fileUploadFailed(errorcode);
			}
		}

		@Override
		public void sendGetObjectResponse(Record record) {
			
		}

		@Override
		public void sendRemoveObjectResponse() {
			
		}

		@Override
		public void sendSaveObjectResponse(Record record) {
			try {
				_logger.debug("FileUploader: Received saveobject response for: " + fileGroupRecord.getPath());
			}catch(RecordException e) {}
			// File content is sent only after the record has been saved, and this handler is
			// passed as the listener so storage progress and results come back here.
			session.getStorage().putFile(fileGroupRecord, filePath, this);
		}

		@Override
		public void sendBucketChidResponse(long chid) {
			
		}

		@Override
		public void fileUploadComplete(FileGroupRecord fg) {
			uploadListener.fileUploadComplete(fg);
		}

		@Override
		public void fileUploadFailed(long errorcode) {
			_logger.error("FileUploader - upload failed. Errorcode: " + errorcode);
			try {
				Path p = fileGroupRecord.getPath();
				// The flag is set before the remove request so that an error from the removal is
				// logged, not treated as a failed save and retried.
				removing = true;
				session.removeObject(p.toString(),this);
			}catch (RecordException e) {
				
			}
			// The caller is told as soon as the removal has been requested, without waiting for
			// its response.
			uploadListener.fileUploadFailed(errorcode);
		}

		@Override
		public void fileUploadProgress(long bytesuploaded, long totalbytes) {
			uploadListener.fileUploadProgress(bytesuploaded, totalbytes);
		}
		
	}
	
	public void putFile(String filePath,String parentPath,FileUploadListener uploadListener) throws RecordException,IOException {
		_logger.debug("FileUploader putFile filePath=" + filePath + ", parentPath=" + parentPath);
		FileUploaderEventHandler eventHandler = new FileUploaderEventHandler();
		eventHandler.filePath = filePath;
		eventHandler.parentPath = parentPath;
		eventHandler.uploadListener = uploadListener;
		// The counter, the parent UID taken from parentPath, and the local volume id all go into
		// the new record.
		long fileCounter = session.getFileCounter();
		long parentUid = FileUtil.getUIDFromDSID(parentPath);
		long deviceUid = session.getLocalVolumeId();
		//Check the file Type
		FileGroupRecord fileGroupRecord;
		
		// The suffix checks are case-sensitive, and only ".jpg" includes the dot. So "a.mp3" gives
		// a MusicRecord, while "A.JPG" or "x.txt" gives a plain FileGroupRecord.
		if (filePath.endsWith(".jpg") || filePath.endsWith("jpeg"))
			fileGroupRecord = new PhotoRecord();
		else if(filePath.endsWith("mp3"))
			fileGroupRecord = new MusicRecord();
		else
			fileGroupRecord = new FileGroupRecord();	
			
		fileGroupRecord.buildGroup(filePath, parentPath, parentUid, deviceUid, fileCounter);
		eventHandler.fileGroupRecord = fileGroupRecord;
		session.saveObject(fileGroupRecord,eventHandler);
	}

	public void modifyFile(String filePath,FileGroupRecord fileGroupRecord,FileUploadListener uploadListener) throws RecordException, IOException {
		_logger.debug("FileUploader modifyFile filePath=" + filePath);
		FileUploaderEventHandler eventHandler = new FileUploaderEventHandler();
		eventHandler.filePath = filePath;
		eventHandler.parentPath = null;
		eventHandler.uploadListener = uploadListener;
		
		long fileCounter = session.getFileCounter();
		// With no parent path given, the UID is taken from the existing record's own path.
		long parentUid = FileUtil.getUIDFromDSID(fileGroupRecord.getPath().toString());
		long deviceUid = session.getLocalVolumeId();
		fileGroupRecord.updateFile(filePath, parentUid, deviceUid, fileCounter);
		eventHandler.fileGroupRecord = fileGroupRecord;
		session.saveObject(fileGroupRecord,eventHandler);
	}
}
