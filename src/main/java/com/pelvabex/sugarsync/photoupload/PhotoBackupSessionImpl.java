/*
 * Combines the per-file uploads of a batch into one session-level status. Files are keyed by
 * absolute path in photos. start registers progressTracker with the DownloadQueueManager, then,
 * once the service is bound, hands the file list to LocalCameraUploadManager. The tracker keeps
 * only events whose ID matches a photo key, updates that entry, recomputes size-weighted progress
 * and sends listeners a single PhotoBackupStatus. When every file is done, listeners get one
 * completion or error callback, and cleanup detaches both listeners and tracker. Files and
 * listeners must be added before start.
 */
package com.pelvabex.sugarsync.photoupload;

import com.pelvabex.app.sync.BasicDownloadQueueManagerListener;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.ManagedDownloaderListener;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

class PhotoBackupSessionImpl implements PhotoBackupSession {
    
    /**
     * progress runs from 0 to 100. A failed entry is also set to 100 so that it counts as
     * finished.
     */
    private class PhotoProgressEntry {
        int progress;
        File file;
        boolean failed;
    }
    
    private class PhotoBackupProgressTracker extends BasicDownloadQueueManagerListener {
        
        @Override
        public void currentTransferStatus(TransferStatus status) {
            // Events from other transfers are ignored; the status ID must equal one of the file
            // paths.
            if (!accept(status))
                return;
            PhotoProgressEntry ppe = photos.get(status.getID());
            ppe.progress = status.getProgress();
            TransferStatus ts = computeProgressStatus();
            // computeProgressStatus sets an error code only when no file has any size and not all
            // files are complete. In that case progress updates are reported as errors.
            if (ts.getErrorCode() == 0L) {
                for (ManagedDownloaderListener l : listeners)
                    l.currentTransferStatus(ts);
            } else {
                for (ManagedDownloaderListener l : listeners)
                    l.transferError(ts);
            }
        }
        
        @Override
        public void transferCompleted(TransferStatus status) {
            if (!accept(status))
                return;
            PhotoProgressEntry ppe = photos.get(status.getID());
            ppe.progress = 100;
            TransferStatus ts = computeProgressStatus();
            // Completion is reported only once every entry is at 100. An earlier per-file
            // completion only updates that entry.
            if (completed()) {
                Logger.getInstance().info("Photo backup session " + name + " completed");
                for (ManagedDownloaderListener l : listeners)
                    l.transferCompleted(ts);
                cleanup();
            }
        }

        @Override
        public void transferError(TransferStatus status) {
            if (!accept(status))
                return;
            PhotoProgressEntry ppe = photos.get(status.getID());
            ppe.failed = true;
            ppe.progress = 100;
            TransferStatus ts = computeProgressStatus();
            // Listeners get an error only when every file failed. When some files succeeded, the
            // batch is reported as completed even though some uploads failed.
            if (failed()) {
                Logger.getInstance().info("Photo backup session " + name + " failed");
                for (ManagedDownloaderListener l : listeners)
                    l.transferError(ts);
                cleanup();
            } else if (completed()) {
                Logger.getInstance().info("Photo backup session " + name + " completed with errors");
                for (ManagedDownloaderListener l : listeners)
                    l.transferCompleted(ts);
                cleanup();
            }
        }
    }
    
    private PhotoBackupProgressTracker progressTracker = new PhotoBackupProgressTracker();
    private HashMap<String, PhotoProgressEntry> photos = new HashMap<String, PhotoBackupSessionImpl.PhotoProgressEntry>(); 
    private boolean started;
    private String transferId;
    private String name;
    private LinkedList<ManagedDownloaderListener> listeners;
    
    PhotoBackupSessionImpl(String name) {
        if (name == null)
            this.name = "DEFAULT";
        else
            this.name = name;
        this.listeners = new LinkedList<ManagedDownloaderListener>();
    }
    
