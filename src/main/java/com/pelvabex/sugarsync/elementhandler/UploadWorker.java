/*
 * Runs one background worker thread that uploads local files and recreates local folders under
 * remote target paths, working through one target's queue at a time. Callers queue work with
 * addUploadTask, which merges items into an UploadTask per target path and starts the thread if
 * none is running; the thread then steps through a state machine in run, where each step sets
 * workState for the next pass. Steps that call asynchronous services (name check, upload, folder
 * save) set waitExecution, and the thread waits on the tasks table until the callback sets the
 * next state and calls finishExecution. The tasks table is also the lock for shared state such as
 * pendingTasks, acceptors and workState. A created folder's content becomes a child task whose
 * completion is counted against its parent through subfoldersCount.
 */
package com.pelvabex.sugarsync.elementhandler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.TestBridgeInterface;
import com.pelvabex.app.android.util.MediaRegister;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.android.util.http.HTTPFileTransfer;
import com.pelvabex.app.android.util.http.HTTPFileUploader;
import com.pelvabex.app.recordwrapper.BBUploadRecord;
import com.pelvabex.app.sync.BasicManagedDownloader;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.ManagedDownloaderListener;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.app.util.AsynchronousCondition;
import com.pelvabex.app.util.ExistentFileCondition;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.FolderRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Session;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.service.ServiceAccessor;
import com.pelvabex.sugarsync.single.Single;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class manages the upload of a number of files and folders to a list of 
 * target folders.
 * 
 */
class UploadWorker extends BasicManagedDownloader implements Runnable {
    /**
     * States of the loop in run; each handler sets workState to the state run dispatches on its
     * next pass, so the values only need to be distinct.
     */
    private static final int DETERMINE_TASK_STATE = 0;
    private static final int BEGIN_HANDLE_TASK_STATE = 1;
    private static final int CHECK_FILE_NAME_STATE = 2;
    private static final int CHECK_FOLDER_NAME_STATE = 3;
    private static final int REMOVE_CUR_TASK_STATE = 4;
    private static final int UPLOAD_FILE_STATE = 5;
    private static final int CREATE_FOLDER_STATE = 6;
    private static final int FINISH_HANDLE_FILE_STATE = 7;
    private static final int FINISH_HANDLE_FOLDER_STATE = 8;
    private static final int LIST_SUB_FOLDER_STATE = 9;    

    /**
     * Created lazily by getInstance and cleared by stopSync, so the next getInstance builds a
     * fresh worker.
     */
    private static UploadWorker instance;

    private Single root = getRoot();

    /**
     * Non-null while a worker thread is running; addUploadTask starts a thread only when this is
     * null, and determineTask resets it when no task remains.
     */
    private Thread workThread;
    /**
     * Active tasks keyed by target path; this table is also the monitor that guards worker state
     * and that the worker thread waits on.
     */
    private Hashtable<String,UploadTask> tasks;
    /**
     * Tasks whose own items are done but which still count child folder tasks, keyed by target
     * path; finalTaskRemove drops them.
     */
    private Hashtable<String,UploadTask> pendingTasks;
    /**
     * Kept even when no task exists for the path, so a task created later for that path picks up
     * its acceptor.
     */
    private Hashtable<String,ElementHandlerFactory.ElementsAcceptor> acceptors;

    private UploadTask curTask;
    private ManagedDownloaderListener listener;
    private int workState;
    private File curFile;
    /**
     * True while an asynchronous call is in flight; run checks it under the tasks lock after each
     * step and waits until finishExecution clears it.
     */
    private boolean waitExecution;
    /**
     * Suffix counter passed to MiscUtil.generateNameWithCounter; checkFileName raises it each time
     * the candidate name already exists, so the upload or folder creation uses the first free
     * name.
     */
    private int nameCounter;
    /**
     * Remote path of the folder just created, set by the save callback and used by listSubFolder
     * as the child task's target.
     */
    private String subFolderPath;
    /**
     * Path of the folder being created; isTaskPending reports it as pending, and it is cleared on
     * failure or once the folder's content is queued.
     */
    private String tempSubFolderPath;
    
    /**
     * Bit flags per file: REMOVE_FLAG deletes the local file when it leaves the task unless
     * cleared first, NOTIFICATION_FLAG counts it in the upload notification. They combine, so
     * flags 3 sets both.
     */
    static final int REMOVE_FLAG = 1;
    static final int NOTIFICATION_FLAG = 2;
    
