/*
 * Runs a single background worker that uploads local files, local folders and document-provider
 * uris into remote folders, each identified by a key. Callers queue work through addFiles or
 * addTreeUri. obtainJob merges that work into one UploadJob per key and starts the worker thread
 * when none is running. The thread's run loop is a state machine: it picks a job, takes its last
 * item, looks for a remote name clash, then uploads the file or creates the folder and queues the
 * folder's children as a new job keyed by the created folder. Asynchronous callbacks set the next
 * state and wake the thread through the activeJobs monitor, which also guards the job tables.
 * Listeners registered per key receive records with code 1 when an item is queued, code 2 when it
 * is done, and code 500 when a child job ends.
 */
package com.pelvabex.sugarsync.handlers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;
import app.datastore.model.DatastoreObject;
import app.datastore.model.Folder;
import app.datastore.model.ObjectFactory;
import app.log.Logger;
import app.config.AppSession;
import app.config.records.LocalRecord;
import app.storage.uri.ExistenceCheck;
import app.storage.uri.FileExistenceCheck;
import app.mobile.sync.FileTransfer;
import app.mobile.sync.NullTransfer;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.TransferListener;
import app.net.session.NoOpResultListener;
import app.net.session.UserAccount;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.media.MediaScanner;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.http.HttpFileUploader;
import com.pelvabex.app.android.http.HttpUriUploader;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class UploadWorker extends NullTransfer implements Runnable
{
    /**
     * States of the run loop. run dispatches on state, and each handler sets the next state,
     * either directly or from an asynchronous callback after markBusy has parked the thread.
     */
    private static final int INITIAL = 0;
    private static final int TO_PREPARE = 1;
    private static final int CHECK_FILE = 2;
    private static final int CHECK_FOLDER = 3;
    private static final int BROWSE_EVENT = 4;
    private static final int UPLOAD_FILE = 5;
    private static final int CREATE_FOLDER = 6;
    private static final int REPORT_RESULT = 7;
    private static final int LIST_CHILDREN = 9;
    /**
     * Created lazily by getInstance and cleared by setPaused.
     */
    private static UploadWorker instance; 
    /**
     * Job the run loop is working on; nextJob sets it.
     */
    private UploadJob currentJob;
    private Uri externalRoot;
    /**
     * Local file or folder being processed. prepareSource sets it to null when only uris remain.
     */
    private File currentFile;
    /**
     * Path of the remote folder that was just created; listChildren uses it as the key of the
     * child job.
     */
    private String remoteFolderId;
    private UploadSource currentTransfer;
    private Uri internalRoot;
    /**
     * Path of the folder being created; hasPendingUpload reports it. listChildren or a failed
     * creation clears it.
     */
    private String folderKey;
    /**
     * Set by markBusy before an asynchronous step. The run loop waits on activeJobs while it is
     * true, and wakeWorker clears it.
     */
    private boolean waiting;
    private String fileName;
    /**
     * Uri being processed. It is only read when currentFile is null.
     */
    private Uri currentUri;
    private TransferListener listener;
    private ServiceRegistry services = getServiceLocator();
    // keyed upload tasks
    private final Hashtable<String, UploadJob> activeJobs = new Hashtable<String, UploadJob>();
    /**
     * Jobs with no items left whose child jobs are still running (childCount above zero). They are
     * kept so the children can report back through detachFromParent.
     */
    private Hashtable<String,UploadJob> pendingJobs = new Hashtable<String,UploadJob>();
    /**
     * Number of remote name clashes found so far for the current item. It is passed to
     * getIndexedFileName so that each check tries the next indexed name.
     */
    private int completedCount;
    /**
     * Listeners by key, kept so that a job created later for that key gets its listener in
     * obtainJob.
     */
    private Hashtable<String, HandlerFactory.RecordListener> callbacks = new Hashtable<String, HandlerFactory.RecordListener>();
    /**
     * Progress counters that only count files whose flags include bit 2.
     */
    private int totalCount = 0;
    private int doneCount = 0;
    private boolean stopped = false;
    private Thread worker;
    private int state;

    /**
     * Work queued for one destination key. Items are taken from the end of each list, so the last
     * item added is processed first.
     */
    class UploadJob
    {
        /**
         * Key of the job whose folder caused this job to be created; listChildren sets it.
         */
        String parentKey;
        HandlerFactory.RecordListener callback;
        ArrayList<File>files = new ArrayList<File>();
        ArrayList<File>folders = new ArrayList<File>();
        /**
         * Bit 1 deletes the local file after upload and bit 2 counts the file toward export
         * progress. Zero flags are not stored.
         */
        Hashtable<File, Long> fileFlags = new Hashtable<File, Long>();
        /**
         * Only non-directory uris get a transfer entry. Directory uris are kept only in uris.
         */
        Hashtable<Uri, UploadSource> uriTransfers = new Hashtable<Uri, UploadSource>();
        /**
         * Child jobs created from this job's folders that have not finished yet.
         */
        int childCount;
        ArrayList<Uri> uris;
        String key;
        public UploadJob(String key, ArrayList<File> files,
                ArrayList<Uri> uris, long flags)
        {
            // The list is kept by reference, and uris added later are appended to it.
            this.uris = uris;
            this.key = key;
            if(files != null)
                addFiles( files, flags);
            if(uris != null)
                addUris( uris);
            // The callback starts out null, so items added in the constructor are not reported
            // until setCallback replays them.
            callback = null;
        }
        
        private void addUris(ArrayList<Uri> uris)
        {
            for(Uri uri:uris)
            {
                DocumentFile file = DocumentFile.fromSingleUri(
                        AndroidApp.getContext(), uri);
                // Directories are skipped here; listChildren expands them once the remote folder
                // exists.
                if(!file.isDirectory())
                {
                    uriTransfers.put(uri, new UploadSource(null,
                            key,uri, uriDisplayName(uri, file)));
                }
            }
        }

        /**
         * Sorts entries into folders and files and records flags for files only. Example: flags 3
         * with two files and one folder stores flags 3 for both files, counts 2, and raises
         * totalCount by 2; the folder is not counted.
         */
        private synchronized void addFiles(ArrayList<File> files,long flags)
        {
            if( callback != null)
                notifyFiles( files, true);
            int fileCount = 0;
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    folders.add(file);
                } else
                {
                    this.files.add(file);
                    if ((flags & 2L) != 0)
                    {
                        fileCount++;
                    }
                    // Because zero flags are not stored, hasFlag is false for these files.
                    if(flags != 0)
                        fileFlags.put( file, flags);
                }
            }
            if( ( flags & 2L) != 0)
                addTotal( fileCount);
        }
        
        /**
         * Removes this job from pendingJobs, lowers the parent's childCount and sends code 500 to
         * the parent's listener. When the parent's count reaches zero, the parent detaches in
         * turn, so the call walks up the chain. Only a parent found in pendingJobs is updated.
         */
        private void detachFromParent()
        {
            pendingJobs.remove( key);
            if( parentKey != null)
            {
                UploadJob job = pendingJobs.get( parentKey);
                if( job != null)
                {
                    job.childCount--;
                    if( job.callback != null)
                    {
                        job.callback.onRecordResult( new LocalRecord( key), 500);
                    }
                    if( job.childCount <= 0)
                        job.detachFromParent();
                }
            }
            
        }

        /**
         * Clears bit 1 so that onFileUploaded keeps the local file.
         */
        private synchronized void clearRemoveFlag(File file)
        {
            Long flags = fileFlags.get( file);
            if(flags != null)
                fileFlags.put( file, flags & ~1L);
        }

        /**
         * True only when flags are stored for the file and share a bit with flag.
         */
        private boolean hasFlag(File file,long flag)
        {
            Long flags = fileFlags.get( file);
            return flags != null && (flag & flags) != 0;
        }

        /**
         * Reports each uri as queued with code 1. Callers must have checked that the callback is
         * set.
         */
        private void notifyUris(ArrayList<Uri>uris)
        {
            if(uris != null)
            {
                for( Uri uri:uris)
                {
                    DocumentFile folder = 
                            DocumentFile.fromSingleUri(
                            AndroidApp.getContext(), uri);
                    String name = uriDisplayName(uri, folder);
                    LocalRecord record = new LocalRecord( name, folder.isDirectory());
                    record.buildLocalPath(key, uri.toString());
                    callback.onRecordResult( record, 1);
                }
            }
        }

        /**
         * When localName is true, the name comes from the name cache; setCallback passes false for
         * folders.
         */
        private void notifyFiles(ArrayList<File> files,boolean localName)
        {
            for( File file:files)
            {
                String name = file.getName();
                if( localName)
                    name = fileDisplayName( file);
                LocalRecord record = new LocalRecord( name, file.isDirectory());
                record.buildLocalPath(key, file.getAbsolutePath());
                callback.onRecordResult( record, 1);
            }
            
        }
        
        public void addMoreUris(ArrayList<Uri> uris)
        {
            if( callback != null)
                notifyUris(uris);
            // The first batch becomes this.uris by reference, so it is later changed in place.
            if(this.uris == null)
                this.uris = uris;
            else
                this.uris.addAll(uris);
            addUris(uris);
        }
        
        public void appendFiles(ArrayList<File> files,long flags)
        {
            addFiles( files, flags);
        }

        /**
         * File entries are created on every call without an uploader, while uri entries are reused
         * from uriTransfers.
         */
        public synchronized void collectTransfers(Vector<FileTransfer> items)
        {
            for(File file:files)
            {
                items.add(new UploadSource(key, file, 
                        fileDisplayName(file)));
            }
            items.addAll(uriTransfers.values());
        }

        /**
         * Taking the last element gives the lists last-in, first-out order.
         */
        public synchronized File getLastFile()
        {
            if(files.size() > 0)
                return files.get(files.size() - 1);
            return null;
        }

        public synchronized File getLastFolder()
        {
            if(folders.size() > 0)
                return folders.get(folders.size() - 1);
            return null;
        }

        public synchronized Uri getLastUri()
        {
            if( uris != null && uris.size() != 0)
                return uris.get(uris.size() - 1);
            return null;
        }
        
        /**
         * Folders and directory uris are not counted here, so isRunning can be false while folders
         * remain.
         */
        public boolean hasPending()
        {
            return !files.isEmpty() || !uriTransfers.isEmpty();
        }
        
        /**
         * All three lists must be empty. uris includes directory uris, which never enter
         * uriTransfers.
         */
        public synchronized boolean isFinished()
        {
            return files.size() == 0 && folders.size() == 0 && 
                    (uris == null || uris.size() == 0);
        }
        
        /**
         * Called after an upload has started and also after a failed existence check. It removes
         * the item, deletes the local file when bit 1 is still set, counts progress when bit 2 is
         * set, and reports code 2.
         */
        public synchronized void onFileUploaded(File file,String name)
        {
            if(file.isDirectory())
            {
                if(folders.size() > 0)
                    folders.remove(file);
            }
            else
            {
                int index = files.indexOf(file);
                if(index != -1)
                {
                    files.remove(index);
                    if(hasFlag(file,1L))
                    {
                        // if file has delete after upload flag,remove the file from
                        // file system
                        MediaScanner.getInstance().deleteMediaEntries(
                                file.getAbsolutePath(),true);
                        Logger.getInstance().warn("Delete file:"+file+" upload work complete with remove flag.");
                        file.delete();
                    }
                     
                    if ( hasFlag( file, 2L))
                        incrementDone();
                }
            }
            if(callback != null)
            {
                LocalRecord record = new LocalRecord( name, file.isDirectory());
                record.buildLocalPath(key, file.getAbsolutePath());
                callback.onRecordResult( record, 2);
            }
        }
        
        /**
         * Removes the uri from both the list and the transfer map. When uris is null, nothing is
         * reported.
         */
        public synchronized void onUriUploaded(Uri uri)
        {
            if( uris != null)
            {
                uris.remove( uri);
                uriTransfers.remove(uri);
                if( callback != null)
                {
                    DocumentFile file = 
                            DocumentFile.fromSingleUri(
                            AndroidApp.getContext(), uri);
                    LocalRecord record = new LocalRecord( 
                            uriDisplayName(uri, file), 
                            file.isDirectory());
                    record.buildLocalPath(key, uri.toString());
                    callback.onRecordResult( record, 2);
                }
            }
        }
        
        /**
         * Replays every queued item as code 1, so a listener attached late still sees what was
         * queued before.
         */
        public synchronized void setCallback(HandlerFactory.RecordListener callback)
        {
            this.callback = callback;
            if( callback != null)
            {
                notifyFiles(files, true);
                notifyFiles( folders,false);
                notifyUris(uris);
            }
        }

    }
    
	private UploadWorker()
    {
    }
    
    /**
     * Merges work into the job for key, or creates that job and attaches a stored listener. It
     * then tells the queue listener and starts a thread when worker is null. A fresh thread starts
     * at INITIAL.
     */
    private UploadJob obtainJob(String key, ArrayList<File> files,
            ArrayList<Uri> uris, long flags)
    {
        synchronized( activeJobs)
        {
            // merge tasks with same key;
            UploadJob job = activeJobs.get( key);
            if(job != null)
            {
                if(files != null)
                    job.appendFiles( files, flags);
                if( uris != null)
                    job.addMoreUris(uris);
            }
            else
            {
                job = new UploadJob( key, files, uris, flags);
                HandlerFactory.RecordListener callback = callbacks.get( key);
                if( callback != null)
                    job.setCallback( callback);
            }
            activeJobs.put(key, job);
            if(listener != null)
                listener.onTransferChanged(this);
            // nextJob sets worker to null under the same lock when it runs out of jobs, so a job
            // added after that starts a new thread.
            if( worker == null)
            {
                state = INITIAL;
                worker = new Thread(this);
                worker.setName("UploadWorker");
                worker.start();
            }
            return job;
        }
    }

    /**
     * Progress is shown only while doneCount differs from totalCount.
     */
    private synchronized void addTotal(int count)
    {
        totalCount += count;
        if( doneCount != totalCount)
            services.getSession().showExportProgress( true, doneCount, totalCount);
    }

    /**
     * chunk is the number of bytes per percent. The callbacks read currentTransfer, currentFile
     * and currentJob at the moment they fire.
     */
    private com.pelvabex.app.android.http.FileTransfer.TransferListener createProgressListener(
            final double chunk)
    {
        return new com.pelvabex.app.android.http.FileTransfer.TransferListener() {
            @Override
            public void onFinished()
            {
                synchronized( UploadWorker.this)
                {
                    if(listener != null)
                    {
                        currentTransfer.setErrorCode(-11692L);
                        listener.onTransferRemoved(currentTransfer);
                    }
                }
                // Clearing bit 1 in onFinished and onFailed keeps the local file.
                if(currentFile != null)
                    currentJob.clearRemoveFlag( currentFile);
            }
            @Override
            public void onFailed(long errorCode)
            {
                synchronized( UploadWorker.this)
                {
                    if(listener != null)
                    {
                        currentTransfer.setErrorCode( errorCode);
                        listener.onTransferRemoved(currentTransfer);
                    }
                }
                if(currentFile != null)
                    currentJob.clearRemoveFlag( currentFile);
                Analytics.logCodeWithText( 9, 
                        fileName);
            }
            @Override
            public void onSuccess(String fileKey)
            {
                synchronized( UploadWorker.this)
                {
                    if(listener != null)
                    {
                        // Status 100 is what setPaused() checks to leave a completed transfer alone.
                        currentTransfer.setStatus( 100);
                        listener.onTransferCancelled(currentTransfer);
                    }
                }
                Analytics.logCodeWithText( 9, 
                        fileName);
            }
            @Override
            public void onProgress(long progress)
            {
                synchronized( UploadWorker.this)
                {
                    if(listener != null)
                    {
                        // Example: a 2000-byte file gives a chunk of 20, so 500 bytes sent gives
                        // status 25.
                        int status = (int)((double)progress / chunk);
                        currentTransfer.setStatus(status);
                        listener.onTransferAdded(currentTransfer);
                    }
                }
            }
        };
    }

    /**
     * Chooses the next item in the order files, folders, uris. It resets completedCount so the
     * first check uses the plain name. When nothing is left, BROWSE_EVENT sends the loop to
     * finishJob.
     */
    private void prepareSource()
    {
        currentFile = currentJob.getLastFile();
        if(currentFile != null)
        {
            fileName = fileDisplayName(currentFile);
            state = CHECK_FILE;
            completedCount = 0;
            return;
        }
        else
        {
            currentFile = currentJob.getLastFolder();
            if(currentFile != null)
            {
                fileName = currentFile.getName();
                state = CHECK_FOLDER;
                completedCount = 0;
                return;
            }
            else
            {
                currentUri = currentJob.getLastUri();
                if(currentUri != null)
                {
                    DocumentFile file = DocumentFile.fromSingleUri(AndroidApp.getContext(), currentUri);
                    fileName = uriDisplayName(currentUri, file);
                    // Directory uris take the folder path, so their children are listed after the
                    // folder is created.
                    state = file.isDirectory() ? CHECK_FOLDER : CHECK_FILE; 
                    completedCount = 0;
                    return;
                }                
            }
            
        }
        state = BROWSE_EVENT;
    }
    
    /**
     * onFileFound increments completedCount and leaves state unchanged, so the same check runs
     * again with the next indexed name. onFileNotFound moves on to nextState.
     */
    private ExistenceCheck.ExistenceCheckListener getExistenceCheckListener(final int nextState){
        return new ExistenceCheck.ExistenceCheckListener() {
            @Override
            public void onFileFound(ExistenceCheck check) {
                synchronized( activeJobs)
                {
                    completedCount++;
                    wakeWorker();
                }
            }

            @Override
            public void onCheckFailed(ExistenceCheck check) {
                // On a failed check, the item is dropped as if it were done, and nothing is
                // uploaded.
                Logger.getInstance().error("UploadWorker: faile to check existing file name for file:" + currentFile +", uri:" + currentUri);
                synchronized( activeJobs)
                {
                    if( currentFile != null)
                    {
                        // never uploaded, so a file with the remove flag is kept
                        currentJob.clearRemoveFlag( currentFile);
                        currentJob.onFileUploaded( currentFile, fileName);
                    }
                    else if(currentUri != null)
                        currentJob.onUriUploaded(currentUri);
                    state = TO_PREPARE;
                    wakeWorker();
                }
            }

            @Override
            public void onFileNotFound(ExistenceCheck check) {
                synchronized(activeJobs)
                {
                    state = nextState;
                    wakeWorker();
                }
            }
        };
    }

    /**
     * markBusy must come before check(), so a callback that fires during check() clears waiting
     * and the loop does not wait afterward. The account id is built from the object id parsed from
     * the job key.
     */
    private void checkFile()
    {
        FileExistenceCheck existenceCheck = new FileExistenceCheck(getExistenceCheckListener(UPLOAD_FILE));
        existenceCheck.setParentPath(currentJob.key);
        existenceCheck.enableFolderSearch();
        existenceCheck.setAccountId("/sc/"+ObjectFactory.parseObjectId(currentJob.key));
        existenceCheck.setFileName(MiscUtil.getIndexedFileName(fileName, completedCount, false));
        markBusy();
        existenceCheck.check();
    }
    
    private void checkFolder()
    {
        FileExistenceCheck existenceCheck = new FileExistenceCheck(getExistenceCheckListener(CREATE_FOLDER));
        existenceCheck.setParentPath(currentJob.key);
        existenceCheck.enableFolderSearch();
        existenceCheck.setAccountId("/sc/"+ObjectFactory.parseObjectId(currentJob.key));
        // Same as checkFile, except the name is indexed with the folder variant (true).
        existenceCheck.setFileName(MiscUtil.getIndexedFileName(fileName, completedCount, true));
        markBusy();
        existenceCheck.check();
    }

    /**
     * Asks the service to create a folder with the indexed name under the job key. folderKey is
     * set from the request's path while creation is in progress. If the request cannot be built,
     * state moves to REPORT_RESULT without waiting, so the folder is dropped and its children are
     * not uploaded.
     */
    private void createRemoteFolder()
    {
        final UserAccount service = AppSession.getInstance().getService();
        Folder record = new Folder();
        try
        {
            record.addFolder(
                    MiscUtil.getIndexedFileName(fileName, completedCount, true),
                    currentJob.key,
                    service.getVolumeId(), 
                    service.nextFileCounter());
            StringValue keyVar = record.getPath();
            if( keyVar != null)
                folderKey = keyVar.toString();
        }
        catch (RecordException e)
        {
            Logger.getInstance().error("UploadWorker exception = ",e);
            state = REPORT_RESULT;
            return;
        }
        markBusy();
        service.handleMessage( record, new NoOpResultListener()
        {
            @Override
            public void onFailure( long errorCode)
            {
                Logger.getInstance().error(
                        "UploadWorker, fail to create new folder, error = "
                                + errorCode);
                folderKey = null;
                synchronized( activeJobs)
                {
                    state = REPORT_RESULT;
                    wakeWorker();
                }
            }
            @Override
            public void onObjectSaved(Record response) 
            {
                DatastoreObject result = new DatastoreObject(response);
                try
                {
                    // The path from the response becomes the key of the child job in listChildren.
                    remoteFolderId = result.getPath().toString();
                }
                catch(RecordException e)
                {
                    Logger.getInstance().error("UploadWorker exception",e);
                    folderKey = null;
                    synchronized( activeJobs)
                    {
                        state = REPORT_RESULT;
                        wakeWorker();
                    }
                    return;
                }
                synchronized( activeJobs)
                {
                    // Upload direct children
                    state = LIST_CHILDREN;
                    wakeWorker();
                }
            }
        });
    }
    
    /**
     * Takes any job from activeJobs; Hashtable enumeration order is not specified. When none is
     * left, it clears worker, ends the transfer in SyncRegistry and returns false, which stops
     * run.
     */
    private boolean nextJob()
    {
        synchronized( activeJobs)
        {
            currentJob = null;
            Enumeration<UploadJob> elements = activeJobs.elements();
            if( elements.hasMoreElements())
                currentJob = elements.nextElement();
            if( currentJob == null)
            {
                worker = null;
                SyncRegistry.getInstance().finishTransfer(this);
                return false;
            }
            state = TO_PREPARE;
            return true;
        }
    }

    /**
     * The caller must hold the activeJobs monitor, or notify throws IllegalMonitorStateException.
     * Every caller does so.
     */
    private void wakeWorker()
    {
        waiting = false;
        activeJobs.notify();
    }

    /**
     * currentFile is checked first because prepareSource does not clear currentUri when it picks a
     * file or folder.
     */
    private void completeCurrent()
    {
        if( currentFile != null)
            currentJob.onFileUploaded( currentFile, fileName);
        else if( currentUri != null)
            currentJob.onUriUploaded(currentUri);
        state = TO_PREPARE;
    }

    /**
     * Creates the worker on the first call, and again after setPaused has cleared instance.
     */
    public static UploadWorker getInstance()
    {
        if(instance == null)
            instance = new UploadWorker();
        return instance;
    }
    
    /**
     * Returns the name cached for the file's path, or the file's own name
     * when none is cached.
     * 
     * @param file file whose name will be displayed
     * @return String of file name
     */
    private String fileDisplayName(File file)
    {
        String name = AndroidApp.getInstance().getHttpCache().lookupName(
                file.getPath());
        if(name == null)
            name = file.getName();
        return name;
    }

    /**
     * Returns the label of a known storage root, else the document's name
     * or the last path segment of the uri.
     * 
     * @param uri uri will be displayed
     * @param documentFile document for the uri
     * @return String of file name
     */
    private String uriDisplayName(Uri uri,DocumentFile documentFile)
    {
        if(uri.equals(internalRoot))
            return AndroidApp.getString(R.string.MountPoint_InternalStorage);
        if(uri.equals(externalRoot))
            return AndroidApp.getString(R.string.MountPoint_ExternalSD);
        String name = documentFile.getName();
        if(name == null)
            name = uri.getLastPathSegment();        
        return name;
    }

    protected ServiceRegistry getServiceLocator()
    {
        return ServiceRegistry.instance;
    }

    /**
     * True when folderId is the folder being created, or when it has an active or pending job that
     * is a child job. A job queued directly by a caller has no parentKey and gives false.
     */
    public static boolean hasPendingUpload(String folderId)
    {
        if( instance != null)
        {
            synchronized( instance.activeJobs)
            {
                if( folderId.equals( instance.folderKey))
                {
                    return true;
                }
                UploadJob job = instance.activeJobs.get(folderId);
                if( job == null)
                    job = instance.pendingJobs.get( folderId);
                if( job != null)
                {
                    if( job.parentKey != null)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Queues the folder's direct children as a job keyed by the new remote folder. childCount is
     * raised first so that finishJob keeps the parent pending. An empty folder creates no child
     * job. Afterward, REPORT_RESULT removes the folder from the current job.
     */
    private void listChildren()
    {
        if( currentFile != null)
        {
            // listFiles returns null when the path cannot be listed, so no child job is created in
            // that case.
            File [] children = currentFile.listFiles();
            folderKey = null;
            if( children != null)
            {
                ArrayList<File> files = new ArrayList<File>();
                Collections.addAll( files, children);
                currentJob.childCount++;
                UploadJob job = addFiles(remoteFolderId, files, 0);
                if( job != null)
                    job.parentKey = currentJob.key;
            }
        }
        else if( currentUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ContentResolver resolver = AndroidApp.getContext().getContentResolver();
            // Appending /children to a tree document uri gives the provider's children collection,
            // and each returned document id is rebuilt as a tree uri. Errors are swallowed, so a
            // failed query queues whatever was read before the error.
            Uri childrenUri = Uri.parse(currentUri.toString() + "/children");
            Cursor c = null;
            ArrayList<Uri> children = new ArrayList<Uri>();
            try
            {
                c = resolver.query(childrenUri, new String[] {
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
                while (c.moveToNext()) {
                    final String documentId = c.getString(0);
                    children.add(DocumentsContract.buildDocumentUriUsingTree(
                            currentUri, documentId)); 
                }
            }
            catch(Exception e)
            {
            }
            finally
            {
                if (c != null)
                    c.close();                
            }
            folderKey = null;
            if( children.size() != 0)
            {
                currentJob.childCount++;
                UploadJob job = obtainJob(remoteFolderId,null, 
                        children, 0);
                if( job != null)
                    job.parentKey = currentJob.key;
            }
        }
        state = REPORT_RESULT;
    }
    
    private void markBusy()
    {
        waiting = true;
    }
    
    /**
     * A finished job is parked in pendingJobs while it has children; otherwise it detaches from
     * its parent. Either way it leaves activeJobs, and INITIAL picks the next job. An unfinished
     * job goes back to TO_PREPARE, which covers items merged in while it ran.
     */
    private void finishJob()
    {
        synchronized( activeJobs)
        {
            if(currentJob.isFinished())
            {
                if(currentJob.childCount > 0)
                    pendingJobs.put( currentJob.key, currentJob);
                else
                    currentJob.detachFromParent();
                activeJobs.remove( currentJob.key);
                if(activeJobs.isEmpty())
                {
                    if(listener != null)
                        listener.onTransferChanged(this);
                }
                state = INITIAL;
            }
            else
            {
                state = TO_PREPARE;
            }
        }
    }
    
    /**
     * Builds a file or uri uploader and starts it. Example: a 5000-byte file gives a progress
     * chunk of 50. The indexed name takes into account the clashes counted during the check.
     */
    private void uploadCurrent()
    {
        HttpFileUploader uploader;
        if(currentFile != null)
        {
            SyncServiceBinder service = ServiceLauncher.getServiceBinder();
            String filePath = currentFile.getAbsolutePath();
            uploader = service.createUploader( filePath, 
                    currentJob.key, 
                    null,
                    createProgressListener(currentFile.length() / 100.0));

            currentTransfer = new UploadSource(uploader, 
                    currentJob.key, currentFile, fileName);
        }
        else
        {
            DocumentFile file = DocumentFile.fromSingleUri(AndroidApp.getContext(), currentUri); 
            Uri uri = currentUri;
            HttpUriUploader httpUriUploader = new HttpUriUploader(
                    uri, 
                    currentJob.key, 
                    createProgressListener(file.length() / 100.0));
            httpUriUploader.setSourceLength( file.length());
            httpUriUploader.setContext( AndroidApp.getContext());
            uploader = httpUriUploader;
            currentTransfer = new UploadSource(uploader, 
                    currentJob.key, currentUri, fileName);
        }
        uploader.setFileName( MiscUtil.getIndexedFileName(fileName, completedCount, false));
        Analytics.logCodeWithText( 8, fileName);
        synchronized(this)
        {
            if(listener != null)
                listener.onTransferUpdated(currentTransfer);
        }
        uploader.startTransfer();
        // There is no markBusy here, so the item leaves its job as soon as startTransfer returns.
        // Progress and outcome arrive later through the progress listener.
        state = REPORT_RESULT;
    }

    /**
     * When doneCount reaches totalCount, both counters are reset and progress is hidden. Example:
     * with a total of 3, counts 1 and 2 show progress and 3 hides it.
     */
    private synchronized void incrementDone()
    {
        doneCount++;
        if( doneCount == totalCount)
        {
            totalCount = 0;
            doneCount = 0;
            services.getSession().showExportProgress(false,0,0);
        }
        else
            services.getSession().showExportProgress(true,doneCount,totalCount);
    }
    
    /**
     * Null files return null and queue nothing.
     */
    public UploadJob addFiles(String key, ArrayList<File> files,long flags)
    {
        if( files == null)
            return null;
        return obtainJob( key, files, null, flags);
    }
    
    /**
     * A tree whose path is tree/<id>: names a whole volume; primary: becomes internalRoot and any
     * other id becomes externalRoot, which uriDisplayName uses for labels. The tree's root
     * document is queued as one directory uri. flags have no effect on uris, because only files
     * store flags.
     */
    public void addTreeUri(String key,Uri rootUri ,long flags)
    {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        DocumentFile file = DocumentFile.fromTreeUri(
                AndroidApp.getContext(), rootUri);
        List<String> segments = rootUri.getPathSegments();
        if(segments.size() == 2 && 
                "tree".equals(segments.get(0)) &&
                segments.get(1).endsWith(":") )
        {
            if("primary:".equals(segments.get(1)))
                internalRoot = file.getUri();
            else
                externalRoot = file.getUri();
        }
        uris.add( file.getUri());
        obtainJob(key,null, uris, flags);
    }

    @Override
    public synchronized void bindQueue(TransferListener listener)
    {
        this.listener = listener;
    }

    /**
     * The listener is stored for future jobs with this key and applied now to an active or pending
     * job, which replays its queued items.
     */
    public void registerCallback(String groupKey, 
            HandlerFactory.RecordListener callback)
    {
        synchronized( activeJobs)
        {
            callbacks.put( groupKey, callback);
            UploadJob job = activeJobs.get(groupKey);
            if(job == null)
                job = pendingJobs.get( groupKey);
            if( job != null)
                job.setCallback( callback);
        }        
    }

    @Override
    public synchronized void prepare()
    {
        listener = null;
    }

    public void unregisterCallback(String groupKey)
    {
        synchronized( activeJobs)
        {
            callbacks.remove( groupKey);
            UploadJob job = activeJobs.get(groupKey);
            if(job != null)
                job.setCallback(null);
        }
    }

    /**
     * Snapshot of transfers taken under the lock.
     */
    @Override
    public Vector getActiveItems()
    {
        Vector<FileTransfer> items = new Vector<FileTransfer>();
        synchronized( activeJobs)
        {
            Enumeration<UploadJob> elements = activeJobs.elements();
            while(elements.hasMoreElements())
                elements.nextElement().collectTransfers(items);
        }
        return items;
    }

    /**
     * run checks stopped at the top of each pass. The current transfer is given up unless it has
     * completed (status 100) or has an error code. notify wakes a loop parked in wait, and
     * clearing instance makes the next getInstance build a new worker.
     */
    @Override
    public void setPaused(boolean immediate)
    {
        Logger.getInstance().error("Stop Upload Worker.");
        synchronized( activeJobs)
        {
            stopped = true;
            if(currentTransfer != null && 
                    currentTransfer.getStatus() != 100 &&
                    currentTransfer.getErrorCode() == 0)
                currentTransfer.getOwner().onGiveUp();
            activeJobs.notify();
            // release instance
            instance = null;
        }
    }

    /**
     * True while any active job still has a file or a non-directory uri.
     */
    @Override
    public boolean isRunning()
    {
        synchronized( activeJobs)
        {
            Enumeration<UploadJob> elements = activeJobs.elements();
            while( elements.hasMoreElements())
                if( elements.nextElement().hasPending())
                    return true;
        }
        return false;
    }

    /**
     * Registers with SyncRegistry, then on each pass returns if stopped, runs the handler for
     * state, and waits on activeJobs when the handler marked itself busy. An interrupt ends the
     * loop.
     */
    public void run()
    {
        SyncRegistry.getInstance().addTransfer(this);
        boolean stop = false;
        while(!stop)
        {
            synchronized( activeJobs)
            {
                if( stopped)
                    return;
            }
            switch(state)
            {
            case INITIAL:
                stop = !nextJob();
                break;
            case TO_PREPARE:
                prepareSource();
                break;
            case CHECK_FILE:
                checkFile();
                break;
            case CHECK_FOLDER:
                checkFolder();
                break;
            case BROWSE_EVENT:
                finishJob();
                break;
            case UPLOAD_FILE:
                uploadCurrent();
                break;
            case CREATE_FOLDER:
                createRemoteFolder();
                break;
            case REPORT_RESULT:
                completeCurrent();
                break;
            case LIST_CHILDREN:
                listChildren();
                break;
            }
            synchronized(activeJobs)
            {
                // waiting is read under the same lock the callbacks use, so a callback that
                // already called wakeWorker has cleared it and the loop does not wait.
                if( waiting)
                {
                    try
                    {
                        activeJobs.wait();
                    } 
                    catch (InterruptedException e)
                    {
                        Logger.getInstance().error("UploadWorker: stop due interrupt ",e);
                        stop = true;
                    }
                }
            }
        }
    }
}