    public void addFile(File file) {
        PhotoProgressEntry ppe = new PhotoProgressEntry();
        ppe.file = file;
        // Adding the same path again replaces its entry, so each file is tracked once.
        photos.put(file.getAbsolutePath(), ppe);
    }

    void setId(String transferId) {
        this.transferId = transferId;
    }

    public void start() {
        // A second start throws. An empty session returns before setting started, so files can
        // still be added and start called again.
        if (started) 
            throw new IllegalStateException("Photo backup session " + name + " already started");
        if (photos.isEmpty()) {
            Logger.getInstance().warn("PhotoBackupSessionImpl: No photos to upload");
            return;
        }
        started = true;
        if (transferId == null)
            transferId = generateTransferID();
        // The tracker is registered before uploads are requested so that early transfer events are
        // not missed.
        DownloadQueueManager.getInstance().addListener(progressTracker);

        final ArrayList<File> fileList = new ArrayList<File>();
        for (PhotoProgressEntry ppe : photos.values()) {
            fileList.add(ppe.file);
        }
        
        ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() { 
            public void run(ISugarSyncService service) {
                TransferStatus ts = computeProgressStatus();
                if (ts.getErrorCode() == 0L) {
                    // A null result is treated as no upload being requested, and completion is
                    // reported at once.
                    if (LocalCameraUploadManager.getInstance().uploadFiles(fileList, null) != null) {
                        for (ManagedDownloaderListener l : listeners)
                            l.transferStarted(ts);
                    } else {
                        // no upload was requested, report completion
                        for (ManagedDownloaderListener l : listeners)
                            l.transferCompleted(ts);
                        cleanup();
                    }
                } else {
                    for (ManagedDownloaderListener l : listeners)
                        l.transferError(ts);
                    cleanup();
                }
            }
        });
    }
    
    void setName(String name) {
        this.name = name;
    }
    
    /**
     * With no photos this returns true.
     */
    private boolean completed() {
        for (PhotoProgressEntry ppe : photos.values()) {
            if (ppe.progress < 100)
                return false;
        }
        return true;
    }
    
    private boolean failed() {
        for (PhotoProgressEntry ppe : photos.values()) {
            if (!ppe.failed)
                return false;
        }
        return true;
    }
    
    private boolean accept(TransferStatus status) {
        return photos.containsKey(status.getID());
    }
    
    private TransferStatus computeProgressStatus() {
        long progress = 0;
        long totalSize = 0;
        for (String key : photos.keySet()) {
            PhotoProgressEntry ppe = photos.get(key);
            long len = ppe.file.length();
            // Each file is weighted by its length. With files of 1000 and 3000 bytes at 50 and 100
            // percent, this gives 500 + 3000 = 3500 of 4000, reported as 87.
            progress += ppe.progress * len / 100L;
            totalSize += len;
        }
        TransferStatus ts = new PhotoBackupStatus(this, transferId, name);
        if (totalSize > 0L) {
            ts.setProgress((int)(progress * 100L / totalSize));
        } else if (completed()) {
            ts.setProgress(100);
        } else {
            // no size to measure progress against and not completed
        	ts.setErrorCode(1005L);
        }
        return ts;
    }
    
    private String generateTransferID() {
        // The ID is the current time in milliseconds followed by every path, in the map's
        // iteration order.
        String id = String.valueOf(System.currentTimeMillis());
        for (PhotoProgressEntry ppe : photos.values()) {
            id += ppe.file.getAbsolutePath();             
        }
        return id;
    }

    private void cleanup() {
        // After cleanup, listeners receive no further callbacks and the tracker stops receiving
        // queue events.
        listeners.clear();
        DownloadQueueManager.getInstance().removeListener(progressTracker);
    }

    public void addListener(ManagedDownloaderListener l) {
        // Adding a listener that is already present does nothing.
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public void removeListener(ManagedDownloaderListener l) {
        listeners.remove(l);
    }
}