    /**
     * Number of flagged files queued and number already finished for the upload notification; both
     * are reset to 0 once they match.
     */
    private int totalUploadNotiCount = 0;
    private int curUploadNotiCount = 0;
    /**
     * Status of the upload in progress; stopSync reads it to cancel a transfer that has neither
     * reached 100 percent nor reported an error.
     */
    private UploadHandlerTransfer curTransferStatus;
    
    /**
     * Set by stopSync under the tasks lock; run returns at the top of its next pass.
     */
    private boolean died = false;
    
    /**
     * Singleton
     */
    private UploadWorker() {
        tasks = new Hashtable<String, UploadTask>();
        pendingTasks = new Hashtable<String, UploadTask>();
        acceptors = new Hashtable<String, ElementHandlerFactory.ElementsAcceptor>();
    }

    /**
     * Returns the shared worker, creating it on first use or after stopSync has cleared it.
     */
    public static UploadWorker getInstance() {
        if (instance == null) {
            instance = new UploadWorker();
        }    
        return instance;
    }
    
    /**
     * Will return true if the specified folder is currently being created by the 
     * upload, or if it is the destination of a pending upload task that was created 
     * for an uploaded subfolder.
     * 
     * @param folderPath the folder in question
     * @return true if the folder is still involved in a pending upload operation.
     */
    public static boolean isTaskPending(String folderPath) {
        // Pending means either the path is the folder currently being created, or a task for it
        // (active or pending) has a taskParent, i.e. was made for an uploaded subfolder. Top-level
        // tasks have a null taskParent and so count as not pending; with no worker the answer is
        // false.
        boolean taskPending = false;
        if (instance != null) {
            synchronized (instance.tasks) {
                if (!folderPath.equals(instance.tempSubFolderPath)) {
                    UploadTask tmp = instance.tasks.get(folderPath);
                    if (tmp == null) {
                        tmp = instance.pendingTasks.get(folderPath);
                    }
                    if (tmp != null && tmp.taskParent != null) {
                        taskPending = true;
                    }
                } else {
                    taskPending = true;
                }
            }
        }
        return taskPending;
    }
    
    /**
     * Attaches the acceptor to an existing active or pending task for the path, and setAcceptor
     * then reports every queued file and folder to it.
     */
    public void registerAcceptor(String parentPath, ElementHandlerFactory.ElementsAcceptor acceptor) {
        synchronized (tasks) {
            acceptors.put(parentPath, acceptor);
            UploadTask task = tasks.get(parentPath);
            if (task == null) {
                task = pendingTasks.get(parentPath);
            }
            if (task != null) {
                task.setAcceptor(acceptor);
            }
        }
    }
    
    /**
     * Only the active task for the path is detached here; a task already moved to pendingTasks
     * keeps its acceptor.
     */
    public void unregisterAcceptor(String parentPath) {
        synchronized (tasks) {
            acceptors.remove(parentPath);
            UploadTask task = tasks.get(parentPath);
            if (task != null) {
                task.setAcceptor(null);
            }
        }
    }
    
    /**
     * A null list does nothing and returns null. Otherwise the items join the existing active task
     * for the path or a new one that takes any registered acceptor; the listener hears of the
     * change and a worker thread starts if none runs. The task is returned so listSubFolder can
     * set its taskParent.
     */
    public UploadTask addUploadTask(String parentPath, ArrayList<File> array, long flags) {
        UploadTask task;
        if (array == null) {
            task = null;
        } else {
            synchronized (tasks) {
                task = tasks.get(parentPath);
                if (task != null) {
                    task.addContent(array, flags);
                } else {
                    task = new UploadTask(parentPath, array, flags);
                    ElementHandlerFactory.ElementsAcceptor acceptor = acceptors.get(parentPath);
                    if (acceptor != null) {
                        task.setAcceptor(acceptor);
                    }
                }
                tasks.put(parentPath, task);
                if (listener != null) {
                    listener.transferManagerWorkStateChanged(this);
                }
                if (workThread == null) {
                    // Reset so the new thread begins by picking a task; it blocks on the tasks
                    // lock until this method releases it.
                    workState = DETERMINE_TASK_STATE;
                    workThread = new Thread(this);
                    workThread.setName("UploadWorker");
                    workThread.start();
                }
            }
        }
        return task;
    }
    
