/*
 * Process-wide singleton that tracks active ManagedDownloaders, relays their transfer events to
 * registered DownloadQueueManagerListeners, and sends START_TRANSFERS or STOP_TRANSFERS local
 * broadcasts when the downloaders go from idle to busy and back. Downloaders enter through
 * registerDownload, which makes this object their listener, and leave through removeDownload,
 * which folds their result lists into running totals. Those totals go out in a single
 * downloadsComplete call once the last downloader is gone. The latest per-transfer progress is
 * kept in a table keyed by status ID and overlaid onto pending lists on request. The transfers
 * vector is the lock for list changes and the transfer flag.
 */
package com.pelvabex.app.sync;

import android.content.Intent;

import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.single.Single;
import com.pelvabex.util.ArrayUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class DownloadQueueManager implements ManagedDownloaderListener {

	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static DownloadQueueManager manager = null;
	/**
	 * Newest TransferStatus per status ID, filled by currentTransferStatus and cleared on
	 * completion, error or when the queue empties; changeToProgress swaps these into pending
	 * lists.
	 */
	private Hashtable progresses = new Hashtable();
	/**
	 * Registered downloaders, also used as the monitor guarding membership changes and
	 * transferInProgress.
	 */
	private Vector<ManagedDownloader> transfers = new Vector<ManagedDownloader>();
	/**
	 * Result lists accumulated from removed foreground downloaders; handed to downloadsComplete
	 * and emptied once transfers becomes empty.
	 */
	private Vector failedDownloads =new Vector();
	private Vector successfulDownloads = new Vector();
	private Vector successfulUploads = new Vector();
	private Vector listeners = new Vector();
	/**
	 * True between a START_TRANSFERS broadcast and the matching STOP_TRANSFERS broadcast.
	 */
	private boolean transferInProgress;
	private Single root;
	/**
	 * Event codes carried by sendEventToListeners to onSyncEvent; UPDATE_SYNCED_INFO_EVENT is 2.
	 */
	public static final int UNSYNC_EVENT = 1;
	public static final int UPDATE_SYNCED_INFO_EVENT = UNSYNC_EVENT + 1;
	
	/**
	 * Stamped onto a status by transferCompleted so listeners can tell that the transfer finished.
	 */
	public static final int PROGRESS_COMPLETED = -1;
	public static final String START_TRANSFERS = "DownloadQueueManager.start_transfers";
	public static final String STOP_TRANSFERS = "DownloadQueueManager.stop_transfes";

	private DownloadQueueManager() {
		// The Single's localBroadcastManager is used for the start and stop broadcasts.
		root = Single.getSingleForCurrentContext();
	}

	public static DownloadQueueManager getInstance() {
		if (manager == null) {
			manager = new DownloadQueueManager();
		}
		return manager;
	}

	public void currentTransferStatus(final TransferStatus status) {
		// Replaces any earlier status with the same ID, so only the newest report per transfer is
		// kept.
		progresses.put(status.getID(), status);
		notifyListeners( new QueueListenerNotification() {
			@Override
			public void notify(DownloadQueueManagerListener listener) {
				listener.currentTransferStatus(status);
			}
		});
	}
	
	public synchronized void transferCompleted(final TransferStatus status) {
		// Drops the stored snapshot so pending lists no longer show in-flight progress for a
		// finished transfer.
		progresses.remove(status.getID() );
		status.setProgress(PROGRESS_COMPLETED);
		notifyListeners( new QueueListenerNotification() {
			@Override
			public void notify(DownloadQueueManagerListener listener) {
				listener.transferCompleted(status);
			}
		});
	}

	public synchronized void transferError(final TransferStatus status) {
		progresses.remove(status.getID() );
		notifyListeners(new QueueListenerNotification() {
			@Override
			public void notify(DownloadQueueManagerListener listener) {
				listener.transferError(status);
			}
		});
	}

	@Override
	public void transferStarted(final TransferStatus status) {
		notifyListeners( new QueueListenerNotification() {
			@Override
			public void notify(DownloadQueueManagerListener listener) {
				listener.transferStarted(status);
			}
		});
	}

	@Override
	public void transferManagerWorkStateChanged(ManagedDownloader manager) {
		// Pending work switches the state on, broadcasting only if it was off. No work triggers a
		// scan of every downloader, which switches the state off only when none has work left.
		if (manager.hasPendingTransfers()) {
			enableTransferState();
		} else {
			recheckTransferState();
		}
	}

	public synchronized Vector getAllPendingDownloads() {
		Vector result = new Vector();
		// Collects pending entries from every downloader in registration order.
		for (int i = 0; i < transfers.size(); i++) {
			ManagedDownloader md = transfers.elementAt(i);
			ArrayUtils.addAllElements(result, md.getAllPendingDownloads());
		}
		// replace with latest progress data
		changeToProgress(result);
		return result;
	}

	public synchronized Vector getAllPendingUploads() {
		Vector result = new Vector();
		for (int i = 0; i < transfers.size(); i++) {
			ManagedDownloader md = transfers.elementAt(i);
			ArrayUtils.addAllElements(result, md.getAllPendingUploads());
		}
		// replace with latest progress data
		changeToProgress(result);
		return result;
	}
	
	/**
	 * Reflects the broadcast state rather than the downloader count: it stays true until
	 * recheckTransferState finds no downloader with pending transfers.
	 */
	public synchronized boolean hasTransfers() {
		return transferInProgress;
	}

	/**
	 * Overwrites in place each entry whose ID has a newer status in progresses; other entries keep
	 * the downloader's object. For example, pending [A, B] with only B reported becomes [A, B'],
	 * where B' is the stored status. Every element must be a TransferStatus or the cast fails.
	 */
	private void changeToProgress(Vector result) {
		for (int i = 0; i < result.size(); i++) {
			TransferStatus st = (TransferStatus) result.elementAt(i);
			TransferStatus change = (TransferStatus) progresses
					.get(st.getID());
			if (change != null) {
				result.set(i, change);
			}
		}
	}
	
	public void fireSyncError(final String msg) {
		notifyListeners(new QueueListenerNotification() {
			
			@Override
			public void notify(DownloadQueueManagerListener listener) {
				listener.syncError(msg);				
			}
		});
	}
	
	public void stopAllSyncProcesses(boolean unsync) {
		// Iterates a snapshot, so the loop is unaffected if transfers changes while downloaders
		// are being stopped.
		Vector copyTransfers = new Vector();
		ArrayUtils.addAllElements(copyTransfers, this.transfers);
		for (int i = 0; i < copyTransfers.size(); i++) {
			ManagedDownloader md = (ManagedDownloader) copyTransfers.elementAt(i);
			md.stopSync(unsync);
		}
	}
	
	public void stopAllAutoSyncProcesses(boolean unsync) {
		Vector copyTransfers = new Vector();
		ArrayUtils.addAllElements(copyTransfers, this.transfers);
		for (int i = 0; i < copyTransfers.size(); i++) {
			ManagedDownloader md = (ManagedDownloader) copyTransfers.elementAt(i);
			// Only downloaders flagged as auto sync are stopped; others keep running.
			if (md.isAutoSync()) {
				md.stopSync(unsync);
			}
		}
	}

	public void resumeAllSyncProcesses() {
		// Holds the transfers lock for the whole loop so membership cannot change mid-iteration;
		// each resume result is ignored.
		synchronized (transfers) {
			for (int i = 0; i < transfers.size(); i++) {
				transfers.elementAt(i).resume();
			}
		}
	}

	public void stopSync(BBRecord folder, boolean unsync) {
		// Matches the downloader's syncing record path; does nothing when no downloader syncs that
		// folder.
		ManagedDownloader md = findSync(folder.getPath(), true);
		if (md != null) {
			md.stopSync(unsync);
		}
	}

	public ManagedDownloader getElementSyncManager(BBRecord element) {
		// This overload matches against the syncing record's path, while the String overload below
		// matches getSyncingPath.
		return findSync(element.getPath(), true);
	}
	
	public ManagedDownloader getElementSyncManager(String elementPath) {
		return findSync(elementPath, false);
	}
	
	

	/**
	 * Returns the first registered downloader whose path equals the argument, or null. With folder
	 * true the path comes from getSyncingRecord, skipping downloaders without a record; otherwise
	 * it comes from getSyncingPath. A null path never matches.
	 */
	public ManagedDownloader findSync(String path, boolean folder) {
		synchronized (transfers) {
			for (int i = 0; i < transfers.size(); i++) {
				ManagedDownloader mDownloader = transfers.elementAt(i);
				String syncManagerPath = null;
				if (folder) {
					BBRecord mRec = mDownloader.getSyncingRecord();
					if (mRec != null)
						syncManagerPath = mRec.getPath();
				} else {
					syncManagerPath = mDownloader.getSyncingPath();
				}
				if (syncManagerPath != null) {
					if (syncManagerPath.equals(path)) {
						return mDownloader;
					}
				}
			}
			return null;
		}
	}
	
	public interface HandleTransferCallback {
		public void handleItem(ManagedDownloader downloader);
	}
	
	/**
	 * The callback runs while the transfers lock is held, once per downloader in registration
	 * order.
	 */
	public void handleTransfers(HandleTransferCallback callback) {
		synchronized (transfers) {
			for (int i = 0; i < transfers.size(); i++) {
				callback.handleItem(transfers.get(i));
			}
		}
	}

	public void addListener(DownloadQueueManagerListener listener) {
		// A listener that is already registered is ignored, so each listener receives each event
		// once.
		if (listeners.contains(listener)) {
			return;
		}
		listeners.addElement(listener);
	}
	
	public void removeListener(DownloadQueueManagerListener listener) {
		listeners.removeElement(listener);
	}

	public void registerDownload(final ManagedDownloader ofm) {
		// Registering the same downloader again does nothing.
		if (!transfers.contains(ofm)) {
			synchronized (transfers) {
				transfers.addElement(ofm);
			}
			// Routes the downloader's transfer and work-state events back to this manager.
			ofm.setListener(this);
			notifyListeners(new QueueListenerNotification() {
				@Override
				public void notify(DownloadQueueManagerListener listener) {
					listener.downloadsAdded(ofm);
				}
			});
			// Switches the state on only if the new downloader already has work; otherwise a later
			// transferManagerWorkStateChanged does it.
			if (ofm.hasPendingTransfers()) {
				enableTransferState();
			}
		}
	}
	
	public void sendEventToListeners(final int event, final String data) {
		notifyListeners(new QueueListenerNotification() {
			@Override
			public void notify(DownloadQueueManagerListener listener) {
				listener.onSyncEvent(event, data);
			}
		});
	}
	
	public void removeAllDownloads() { 
		// iterate over a copy, removeDownload shrinks the transfers list
		Vector copyTransfers = new Vector();
		ArrayUtils.addAllElements(copyTransfers, this.transfers);
		for (int i = 0; i < copyTransfers.size(); i++) {
			removeDownload((ManagedDownloader) copyTransfers.elementAt(i));
		}
	}


	/**
	 * An unregistered downloader is ignored. Clearing its listener first stops further events from
	 * it before its results are read and it is removed.
	 */
	public void removeDownload(final ManagedDownloader ofm) {
		if (transfers.contains(ofm)) {
			ofm.clearListener();
			if (!ofm.getBackgroundSync()) {
				ArrayUtils.addAllElements(failedDownloads,
						ofm.getFailedList());
				ArrayUtils.addAllElements(successfulDownloads,
						ofm.getSuccessfulDownloadList());
				ArrayUtils.addAllElements(successfulUploads,
						ofm.getSuccessfulUploadList());
			} else {
				// Background-sync results are only logged, never accumulated, so they never reach
				// downloadsComplete.
				if (ofm.getSyncingRecord() != null) {
					Logger.getInstance().info("AUTOSYNC: complete for " + ofm.getSyncingRecord().toString());
					Vector list;
					list = ofm.getSuccessfulDownloadList();
					if (list.size() > 0) {
						Logger.getInstance().info("AUTOSYNC: downloaded " + list);
					}
					list = ofm.getSuccessfulUploadList();
					if (list.size() > 0) {
						Logger.getInstance().info("AUTOSYNC: uploaded " + list);
					}				
					list = ofm.getFailedList();
					if (list.size() > 0) {
						Logger.getInstance().info("AUTOSYNC: failed " + list);
					}
				}
			}
			synchronized (transfers) {
				transfers.removeElement(ofm);
			}
			
			notifyListeners( new QueueListenerNotification() {
				@Override
				public void notify(DownloadQueueManagerListener listener) {
					listener.downloadComplete(ofm);
				}
			});
			// Runs after removal so the departed downloader no longer counts toward pending work.
			recheckTransferState();
			// When the last downloader leaves, listeners get the live total vectors, which are
			// emptied right after notification returns. A listener needing them later has to copy
			// them.
			if (transfers.size() == 0) {
				notifyListeners( new QueueListenerNotification() {
					@Override
					public void notify(DownloadQueueManagerListener listener) {
						listener.downloadsComplete(successfulDownloads, successfulUploads, failedDownloads);
					}
				});
				failedDownloads.removeAllElements();
				successfulDownloads.removeAllElements();
				successfulUploads.removeAllElements();
				progresses.clear();
			}
		}
	}

	/**
	 * True when no downloader is registered, regardless of transferInProgress.
	 */
	public boolean transfersDone() {
		return transfers.size() == 0;
	}

	private interface QueueListenerNotification {
		void notify(DownloadQueueManagerListener listener);
	}
	
	/**
	 * Copies the listener list under its lock and notifies from the copy, so a callback may add or
	 * remove listeners without disturbing the loop. Callbacks run on the caller's thread.
	 */
	private void notifyListeners(QueueListenerNotification notification) {
		Object[] listeners;
		synchronized (this.listeners) {
			listeners = new Object[this.listeners.size()];
			this.listeners.copyInto(listeners);
		}
		for (int i = 0; i < listeners.length; i++) {
			DownloadQueueManagerListener listener = (DownloadQueueManagerListener) listeners[i];
			notification.notify(listener);
		}
	}

	private void enableTransferState() {
		synchronized (transfers) {
			// Broadcasts only on the false-to-true change, so repeated calls while busy send
			// nothing extra.
			boolean start = !transferInProgress;
			transferInProgress = true;
			if (start) {
				root.localBroadcastManager.sendBroadcast(new Intent(START_TRANSFERS));				
			}
		}
	}

	private void recheckTransferState() {
		synchronized (transfers) {
			// Returns as soon as any downloader still has work. Otherwise it clears the flag and
			// broadcasts STOP_TRANSFERS once.
			if (transferInProgress) {
				Iterator<ManagedDownloader> iterator = transfers.iterator();
				while (iterator.hasNext()) {
					ManagedDownloader manager = iterator.next();
					if (manager.hasPendingTransfers()) {
						return;
					}
				}
				transferInProgress = false;
				root.localBroadcastManager.sendBroadcast(new Intent(STOP_TRANSFERS));
			}
		}
	}
}
