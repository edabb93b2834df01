/*
 * Keeps a queue of image records and downloads their thumbnails in the background, handing each
 * result to a listener. One worker thread takes records from the head of the queue. It starts each
 * download on a new thread, with at most MAX_QUEUED_DOWNLOADS running at once. When a download
 * ends, fileFinished lowers the running count, wakes the worker and then reports the file or the
 * error. The queue lock guards both the queue and the running count. startDownload must be called
 * for any work to begin.
 */
package com.pelvabex.app.android.util;

import com.pelvabex.app.android.util.http.HTTPFileDownloader;
import com.pelvabex.app.android.util.http.HTTPFileTransfer;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.util.ListThumbnailDownloadListener;
import com.pelvabex.app.util.ThumbDownloaderInterface;
import com.pelvabex.util.ArrayUtils;

import java.util.Vector;

public class ListThumbnailDownloadUtil implements ThumbDownloaderInterface {
	protected static final int THUMB_SIZE = 100;
	/**
	 * Limit on downloads running at once; at this count the worker waits until fileFinished frees
	 * a slot.
	 */
	private static final int MAX_QUEUED_DOWNLOADS = 4;

	private int thumbSize = THUMB_SIZE;

	/**
	 * Downloads started but not yet finished; it goes up in the worker and down in fileFinished,
	 * both under the downloadList lock.
	 */
	private int numDownloads = 0;
	private Vector downloadList;
	private boolean stopThumbDownloads = false;
	private Thread downloadThread = null;
	private ListThumbnailDownloadListener listener;

	public ListThumbnailDownloadUtil(ListThumbnailDownloadListener listener) {
		this.listener = listener;
		downloadList = new Vector();
	}
	
	public void setThumbSize(int thumbSize){
		this.thumbSize = thumbSize;
	}
	public int getThumbSize(){
		return this.thumbSize;
	}
	
	/**
	 * An index past the end is clamped, so index 10 on a queue of 3 appends at position 3; a
	 * record whose path is already queued is dropped.
	 */
	public void addThumbDownload(BBImageFileRecord rec, int index) {
		synchronized(downloadList){
			if (index > downloadList.size()) index = downloadList.size();
			if (!downloadAlreadyExists(rec)) downloadList.insertElementAt(rec, index);
		}
	}

	public void addThumbDownload(BBImageFileRecord rec) {
		synchronized(downloadList){
			if (!downloadAlreadyExists(rec)) downloadList.addElement(rec);
		}
	}
	
	/**
	 * Callers hold the downloadList lock; records match by path alone, so two distinct objects
	 * with the same path count as one.
	 */
	private boolean downloadAlreadyExists(BBImageFileRecord rec) {
		boolean exists = false;
		for (int i = 0; i < downloadList.size(); i++) {
			BBImageFileRecord ifr = (BBImageFileRecord)downloadList.elementAt(i);
			if (ifr.getPath().equals(rec.getPath())) {
				exists = true;
				break;
			}
		}
		return exists;
	}
	
	/**
	 * Rotates the queue so rec's path comes first and the skipped records go last: with [A,B,C,D]
	 * and rec C the result is [C,D,A,B].
	 */
	public void setDownloadRec(BBImageFileRecord rec) {
		Vector moved = new Vector();
		synchronized(downloadList){
			while (downloadList.size() != 0) {
				BBImageFileRecord head = (BBImageFileRecord)downloadList.firstElement();
				if ((head == null) || head.getPath().equals(rec.getPath())) {
					// found the record, stop
					break;
				}
				moved.addElement(head);
				downloadList.removeElementAt(0);
			}
			
			// move the skipped records to the back
			ArrayUtils.addAllElements(downloadList, moved);
		}
	}
	
	public boolean thumbDownloadsStopped() {
		return stopThumbDownloads;
	}
	
	public void clearListener(){
		listener = null;
	}
	
	/**
	 * The interrupt wakes a worker blocked in wait, and its catch then sees the flag and returns.
	 */
	public void stopThumbDownloads() {
		stopThumbDownloads = true;
		if ((downloadThread != null) && downloadThread.isAlive()) downloadThread.interrupt();
	}
	