    @Override
    public Vector getAllPendingUploads() {
        // One status per queued file across active tasks; folders and tasks in pendingTasks are
        // not included.
        Vector<TransferStatus> res = new Vector<TransferStatus>();
        synchronized (tasks) {
            Enumeration<UploadTask> en = tasks.elements();
            while (en.hasMoreElements()) {
                UploadTask t = en.nextElement();
                t.fillTransfers(res);
            }
        }        
        return res;
    }

    @Override
    public boolean hasPendingTransfers() {
         // True once any active task still holds a file; queued folders alone do not count.
         boolean res = false;
         synchronized (tasks) {
             Enumeration<UploadTask> en = tasks.elements();
             while (en.hasMoreElements()) {
                 UploadTask t = en.nextElement();
                 if (t.hasTransfers()) {
                     res = true;
                     break;
                 }
             }
         }        
         return res;
     }

    @Override
    public boolean getBackgroundSync() {
        return true;
    }

    /**
     * Sets the listener for transfer events.
     * @param listener  the listener object.
     */
    @Override
    public synchronized void setListener(ManagedDownloaderListener listener) {
        this.listener = listener;
    }

    /** 
     * Removes the listener.
     */
    @Override
    public synchronized void clearListener() {
        this.listener = null;
    }

    /**
     * Stops the worker. 
     */
    @Override
    public void stopSync(boolean force) {
        // Marks the worker dead, cancels an upload still in progress, wakes the thread if it is
        // waiting, and clears the singleton.
        Logger.getInstance().error("Stop Upload Worker.");
        synchronized (tasks) {
            died = true;
            if (curTransferStatus != null && curTransferStatus.getProgress() != 100 && curTransferStatus.getErrorCode() == 0L) {
                curTransferStatus.getTransfer().cancelTransfer();
            }
            tasks.notify();
            instance = null;
        }
    }

    protected Single getRoot() {
        return Single.single;
    }

    /**
     * Must run before the asynchronous call starts: a callback that finishes at once clears the
     * flag again, and run then skips the wait instead of waiting for a notify that already
     * happened.
     */
    private void prepareForExecution() {
        waitExecution = true;
    }

    /**
     * Callers hold the tasks lock, which notify requires; the worker thread resumes with the
     * workState the callback set.
     */
    private void finishExecution() {
        waitExecution = false;
        tasks.notify();
    }
    
    @Override
    public void run() {
        boolean stop = false;
        // Registered for the whole run; determineTask removes the registration when the queue
        // empties.
        DownloadQueueManager.getInstance().registerDownload(this);
        while (!stop) {
            synchronized (tasks) {
                // Checked under the lock on each pass, so stopSync takes effect between steps.
                if (died) return;
            }
            
            switch (workState) {
                case DETERMINE_TASK_STATE:
                    stop = !determineTask();
                    break;
                case BEGIN_HANDLE_TASK_STATE:
                    beginHandleTask();
                    break;
                case CHECK_FILE_NAME_STATE:
                    checkFileName(UPLOAD_FILE_STATE);
                    break;
                case CHECK_FOLDER_NAME_STATE:
                    checkFileName(CREATE_FOLDER_STATE);
                    break;
                case REMOVE_CUR_TASK_STATE:
                    removeCurTask();
                    break;
                case UPLOAD_FILE_STATE:
                    uploadFile();
                    break;
                case CREATE_FOLDER_STATE:
                    createNewFolder();
                    break;
                case FINISH_HANDLE_FILE_STATE:
                    finishHandleFile();
                    break;
                // Folders finish through the same method, since removeFile checks isDirectory to
                // pick the list.
                case FINISH_HANDLE_FOLDER_STATE:
                    finishHandleFile();
                    break;                    
                case LIST_SUB_FOLDER_STATE:
                    listSubFolder();
                    break;    
            }
            // After each step, waits if an asynchronous call is pending; an interrupt ends the
            // loop.
            synchronized (tasks) {
                if (waitExecution) {
                    try {
                        tasks.wait();
                    } catch (InterruptedException ie) {
                        Logger.getInstance().error("UploadWorker: stop due interrupt ", ie);
                        stop = true;
                    }
                }
            }
        }
    }  
    
