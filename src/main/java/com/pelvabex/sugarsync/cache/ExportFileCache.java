/*
 * Keeps an on-device cache of exported server files that may be edited locally, and uploads edited
 * copies back to the server as new versions of the same file. open() sets the root directory,
 * starts one worker thread and runs OpenTask, which loads every metadata file under meta/ into
 * metaNames and removes stale data files. Writers get a stream to a .part file from getWriteIOS,
 * and closeWriteIOS moves it into the first free verN directory and writes its metadata.
 * checkChanges and validateEntry run CacheEntry.checkAndRefresh; it calls enqueue, which requests
 * server metadata, and MetadataCallback then either schedules an UploadTask or reports an error.
 * finishEntry takes entries off the queue and ends the run. The instance lock guards entries,
 * metaNames and completedKeys for most of this work, and the maps' own monitors guard the rest.
 */
package com.pelvabex.sugarsync.cache;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.LocalRecord;
import app.config.records.FileItem;
import app.storage.uri.UriFile;
import app.mobile.sync.NullTransfer;
import app.mobile.sync.TransferListener;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.SyncState;
import app.mobile.sync.UploadTransfer;
import app.core.Digest;
import app.core.DigestFactory;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import app.log.Logger;
import app.datastore.model.FileGroup;
import app.datastore.model.FileInfo;
import app.datastore.model.MediaRecord;
import app.net.session.NoOpResultListener;
import app.net.session.ResultListener;
import com.pelvabex.util.ByteUtil;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileUploader;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.service.ExportContentProvider;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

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

public class ExportFileCache implements FileActions
{
    /**
     * Subdirectory of cacheRoot holding one metadata file per cached entry, named by the hex
     * digest of the entry's "key:groupId:userId" URL; partial writes also live here with PART_TAIL
     * appended.
     */
    private static final String     META_DIR = "meta/";
    
    /**
     * Suffix for files that are still being written; OpenTask deletes every meta dir file ending
     * with it, and completePartial renames it into a version directory.
     */
    private static final String PART_TAIL = ".part";
    
    /**
     * Singleton returned by getInstance and created on its first call.
     */
    private static ExportFileCache instance;
    
    /**
     * Events passed to postEvent, which does nothing in this class, so an override of postEvent is
     * the only place they are seen.
     */
    protected enum CacheEvent {
        kOpenDone, kSyncDone, kClearDone, kFailCheckNoData
    }
    
    /**
     * Result of compareWithSynced; getCachedFilePath copies from the synced file for kChanged,
     * copies for kSame only when no matching cached copy exists, and leaves kOlder alone.
     */
    protected enum CompareResult
    {
        kOlder, kSame, kChanged
    }
    
    /**
     * notifyTransfer maps each value to one listener call; kError and kCancel both end up as
     * onTransferCancelled.
     */
    private enum TransferEvent {
        kStart, kComplete, kProgress, kError, kCancel
    }
    
    /**
     * kWait marks an entry held back while offline, kQueue one waiting for metadata or its upload,
     * kUpload one whose transfer has started; getUploadStatus reports kUpload as 1 and every other
     * queued state as 2.
     */
    private enum EntryState {
        kNone, kWait, kQueue, kUpload
    }

    /**
     * Registered in open for the local ping broadcast; handlePing turns each ping into a
     * checkChanges call.
     */
    private BroadcastReceiver       pingReceiver;
    private final CacheCallbacks    cacheCallbacks;
    /**
     * Maximum age in milliseconds, compared against the time since an entry's recorded
     * modification.
     */
    private long                    maxAge;
    /**
     * Single-thread executor created in open; OpenTask, ClearTask, CheckTask and UploadTask run on
     * it one at a time, in submission order.
     */
    private ExecutorService         executor;
    /**
     * Digest created in open and reused by computeHash, which resets it under the instance lock
     * before each use.
     */
    private Digest                  hasher;
    private TransferListener        transferListener;
    /**
     * Set when any upload succeeds and cleared when a new run starts; stopRunning passes it to
     * showExportUpload.
     */
    private boolean                 uploaded;
    /**
     * Path recorded by setPendingPath and consumed once by CacheCallbacks.handleActivity.
     */
    private String                  pendingPath;
    /**
     * Maps an entry path relative to cacheRoot, such as "ver0/report.docx", to the name of its
     * metadata file in META_DIR.
     */
    private final Hashtable<String, String>        metaNames;
    /**
     * Streams handed out by getWriteIOS, mapped to their entry until closeWriteIOS completes the
     * partial file.
     */
    private final HashMap<OutputStream, CacheEntry>  openStreams;
    /**
     * Upload queue keyed by the dsid part of the cache key.
     */
    private final Hashtable<String, CacheEntry>      entries;
    /**
     * Keys uploaded in the current run; enqueue refuses them, and finishEntry drops them once
     * their metadata refresh after upload ends.
     */
    private final HashSet<String>                    completedKeys;
    /**
     * Copy-on-write list so notifyObservers can iterate while registerObserver adds or removes
     * observers on another thread.
     */
    private final CopyOnWriteArrayList<HandlerFactory.RecordListener> observers;
    private final ServiceRegistry                    services;
    /**
     * True from the enqueue that starts a run until stopRunning.
     */
    private boolean                 running;
    /**
     * Future of the last CheckTask; checkChanges uses it to allow only one check at a time.
     */
    private Future<?>               checkFuture;
    /**
     * Root directory from buildRoot, always ending in "/", so relative paths are appended to it
     * directly.
     */
    private String                  cacheRoot;
    private FileActions.NameListener          cacheListener;
    
    /**
     * Anything that depends on the context id or the worker thread is set up in open(), which must
     * run before any method that uses executor, hasher or cacheRoot.
     */
    protected ExportFileCache()
    {
        cacheCallbacks = new CacheCallbacks();
        metaNames = new Hashtable<String, String>();
        openStreams = new HashMap<OutputStream, CacheEntry>();
        entries = new Hashtable<String, CacheEntry>();
        completedKeys = new HashSet<String>(1);
        observers = new CopyOnWriteArrayList<HandlerFactory.RecordListener>();
        services = getServiceLocator();
        running = false;
    }
    
