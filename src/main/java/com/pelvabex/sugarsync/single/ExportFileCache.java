/*
 * Keeps local copies of server files handed out for editing and pushes later edits back to the
 * server. Each cached file lives in a verN folder under the cache path and has a binary metadata
 * file under meta/, named by the hex MD5 of its "dsid:groupId:userId" url. The relations table
 * maps each cached file's "verN/filename" to its metadata file; FillMetadataTask rebuilds it at
 * open() and prunes stale and orphan files. Writers get a stream on a .part file from getWriteIOS
 * and must return it to closeWriteIOS, which moves the file into place. Change checks queue edited
 * files in waitFiles, verify the server version chain, upload on the single worker thread and then
 * refresh metadata and any synced copy.
 */
package com.pelvabex.sugarsync.single;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import app.storage.uri.UriFile;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.android.util.http.HTTPFileTransfer;
import com.pelvabex.app.android.util.http.HTTPFileUploader;
import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.BasicManagedDownloader;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.FileTransfer;
import com.pelvabex.app.sync.ManagedDownloader;
import com.pelvabex.app.sync.ManagedDownloaderListener;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.datastore.recordwrapper.FileGlobalMap;
import com.pelvabex.datastore.recordwrapper.FileGroupRecord;
import com.pelvabex.datastore.recordwrapper.FileInfoRecord;
import com.pelvabex.framework.MD5Digest;
import com.pelvabex.framework.MD5DigestFactory;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;
import com.pelvabex.sugarsync.view.AlertDialogFragment;
import com.pelvabex.util.ByteUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Cache of exported files.
 * Files of this cache that are modified outside of the application are uploaded back to the server.
 * Files not modified within the keep interval are removed.
 * The cache can notify an external observer when a cached file has been modified.
 */
public class ExportFileCache implements IExportFileCache {
    
    /**
     * Byte thresholds for the upload size buckets in notifyFlurryAboutUploaded; for example
     * SIZE_5MB is 5*1024*1024 = 5,242,880 bytes.
     */
    private static final long SIZE_5MB = 1024*1024*5;
    private static final long SIZE_10MB = 1024*1024*10;
    private static final long SIZE_20MB = 1024*1024*20;
    private static final long SIZE_50MB = 1024*1024*50;
    private static final long SIZE_100MB = 1024*1024*100;
    /**
     * Metadata files sit directly in this subfolder of path, and in-progress downloads are written
     * here with PART_SUFFIX; finished cached files move to folders named VERSION_PREFIX plus an
     * index.
     */
    private static final String METADATA = "meta/";
    private static final String VERSION_PREFIX = "ver";
    private static final String PART_SUFFIX = ".part";

    /**
     * Shared instance; open() must run on it before other calls, because path, service and md stay
     * null until then.
     */
    final static ExportFileCache single = new ExportFileCache();
    
    /**
     * Entries left unchanged for at least this many milliseconds are deleted at open and during
     * state checks.
     */
    private long keepInterval; // in ms
    private String path;
    private MD5Digest md;
    private BroadcastReceiver receiver;
    private ExecutorService service;
    private ExternalPoint externalPoint = new ExternalPoint();
    /**
     * Maps a cached file's name relative to path, such as "ver0/report.doc", to its metadata file
     * name under meta/. CheckChangedTask and ClearTask lock this table on its own to copy its
     * keys.
     */
    private Hashtable<String, String> relations = new Hashtable<String, String>();
    /**
     * Streams handed out by getWriteIOS, each with the entry that closeWriteIOS finishes.
     */
    private HashMap<OutputStream, EntryInfo> streams = new HashMap<OutputStream, EntryInfo>();
    /**
     * Uploads in progress, keyed by dsid. Its size decides when the upload session ends in
     * removeFromWork, and ExternalPoint reads it to report pending transfers.
     */
    private Hashtable<String, EntryInfo> waitFiles = new Hashtable<String, EntryInfo>();
    /**
     * dsids whose upload completed but whose follow-up metadata refresh has not finished;
     * SYNC_DONE is held back until this set is empty too.
     */
    private HashSet<String> finalChecks = new HashSet<String>(1);
    /**
     * Becomes true when any upload completes after the session was registered;
     * handleAllUploadsDone shows it in the final notification.
     */
    private boolean uploadSuccess;
    private boolean transferRegistered;
    private ManagedDownloaderListener uploadListener;
    private ControlFileChangeObserver observer;
    private CopyOnWriteArrayList<ElementHandlerFactory.ElementsAcceptor> acceptors = new CopyOnWriteArrayList<ElementHandlerFactory.ElementsAcceptor>();
    /**
     * Future of the last CheckChangedTask, used so that only one full scan is pending at a time.
     */
    private Future checkStatus;
    private Single root;
    /**
     * File to recheck on the next app resume; ExternalPoint.runActionAndStopIfNeeded uses it and
     * then clears it.
     */
    private String fileUnderCheck;

    protected ExportFileCache() {
        transferRegistered = false;
        root = getRoot();
    }
    
    /**
     * Queues a scan of every known entry on the worker thread unless the previous scan is still
     * pending or running, so repeated pings collapse into one scan.
     */
    public synchronized void checkOnModification(long userId) {
        if (checkStatus == null || checkStatus.isDone()) {
            Logger.getInstance().info("ExportFileCache check on changes");
            checkStatus = service.submit(new CheckChangedTask(userId));
        }
    }

    /**
     * Rebuilds the relations key from the last folder and the file name, for example
     * ".../ver2/a.txt" gives "ver2/a.txt". checkState may already queue an upload. When the file
     * changed, the no-network dialog is shown if a fragment manager is given and the network is
     * down, and the observer receives the path and dsid.
     */
    public synchronized void checkOnModification(String filePath, FragmentManager fragManager) {
        EntryInfo info = new EntryInfo();
        File f = new File(filePath);
        info.name = f.getParentFile().getName() + "/" + f.getName();
        boolean changed = info.checkState(Long.parseLong(getUserId()));
        if (changed) {
            if (fragManager != null && !root.getFileTransferUtil().dataNetworkAvailable())
                showNoConnectivityDialog(fragManager);
            if (observer != null)
                observer.onFileHasModified(filePath, info.dsid);
        }
    }
    