    /**
     * Picks whichever task the Hashtable enumeration yields first, not the oldest. When none is
     * left it clears workThread and unregisters under the lock, so a concurrent addUploadTask
     * either adds before this check and is picked, or sees workThread null and starts a new
     * thread. Returning false ends run's loop.
     */
    private boolean determineTask() {
        synchronized (tasks) {
            curTask = null;
            Enumeration<UploadTask> elements = tasks.elements();
            if (elements.hasMoreElements()) {
                curTask = elements.nextElement();
            }
            if (curTask == null) {
                workThread = null;
                DownloadQueueManager.getInstance().removeDownload(this);
                return false;
            } else {
                workState = BEGIN_HANDLE_TASK_STATE;
            }
            return true;
        }
    }
    
    /**
     * Files are handled before folders, each taken from the end of its list; the item stays queued
     * until finishHandleFile removes it. nameCounter restarts at 0 for every item.
     */
    private void beginHandleTask() {
        curFile = curTask.getNextFile();
        if (curFile != null) {
            workState = CHECK_FILE_NAME_STATE;
            nameCounter = 0;
        } else {
            curFile = curTask.getNextFolder();
            if (curFile != null) {
                workState = CHECK_FOLDER_NAME_STATE;
                nameCounter = 0;
            } else {
                workState = REMOVE_CUR_TASK_STATE;                
            }
        }
    }
    
    /**
     * Reached when the task yields no next item. A task that still counts child folder tasks moves
     * to pendingTasks to wait for them; otherwise finalTaskRemove may cascade up to its parents.
     * If addContent queued items meanwhile, the task is handled again instead.
     */
    private void removeCurTask() {
        synchronized (tasks) {
            if (curTask.isEmpty()) {
                if (curTask.subfoldersCount > 0) {
                    pendingTasks.put(curTask.targetPath, curTask);
                } else {
                    // free resources
                    curTask.finalTaskRemove();
                }
                tasks.remove(curTask.targetPath);
                if (tasks.isEmpty()) {
                    if (listener != null) {
                        listener.transferManagerWorkStateChanged(this);
                    }
                }
                workState = DETERMINE_TASK_STATE;
            } else {
                workState = BEGIN_HANDLE_TASK_STATE;
            }
        }
    }

    /**
     * Tests whether the candidate name for nameCounter exists in the target folder. Passed (name
     * taken) raises the counter and leaves workState unchanged, so run repeats this state with
     * counters 0, 1, 2 and so on; failed (name free) moves to successState. On error the item is
     * skipped: its remove flag is cleared so the local file is kept, and it is dropped from the
     * task.
     */
    private void checkFileName(final int successState) {
        boolean isDirectory = (successState == CREATE_FOLDER_STATE);
        AsynchronousCondition.Listener listener = new AsynchronousCondition.Listener() {
            public void onConditionPassed(AsynchronousCondition cond) {
                synchronized (tasks) {
                    nameCounter++;
                    finishExecution();
                }
            }
            public void onConditionFailed(AsynchronousCondition cond) {
                synchronized (tasks) {
                    workState = successState;
                    finishExecution();
                }
            }
            public void onError(AsynchronousCondition condition) {
               Logger.getInstance().error("UploadWorker: faile to check existing file name for " + curFile);
               synchronized (tasks) {
                   // remove the file and skip 
                   curTask.clearRemoveFlag(curFile);
                   curTask.removeFile(curFile);
                   workState = BEGIN_HANDLE_TASK_STATE;
                   finishExecution();
               }
            }
        };
        ExistentFileCondition cond = new ExistentFileCondition(listener);
        cond.setTargetDirectory(curTask.targetPath);
        cond.enableCheckingFolders();
        // The user path is built from the user id found in the target path.
        cond.setUserPath("/sc/" + Metadata.getUserIdFromPath(curTask.targetPath));
        String name = MiscUtil.generateNameWithCounter(curFile.getName(), nameCounter, isDirectory);
        cond.setFileName(name);
        // Set before check so that a callback arriving synchronously still leaves run without a
        // wait.
        prepareForExecution();
        cond.check();
    }

