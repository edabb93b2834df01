/*
 * Tracks uploads of one file path and forwards each event to an observer as a UriUploadRequest
 * carrying this handler. syncPending turns the file into a ContentItem, typed as video or not by
 * its MIME type, and dispatches it through the service's content sync with this handler as its
 * listener. The queue then calls back onProgress, onUpdated and onRemoved. If markForDeletion was
 * called first, onRemoved also deletes the local file and its media entries.
 */
package com.pelvabex.sugarsync.contentsync;

import app.mobile.sync.FileTransfer;
import app.mobile.sync.TransferListener;
import app.log.Logger;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.MediaScanner;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;

import java.io.File;
import java.util.ArrayList;

public class PhotoUploadHandler implements ContentItemListener {
	private String path;
	private String fileName;
	private TransferListener listener;
	private boolean removeAfterUpload;

	public PhotoUploadHandler(String path) {
	    this.path = path;
		fileName = new File(path).getName();
		listener = null;
		removeAfterUpload = false;
    }

	@Override
	public void onRemoved(FileTransfer request) {
		// onRemoved is sent both after a successful upload and when the queue finds a server copy,
		// so a marked file is deleted in either case; media entries are removed before the file.
		if (removeAfterUpload) {
			File photo = new File(path);
			MediaScanner.getInstance().deleteMediaEntries(photo.getAbsolutePath(), true);
			Logger.getInstance().debug("Delete file:" + photo + " photo transfer completed with removePhoto flag.");
			photo.delete();
		}
		
		if (listener != null) {
			UriUploadRequest uploadRequest = new UriUploadRequest(path, fileName, this);
			listener.onTransferRemoved(uploadRequest);
		}
    }

	@Override
	public void setObserver(TransferListener listener) {
	    this.listener = listener;
    }

	@Override
	public void onProgress(FileTransfer request) {
		if (listener != null) {
			UriUploadRequest uploadRequest = new UriUploadRequest(path, fileName, this);
			// Only the status is copied across; onUpdated likewise copies just the error code.
			uploadRequest.setStatus(request.getStatus());
			
			listener.onTransferUpdated(uploadRequest);
		}
    }

	@Override
	public void onUpdated(FileTransfer request) {
		if (listener != null) {
			UriUploadRequest uploadRequest = new UriUploadRequest(path, fileName, this);
			uploadRequest.setErrorCode(request.getErrorCode());
			
			listener.onTransferUpdated(uploadRequest);
		}
    }

	// Mark that file should be deleted automatically
	// after successful post to server
	public void markForDeletion() {
		removeAfterUpload = true;
    }

	@Override
	public void syncPending() {
		final ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		File file = new File(path);
		// A missing path or a directory queues nothing and reports nothing.
		if (file.exists() && file.isFile()) {
			String mediaType = AndroidApp.getInstance().getMimeResolver().getMimeType(path);
			
			// determine to upload as video or image file 
			int type = mediaType.startsWith("video") ? 2 : 0;
			
			ContentItem item = new ContentItem(file, file.lastModified(), type);
			item.setListener(this);
			items.add(item);
			// Dispatch waits for the service, but observers are told of the new transfer right
			// away.
			ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
				@Override
				public void onServiceReady(SyncServiceBinder binder) {
					binder.getContentSync().dispatchUploads(items);
				}
			});
			
			if (listener != null) {
				UriUploadRequest uploadRequest = new UriUploadRequest(path, fileName, this);
				listener.onTransferAdded(uploadRequest);
			}
		}
    }
}