    /**
     * Stores a read-only flag in the entry's metadata; isChanged never reports a read-only entry
     * as changed, so it is not uploaded. Does nothing when no metadata is found.
     */
    public synchronized void setFileReadOnlyMode(String filePath, boolean mode) {
        EntryInfo info = new EntryInfo();
        File f = new File(filePath);
        info.name = f.getParentFile().getName() + "/" + f.getName();
        if (info.restore()) {
            info.readOnly = mode;
            info.store();
        }
    }
    
    /**
     * Acceptors get an element update each time a file enters, leaves or changes state in the
     * upload queue; a second registration of the same acceptor is ignored.
     */
    public void registerAcceptor(ElementHandlerFactory.ElementsAcceptor acceptor, boolean register) {
        if (register) {
            if (!acceptors.contains(acceptor))
                acceptors.add(acceptor);
        } else {
            acceptors.remove(acceptor);
        }
    }

    /**
     * Maps the queue state to UI constants: UPLOADING only while the transfer runs, WAIT_UPLOAD
     * for WAIT or QUEUE, and NONE for a dsid that is not queued.
     */
    public int getUploadState(String dsid) {
        EntryInfo info = waitFiles.get(dsid);
        return info != null ? (info.uploadState == UploadState.UPLOAD ? ElementHandlerFactory.UPLOADING : ElementHandlerFactory.WAIT_UPLOAD) : ElementHandlerFactory.NONE;
    }
    
    public void takeFileUnderCheck(String path) {
        fileUnderCheck = path;
    }