    private void uploadFile() {
        HTTPFileTransfer.HTTPFileTransferListener l = new HTTPFileTransfer.HTTPFileTransferListener() {
            // Listener callbacks lock the worker object itself, the same monitor setListener and
            // clearListener use.
            public void transferProgress(long bytes) {
                synchronized (UploadWorker.this) {
                    if (UploadWorker.this.listener != null) {
                        // Percent of the local file's length sent, e.g. 512 of 2048 bytes gives
                        // 25.
                        curTransferStatus.setProgress((int)(100 * ((double)bytes / (double)curFile.length())));
                        UploadWorker.this.listener.currentTransferStatus(curTransferStatus);
                    }
                }
            }
            public void transferCompleted(String statusText) {
                synchronized (UploadWorker.this) {
                    if (UploadWorker.this.listener != null) {
                        curTransferStatus.setProgress(100);
                        UploadWorker.this.listener.transferCompleted(curTransferStatus);
                    }
                }
                TestBridge.sendTestEvent(TestBridgeInterface.FILE_UPLOAD_END_EVENT, curFile.getName());
                synchronized (tasks) {
                    finishExecution();
                }
            }
            public void transferError(long error) {
                synchronized (UploadWorker.this) {
                    if (UploadWorker.this.listener != null) {
                        curTransferStatus.setErrorCode(error);
                        UploadWorker.this.listener.transferError(curTransferStatus);
                    }
                }
                TestBridge.sendTestEvent(TestBridgeInterface.FILE_UPLOAD_END_EVENT, curFile.getName());
                // A failed upload keeps the local file by clearing its remove flag; the file still
                // leaves the task in FINISH_HANDLE_FILE_STATE, so it is not retried.
                curTask.clearRemoveFlag(curFile);
                synchronized (tasks) {
                    finishExecution();
                }
            }
            public void transferCanceled() {
                synchronized (UploadWorker.this) {
                    if (listener != null) {
                        // A cancel is reported to the listener as a transfer error with a fixed
                        // code.
                        curTransferStatus.setErrorCode(-11692L);
                        listener.transferError(curTransferStatus);
                    }
                }
                curTask.clearRemoveFlag(curFile);
                synchronized (tasks) {
                    finishExecution();
                }
            }
        };
        
        HTTPFileUploader fu = ServiceAccessor.getService().getUploader(curFile.getAbsolutePath(), curTask.targetPath, null, l);
        // Uploads under the same name checkFileName found free.
        fu.setCustomFileName(MiscUtil.generateNameWithCounter(curFile.getName(), nameCounter, false));
        TestBridge.sendTestEvent(TestBridgeInterface.FILE_UPLOAD_START_EVENT, curFile.getName());

        // Stored before the transfer starts so callbacks and stopSync can reach it.
        curTransferStatus = new UploadHandlerTransfer(fu, curTask.targetPath, curFile);
        synchronized (UploadWorker.this) {
            if (listener != null) {
                listener.transferStarted(curTransferStatus);
            }
        }
        // The worker waits until the transfer callback reports an end. The file is removed from
        // the task on the next pass.
        workState = FINISH_HANDLE_FILE_STATE;
        // Set before startTransfer, for the same reason as in checkFileName.
        prepareForExecution();
        fu.startTransfer();
    }    

    /**
     * Removing the item applies its remove and notification flags and tells the acceptor, then the
     * next item is chosen.
     */
    private void finishHandleFile() {
        curTask.removeFile(curFile);
        workState = BEGIN_HANDLE_TASK_STATE;
    }
    
    /**
     * Builds a folder record named with the current counter under the target and records its path
     * so isTaskPending covers the folder while it is created. A local build failure skips the
     * folder at once; otherwise the save callback either stores the server path and moves to
     * LIST_SUB_FOLDER_STATE, or clears the temporary path and skips the folder.
     */
    private boolean createNewFolder() {
        final Session s = SessionManager.getInstance().getSession();
        FolderRecord folderDSRec = new FolderRecord();
        try {
            String name = MiscUtil.generateNameWithCounter(curFile.getName(), nameCounter, true);
            folderDSRec.buildFolderObject(name, curTask.targetPath, s.getLocalVolumeId(), s.getFileCounter());
        
            // see if we have the final name
            Path p = folderDSRec.getPath();
            if (p != null) {
                tempSubFolderPath = p.toString();
            }
        } catch (RecordException e) {
            Logger.getInstance().error("UploadWorker exception = ", e);
            workState = FINISH_HANDLE_FOLDER_STATE;
            return false;
        } catch (IOException e) {
            Logger.getInstance().error("UploadWorker exception = ", e);
            workState = FINISH_HANDLE_FOLDER_STATE;
            return false;
        }
        prepareForExecution();
        s.saveObject(folderDSRec, new BasicVolumeListener() {
            public void sendError(long error) {
                Logger.getInstance().error("UploadWorker, fail to create new folder, error = " + error);
                tempSubFolderPath = null;
                synchronized (tasks) {
                    workState = FINISH_HANDLE_FOLDER_STATE;
                    finishExecution();
                }
            }
            public void sendSaveObjectResponse(Record rec) {
                DatastoreObjectRecord dR = new DatastoreObjectRecord(rec);
                try {
                    subFolderPath = dR.getPath().toString();
                } catch (RecordException e) {
                    Logger.getInstance().error("UploadWorker exception", e);
                    tempSubFolderPath = null;
                    synchronized (tasks) {
                        workState = FINISH_HANDLE_FOLDER_STATE;
                        finishExecution();
                    }
                    return;
                }
                synchronized (tasks) {
                    workState = LIST_SUB_FOLDER_STATE;
                    finishExecution();
                }
            }
        });
        return true;
    }    