	/**
	 * The first call creates and starts the worker; later calls only wake it, for example after
	 * new records have been queued.
	 */
	public void startDownload() {
		if (downloadThread == null) {
			setupDownloadThread();
			downloadThread.start();
		} else {
			synchronized(downloadThread) {
				downloadThread.notify();
			}
		}
	}

	private void setupDownloadThread() {
		downloadThread = new Thread() {
			
			public void run() {
				while (!stopThumbDownloads) {
					BBImageFileRecord rec = null;
					// Loops because a wakeup may come from fileFinished or from a spurious return
					// while there is still nothing to take.
					while (((downloadList.size() == 0) || (numDownloads >= MAX_QUEUED_DOWNLOADS))) {
						// wait until we have records to process
						synchronized(downloadThread) {
							try {
								// Checked again under the monitor, so a notify sent after the
								// check above is not lost.
								if ((downloadList.size() == 0) || (numDownloads >= MAX_QUEUED_DOWNLOADS)) downloadThread.wait();
							} catch (InterruptedException ie) {
								if (stopThumbDownloads) return; // we are exiting, return to reduce synchronize
							}
						}						
					}
					// Checked again under the lock, because the queue may have changed since the
					// wait loop ended.
					synchronized(downloadList){
						if (downloadList.size() > 0) {
							rec = (BBImageFileRecord)downloadList.firstElement();
							if ((rec == null) || (numDownloads >= MAX_QUEUED_DOWNLOADS)) {
								rec = null;
							} else {
								downloadList.removeElementAt(0);
								numDownloads++;
							}
						}
					}
					if (rec != null) {
						// found record, download it (in separate thread)
						downloadOneThumb(rec);
					}
				}
			}
		};
	}
	
	/**
	 * Synchronized on this, so callbacks from several download threads run one at a time and never
	 * overlap with changeListener.
	 */
	synchronized private void fileFinished(String filename, BBImageFileRecord rec) {
		// Note - we decrement the download queue count before returning control to the thread.  This allows
		// us to resume processing more images, even though we haven't passed the thumbnail back to the
		// app yet
		synchronized(downloadList) {
			numDownloads--;
		}
		synchronized(downloadThread) {
			downloadThread.notify();
		}
		// A null filename means the transfer reported an error.
		if (filename == null) {
			if (listener != null) listener.thumbError(rec);
		} else {
			rec.setPreviewFilename(filename);
			if (listener != null) listener.thumbAvailable(rec);		
		}
	}
	
	private void downloadOneThumb(final BBImageFileRecord rec) {
		HTTPFileTransfer.HTTPFileTransferListener fdl = new HTTPFileTransfer.AbstractHTTPFileTransferListener() {
			@Override
			public void transferProgress(long downloadedBytes) { /*Nothing*/ }
			
			@Override
			public void transferCompleted(String filename) {
				fileFinished(filename, rec);
			}

			@Override
			public void transferError(long errorCode) {
				fileFinished(null, rec);	
			}
		};
		// With thumbSize 100 and rotation 90 this gives "image/jpeg;
		// sq=(1);pxmax=100;pymax=100;r=(90);".
		String transform = "image/jpeg; sq=(1);pxmax=" + thumbSize + ";pymax=" + thumbSize + ";r=(" + rec.getImageRotation() + ");";
		final HTTPFileDownloader downloader = new HTTPFileDownloader(rec, transform, fdl);
		Thread t = new Thread() {
			public void run() {
				downloader.startTransfer();
			}
		};
		t.start();
	}

	/**
	 * True while any record is still queued or any download is still running.
	 */
	public boolean hasPendingRequests() {
		synchronized(downloadList){
			int pendingCount = downloadList.size() + this.numDownloads ; 
			return pendingCount > 0; 
		}
	
	}

	public synchronized void changeListener(ListThumbnailDownloadListener listener) {
		this.listener = listener;
	}
}