    /**
     * Sets the cache folder, the worker thread, the digest, the ping receiver and the resume
     * action, then queues FillMetadataTask. The executor is single-threaded, so tasks queued later
     * run after relations has been rebuilt.
     */
    public void open(String name, long keepInterval) {
        this.keepInterval = keepInterval;
        path = getCachePath(name);
        service = Executors.newSingleThreadExecutor(externalPoint);
        md = MD5DigestFactory.createDigest();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleLocalBroadcast(intent);
            }
        };
        AndroidApp.getLocalBroadcast().registerReceiver(receiver, new IntentFilter("local.action.ping"));
        root.getResumeWatcher().addAction(externalPoint);
        service.execute(new FillMetadataTask());
    }

    /**
     * Builds the key "dsid:groupId:userId" that EntryInfo.parseUrl splits again; for example path
     * "123", group "g7" and user "42" give "123:g7:42". Any non-empty transform is rejected.
     */
    public String getFileUrl(String path, String groupId, String transform){
        if(transform == null || transform.length() == 0)
            return(path + ":" + groupId + ":" + getUserId());
        else
            throw new RuntimeException("The transform is not supported for export cache and should be empty.");
    }

    /**
     * Returns the cached copy only when it exists under the requested file name, otherwise null. A
     * locally synced copy of the same dsid takes part: SAME copies it in only when no cached copy
     * exists, CHANGED always copies it in, and OLDER leaves the cache as it is.
     */
    public synchronized String getCachedFilePath(String url, String filename) {
        EntryInfo info = new EntryInfo(url);
        boolean cacheFile = false;
        if (info.restore()) {
            File realFile = new File(path + info.name);
            if (realFile.exists() && realFile.getName().equals(filename))
                cacheFile = true;
        }
        String syncedFilePath = getSyncedFilePath(info.dsid);
        if (syncedFilePath != null) {
            SyncCheckStatus status = checkSyncedFile(info.dsid, info.groupId);
            boolean needCopy = false;
            switch (status) {
                case SAME:
                    if (!cacheFile) {
                        needCopy = true;
                        cacheFile = true;
                    }
                    break;
                case CHANGED:
                    needCopy = true;
                    cacheFile = true;
                    break;
            }
            if (needCopy) {
                // prepareForNew deletes the old cached file and returns the .part path.
                // finishHandle moves the copy into a new verN folder and stores metadata, so
                // info.getRealFile() then points at the new copy.
                String filePath = info.prepareForNew(filename);
                File syncedFile = new File(syncedFilePath);
                File cachedFile = new File(filePath);
                MiscUtil.copyFile(syncedFile, cachedFile);
                if (status == SyncCheckStatus.SAME)
                    cachedFile.setLastModified(syncedFile.lastModified()); // to prevent 2nd time unwanted copy
                info.finishHandle();
            }
        }
        return cacheFile ? info.getRealFile() : null;
    }
    
    public String lookupName(String filePath) {
        // Name lookups are not supported by the export cache.
        return null;
    }

    /**
     * Always null, so this cache offers no partial file to resume.
     */
    public String getCachedPartialFilePath(String url, String filename) {
        return null;
    }

    /**
     * Opens a stream on the entry's .part file in meta/ and first deletes any earlier cached file
     * for the same url. Returns null if the file cannot be created. The stream only becomes a
     * cached file when it is passed to closeWriteIOS.
     */
    public synchronized OutputStream getWriteIOS(String url, String filename) {
        EntryInfo info = new EntryInfo(url);
        String filepath = info.prepareForNew(filename);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(filepath);
            streams.put(stream, info);
        } catch (FileNotFoundException e) {
            Logger.getInstance().error("TempFileCache exception:", e);
        }
        return stream;
    }
    
    /**
     * Returns the absolute path of the new cached file. Returns null when the stream is not
     * tracked, closing fails or finishHandle fails; when close throws, the stream stays in
     * streams.
     */
    public synchronized String closeWriteIOS(OutputStream os) {
        EntryInfo info = streams.get(os);
        if (info != null) {
            try {
                os.close();
                streams.remove(os);
                return info.finishHandle();
            } catch (IOException e) {
                Logger.getInstance().error("TempFileCache exception:", e);
            }
        } else
            Logger.getInstance().error("TempFileCache: try to close not controlled stream:" + os);
        return null;
    }
    
    /**
     * Deletes the file and its metadata only when its "folder/name" key is in relations; files not
     * listed there stay on disk.
     */
    public synchronized void removeFileFromCache(String filename) throws IOException {
        File f = new File(filename);
        if (f.exists()) {
            String name = f.getParentFile().getName() + "/" + f.getName();
            String name1 = relations.get(name);
            if (name1 != null) {
                File info = new File(path + METADATA+ name1);
                info.delete();
                relations.remove(name);
                f.delete();
            }
        }
    }
    
    /**
     * Runs on the worker thread after any queued work. It deletes each entry whose file is
     * unchanged and keeps edited ones.
     */
    public void clear() {
        service.execute(new ClearTask());
    }
    
    /**
     * Holds a single observer, and unregistering clears it only when the same observer is passed.
     */
    public synchronized void registerControlFileChangeObserver(ControlFileChangeObserver observer, boolean register) {
        if (register)
            this.observer = observer;
        else {
            if (this.observer != null && this.observer.equals(observer))
                this.observer = null;
        }
    }

    /**
     * Milliseconds that TransferTask sleeps before each upload. This and the protected methods
     * below are hooks that subclasses can override.
     */
    protected long getUploadDelay() {
        return 1000;
    }
    
    protected long getUploadedFileLength(File f) {
        return f.length();
    }
    
    protected Single getRoot() {
        return Single.single;
    }

    /**
     * From API level 8 the app's external cache directory is used, otherwise the platform cache
     * root. Both paths end in "/", so names are appended directly.
     */
    protected String getCachePath(String name) {
        return AndroidApp.getSDKVersion() >= 8 ? getExternalCachePath(name) : getExternalPath(name);
    }

    /**
     * Hook called with OPEN_DONE, SYNC_DONE, CLEAR_DONE and FAIL_CHECK_NO_DATA; here it does
     * nothing.
     */
    protected void handleEvent(Event event) {
    }

    /**
     * Hook called with each dsid's check result; here it does nothing.
     */
    protected void checkResult(String dsid, boolean changed) {
        
    }
    
    /**
     * Stops the worker, waits up to 5 seconds for queued tasks, then unregisters the ping
     * receiver.
     */
    protected void shutdown() {
        service.shutdown();
        try {
            service.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.getInstance().error("Cache exception:", e);
        }
        AndroidApp.getLocalBroadcast().unregisterReceiver(receiver);
    }
    
    protected String getUserId() {
        return AndroidApp.getUserId();
    }
    
    protected long currentTime() {
        return System.currentTimeMillis();
    }
    
    /**
     * The server record arrives on the listener's sendGetObjectResponse, and failures arrive on
     * sendError.
     */
    protected void requestMetadataFor(String dsid, VolumeListener listener) {
        SessionManager.getInstance().getSession().requestObject(dsid, listener);
    }

    protected void startUploadTransfer(HTTPFileUploader uploader, HTTPFileTransfer.HTTPFileTransferListener listener) {
        uploader.startTransfer();
    }
    
    /**
     * Adds ExternalPoint to the shared download queue or removes it from there, so pending uploads
     * appear in the transfer UI.
     */
    protected void registerTransferManager(ManagedDownloader downloader, boolean register) {
        if (register)
            DownloadQueueManager.getInstance().registerDownload(downloader);
        else
            DownloadQueueManager.getInstance().removeDownload(downloader);
    }

    /**
     * Local path of the synced copy for dsid; null when the dsid is not synced or the query fails.
     */
    protected String getSyncedFilePath(String dsid) {
        String s = null;
        try {
            s = DBManager.getInstance().queryForPath(dsid);
        } catch (DBException e) {
            Logger.getInstance().error("Fail to get synced path", e);
        }
        return s;
    }

    /**
     * OLDER when the record is not a file, the group keys differ or the database fails. SAME when
     * the cached groupKey equals the synced record's key. CHANGED when the keys match but
     * SyncUtil.needsRescan flags the synced file against the stored size and last-modified time.
     */
    protected SyncCheckStatus checkSyncedFile(String dsid, String groupKey) {
        DBManager manager = DBManager.getInstance();
        SyncCheckStatus result = SyncCheckStatus.OLDER;
        try {
            BBRecord rec = manager.queryForRecordWithDSID(dsid);
            if (rec instanceof BBFileRecord) {
                String syncedGroupKey = ((BBFileRecord)rec).getGroupKey();
                if (groupKey.equals(syncedGroupKey)) {
                    result = SyncCheckStatus.SAME;
                    long storedLastModified = manager.queryForLastModWithDSID(dsid);
                    String syncedPath = manager.queryForPath(dsid);
                    if (SyncUtil.needsRescan(new UriFile(new File(syncedPath)), ((BBFileRecord)rec).getFileSize(), storedLastModified, false))
                        result = SyncCheckStatus.CHANGED;
                }
            }
        } catch (DBException e) {
            Logger.getInstance().error("Fail to parse synced record", e);
        }
        return result;
    }
    
    /**
     * Records a freshly written synced file in the database: offline data, the given modification
     * time, and the current time as sync time. Does nothing if the dsid has no synced path.
     */
    protected void updateSyncedMetadata(BBRecord record, long lastModified) {
        String syncedFile = getSyncedFilePath(record.getPath());
        if (syncedFile != null) {
            DBManager manager = DBManager.getInstance();
            try {
                manager.setOfflineData(record, syncedFile);
                manager.setLastModTime(record.getPath(), lastModified);
                manager.setSyncTime(record.getPath(), System.currentTimeMillis());
            } catch (DBException e) {
                Logger.getInstance().error("Fail to update sync metadata", e);
            }
        }        
    }
    
    protected void showNoConnectivityDialog(FragmentManager manager) {
        AlertDialogFragment alert = new AlertDialogFragment();
        alert.setTitle(AndroidApp.getString(R.string.ExportCache_NoConnectivity_Title));
        alert.setHtmlMessage(AndroidApp.getString(R.string.ExportCache_NoConnectivity_Message));
        alert.setPositiveButton(R.string.JavaApp_ok);
        alert.show(manager, "Export file cache - no connectivity dialog");
    }
    
    private String getExternalPath(String name) {
        return PlatformUtilFactory.getPlatformUtil().getFileCacheRootFolder() + name + "/";
    }
    
    @SuppressLint("NewApi")
    private static String getExternalCachePath(String name) {
        return AndroidApp.getApplicationContext().getExternalCacheDir() + "/" + name + "/";
    }

    /**
     * Queues an entry unless it is already queued beyond WAIT or its post-upload refresh is
     * pending. With network, the first queued entry registers ExternalPoint and shows the
     * uploading notification, then server metadata is requested and the response starts
     * TransferTask. Without network the entry waits in WAIT state and FAIL_CHECK_NO_DATA is
     * raised.
     */
    private void addUploading(EntryInfo info) {
        EntryInfo exist = waitFiles.get(info.dsid);
        if ((exist == null || exist.uploadState == UploadState.WAIT) && !finalChecks.contains(info.dsid)) {
            waitFiles.put(info.dsid, info);
            if (root.getFileTransferUtil().dataNetworkAvailable()) {
                info.uploadState = UploadState.QUEUE;
                if (waitFiles.size() > 0 && !transferRegistered) {
                    transferRegistered = true;
                    registerTransferManager(externalPoint, true);
                    uploadSuccess = false;
                    if (uploadListener != null)
                        uploadListener.transferManagerWorkStateChanged(externalPoint);                
                    root.getNotificationController().notifyExportCacheUploading(true, true);

                }
                UpdateServerMetadataCheck check = new UpdateServerMetadataCheck(info, true);
                check.check();
            } else {
                info.uploadState = UploadState.WAIT;
                handleEvent(Event.FAIL_CHECK_NO_DATA);
            }
            notifyAcceptors(info.dsid);
        }
    }
    
    /**
     * Reverses the registration made in addUploading and reports whether any upload of this
     * session succeeded.
     */
    private void handleAllUploadsDone() {
        transferRegistered = false;
        if (uploadListener != null)
            uploadListener.transferManagerWorkStateChanged(externalPoint);                
        registerTransferManager(externalPoint, false);
        root.getNotificationController().notifyExportCacheUploading(uploadSuccess, false);
    }
    
    /**
     * A finished upload (finalCheckNeeded) moves to finalChecks and ends the transfer session once
     * no uploads remain, but SYNC_DONE waits. Any other removal clears its finalChecks mark and
     * may raise SYNC_DONE. Trace: dsid d completes, so waitFiles is empty and finalChecks is {d};
     * when its refresh calls this with false, d is removed and SYNC_DONE fires.
     */
    private synchronized void removeFromWork(EntryInfo info, boolean finalCheckNeeded) {
        waitFiles.remove(info.dsid);
        notifyAcceptors(info.dsid);
        if (finalCheckNeeded) {
            finalChecks.add(info.dsid);
            if (waitFiles.size() == 0)
                handleAllUploadsDone();
        } else {
            if (waitFiles.size() == 0 && finalChecks.size() == 0) {
                handleAllUploadsDone();
                handleEvent(Event.SYNC_DONE);
            }
            if (finalChecks.contains(info.dsid)) {
                finalChecks.remove(info.dsid);
                if (finalChecks.size() == 0)
                    handleEvent(Event.SYNC_DONE);
            }
        }
    }

    /**
     * Hex MD5 of the url, so the same dsid, groupId and userId always give the same metadata file
     * name.
     */
    private String getInfoName(String url) {
        md.update(url.getBytes());
        return ByteUtil.getHexString(md.getDigest());
    }
    
    /**
     * Reads the listener under the cache lock and calls it outside that lock. CANCEL and ERROR
     * both go to transferError.
     */
    private void notifyListener(TransferNotifications id, UploadTransferStatus status) {
        ManagedDownloaderListener listener;
        synchronized (this) {
            listener = uploadListener;
        }
        if (listener != null) {
            switch (id) {
                case START:
                    listener.transferStarted(status);
                    break;
                case COMPLETE:
                    listener.transferCompleted(status);
                    break;
                case PROGRESS:
                    listener.currentTransferStatus(status);
                    break;
                case CANCEL:
                case ERROR:
                    listener.transferError(status);
            }                
        }
    }

    /**
     * Sizes of 100 MB and more keep the default name. For example, 7,000,000 bytes is not below
     * 5,242,880 but is below 10,485,760, so it gives "UploadedExportChange5-10MB".
     */
    private void notifyFlurryAboutUploaded(long size) {
        String event = "UploadedExportChange100MB";
        if (size < SIZE_5MB)
            event = "UploadedExportChange5MB";
        else if (size < SIZE_10MB)
            event = "UploadedExportChange5-10MB";
        else if (size < SIZE_20MB)
            event = "UploadedExportChange10-20MB";
        else if (size < SIZE_50MB)
            event = "UploadedExportChange20-50MB";
        else if (size < SIZE_100MB)
            event = "UploadedExportChange50-100MB";
        
        root.getFlurry().sendEvent(event);
    }

    /**
     * Sends each acceptor a placeholder record that only carries the dsid as its path. The
     * copy-on-write list lets acceptors register or leave during the loop.
     */
    private void notifyAcceptors(String dsid) {
        Iterator<ElementHandlerFactory.ElementsAcceptor> iterator = acceptors.iterator();
        BBRecord update = new BBCustomNonDSRecord(new Path(dsid));
        while (iterator.hasNext()) {
            iterator.next().onElementUpdate(update, 500);
        }
    }

    /**
     * The ping's user id comes as a string extra and must parse as a long.
     */
    private void handleLocalBroadcast(Intent i) {
        if (i.getAction().equals("local.action.ping")) {
            long userId = Long.parseLong(i.getStringExtra("local.param.user_id"));
            checkOnModification(userId);
        }
    }

    /**
     * Serves at once as the thread factory for the worker, the resume action, and the managed
     * downloader that shows queued uploads in the download queue.
     */
    private class ExternalPoint extends BasicManagedDownloader implements ThreadFactory, IResumeWatcher.ResumeAction{
        public Thread newThread(Runnable r) {
            Thread worker = new Thread(r);
            worker.setName("TempFileCache worker");
            worker.setPriority(Thread.MAX_PRIORITY);
            return worker;
        }

        /**
         * Locks the Hashtable itself so the loop does not overlap its synchronized puts and
         * removes. Each status is keyed by the cached file path.
         */
        public Vector getAllPendingUploads() {
            Vector result = new Vector();
            synchronized (waitFiles) {
                for (EntryInfo info : waitFiles.values()) {
                    result.add(new UploadTransferStatus(info.getRealFile()));
                }
                return result;
            }
        }

        public boolean hasPendingTransfers() {
            return !waitFiles.isEmpty();
        }

        public void setListener(ManagedDownloaderListener listener) {
            synchronized (this) {
                uploadListener = listener;
            }
        }
        
        /**
         * Cancels any running upload, empties the queue, and ends the session as unsuccessful with
         * SYNC_DONE.
         */
        public void stopSync(boolean force) {
            synchronized (waitFiles) {
                for (EntryInfo entry : waitFiles.values()) {
                    entry.cancelUploading();
                }
                waitFiles.clear();                
            }
            uploadSuccess = false;
            handleAllUploadsDone();
            handleEvent(Event.SYNC_DONE);
        }

        @Override
        public int getActionType() {
            return 0;
        }
        
        @Override
        public boolean runActionAndStopIfNeeded(Activity lastKnownActivity, boolean afterInterruptionInUnknowActivity) {
            if (fileUnderCheck != null && lastKnownActivity instanceof FragmentActivity) {
                checkOnModification(fileUnderCheck, ((FragmentActivity)lastKnownActivity).getSupportFragmentManager());
                fileUnderCheck = null;
            }
            return false;
        }
    }
    
    /**
     * Runs one queued upload on the worker thread and receives the uploader's callbacks.
     * Completion hands off to a metadata refresh, while an error or cancel removes the entry from
     * the queue.
     */
    private class TransferTask implements HTTPFileTransfer.HTTPFileTransferListener, Runnable {
        private EntryInfo info;
        private HTTPFileUploader uploader;
        private UploadTransferStatus status;
        private long fileSize;
        
        public TransferTask(EntryInfo info) {
            this.info = info;
            uploader = new HTTPFileUploader(info.getRealFile(), null, this);
            uploader.setModifyFile(info.dsid);
            status = new UploadTransferStatus(uploader, info.getRealFile());
            fileSize = new File(info.getRealFile()).length();
        }
        
        /**
         * Skips entries that left the queue (for example through stopSync) before it started. The
         * uploader is attached so cancelUploading can reach it, and detached once
         * startUploadTransfer returns.
         */
        public void run() {
            synchronized (waitFiles) {
                if (!waitFiles.containsKey(info.dsid))
                    return;
                info.setUploader(uploader);
            }
            try {
                Thread.sleep(getUploadDelay());
            } catch (InterruptedException e) {
                Logger.getInstance().error("Exception:", e);
            }
            notifyListener(TransferNotifications.START, status);
            info.uploadState = UploadState.UPLOAD;
            notifyAcceptors(info.dsid);
            startUploadTransfer(uploader, this);
            info.setUploader(null);
        }

        /**
         * Percent of the size measured when the task was built; for example 2,500,000 of
         * 10,000,000 bytes gives 25.
         */
        public void transferProgress(long transferredBytes) {
            status.setProgress((int) (((double)transferredBytes / (double)fileSize) * 100));
            notifyListener(TransferNotifications.PROGRESS, status);
        }

        /**
         * Marks the entry as waiting for its final check, then fetches the server record again
         * with updateForNew false, so the entry is rekeyed and the synced copy refreshed.
         */
        public void transferCompleted(String filename) {
            notifyListener(TransferNotifications.COMPLETE, status);
            uploadSuccess = true;
            notifyFlurryAboutUploaded(getUploadedFileLength(new File(info.getRealFile())));
            removeFromWork(info, true);
            UpdateServerMetadataCheck check = new UpdateServerMetadataCheck(info, false);
            check.check();
        }

        public void transferError(long errorCode) {
            status.setErrorCode(errorCode);
            notifyListener(TransferNotifications.ERROR, status);
            removeFromWork(info, false);
        }

        public void transferCanceled() {
            status.setCanceled(true);
            notifyListener(TransferNotifications.CANCEL, status);
            removeFromWork(info, false);
        }        
    }
    
    /**
     * Handles the server record for one entry in three modes. Before upload (updateForNew) it
     * checks the version chain and queues TransferTask. After upload it rekeys the metadata and
     * refreshes the synced copy. With setUpdateSynced it only pushes the cached file to the synced
     * place when group keys match, otherwise it deletes the entry.
     */
    private class UpdateServerMetadataCheck extends BasicVolumeListener {
        private EntryInfo info;
        private boolean updateForNew;
        private boolean updateSyncedOnly;

        public UpdateServerMetadataCheck(EntryInfo info, boolean updateNew) {
            this.info = info;
            updateForNew = updateNew;
        }
        
        public void check() {
            requestMetadataFor(info.dsid, this);
        }
        
        public void setUpdateSynced() {
            updateSyncedOnly = true;
        }
        
        /**
         * Error code -11498 deletes the cached entry, and other codes are only logged. Either way
         * failWithError reports the error and removes the entry from the queue.
         */
        public void sendError(long errorCode) {
            if (errorCode == -11498L)
                info.delete();
            else
                Logger.getInstance().error("Fail to update metadata in temp cache error = " + errorCode + " for dsid = " +
                        info.dsid + " and file = " + info.getRealFile());
            failWithError(errorCode);
        }
        
        public void sendGetObjectResponse(Record record) {
            BBRecord meta = BBRecord.getWrapperForRecord(record);
            if (meta instanceof BBFileRecord) {
                BBFileRecord fileMeta = (BBFileRecord)meta;
                if (updateForNew) {
                    // Ignores the response when the entry left the queue while the request was
                    // out.
                    if (waitFiles.containsKey(info.dsid)) {
                        if (checkLastValidKey(record))
                            service.execute(new TransferTask(info));
                        else {
                            Logger.getInstance().error("On update metadata the groupId(" + info.groupId +
                                    ") is not equal to groupKey(" + fileMeta.getGroupKey() + ")");
                            failWithInternalError(ErrorCode.FILE_HAS_NOT_SAME_GROUP_ID);
                        }
                    }
                } else {
                    if (updateSyncedOnly) {
                        if (info.groupId.equals(((BBFileRecord)meta).getGroupKey()))
                            info.updateSynced(meta);
                        else
                            info.delete();
                        checkResult(info.dsid, false);
                    } else {
                        info.updateMetadata(fileMeta.getGroupKey());
                        info.updateSynced(meta);
                        removeFromWork(info, false);
                    }
                }
            } else {
                Logger.getInstance().error("Got non file on update metadata for dsid = " + info.dsid);
                failWithInternalError(ErrorCode.GOT_NOT_FILE_METADATA);
            }
        }

        /**
         * Walks back from the server's latest key, using the local previous key first and then the
         * server one, until it reaches the entry's groupId. Fails at an unknown key or at any
         * version present on the server. Example: latest "k3", not on the server, with previous
         * "k2" equal to groupId gives true. A latest key equal to groupId passes at once.
         */
        private boolean checkLastValidKey(Record rec) {
            boolean result = false;
            try {
                FileGroupRecord fgr = new FileGroupRecord(rec);
                FileGlobalMap map = fgr.getGlobalMapWrapper();
                String lastValidKey = fgr.getLastKey();
                while (!lastValidKey.equals(info.groupId)) {
                    FileInfoRecord fir = map.findFileInfo(lastValidKey);
                    if (fir == null || fir.isPresentOnServer())
                        return false;
                    lastValidKey = fir.getLocalPreviousKey();
                    if (lastValidKey == null)
                        lastValidKey = fir.getPreviousKey();
                }
                result = true;
            } catch (RecordException e) {
                Logger.getInstance().error("Fail to parse metadata", e);
            }
            return result;
        }
        
        /**
         * Maps internal codes below -1000 by ordinal, so ordinal 1 gives -1001.
         */
        private void failWithInternalError(ErrorCode code) {
            failWithError(-1000 - code.ordinal());
        }

        /**
         * Reports an error status and deletes the cached entry only if the failure came before an
         * upload. Then removes the entry from the queue.
         */
        private void failWithError(long errorCode) {
            UploadTransferStatus status = new UploadTransferStatus(info.getRealFile());
            status.setErrorCode(errorCode);
            notifyListener(TransferNotifications.ERROR, status);
            if (updateForNew)
                info.delete();
            removeFromWork(info, false);
        }
    }
    
    /**
     * The status is identified by the cached file path and shown with its file name; source is
     * null when no uploader exists yet.
     */
    private static class UploadTransferStatus extends TransferStatus {
        
        public UploadTransferStatus(String filePath) {
            this(null, filePath);
        }

        public UploadTransferStatus(FileTransfer source, String filePath) {
            super(source, Type.UPLOAD);
            id = filePath;
            name = new File(filePath).getName();
        }        
    }

    /**
     * Rebuilds state from disk at open. Deletes .part leftovers, reads each metadata file into
     * relations, then removes files in verN folders that no relation names. OPEN_DONE fires only
     * when meta/ could be listed.
     */
    private class FillMetadataTask implements Runnable {

        public void run() {
            File metaDirectory = new File(path + METADATA);
            metaDirectory.mkdirs();
            File[] content = metaDirectory.listFiles();
            if (content != null) {
                for (File entry : content) {
                    if (entry.getName().endsWith(PART_SUFFIX))
                        entry.delete();
                    else
                        handleOneEntry(entry);
                }
                File rootDir = new File(path);
                content = rootDir.listFiles();
                for (File entry : content) {
                    if (entry.isDirectory() && entry.getName().startsWith(VERSION_PREFIX))
                        handleOneVersion(entry);
                }
                handleEvent(Event.OPEN_DONE);
            }
        }

        /**
         * Deletes the entry when its file is gone, or when it is at least keepInterval old and
         * unchanged. Deletes metadata files that cannot be read.
         */
        private void handleOneEntry(File f) {
            synchronized (ExportFileCache.this) {
                if (f.exists()) {
                    EntryInfo tmpEntry = new EntryInfo();                                
                    if (tmpEntry.read(f)) {
                        File realFile = new File(path + tmpEntry.name);
                        boolean del = !realFile.exists() || (currentTime() - tmpEntry.modTime >= keepInterval && 
                                !tmpEntry.isChanged(realFile));
                        relations.put(tmpEntry.name, f.getName());
                        if (del)
                            tmpEntry.delete();
                    } else
                        f.delete();
                }
            }
        }

        /**
         * Deletes a verN folder only when every file in it was unlisted and removed.
         */
        private void handleOneVersion(File versionDir) {
            synchronized (ExportFileCache.this) {
                File[] content = versionDir.listFiles();
                int count = content.length;
                for (File f : content) {
                    String name = versionDir.getName() + "/" + f.getName();
                    if (relations.get(name) == null) {
                        f.delete();
                        count--;
                    }
                }
                if (count == 0)
                    versionDir.delete();
            }
        }
    }
    
    /**
     * Runs checkState on every known entry for the pinged user; this may queue uploads or refresh
     * synced copies.
     */
    private class CheckChangedTask implements Runnable {
        private long userId;
        
        public CheckChangedTask(long userId) {
            this.userId = userId;
        }
        
        public void run() {
            ArrayList<String> namesAr = new ArrayList<String>();
            // can't lock cache and relations simultaneously; because there is another order in other place
            synchronized (relations) {
                Enumeration<String> names = relations.keys();
                while (names.hasMoreElements()) {
                    namesAr.add(names.nextElement());
                }                
            }
            synchronized (ExportFileCache.this) {
                for (String name : namesAr) {
                    EntryInfo info = new EntryInfo();
                    info.name = name;
                    info.checkState(userId);
                }
            }
        }
    }

    /**
     * Deletes unchanged entries only, so edits not yet uploaded are kept.
     */
    private class ClearTask implements Runnable {
        
        public void run() {
            ArrayList<String> namesAr = new ArrayList<String>();
            // can't lock cache and relations simultaneously; because there is another order in other place
            synchronized (relations) {
                Enumeration<String> names = relations.keys();
                while (names.hasMoreElements()) {
                    namesAr.add(names.nextElement());
                }                
            }
            synchronized (ExportFileCache.this) {
                for (String name : namesAr) {
                    EntryInfo info = new EntryInfo();
                    info.name = name;
                    if (info.restore()) {
                        boolean changed = info.isChanged(new File(info.getRealFile()));
                        if (!changed)
                            info.delete();                    
                    }
                }
            }
            handleEvent(Event.CLEAR_DONE);
        }
    }
        
    /**
     * In-memory form of one metadata record. It is found either by name through relations or by
     * dsid and groupId through the hashed url; restore fills in the remaining fields.
     */
    private class EntryInfo {
        private String name;
        private long size;
        private String dsid;
        private long modTime;
        private boolean readOnly;
        private String groupId;
        private long userId;
        private UploadState uploadState = UploadState.NONE;
        private HTTPFileUploader uploader;
        
        public EntryInfo() {
        }
        
        public EntryInfo(String url) {
            parseUrl(url);
        }
        
        /**
         * False when no metadata file can be located or it cannot be read.
         */
        public boolean restore() {
            File infoFile = getInfoFile();
            return infoFile != null && infoFile.exists() ? read(infoFile) : false;
        }
        
        public boolean store() {
            File infoFile = getInfoFile();
            boolean result = infoFile != null;
            if (result)
                write(infoFile);
            return result;
        }
        
        /**
         * Deletes both the metadata file and the cached file under the cache lock.
         */
        public void delete() {
            synchronized (ExportFileCache.this) {
                File infoFile = getInfoFile();
                if (infoFile != null)
                    infoFile.delete();
                File fileInCache = new File(getRealFile());
                fileInCache.delete();
            }
        }

        /**
         * Restores the entry; unchanged entries older than keepInterval are deleted. A changed
         * file owned by userId is reported and queued for upload. Otherwise, with network, a
         * synced copy that differs from the stored size and time triggers a fetch that overwrites
         * it, or the entry is reported unchanged. Returns false when no metadata exists.
         */
        public boolean checkState(long userId) {
            boolean changed = false;
            if (restore()) {
                File f = new File(getRealFile());
                changed = isChanged(f);
                if (!changed && System.currentTimeMillis() - modTime > keepInterval)
                    delete();
                if (this.userId == userId && changed) {
                    checkResult(dsid, true);
                    addUploading(this);
                } else if (root.getFileTransferUtil().dataNetworkAvailable()) {
                    String syncPath = getSyncedFilePath(dsid);
                    if (syncPath != null && SyncUtil.needsRescan(new UriFile(new File(syncPath)), size, modTime, false)) {
                        UpdateServerMetadataCheck check = new UpdateServerMetadataCheck(this, false);
                        check.setUpdateSynced();
                        check.check();
                    } else
                        checkResult(dsid, false);
                }
            }
            return changed;
        }

        /**
         * Once dsid and groupId are set, the hashed url takes priority over the relations lookup
         * by name. Returns null when neither gives a name.
         */
        private File getInfoFile() {
            String infoName = null;
            if (name != null)
                infoName = relations.get(name);
            if (dsid != null && groupId != null)
                infoName = getInfoName(getUrl());
            File result = null;
            if (infoName != null) {
                String infoFileName = path + METADATA + infoName;
                result = new File(infoFileName);
            }
            return result;
        }

        private String getUrl() {
            return getFileUrl(dsid, groupId, null);
        }
        
        public void setUploader(HTTPFileUploader uploader) {
            synchronized (this) {
                this.uploader = uploader;
            }
        }
        
        public void cancelUploading() {
            synchronized (this) {
                if (uploader != null)
                    uploader.cancelTransfer();
            }
        }
        
        /**
         * Sets name to the bare file name (finishHandle adds the verN/ prefix later) and userId to
         * the current user, then returns the .part path under meta/.
         */
        public String prepareForNew(String filename) {
            if (restore()) {
                File realFile = new File(path + name);
                if (realFile.exists())
                    realFile.delete();
            }
            name = filename;
            userId = Long.parseLong(getUserId());
            return path + METADATA + getInfoName(getUrl()) + PART_SUFFIX;
        }

        /**
         * Moves the .part file into the first verN folder without a file of this name; for
         * example, when ver0/a.txt exists, a.txt goes to ver1/a.txt. Then records size and time,
         * clears readOnly, links the name in relations and stores the metadata. Returns null when
         * the .part file is missing or the rename fails.
         */
        public String finishHandle() {
            String url = getUrl();
            String infoFileName = getInfoName(url);
            File partial = new File(path + METADATA + infoFileName + PART_SUFFIX);
            if (partial.exists()) {
                File f = null;
                boolean nameFound = false;
                for (int index = 0; !nameFound; ++index) {
                    String newName = VERSION_PREFIX + index + "/" + name;
                    f = new File(path + newName);
                    if (!f.exists()) {
                        name = newName;
                        new File(path + VERSION_PREFIX + index).mkdirs();
                        nameFound = true;
                    }
                }
                if (partial.renameTo(f)) {
                    size = f.length();
                    modTime = f.lastModified();
                    readOnly = false;
                    relations.put(name, infoFileName);
                    store();
                    return f.getAbsolutePath();
                } else
                    Logger.getInstance().error("TempFileCache: fail to rename partial file " + partial.getName() +
                            " to file " + f.getAbsolutePath());
            } else
                Logger.getInstance().error("TempFileCache:Partial file for url " + url + " is not exist!");
            return null;
        }
        
        /**
         * Deletes the old metadata file, takes the new group key plus the cached file's time and
         * size, and stores the metadata under the hash of the new url, updating relations.
         */
        private void updateMetadata(String groupId) {
            synchronized (ExportFileCache.this) {
                File infoFile = new File(path + METADATA + relations.get(name));
                infoFile.delete();
                this.groupId = groupId;
                File f = new File(getRealFile());                
                modTime = f.lastModified();
                size = f.length();
                String infoFileName = getInfoName(getUrl());
                relations.put(name, infoFileName);
                store();
            }
        }
        
        /**
         * Copies the cached file over its synced copy with the same modification time, then
         * updates the sync database. If the synced file's name differs from rec.toString(), the
         * old file is deleted and a unique file with that name is made in the same folder.
         */
        private void updateSynced(BBRecord rec) {
            synchronized (ExportFileCache.this) {
                String syncedFilePath = getSyncedFilePath(rec.getPath());
                if (syncedFilePath != null) {
                    File syncedFile = new File(syncedFilePath);
                    File cachedFile = new File(getRealFile());
                    if (!syncedFile.getName().equals(rec.toString())) {
                        syncedFile.delete();
                        syncedFile = MiscUtil.generateUniqueFile(new File(syncedFile.getParent() + "/" + rec.toString()));
                    }
                    MiscUtil.copyFile(cachedFile, syncedFile);
                    syncedFile.setLastModified(cachedFile.lastModified());
                    updateSyncedMetadata(rec, cachedFile.lastModified());
                }
            }
        }
        
        /**
         * Splits at the first two colons; for example "123:g7:42" gives dsid "123", groupId "g7"
         * and userId 42. Throws when a colon is missing, and a non-numeric tail throws
         * NumberFormatException.
         */
        private void parseUrl(String url) {
            int dsidSeparatorIndex = url.indexOf(':');
            if(dsidSeparatorIndex == -1)
                throw new RuntimeException("The client of the cache doesn't use url generation method from the cache.");
            dsid = url.substring(0, dsidSeparatorIndex);
            int groupSeparatorIndex = url.indexOf(':', dsidSeparatorIndex + 1);
            if(groupSeparatorIndex == -1)
                throw new RuntimeException("The client of the cache doesn't use url generation method from the cache.");
            groupId = url.substring(dsidSeparatorIndex + 1, groupSeparatorIndex);
            userId = Integer.parseInt(url.substring(groupSeparatorIndex + 1));
        }
        
        /**
         * Changed means the file exists, is not read-only, and SyncUtil.needsRescan flags it
         * against the stored size and modTime.
         */
        private boolean isChanged(File f) {
            return f.exists() ? (readOnly ? false : SyncUtil.needsRescan(new UriFile(f), size, modTime, false)) : false;
        }
        
        /**
         * Field order must match write: name, size, modTime, dsid, groupId, userId, readOnly. A
         * missing file returns false without logging, and a truncated one logs and returns false.
         */
        public boolean read(File f) {
            FileInputStream fis = null;
            DataInputStream dis = null;
            boolean result = false;
            try {
                fis = new FileInputStream(f);
                dis = new DataInputStream(fis);
                name = dis.readUTF();
                size = dis.readLong();
                modTime = dis.readLong();
                dsid = dis.readUTF();
                groupId = dis.readUTF();
                userId = dis.readLong();
                readOnly = dis.readBoolean();
                result = true;
            } catch (FileNotFoundException e) {
                // missing info file: nothing to restore
            } catch (IOException e) {
                Logger.getInstance().error("TempFileCache exception:", e);
            } finally {
                if (dis != null)
                    try {
                        dis.close();
                    } catch (IOException e) {
                    }
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
            }
            return result;
        }

        /**
         * Failures are only logged, and callers such as store get no signal.
         */
        public void write(File f) {
            FileOutputStream fileOut = null;
            DataOutputStream dataOut = null;
            try {
                fileOut = new FileOutputStream(f);
                dataOut = new DataOutputStream(fileOut);
                dataOut.writeUTF(name);
                dataOut.writeLong(size);
                dataOut.writeLong(modTime);
                dataOut.writeUTF(dsid);
                dataOut.writeUTF(groupId);
                dataOut.writeLong(userId);
                dataOut.writeBoolean(readOnly);
            } catch (FileNotFoundException fnfe) {
                Logger.getInstance().error("TempFileCache exception:", fnfe);
            } catch (IOException ioe) {
                Logger.getInstance().error("TempFileCache exception:", ioe);
            } finally {
                if (dataOut != null)
                    try {
                        dataOut.close();
                    } catch (IOException e) {
                    }
                if (fileOut != null)
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                    }
            }
        }

        /**
         * After finishHandle, name carries the verN/ prefix, so this is the full path of the
         * cached file.
         */
        public String getRealFile() {
            return path + name;
        }
    }

    /**
     * NONE: not queued. WAIT: queued without network. QUEUE: metadata check or task pending.
     * UPLOAD: transfer running.
     */
    private enum UploadState {
        NONE,
        WAIT, QUEUE, UPLOAD
    }
    
    private enum TransferNotifications {
        START, COMPLETE, PROGRESS, ERROR, CANCEL
    }

    protected enum Event {
        OPEN_DONE, SYNC_DONE, CLEAR_DONE, FAIL_CHECK_NO_DATA
    }
    
    /**
     * Result of checkSyncedFile, which decides in getCachedFilePath whether the synced copy is
     * copied into the cache.
     */
    protected enum SyncCheckStatus {
        OLDER, SAME, CHANGED
    }
}