    private void listSubFolder() {
        // listFiles gives null when the local folder cannot be listed; the folder is then finished
        // without a child task. An empty folder still gets a child task with no items.
        File ar[] = curFile.listFiles();
        tempSubFolderPath = null;
        if (ar != null) {
            ArrayList<File> content = new ArrayList<File>();
            for (File f : ar) {
                content.add(f);
            }
            // Counted before the child is queued, so the parent moves to pendingTasks rather than
            // finishing while the child runs.
            curTask.subfoldersCount++;
            // The child gets flags 0, so its files are neither deleted nor counted in the
            // notification.
            UploadTask child = addUploadTask(subFolderPath, content, 0);
            if (child != null) {
                child.taskParent = curTask.targetPath;
            }
        }
        workState = FINISH_HANDLE_FOLDER_STATE;
    }    
    
    /**
     * Shows progress unless all counted files are done, e.g. queuing 3 flagged files from 0 gives
     * 0 of 3.
     */
    private synchronized void addFilesToNotification(int n) {
        totalUploadNotiCount += n;
        if (curUploadNotiCount != totalUploadNotiCount) {
            root.getNotificationController().notifyFileUpload(true, curUploadNotiCount, totalUploadNotiCount);
        }
    }
    
    /**
     * When the finished count reaches the total, e.g. the third of 3, both counters reset to 0 and
     * the notification is switched off.
     */
    private synchronized void uploadOneFileWithNotification() {
        curUploadNotiCount++;
        if (curUploadNotiCount == totalUploadNotiCount) {
            totalUploadNotiCount = curUploadNotiCount = 0;
            root.getNotificationController().notifyFileUpload(false, totalUploadNotiCount, curUploadNotiCount);
        } else {
            root.getNotificationController().notifyFileUpload(true, curUploadNotiCount, totalUploadNotiCount);
        }
    }

    /**
     *  Represents a list of files and folders to be synchronized to a target folder.
     */
    class UploadTask {
        /**
         * targetPath keys the task. fileFlags holds only files queued with nonzero flags, and a
         * file queued again takes the newer flags. subfoldersCount counts child folder tasks not
         * yet finished; taskParent is the parent task's target path, null for top-level tasks.
         */
        String targetPath;
        ArrayList<File> files = new ArrayList<File>();
        ArrayList<File> folders = new ArrayList<File>();        
        Hashtable<File,Long> fileFlags = new Hashtable<File,Long>();
        ElementHandlerFactory.ElementsAcceptor acceptor;
        int subfoldersCount;
        String taskParent;
        
        /**
         * filterContent runs before any acceptor is set, so no acceptor hears of the first items
         * here; addUploadTask attaches one afterwards, which reports them all.
         */
        public UploadTask(String path, ArrayList<File> array, long flags) {
            targetPath = path;
            filterContent(array, flags);
            acceptor = null;
            taskParent = null;
        }

        /**
         * A late acceptor is sent every queued file and folder with code 1, so it sees the full
         * list.
         */
        public synchronized void setAcceptor(ElementHandlerFactory.ElementsAcceptor acceptor) {
            this.acceptor = acceptor;
            if (acceptor != null) {
                notifyToAcceptor(files);
                notifyToAcceptor(folders);
            }
        }
        
        public void addContent(ArrayList<File> array, long flags) {
            filterContent(array, flags);
        }
        
        public synchronized void fillTransfers(Vector<TransferStatus> v) {
            for (File f : files) {
                v.add(new UploadHandlerTransfer(targetPath, f));
            }
        }
        
        public boolean hasTransfers() {
            return !files.isEmpty();
        }
        
