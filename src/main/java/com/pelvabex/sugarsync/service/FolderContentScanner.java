/*
 * Sums the sizes of the files under a set of folders, using three worker threads that share one
 * queue of folder ids. Each worker takes a folder, asks for its contents, adds file sizes to its
 * own counter and queues every child folder. It then merges the counter into the total under the
 * scanner's lock. When no worker is busy and the queue is empty the scan is marked done. After
 * each folder the scanner posts itself to the main thread, where run() passes done and the total
 * to the callback.
 */
package com.pelvabex.sugarsync.service;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.ResponseCodes;
import app.log.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FolderContentScanner
implements Runnable {

	public interface ScanCallback {
		public void onScanFinished(boolean allDone, long itemCount);
	}
	
	private ScanCallback callback;
	private LinkedBlockingQueue<String> pendingFolders =
		new LinkedBlockingQueue<String>();
	private long totalItems;
	private int activeWorkers;
	private boolean done;
	
	private class ScanWorker
	extends Thread {
		
		private long folderItems;
		
		@Override
		public void run() {
			
			while (!done) {
				
				folderItems = 0;
				
				String folderId = null;
				try {
					// The poll and the active count change together under the same lock as the
					// merge below. This means a folder that has been taken but not yet counted can
					// never make another worker see zero active workers and an empty queue.
					synchronized (FolderContentScanner.this) {
						folderId = pendingFolders.poll();
						if (folderId != null) {
							++activeWorkers;
						}
					}
					// Idle workers sleep 100 ms between polls. An interrupt only ends the sleep
					// early.
					if (folderId == null) {
						TimeUnit.MILLISECONDS.sleep(100);
					}
				} catch (InterruptedException ie) { }
				
				if (folderId != null) {
					
					ResponseCodes.parseContents(
							folderId,
							new ResponseCodes.ContentsHandler() {
								
								@Override
								protected void onError(int error) {
									Logger.getInstance().notice("Fail to get folder content, error = " + error);
								}
								
								@Override
								protected void onFile() {
									folderItems += getSize();
								}
								
								@Override
								protected void onCollection() {
									// Each child folder is queued for scanning by any worker.
									pendingFolders.add(getRef());
								}
							},
							0);
					
					synchronized (FolderContentScanner.this) {
						--activeWorkers;
						totalItems += folderItems;
						
						// Example: a worker finishes the last leaf folder, so activeWorkers drops
						// from 1 to 0 with an empty queue. done is set and every worker loop
						// exits.
						if (activeWorkers == 0 && pendingFolders.size() == 0) {
							done = true;
						}
						
						postResult();
					}
				}
			}
		}
	};
	
	private void postResult() {
		// the callback runs on the main thread
		AndroidApp.runOnMainThread(this);
	}
	
	public FolderContentScanner() {}
	
	public void addFolder(String path) {
		pendingFolders.add(path);
	}
	
	public void markDone() {
		done = true;
	}
	
	public long getTotal() {
		return totalItems;
	}
	
	public boolean isDone() {
		return done;
	}
	
	public void setCallback(ScanCallback callback) {
		this.callback = callback;
	}
	
	public void startWorkers() {
		
		for (int i = 0; i < 3; ++i) {
			ScanWorker worker = new ScanWorker();
			worker.start();
		}
	}
	
	@Override
	public void run() {
		if (callback != null) {
			callback.onScanFinished(done, totalItems);
		}
	}
}