    /**
     * Adds an entry to the upload queue unless an entry with the same key is already queued in any
     * state other than kWait, or the key was already uploaded this run. When online, the entry
     * becomes kQueue, starts a run if none is active, and asks the server for metadata with update
     * mode on, so the upload happens in MetadataCallback. When offline, it stays kWait so a later
     * enqueue for the same key can replace it. Observers are notified in both branches.
     */
    private void enqueue(CacheEntry cacheEntry)
    {
        CacheEntry oldEntry = entries.get(cacheEntry.key);
        if ((oldEntry != null && oldEntry.state != EntryState.kWait) || 
                completedKeys.contains(cacheEntry.key)) {
            return;
        }
        entries.put(cacheEntry.key, cacheEntry);
        if (services.getAccount().isOnline()) {
            cacheEntry.state = EntryState.kQueue;
            // Only the first entry of a run sets running and registers the sync state; later
            // entries join the run already in progress.
            if (entries.size() > 0 && !running)
            {
                running = true;
                setSyncing(cacheCallbacks, true);
                uploaded = false;
                TransferListener syncListener = transferListener;
                if (syncListener != null) {
                    syncListener.onTransferChanged(cacheCallbacks);
                }
                services.getSession().showExportUpload(true, true);
            }
            new MetadataCallback(cacheEntry, true).start();
        }
        else
        {
            cacheEntry.state = EntryState.kWait;
            postEvent(CacheEvent.kFailCheckNoData);
        }
        notifyObservers(cacheEntry.key);
    }
    
    /**
     * Overridable hook that UploadTask.run uses to begin the transfer; this implementation calls
     * startTransfer on the uploader and does not use the listener.
     */
    protected void cancelUpload(HttpFileUploader uploader, FileTransfer.TransferListener listener)
    {
        uploader.startTransfer();
    }
    
    /**
     * Overridable clock used by OpenTask when it judges an entry's age against maxAge.
     */
    protected long currentTime()
    {
        return System.currentTimeMillis();
    }
    
    public static String getExportDir()
    {
        return buildRootDir("export2");
    }
    