        /**
         * Returns the last file without removing it; removeFile does that once the item is
         * handled.
         */
        public synchronized File getNextFile() {
            return (files.size() > 0) ? files.get(files.size() - 1) : null;
        }
        
        public synchronized File getNextFolder() {
            return (folders.size() > 0) ? folders.get(folders.size() - 1) : null;
        }
        
        public synchronized boolean isEmpty() {
            return files.size() == 0 && folders.size() == 0;
        }
       
        /**
         * A folder is removed from folders. A file is removed by index; with REMOVE_FLAG it is
         * also unregistered from the media library and deleted locally, and with NOTIFICATION_FLAG
         * it advances the upload notification. The acceptor gets code 2 either way, even if the
         * item was not queued.
         */
        public synchronized void removeFile(File f) {
            if (f.isDirectory()) {
                if (folders.size() > 0) {
                   folders.remove(f);
                }  
            } else {
                int idx = files.indexOf(f);
                if (idx != -1) {
                    files.remove(idx);
                    if (isFlagSet(f, REMOVE_FLAG)) {
                        MediaRegister.getInstance().removeFileFromLibrary(f.getAbsolutePath(), true);
                        Logger.getInstance().warn("Delete file:" + f + " upload work complete with remove flag.");
                        f.delete();
                    }
                    if (isFlagSet(f, NOTIFICATION_FLAG)) {
                        uploadOneFileWithNotification();                        
                    }
                }
            }
            if (acceptor != null) {
                BBUploadRecord record = new BBUploadRecord(f.getName(), f.isDirectory());
                record.setPath(targetPath, f.getAbsolutePath());
                acceptor.onElementUpdate(record, 2);
            }
        }
        
        /**
         * Drops this task from pendingTasks, then looks up the parent in pendingTasks only. A
         * parent found there has its child count lowered and its acceptor sent this path with code
         * 500; when the count reaches 0 the parent is removed as well, cascading up the chain.
         */
        private void finalTaskRemove() {
            pendingTasks.remove(targetPath);
            if (taskParent != null) {
               UploadTask parentTask = pendingTasks.get(taskParent);
               if (parentTask != null) {
                   parentTask.subfoldersCount--;
                   if (parentTask.acceptor != null) {
                       parentTask.acceptor.onElementUpdate(new BBUploadRecord(targetPath), 500);
                   }
                   if (parentTask.subfoldersCount <= 0) {
                       parentTask.finalTaskRemove();
                   }
               }
            }
        }
        
        /**
         * Clears only the remove bit, e.g. flags 3 become 2; a file with no recorded flags is left
         * alone.
         */
        private synchronized void clearRemoveFlag(File f) {
            Long flags = fileFlags.get(f);
            if (flags != null) {
                fileFlags.put(f, flags.longValue() & ~REMOVE_FLAG);
            }
        }
        
        private boolean isFlagSet(File f, long flag) {
            Long flags = fileFlags.get(f);
            return flags != null && ((flags.longValue() & flag) != 0);
        }
       
        /**
         * New items are reported to any acceptor, then directories go to folders and everything
         * else to files. Only files count for the notification, e.g. two files and a folder with
         * flags 2 add 2; flags are stored only when nonzero.
         */
        private synchronized void filterContent(ArrayList<File> array, long flags) {
            if (acceptor != null) {
                notifyToAcceptor(array);
            }
            // add the new files and folders to the cur content and update the notification center
            int newNotificationCount = 0;
            Iterator<File> it = array.iterator();
            while (it.hasNext()) {
                File f = it.next();
                if (f.isDirectory()) {
                    folders.add(f);
                } else {
                    files.add(f);
                    if ((flags & NOTIFICATION_FLAG) != 0) {
                        newNotificationCount++;
                    }
                    if (flags != 0) {
                        fileFlags.put(f, flags);
                    }
                }
            }
            if ((flags & NOTIFICATION_FLAG) != 0) {
                addFilesToNotification(newNotificationCount);
            }
        }
        
        /**
         * Sends each item with code 1; callers make sure an acceptor is set.
         */
        private void notifyToAcceptor(ArrayList<File> array) {
            Iterator<File> it = array.iterator();
            while (it.hasNext()) {
                File f = it.next();
                BBUploadRecord record = new BBUploadRecord(f.getName(), f.isDirectory());
                record.setPath(targetPath, f.getAbsolutePath());
                acceptor.onElementUpdate(record, 1);
            }
        }
    }
    
}