    /**
     * On SDK levels up to Q the name is ignored and a shared Documents/CloudFiles directory is
     * used; on later levels each name gets its own directory under the app's external cache dir.
     * The result always ends with "/".
     */
    private static String buildRootDir(String name)
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            return new File(publicDir, "CloudFiles").getAbsolutePath() + "/";
        } else {
            return AndroidApp.getContext().getExternalCacheDir() + "/" + name + "/";
        }
    }

    /**
     * Synchronized because the single Digest instance is shared. The same key URL always yields
     * the same hex name, which is how an entry finds its metadata file from its key alone.
     */
    private synchronized String computeHash(String key)
    {
        hasher.reset();
        hasher.update(key.getBytes());
        return ByteUtil.getHexString(hasher.digest());
    }

    public static ExportFileCache getInstance()
    {
        if (instance == null) {
            instance = new ExportFileCache();
        }
        return instance;
    }
    
    /**
     * Ends a run: clears running, tells the bound transfer listener, unregisters the sync state,
     * updates the upload indicator with whether anything was uploaded, and forwards the
     * CHECK_EXPORT_CACHE message.
     */
    private void stopRunning()
    {
        running = false;
        TransferListener syncListener = transferListener;
        if (syncListener != null) {
            syncListener.onTransferChanged(cacheCallbacks);
        }
        setSyncing(cacheCallbacks, false);
        services.getSession().showExportUpload(uploaded, false);
        ServiceLauncher.forwardMessage("com.sugarsync.sugarsync.service.CHECK_EXPORT_CACHE");
    }
    
    /**
     * Ignores other actions; a missing or non-numeric user id extra makes Long.parseLong throw
     * NumberFormatException.
     */
    private void handlePing(Intent intent)
    {
        String action = intent.getAction();
        if (action == null || !action.equals("local.action.ping"))
        {
            return;
        }
        long user_id = Long.parseLong(intent.getStringExtra("local.param.user_id"));
        checkChanges(user_id);
    }
    
    /**
     * Wraps the key in a LocalRecord and reports it to every observer with the code 500.
     */
    private void notifyObservers(String key)
    {
        Iterator<HandlerFactory.RecordListener> i = observers.iterator();
        LocalRecord changeEvent = new LocalRecord(key);
        while (i.hasNext()) {
            i.next().onRecordResult(changeEvent, 500);
        }
    }
    /**
     * Buckets a byte count into an analytics event name using MiB limits with exclusive upper
     * bounds; for example 7 MB is 7,340,032 bytes, which passes the 5 MiB test and is below 10
     * MiB, so "UploadedExportChange5-10MB" is logged, and exactly 5 MiB also lands in that bucket.
     */
    private void recordUploadSize(long size)
    {
        String dimension;
        if (size < (5 * 1024 * 1024))
        {
            dimension = "UploadedExportChange5MB";
        }
        else if (size < (10 * 1024 * 1024))
        {
            dimension = "UploadedExportChange5-10MB";
        }
        else if (size < (20 * 1024 * 1024))
        {
            dimension = "UploadedExportChange10-20MB";
        }
        else if (size < (50 * 1024 * 1024))
        {
            dimension = "UploadedExportChange20-50MB";
        }
        else if (size < (100 * 1024 * 1024))
        {
            dimension = "UploadedExportChange50-100MB";
        }
        else
        {
            dimension = "UploadedExportChange100MB";
        }
        Analytics.logEvent(dimension);
    }
    
    /**
     * Reads the listener under the instance lock but calls it outside the lock, so listener
     * callbacks never run while this cache's monitor is held.
     */
    private void notifyTransfer(TransferEvent event, UploadItem item)
    {
        TransferListener syncListener;
        synchronized (this)
        {
            syncListener = transferListener;
        }
        if (syncListener != null)
        {
            switch (event)
            {
            case kStart:
                syncListener.onTransferAdded(item);
                break;
            case kComplete:
                syncListener.onTransferRemoved(item);
                break;
            case kProgress:
                syncListener.onTransferUpdated(item);
                break;
            case kError:
            case kCancel:
                syncListener.onTransferCancelled(item);
                break;
            }
        }
    }
    
    /**
     * Takes an entry off the queue. A successful upload adds its key to completedKeys, because
     * onSuccess then starts a metadata request that ends here again with complete=false. Example:
     * A uploads, the queue is empty, so the run stops and completedKeys is {A}; when A's metadata
     * arrives, completedKeys is not empty so the first test fails, A is removed, the set becomes
     * empty and kSyncDone is posted. A failure with nothing queued and nothing pending stops the
     * run and posts kSyncDone.
     */
    private synchronized void finishEntry(CacheEntry entry, boolean complete)
    {
        entries.remove(entry.key);
        notifyObservers(entry.key);
        if (complete)
        {
            completedKeys.add(entry.key);
            if (entries.size() == 0)
            {
                stopRunning();
            }
        }
        else
        {
            if (entries.size() == 0 && completedKeys.size() == 0)
            {
                stopRunning();
                postEvent(CacheEvent.kSyncDone);
            }
            if (completedKeys.contains(entry.key))
            {
                completedKeys.remove(entry.key);
                if (completedKeys.size() == 0)
                {
                    postEvent(CacheEvent.kSyncDone);
                }
            }
        }
    }
    
    /**
     * Returns kOlder when there is no synced file record or the groupId differs. With the same
     * group it returns kSame, and kChanged when SyncUtil.needsRescan reports true for the synced
     * file.
     */
    protected CompareResult compareWithSynced(String key, String groupId)
    {
        OfflineDatabase db = OfflineDatabase.getInstance();
        CompareResult result = CompareResult.kOlder;
        try
        {
            ChangeEvent record = db.getRecordByDsid(key);
            if (record instanceof FileItem)
            {
                FileItem fileItem = (FileItem) record;
                if (groupId.equals(fileItem.getFileKey()))
                {
                    result = CompareResult.kSame;
                    long lmod = db.getLastModByDsid(key);
                    String path = db.getFilePathByDsid(key);
                    UriFile syncedFile = new UriFile(path, false);
                    if (SyncUtil.needsRescan(syncedFile, fileItem.getTotalSize(), lmod, false))
                    {
                        result = CompareResult.kChanged;
                    }
                }
            }
        }
        catch (DatabaseException e)
        {
            // A database failure after the group matched still returns kSame, since result was
            // already set.
            Logger.getInstance().error("Fail to parse synced record", e);
        }
        return result;
    }
    
    /**
     * Overridable; the context id becomes the directory name through buildRootDir.
     */
    protected String buildRoot(String context_id)
    {
        return buildRootDir(context_id);
    }
    
    /**
    * Returns the service registry used by the cache.
    */
    protected ServiceRegistry getServiceLocator() {
        return ServiceRegistry.instance;
    }
    
    /**
     * Returns null when the database has no path for the dsid or the lookup fails.
     */
    protected UriFile getSyncedFile(String dsid)
    {
        try
        {
            OfflineDatabase db = OfflineDatabase.getInstance();
            String path = db.getFilePathByDsid(dsid);
            if (path != null)
            {
                return new UriFile(path, false);
            }
        }
        catch (DatabaseException e)
        {
            Logger.getInstance().error("Fail to get synced path", e);
        }
        return null;
    }
    
    /**
     * Overridable length lookup used for the upload size analytics.
     */
    protected long fileSize(final File file){
        return file.length();
    }
    
    /** {@inheritDoc} */
    public synchronized String closeWriteIOS(OutputStream stream)
    {
        CacheEntry entry = openStreams.get(stream);
        if (entry != null)
        {
            try
            {
                stream.close();
                openStreams.remove(stream);
                return entry.completePartial();
            }
            catch (IOException e)
            {
                Logger.getInstance().error("TempFileCache exception:", e);
            }
        }
        else
        {
            Logger.getInstance().warn("TempFileCache: try to close not controlled stream:" + stream);
        }
        return null;
    }
   
    /**
     * Null until open() has run.
     */
    public String getCacheRoot() {
        return cacheRoot;
    }

    /** {@inheritDoc} */
    public synchronized OutputStream getWriteIOS(String key, String fileName)
    {
        CacheEntry entry = new CacheEntry(key);
        String partName = entry.startPartial(fileName);
        try
        {
            OutputStream stream = new FileOutputStream(partName);
            openStreams.put(stream, entry);
            return stream;
        }
        catch (FileNotFoundException e)
        {
            Logger.getInstance().error("TempFileCache exception:", e);
            return null;
        }
    }
    
    /**
     * Walks every known metadata entry and deletes the data and metadata of each one whose
     * isUpToDate check returns false, then posts kClearDone.
     */
    private class ClearTask implements Runnable {

        public void run()
        {
            ArrayList<String> fileList = new ArrayList<String>();
            // Hashtable methods lock on the table itself, so holding its monitor keeps other
            // threads from changing metaNames while the keys are copied.
            synchronized (metaNames)
            {
                Enumeration<String> metas = metaNames.keys();
                while (metas.hasMoreElements())
                {
                    fileList.add(metas.nextElement());
                }
            }
            synchronized (ExportFileCache.this)
            {
                for (String path : fileList)
                {
                    // An entry built from a path alone finds its metadata through metaNames, and
                    // isCached then fills in the remaining fields from that file.
                    CacheEntry entry = new CacheEntry();
                    entry.path = path;
                    if (entry.isCached())
                    {
                        if (!entry.isUpToDate(new File(entry.getFilePath())))
                        {
                            entry.deleteEntry();
                        }
                    }
                }
            }
            postEvent(CacheEvent.kClearDone);
        }
        
    }
    
    /**
     * Checks all cached entries for the given user id.
     */
    private class CheckTask implements Runnable {
        private final long userId;
        
        public CheckTask(long userId)
        {
            this.userId = userId;
        }

        /**
         * Snapshots the metadata paths like ClearTask, then runs checkAndRefresh on each under the
         * instance lock; the user id is compared with each entry's stored index. If no entry
         * returned true, the CHECK_EXPORT_CACHE message is forwarded.
         */
        public void run()
        {
            ArrayList<String> fileList = new ArrayList<String>();
            synchronized (metaNames)
            {
                Enumeration<String> metas = metaNames.keys();
                while (metas.hasMoreElements())
                {
                    fileList.add(metas.nextElement());
                }
            }
            boolean changed;
            synchronized (ExportFileCache.this)
            {
                changed = false;
                for (String path : fileList)
                {
                    CacheEntry entry = new CacheEntry();
                    entry.path = path;
                    changed |= entry.checkAndRefresh(userId);
                }
            }
            if (!changed)
            {
                ServiceLauncher.forwardMessage("com.sugarsync.sugarsync.service.CHECK_EXPORT_CACHE");
            }
        }
        
    }
    
    /** {@inheritDoc} */
    public void clear() {
        executor.execute(new ClearTask());
    }

    /** {@inheritDoc} */
    public String getFileUrl(String dsid, String groupId, String filename) {
        if (filename != null && filename.length() != 0) {
            throw new RuntimeException("The transform is not supported for export cache and should be empty.");
        }
        return dsid + ':' + groupId + ':' + getUserId();
    }

    /** {@inheritDoc} */
    public String getCachedPartialFilePath(String userId, String name) {
        /*
         * Requests to resolve are not supported in export cache.
         * return null for all case.
         */
        return null;
    }
    
    /** {@inheritDoc} */
    public int getUploadStatus(String path)
    {
        CacheEntry entry = entries.get(path);
        if (entry != null)
        {
            return (entry.state == EntryState.kUpload) ? 1 : 2;
        }
        return 0;
    }
    
    /**
     * Overridable; registers this cache with SyncRegistry while a run is active and finishes it
     * when the run ends.
     */
    protected void setSyncing(SyncState state, boolean active)
    {
        if (active)
        {
            SyncRegistry.getInstance().addTransfer(state);
        }
        else
        {
            SyncRegistry.getInstance().finishTransfer(state);
        }
    }
    
    /** {@inheritDoc} */
    public synchronized void setListener(FileActions.NameListener listener, boolean add)
    {
        if (add)
        {
            cacheListener = listener;
        }
        else if (cacheListener != null && cacheListener.equals(listener))
        {
            cacheListener = null;
        }
    }
    
    /** {@inheritDoc} */
    public Intent buildOpenIntent(String path)
    {
        CacheEntry entry = new CacheEntry();
        File file = new File(path);
        entry.path = file.getParentFile().getName() + '/' + file.getName();
        if (path.startsWith(cacheRoot) && entry.isCached())
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getUri(path), ExportContentProvider.guessMimeType(path));
            if (!entry.readOnly)
            {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        }
        return null;
    }
    
    /** {@inheritDoc} */
    public Uri getUri(String path) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return Uri.fromFile(new File(path));
        } else {
            CacheEntry entry = new CacheEntry();
            File file = new File(path);
            entry.path = file.getParentFile().getName() + '/' + file.getName();
            if (path.startsWith(cacheRoot) && entry.isCached()) {
                return ExportContentProvider.buildContentUri(entry.path);
            }
            return null;
        }
    }
    
    /**
     * Handles the server metadata reply for one entry in three modes: update mode from enqueue
     * checks the version chain and schedules the upload, refresh-only mode from checkAndRefresh
     * syncs or drops the cached copy, and the plain mode after a successful upload records the new
     * group id and ends the entry.
     */
    private class MetadataCallback extends NoOpResultListener {
        private final boolean   isUpdate;
        private boolean         refreshOnly;
        private final CacheEntry entry;
        
        public MetadataCallback(CacheEntry entry, boolean update)
        {
            this.entry = entry;
            this.isUpdate = update;
        }
        
        /**
         * Walks the server's version chain backward from the latest key, using the previous key or
         * else the local previous key, until it reaches the entry's groupId. Any version missing
         * from the map or not present on the server on the way gives false. Example: latest v3
         * with previous v2 and entry group v2 steps once and returns true. A missing global map
         * also gives true.
         */
        private boolean isSameGroup(Record record)
        {
            try
            {
                FileGroup metaReader = new FileGroup(record);
                MediaRecord folder = metaReader.getGlobalMap();
                if (folder != null)
                {
                    String key = metaReader.getLastKey();
                    while (!key.equals(entry.groupId))
                    {
                        FileInfo item = folder.getFrame(key);
                        if (item == null || !item.isPresentOnServer())
                        {
                            return false;
                        }
                        key = item.getPreviousKey();
                        if (key == null)
                        {
                            key = item.getLocalPreviousKey();
                        }
                    }
                }
            }
            catch (RecordException e)
            {
                Logger.getInstance().error("Fail to parse metadata", e);
                return false;
            }
            return true;
        }
        
        /**
         * Reports the failure for the entry's file; in update mode it also deletes the cached data
         * and metadata, then ends the entry as not complete.
         */
        private void reportError(long error)
        {
            UploadItem item = new UploadItem(entry.getFilePath());
            item.setErrorCode(error);
            notifyTransfer(TransferEvent.kError, item);
            if (isUpdate)
            {
                entry.deleteEntry();
            }
            finishEntry(entry, false);
        }
        
        /**
         * Maps a conflict reason to a negative code below -1000, so ordinal 0 gives -1000 and
         * ordinal 3 gives -1003.
         */
        private void reportErrorCode(FileActions.ConflictReason type) {
            reportError(-1000 - type.ordinal());
        }
        
        /** {@inheritDoc} */
        public void onObjectLoaded(Record record)
        {
            ChangeEvent changeEvent = ChangeEvent.createRecord(record);
            if (changeEvent instanceof FileItem)
            {
                FileItem fileItem = (FileItem) changeEvent;
                if (isUpdate)
                {
                    if (entries.containsKey(entry.key))
                    {
                        if (isSameGroup(record))
                        {
                            executor.execute(new UploadTask(entry));
                        }
                        else
                        {
                            Logger.getInstance().warn("On update metadata the groupId(" + entry.groupId 
                                    + ") is not equal to groupKey(" + fileItem.getFileKey() + ")");
                            reportErrorCode(FileActions.ConflictReason.FILE_HAS_NOT_SAME_GROUP_ID);
                        }
                    }
                }
                else if (refreshOnly)
                {
                    if (entry.groupId.equals(fileItem.getFileKey()))
                    {
                        entry.applyMetadata(changeEvent);
                    }
                    else
                    {
                        entry.deleteEntry();
                    }
                    onChanged(entry.key, false);
                }
                else
                {
                    entry.setGroupAndSave(fileItem.getFileKey());
                    entry.applyMetadata(changeEvent);
                    finishEntry(entry, false);
                }
            }
            else
            {
                Logger.getInstance().warn("Got non file on update metadata for dsid = " + entry.key);
                reportErrorCode(FileActions.ConflictReason.GOT_NOT_FILE_METADATA);
            }
        }
        
        /** {@inheritDoc} */
        public void onFailure(long error)
        {
            if (error == -11498L)
            {
                entry.deleteEntry();
            }
            else
            {
                Logger.getInstance().warn("Fail to update metadata in temp cache" +
                        " error = " + error + " for dsid = " + entry.key +
                        " and file = " + entry.getFilePath());
            }
            reportError(error);
        }
        
        /**
         * Sends the metadata query; the answer arrives in onObjectLoaded or onFailure.
         */
        public void start() {
            registerMetaHandler(entry.key, this);
        }
        
        public void markRefreshOnly()
        {
            refreshOnly = true;
        }
        
    };
    
    /**
     * Overridable; loads the record for the dsid through the app session's service.
     */
    protected void registerMetaHandler(String dsid, ResultListener handler)
    {
        AppSession.getInstance().getService().loadQuery(dsid, handler);
    }
    
    private class OpenTask implements Runnable
    {
        /**
         * Keeps an entry whose data file exists and is either younger than maxAge or passes
         * isUpToDate. For example, with maxAge 86,400,000 ms an entry modified two hours ago is
         * kept. The path is added to metaNames even when the entry is then deleted; an unreadable
         * metadata file is removed.
         */
        private void loadMetaFile(File metaFile)
        {
            synchronized (ExportFileCache.this)
            {
                if (metaFile.exists()) {
                    CacheEntry entry = new CacheEntry();
                    if (entry.readMeta(metaFile))
                    {
                        File file = new File(cacheRoot + entry.path);
                        boolean good = false;
                        if (file.exists() && (currentTime() - entry.modified < maxAge 
                                || entry.isUpToDate(file))) {
                            good = true;
                        }
                        metaNames.put(entry.path, metaFile.getName());
                        if (!good) {
                            entry.deleteEntry();
                        }
                    }
                    else
                    {
                        metaFile.delete();
                    }
                }
            }
        }
        
        /**
         * Deletes each file in a verN directory that has no metaNames mapping, then removes the
         * directory once none are left. Example: ver1 holds a.txt and b.txt and only "ver1/a.txt"
         * is mapped, so b.txt is deleted and ver1 stays.
         */
        private void pruneVersionDir(File vdir)
        {
            synchronized (ExportFileCache.this)
            {
                File[] vfiles = vdir.listFiles();
                int count = vfiles.length;
                for (File vfile : vfiles)
                {
                    String path = vdir.getName() + '/' + vfile.getName();
                    if (metaNames.get(path) == null)
                    {
                        vfile.delete();
                        count--;
                    }
                }
                if (count == 0)
                {
                    vdir.delete();
                }
            }
        }
        
        /**
         * Metadata is loaded before the version directories are pruned, because pruning deletes
         * every data file that metaNames does not know about.
         */
        public void run()
        {
            File mdir = new File(cacheRoot + META_DIR);
            mdir.mkdirs();
            File[] files = mdir.listFiles();
            if (files == null)
            {
                return;
            }
            for (File metaFile : files)
            {
                String name = metaFile.getName();
                if (name.endsWith(PART_TAIL))
                {
                    metaFile.delete();
                }
                else
                {
                    loadMetaFile(metaFile);
                }
            }
            files = new File(cacheRoot).listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    if (file.isDirectory() && file.getName().startsWith("ver"))
                    {
                        pruneVersionDir(file);
                    }
                }
            }
            postEvent(CacheEvent.kOpenDone);
        }
    }

    /** {@inheritDoc} */
    public void open(String contextId, long maxFileAge) {
        maxAge = maxFileAge;
        cacheRoot = buildRoot(contextId);
        executor = Executors.newSingleThreadExecutor(cacheCallbacks);
        hasher = DigestFactory.create();
        
        pingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handlePing(intent);
            }
        };
        AndroidApp.getLocalBroadcast().registerReceiver(pingReceiver,
                new IntentFilter("local.action.ping"));
        services.getConnectionService().addHandler(cacheCallbacks);
        executor.execute(new OpenTask());
    }
    
    /**
     * Transfer item whose display name is the last segment of the file path.
     */
    private static class UploadItem extends UploadTransfer
    {
        public UploadItem(String fileUri)
        {
            this(null, fileUri);
        }
        
        public UploadItem(HttpFileUploader uploader, String fileUri)
        {
            super(uploader, fileUri, new File(fileUri).getName());
        }
    }
    
    /**
     * One cached file. path is relative to cacheRoot, key and groupId come from the cache key, and
     * index holds the user id part of that key. Fields are filled by parseKey, readMeta or direct
     * assignment, and persisted in a fixed order by writeMeta.
     */
    private class CacheEntry
    {
        private long                    index;
        private String                  path;
        private String                  key;
        private String                  groupId;
        private EntryState              state;
        private long                    size;
        private long                    modified;
        private HttpFileUploader        task;
        private boolean                 readOnly;
        
        public CacheEntry() {
            state = EntryState.kNone;
        }
        
        /**
         * The metadata file name is a digest of a URL that includes groupId, so changing the group
         * means deleting the old file, refreshing size and time from the data file, and saving
         * under the newly computed name.
         */
        private void setGroupAndSave(String groupId)
        {
            synchronized (ExportFileCache.this)
            {
                new File(cacheRoot + META_DIR + metaNames.get(path)).delete();
                
                this.groupId = groupId;
                File file = new File(getFilePath());
                modified = file.lastModified();
                size = file.length();
                String metaName = computeHash(buildUrl());
                metaNames.put(path, metaName);
                saveMeta();
            }
        }
        
        /**
         * reply.getPath() is used as the dsid for the synced file lookup. When a synced file
         * exists, it is moved onto the cached file, whose timestamp is set to match before the
         * metadata is saved; otherwise nothing changes.
         */
        private void applyMetadata(ChangeEvent reply)
        {
            synchronized (ExportFileCache.this)
            {
                UriFile syncedFile = getSyncedFile(reply.getPath());
                if (syncedFile != null)
                {
                    File writable = new File(getFilePath());
                    syncedFile.moveToFile(writable.getAbsolutePath(), false);
                    modified = syncedFile.getLastModified();
                    writable.setLastModified(modified);
                    saveMeta();
                }
            }
        }
        
        /**
         * A name computed from key and groupId takes precedence over the metaNames lookup by path;
         * returns null when neither is known.
         */
        private File getMetaFile()
        {
            String metaName = null;
            if (path != null)
            {
                metaName = metaNames.get(path);
            }
            if (key != null && groupId != null)
            {
                metaName = computeHash(buildUrl());
            }
            if (metaName != null)
            {
                String metaPath = cacheRoot + META_DIR + metaName;
                return new File(metaPath);
            }
            return null;
        }
        
        private String buildUrl()
        {
            return getFileUrl(key, groupId, null);
        }
        
        /**
         * Missing or read-only files return false; otherwise the result of SyncUtil.needsRescan
         * against the recorded size and modification time is returned.
         */
        private boolean isUpToDate(File file)
        {
            if (file.exists() && !readOnly)
            {
                return SyncUtil.needsRescan(new UriFile(file), size, modified, false);
            }
            return false;
        }
        
        /**
         * Splits "d1:g7:42" into key "d1", groupId "g7" and index 42. A missing colon throws
         * RuntimeException. The groupId ends at the second colon, so "d1:g7:4:2" passes "4:2" to
         * Integer.parseInt, which throws NumberFormatException, as does a user id outside int
         * range.
         */
        private void parseKey(String cacheKey)
        {
            int divider = cacheKey.indexOf(':');
            if (divider == -1)
            {
                throw new RuntimeException("The client of the cache doesn't use url generation method from the cache.");
            }
            key = cacheKey.substring(0, divider);
            ++divider;
            
            int end = cacheKey.indexOf(':', divider);
            if (end == -1)
            {
                throw new RuntimeException("The client of the cache doesn't use url generation method from the cache.");
            }
            groupId = cacheKey.substring(divider, end);
            
            index = Integer.parseInt(cacheKey.substring(end + 1));
        }
        
        public CacheEntry(String url)
        {
            parseKey(url);
        }
        
        /**
         * The write order must match readMeta exactly. path, key and groupId must be non-null,
         * since writeUTF cannot write null. IO errors are logged and may leave a partly written
         * file.
         */
        public void writeMeta(File metaFile)
        {
            FileOutputStream fis = null;
            DataOutputStream dis = null;
            try
            {
                fis = new FileOutputStream(metaFile);
                dis = new DataOutputStream(fis);
                
                dis.writeUTF(path);
                dis.writeLong(size);
                dis.writeLong(modified);
                dis.writeUTF(key);
                dis.writeUTF(groupId);
                dis.writeLong(index);
                dis.writeBoolean(readOnly);
            }
            catch (FileNotFoundException e)
            {
                Logger.getInstance().error("TempFileCache exception:", e);
            }
            catch (IOException e)
            {
                Logger.getInstance().error("TempFileCache exception:", e);
            }
            finally
            {
                if (dis != null)
                {
                    try
                    {
                        dis.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        
        /**
         * Locks on the entry itself, the same lock setTask uses, so it sees the uploader
         * UploadTask attached.
         */
        public void cancelUpload()
        {
            synchronized (this)
            {
                if (task != null)
                {
                    task.cancel();
                }
            }
        }
        
        /**
         * Loads the metadata, then marks the entry good if isUpToDate passes, or deletes it when
         * it has not passed and is older than maxAge. A good entry whose index equals the given id
         * (callers pass a user id) is reported and queued for upload. Otherwise, when online, a
         * synced file that needs a rescan triggers a refresh-only metadata request, and anything
         * else is reported unchanged. Returns false and does nothing for an entry with no readable
         * metadata.
         */
        public boolean checkAndRefresh(long time)
        {
            boolean good = false;
            if (isCached())
            {
                File file = new File(getFilePath());
                if (isUpToDate(file))
                {
                    good = true;
                }
                else if ((System.currentTimeMillis() - modified) > maxAge)
                {
                    deleteEntry();
                }
                if (index == time && good)
                {
                    onChanged(key, true);
                    enqueue(this);
                }
                else if (services.getAccount().isOnline())
                {
                    UriFile syncedFile = getSyncedFile(key);
                    if (syncedFile != null && 
                            SyncUtil.needsRescan(syncedFile, size, modified, true))
                    {
                        MetadataCallback callback = new MetadataCallback(this, false);
                        callback.markRefreshOnly();
                        callback.start();
                    }
                    else
                    {
                        onChanged(key, false);
                    }
                }
            }
            return good;
        }
        
        /**
         * Removes the metadata file and the data file under the instance lock.
         */
        public void deleteEntry()
        {
            synchronized (ExportFileCache.this)
            {
                File metaFile = getMetaFile();
                if (metaFile != null)
                {
                    metaFile.delete();
                }
                new File(getFilePath()).delete();
            }
        }
        
        /**
         * Moves the .part file into the first verN directory where the name is free; for example,
         * if ver0/report.docx exists, ver1/report.docx is used and ver1 is created. The metadata
         * name stays the digest of the same URL, so metaNames maps the new path to it. Returns the
         * absolute path, or null when the partial file is missing or the rename fails.
         */
        public String completePartial()
        {
            String url = buildUrl();
            String metaName = computeHash(url);
            File pfile = new File(cacheRoot + META_DIR + metaName + PART_TAIL);
            if (pfile.exists())
            {
                File file = null;
                boolean found = false;
                int ver = 0;
                while (!found)
                {
                    String fpath = "ver" + ver + '/' + path;
                    file = new File(cacheRoot + fpath);
                    if (!file.exists())
                    {
                        path = fpath;
                        new File(cacheRoot + "ver" + ver).mkdirs();
                        found = true;
                    }
                    ++ver;
                }
                if (pfile.renameTo(file))
                {
                    size = file.length();
                    modified = file.lastModified();
                    readOnly = false;
                    metaNames.put(path, metaName);
                    saveMeta();
                    return file.getAbsolutePath();
                }
                else
                {
                    Logger.getInstance().warn("TempFileCache: fail to rename partial file " +
                            pfile.getName() + " to file " + file.getAbsolutePath());
                }
            }
            else
            {
                Logger.getInstance().warn("TempFileCache:Partial file for url " + url + " is not exist!");
            }
            return null;
        }
        
        public String getFilePath()
        {
            return cacheRoot + path;
        }
        
        /**
         * If metadata already exists for this key, only the old data file is deleted; the metadata
         * is rewritten later by completePartial. path becomes the bare file name, which
         * completePartial prefixes with verN, and index becomes the current user id, so getUserId
         * must return a number.
         */
        public String startPartial(String fileName)
        {
            if (isCached())
            {
                File gotten = new File(cacheRoot + path);
                if (gotten.exists())
                {
                    gotten.delete();
                }
            }
            path = fileName;
            
            index = Long.parseLong(getUserId());
            return cacheRoot + META_DIR + computeHash(buildUrl()) + PART_TAIL;
        }
        
        /**
         * Reads fields in writeMeta's order and overwrites this entry's values, path included. A
         * missing file returns false quietly; a truncated or corrupt one is logged and returns
         * false.
         */
        public boolean readMeta(File metaFile)
        {
            FileInputStream fis = null;
            DataInputStream dis = null;
            try
            {
                fis = new FileInputStream(metaFile);
                dis = new DataInputStream(fis);
                
                path = dis.readUTF();
                size = dis.readLong();
                modified = dis.readLong();
                key = dis.readUTF();
                groupId = dis.readUTF();
                index = dis.readLong();
                readOnly = dis.readBoolean();
            }
            catch (FileNotFoundException e)
            {
                return false;
            }
            catch (IOException e)
            {
                Logger.getInstance().error("TempFileCache exception:", e);
                return false;
            }
            finally
            {
                if (dis != null)
                {
                    try
                    {
                        dis.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
            return true;
        }
        
        /**
         * Besides answering, a successful check loads every stored field into this entry.
         */
        public boolean isCached()
        {
            File metaFile = getMetaFile();
            if (metaFile != null && metaFile.exists())
            {
                return readMeta(metaFile);
            }
            return false;
        }
        
        public void setTask(HttpFileUploader task)
        {
            synchronized (this)
            {
                this.task = task;
            }
        }
        
        /**
         * Does nothing when the metadata name cannot be worked out.
         */
        public void saveMeta()
        {
            File metaFile = getMetaFile();
            if (metaFile != null)
            {
                writeMeta(metaFile);
            }
        }
        
    }
    
    /**
     * Returns user id associated with this session.
     * 
     * @return user id associated with this session.
     */
    protected String getUserId() {
        return AndroidApp.getUserId();
    }
    
    /** {@inheritDoc} */
    public String getCachedFilePath(String key, String fileName) {
        CacheEntry entry = new CacheEntry(key);
        boolean prepared = entry.isCached();
        if (prepared)
        {
            File current = new File(cacheRoot + entry.path);
            if (!current.exists() || !current.getName().equals(fileName))
            {
                prepared = false;
            }
        }
        UriFile syncedFile = getSyncedFile(entry.key);
        if (syncedFile != null && syncedFile.exists())
        {
            boolean needCopy = false;
            CompareResult result = compareWithSynced(entry.key, entry.groupId);
            switch (result)
            {
            case kSame:
                if (!prepared)
                {
                    needCopy = true;
                }
                else
                {
                    prepared = true;
                }
                break;
            case kChanged:
                needCopy = true;
                break;
            default:
                break;
            }
            if (needCopy)
            {
                String partPath = entry.startPartial(fileName);
                File targetFile = new File(partPath);
                targetFile.getParentFile().mkdirs();
                prepared = syncedFile.copyToFile(targetFile);
                if (result == CompareResult.kSame)
                {
                    targetFile.setLastModified(syncedFile.getLastModified());
                }
                entry.completePartial();
            }
        }
        return prepared ? entry.getFilePath() : null;
    }
    
    /** {@inheritDoc} */
    public synchronized void checkChanges(long userId)
    {
        if (checkFuture == null || checkFuture.isDone())
        {
            Logger.getInstance().info("ExportFileCache check on changes");
            ServiceLauncher.startServiceIntent(null, new Intent("com.sugarsync.sugarsync.service.CHECK_EXPORT_CACHE"));
            checkFuture = executor.submit(new CheckTask(userId));
        }
    }
    
    /**
     * Overridable hook called when checkAndRefresh or a refresh-only reply finds an entry changed
     * or unchanged; empty here.
     */
    protected void onChanged(String key, boolean deleted) {}
    
    /**
     * Returns the delay for the upload task before executing.
     * 
     * @return
     *          The delay in milliseconds.
     */
    protected long uploadDelay() {
        return 1000;
    }
    
    /**
     * Called by the cache on cache events.
     * 
     * @param event {@link CacheEvent} that happened in the cache. 
     */
    protected void postEvent(CacheEvent event) {}
    
    /** {@inheritDoc} */
    public String lookupName(String remotePath) {
        return null;
    }
    
    /**
     * Private Runnable class responsible to perform the file upload task.
     */
    private class UploadTask implements FileTransfer.TransferListener, Runnable 
    {
        private final CacheEntry    entry;
        private final HttpFileUploader    uploader;
        private final UploadItem    item;
        private final long          length;
        
        /**
         * The uploader targets the existing server file id, so the upload updates that file. The
         * length is fixed here and used as the denominator for progress.
         */
        public UploadTask(CacheEntry entry)
        {
            this.entry = entry;
            uploader = new HttpFileUploader(entry.getFilePath(), null, this);
            uploader.setExistingFileId(entry.key);
            item = new UploadItem(uploader, entry.getFilePath());
            length = new File(entry.getFilePath()).length();
        }
        
        /**
         * An unfinished transfer is reported like a cancel and marks the item failed before the
         * entry ends as not complete.
         */
        public void onFinished()
        {
            item.setFailed(true);
            notifyTransfer(TransferEvent.kCancel, item);
            finishEntry(entry, false);
        }
        
        public void onFailed(long error)
        {
            item.setErrorCode(error);
            notifyTransfer(TransferEvent.kError, item);
            finishEntry(entry, false);
        }
        
        /**
         * finishEntry runs with complete=true before the metadata request, so the key stays in
         * completedKeys until that request ends the entry a second time.
         */
        public void onSuccess(String name)
        {
            notifyTransfer(TransferEvent.kComplete, item);
            uploaded = true;
            recordUploadSize(fileSize(new File(entry.getFilePath())));
            finishEntry(entry, true);
            new MetadataCallback(entry, false).start();
        }
        
        /**
         * Percentage of the length captured at construction; 2,500,000 of 10,000,000 bytes gives
         * 25.
         */
        public void onProgress(long sent)
        {
            item.setStatus((int)((double)sent / (double)length * 100.0));
            notifyTransfer(TransferEvent.kProgress, item);
        }
        
        /**
         * The queue check and setTask share the entries monitor with setPaused, so a paused queue
         * skips the upload. After the delay the entry is marked kUpload and the transfer starts
         * through the cancelUpload hook; the uploader is detached afterward. An interrupt only
         * shortens the delay and is logged.
         */
        public void run()
        {
            synchronized (entries)
            {
                if (!entries.containsKey(entry.key))
                {
                    return;
                }
                entry.setTask(uploader);
            }
            try
            {
                Thread.sleep(uploadDelay());
            }
            catch (InterruptedException e)
            {
                Logger.getInstance().error("Exception:", e);
            }
            notifyTransfer(TransferEvent.kStart, item);
            entry.state = EntryState.kUpload;
            notifyObservers(entry.key);
            cancelUpload(uploader, this);
            entry.setTask(null);
        }
        
    }
    
    /**
     * Sync client, worker thread factory and activity checker of the cache.
     */
    private class CacheCallbacks extends NullTransfer implements 
            ThreadFactory, ActivityHelper.ActivityChecker {
        
        /**
         * Validates a pending path once a fragment activity is available, which allows the
         * no-connectivity dialog to be shown, then clears the path; always returns false.
         */
        public boolean handleActivity(Activity activity, boolean startSync)
        {
            if (pendingPath != null && 
                    activity instanceof FragmentActivity)
            {
                validateEntry(pendingPath, ((FragmentActivity) activity).getSupportFragmentManager());
                pendingPath = null;
            }
            return false;
        }
        
        /**
         * Gets priority of this sync client.
         * 
         * @return priority.
         */
        public int getPriority() 
        {
            return 0;
        }

        @Override
        public void bindQueue(TransferListener l) {
            synchronized (this) {
                transferListener = l;
            }
        }

        @Override
        public Vector getActiveItems() {
            Vector result = new Vector();
            synchronized (entries) {
                for (CacheEntry entry : entries.values()) {
                    result.add(new UploadItem(entry.getFilePath()));
                }
            }
            return result;
        }

        @Override
        public void setPaused(boolean freeResources) {
            synchronized (entries)
            {
                Iterator it = entries.values().iterator();
                while (it.hasNext())
                {
                    CacheEntry itemEntry = (CacheEntry) it.next();
                    itemEntry.cancelUpload();
                }
                entries.clear();
            }
            uploaded = false;
            stopRunning();
            postEvent(CacheEvent.kSyncDone);
        }

        @Override
        public boolean isRunning() {
            return !entries.isEmpty();
        }

        /** {@inheritDoc} */
        public Thread newThread(Runnable r) 
        {
            Thread thread = new Thread(r);
            thread.setName("TempFileCache worker");
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }
        
    }

    /**
     * Overridable; shows an OK-only dialog about missing connectivity.
     */
    protected void showNoConnectivityDialog(FragmentManager fm)
    {
        GeneralDialogFragment dlg = new GeneralDialogFragment();
        dlg.setTitle(AndroidApp.getString(R.string.ExportCache_NoConnectivity_Title));
        dlg.setMessage(AndroidApp.getString(R.string.ExportCache_NoConnectivity_Message));
        dlg.setPosButton(R.string.JavaApp_ok);
        dlg.show(fm, "Export file cache - no connectivity dialog");
    }


    
    /** {@inheritDoc} */
    public void setPendingPath(String path)
    {
        pendingPath = path;
    }
    
    /** {@inheritDoc} */
    public synchronized void removeFileFromCache(String filename)
    {
        File orig = new File(filename);
        if (orig.exists()) {
            String path = orig.getParentFile().getName() + '/' + orig.getName();
            String meta = metaNames.get(path);
            if (meta != null) {
                new File(cacheRoot + META_DIR + meta).delete();
                metaNames.remove(path);
                orig.delete();
            }
        }
    }
    
    /** {@inheritDoc} */
    public synchronized boolean validateEntry(String filename, FragmentManager fm)
    {
        CacheEntry entry = new CacheEntry();
        File file = new File(filename);
        entry.path = file.getParentFile().getName() + '/' + file.getName();
        boolean good = entry.checkAndRefresh(Long.parseLong(getUserId()));
        if (good)
        {
            if (fm != null && !services.getAccount().isOnline())
            {
                showNoConnectivityDialog(fm);
            }
            if (cacheListener != null)
            {
                cacheListener.onNameChanged(filename, entry.key);
            }
        }
        return good;
    }
    
    /** {@inheritDoc} */
    public void registerObserver(HandlerFactory.RecordListener observer, boolean add)
    {
        if (add)
        {
            if (!observers.contains(observer))
            {
                observers.add(observer);
            }
        }
        else
        {
            observers.remove(observer);
        }
    }
    
    /** {@inheritDoc} */
    public synchronized void setUploaded(String filename, boolean ro)
    {
        CacheEntry entry = new CacheEntry();
        File file = new File(filename);
        entry.path = file.getParentFile().getName() + '/' + file.getName();
        if (entry.isCached())
        {
            entry.readOnly = ro;
            entry.saveMeta();
        }
    }
}
