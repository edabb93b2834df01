/*
 * Copies or restores a folder tree in the background with one producer thread and ten worker
 * threads. The producer works through a list of steps: it creates destination folders and lists
 * source folders. Each listed subfolder adds a new step, and each file or archive entry becomes a
 * queued item. Workers take items from the shared queue and copy or move them, retrying failures.
 * A status field guarded by the task's monitor lets pause, resume and cancel stop both sides.
 * Remaining steps and queued items are kept, so a new run continues from where the last one
 * stopped.
 */
package com.pelvabex.sugarsync.cache;

import app.net.session.NoOpResultListener;
import app.net.session.UserAccount;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import app.config.AppSession;
import app.datastore.model.DatastoreObject;
import app.datastore.model.Folder;
import app.datastore.model.ObjectFactory;
import app.datastore.model.RootFolder;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.ResponseCodes;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FolderCopyTask implements Runnable
{
  private static final int NR_WORKERS = 10;

  /**
   * Run state: 0 running, 1 pause requested, 2 stopped after a pause, 3 resume requested before
   * the stop finished, 4 cancelled, 5 done.
   */
  private int status;
  private FolderCopyCallback.CopyTaskInfo taskInfo;
  private ServiceRegistry service;
  private int copiedCount;
  private int failedCount;
  private ArrayList<CopyStep> steps;
  private LinkedBlockingQueue<CopyItem> queue;
  private boolean success;
  private CountDownLatch workersLatch;
  private boolean producerDone;
  /**
   * Progress throttle state for updateCounters: 0 idle, 1 notified with no update since, 2 updates
   * waiting for the next tick.
   */
  private int notifyState;
  private Runnable progressTicker = null;
  private Listener listener;

  public FolderCopyTask(ServiceRegistry service, FolderCopyCallback.CopyTaskInfo taskInfo)
  {
    this.service = service;
    this.taskInfo = taskInfo;
    this.steps = new ArrayList<>();
    this.queue = new LinkedBlockingQueue<>();
    this.status = 0;

    // Without an archive path, a new collection is created first (type 1) and the destination is
    // then listed and copied into it. With one, the archive's top items are moved under the user's
    // root (type 6), and the destination's files are then copied into the archive path (type 0).
    if (taskInfo.archivePath == null) {
      CopyStep step = new CopyStep();
      step.type = 1;
      step.name = taskInfo.archiveName;
      step.folderId = taskInfo.destPath;
      steps.add(step);
    }
    else {
      CopyStep step2 = new CopyStep();
      step2.type = 6;
      step2.folderId = taskInfo.archivePath;
      step2.parentId = ObjectFactory.getRootPath(AppSession.getUserId());
      steps.add(step2);

      CopyStep step = new CopyStep();
      step.type = 0;
      step.folderId = taskInfo.destPath;
      step.parentId = taskInfo.archivePath;
      steps.add(step);
    }

    service.logger.info("Start copy " + taskInfo.destPath + " folder to folder:" + taskInfo.archivePath);

    // Start background thread
    new Thread(this).start();
  }

  /**
   * Creates the folder for a type 1 or 2 step and waits up to 30 seconds for the save result. Type
   * 2 makes a child folder under parentId; type 1 makes a new root collection. Once saved,
   * parentId becomes the new folder's path, so the step's later listing copies into it. retry then
   * turns the step into a listing step (type 0). Any error aborts the step (type 5), and retry
   * leaves an aborted step unchanged.
   */
  private void createFolder(final CopyStep step)
  {
    UserAccount account = AppSession.getInstance().getService();
    DatastoreObject fr = null;
    try {
      if (step.type == 2) {
        Folder folder = new Folder();
        folder.addFolder(step.name, step.parentId, account.getVolumeId(), account.nextFileCounter());
        fr = folder;
      }
      else {
        RootFolder rt = new RootFolder();
        rt.initCollection(step.name, account.getUserId(), account.getVolumeId(), account.nextFileCounter());
        fr = rt;
      }
    } catch (RecordException ex) {
      service.logger.error("Fail to create folder object:", ex);
      step.abort();
      fr = null;
    }
    if (fr != null) {
      final CountDownLatch latch = new CountDownLatch(1);
      account.handleMessage(fr, new NoOpResultListener()
      {
        @Override
        public void onObjectSaved(Record record)
        {
          DatastoreObject reader = new DatastoreObject(record);
          try {
            StringValue pathValue = reader.getPath();
            step.parentId = pathValue != null ? pathValue.toString() : null;
            // The root collection's path is written into the task info and saved through
            // connectionService, so a task rebuilt from that info takes the constructor's archive
            // branch.
            if (step.type == 1 && step.parentId != null) {
              taskInfo.archivePath = step.parentId;
              service.connectionService.saveTasks();
            }
            if (step.parentId == null) {
              step.abort();
            }
          }
          catch (RecordException ex) {
            service.logger.error("Fail to get record object path:", ex);
            step.abort();
          }

          latch.countDown();
        }

        @Override
        public void onFailure(long code)
        {
          service.logger.warn("Fail to save record object, error = " + code);
          step.abort();

          latch.countDown();
        }
      });
      try {
        // On timeout the step keeps its create type and retry is skipped, so the run loop calls
        // createFolder for it again.
        if (!latch.await(30, TimeUnit.SECONDS)) {
          service.logger.warn("Timeout error during creating of the folder");
          return;
        }
      }
      catch (InterruptedException ex) {
        service.logger.error("", ex);
        step.abort();
      }
    }

    step.retry();
  }

  /**
   * Lists a source folder, starting from the step's stored result and storing the returned value.
   * For type 6, subfolders and files are queued as moves (kinds 2 and 1). Otherwise files are
   * queued as copies (kind 0) and counted, and each subfolder becomes a new type 2 step that
   * creates a matching folder under parentId. A returned -1 marks the step done (type 4); any
   * other value leaves the step for another pass.
   */
  private void listFolder(final CopyStep step)
  {
    step.result = ResponseCodes.parseContents(step.folderId, new ResponseCodes.ContentsHandler() {
      @Override
      protected void onCollection()
      {
        if (step.type == 6) {
          CopyItem item = new CopyItem();
          item.sourceId = getDisplayName();
          item.path = getRef();
          item.destParentId = step.parentId;
          item.kind = 2;
          queue.offer(item);
        }
        else {
          CopyStep folderStep = new CopyStep();
          folderStep.type = 2;
          folderStep.folderId = getRef();
          folderStep.name = getDisplayName();
          folderStep.parentId = step.parentId;
          steps.add(folderStep);
        }
      }

      @Override
      protected void onFile()
      {
        // Only files present on the server are queued or counted.
        if (isPresentOnServer()) {
          CopyItem item = new CopyItem();
          item.sourceId = getDisplayName();
          item.path = getRef();
          item.destParentId = step.parentId;
          if (step.type != 6) {
            updateCounters(true, false);
          }
          else
            item.kind = 1;
          queue.offer(item);
        }
      }

      @Override
      protected void onError(int error)
      {
        service.logger.warn("Fail to get folder content, error = " + error);
        // Errors abort the task only while it is running, and error -4 never aborts.
        if (status == 0 && error != -4) {
          step.abort();
        }
      }
    }
    , step.result);
    if (step.result == -1)
      step.retry();
  }

  /**
   * Counts a result and limits listener updates to about one per second. From idle, it notifies at
   * once and schedules a ticker; later calls only set state 2. Each tick notifies again and
   * reschedules when the state is 2, or goes idle when nothing arrived. Example: 40 calls within
   * 300 ms give one notify at once and one at the first tick, and the second tick returns to idle.
   */
  private synchronized void updateCounters(boolean copied, boolean failed)
  {
    if (copied) copiedCount++;
    if (failed) failedCount++;
    if (notifyState == 0) {
      notifyState = 1;
      AndroidApp.runOnMainThread(new Runnable() {
        @Override
        public void run()
        {
          notifyProgress();
        }
      });

      progressTicker = new Runnable() {
        @Override
        public void run()
        {
          switch (notifyState) {
          case 1:
            notifyState = 0;
            break;

          default:
            notifyState = 1;
            notifyProgress();
            AndroidApp.postDelayedOnMainThread(progressTicker, 1000);
            break;
          }
        }
      };
      AndroidApp.postDelayedOnMainThread(progressTicker, 1000);
    }
    else {
      notifyState = 2;
    }
  }

  /**
   * copiedCount grows as files are found while listing, and failedCount as copy items end. So the
   * listener receives ended items first and found files second.
   */
  private void notifyProgress()
  {
    if (listener != null)
      listener.onProgress(failedCount, copiedCount);
  }

  /**
   * Producer and workers stop at their next status check. run then reports completion only if no
   * steps or queued items remain.
   */
  public synchronized void cancel()
  {
    status = 4;
  }

  public FolderCopyCallback.CopyTaskInfo getTaskInfo()
  {
    return taskInfo;
  }

  /**
   * Each run, including a restart after a pause, makes a fresh latch and ten new workers but keeps
   * the steps and queued items. The loop handles step 0 until retry marks it type 4, which removes
   * it; type 2 steps appended by listings are handled in order.
   */
  @Override
  public void run()
  {
    success = true;
    producerDone = false;
    workersLatch = new CountDownLatch(NR_WORKERS);
    for (int i = 0; i < NR_WORKERS; i++) {
      new CopyWorker().start();
    }
    while (steps.size() > 0) {
      CopyStep step = steps.get(0);
      switch (step.type) {
      case 0:
        listFolder(step);
        break;

      case 1:
      case 2:
        createFolder(step);
        break;

      case 4:
        steps.remove(0);
        break;

      case 6:
        listFolder(step);
        break;
      }
      // An aborted step ends the producer and marks the whole task as failed.
      if (step.type == 5) {
        success = false;
        break;
      }
      synchronized (this) {
        if (status != 0)
          break;
      }
    }
    // While this is false, workers keep polling even when the queue is empty.
    producerDone = true;
    try {
      workersLatch.await();
    }
    catch (InterruptedException ex) {
      // Ignored
    }
    boolean finished = false;
    synchronized (this) {
      // The task is finished if the loop ran to its end, a step failed, or nothing is left;
      // otherwise the run stopped for a pause or a cancel.
      if (status == 0 || !success || steps.size() == 0 && queue.size() == 0)
        finished = true;
    }
    if (finished) {
      if (listener != null) {
        AndroidApp.runOnMainThread(new Runnable() {
          @Override
          public void run()
          {
            listener.onTaskFinished(success);
          }
        });
      }
      synchronized (this) {
        status = 5;
      }
    }
    else {
      // A pause request becomes stopped (2) so that resume can restart it. A resume that arrived
      // during the stop restarts the task here at once.
      synchronized (this) {
        if (status == 1) {
          status = 2;
        }
        else if (status == 3) {
          status = 0;
          new Thread(this).start();
        }
      }
    }
  }

  public synchronized void pause()
  {
    // Only a running task can be paused; run sees status 1 and stops both the producer and the
    // workers.
    if (status == 0) {
      status = 1;
    }
  }

  public synchronized void resume()
  {
    // While a pause is still stopping, this sets 3 so run restarts itself; once stopped, it starts
    // a new run here.
    if (status == 1) {
      status = 3;
    }
    else if (status == 2) {
      status = 0;
      new Thread(this).start();
    }
  }

  public void setListener(Listener listener)
  {
    this.listener = listener;
  }

  /**
   * One queued operation: kind 0 copies a file, 1 moves a file, 2 moves a folder. attempts counts
   * failed tries made while running.
   */
  private static class CopyItem
  {
    private String sourceId;
    private String path;
    private String destParentId;
    private int kind;
    private int attempts;
  }

  /**
   * Step types: 0 lists and copies, 1 creates the root collection, 2 creates a subfolder, 4 done,
   * 5 aborted, 6 lists and moves. result holds the listing value between passes.
   */
  private static class CopyStep
  {
    private int type;
    private String folderId;
    private String name;
    private String parentId;
    private int result;

    /**
     * Create types become listing (0), listing types become done (4), and done or aborted steps
     * stay as they are.
     */
    private void retry()
    {
      switch (type) {
      case 1:
      case 2:
        type = 0;
        break;

      case 4:
      case 5:
        break;

      case 0:
      case 6:
        type = 4;
        break;
      }
    }

    private void abort()
    {
      type = 5;
    }
  }

  public interface Listener
  {
    void onTaskFinished(boolean success);
    void onProgress(int copied_count, int all_count);
  }

  /**
   * Polls the shared queue with a 100 ms timeout until the producer is done and the queue is
   * empty, or until status leaves 0.
   */
  private class CopyWorker extends Thread
  {
    @Override
    public void run()
    {
      while (queue.size() > 0 || !producerDone) {
        CopyItem item = null;
        try {
          item = queue.poll(100, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex) {
          // Ignored
        }
        if (item != null) {
          String errMsg = null;
          if (item.kind == 0) {
            errMsg = ResponseCodes.copyFile(item.sourceId, item.path, item.destParentId);
          }
          else {
            errMsg = ResponseCodes.moveItem(item.sourceId, item.path, item.kind == 2, item.destParentId);
          }
          if (errMsg != null) {
          	// A busy reply waits one second before the item is queued again; other errors are
          	// logged.
          	if (errMsg.equals("error_busy")) {
          	  try {
          	    Thread.sleep(1000);
          	  }
          	  catch (InterruptedException ex) { }
          	}
          	else {
              service.logger.info("Error while copy file in copy folder");
          	}
            // Attempts count only while running, so failures during a pause or cancel don't use up
            // tries. At five attempts the item is dropped and counted.
            if (status == 0)
              item.attempts += 1;
            if (item.attempts < 5) {
              queue.offer(item);
            }
            else {
              service.logger.error("Some files missed while copy file:" + item.path);
              updateCounters(false, item.kind == 0);
            }
          }
          else {
            updateCounters(false, item.kind == 0);
          }
        }
        synchronized (this) {
          if (status != 0)
            break;
        }
      }
      // This is always reached, so run's await returns once all ten workers have exited.
      workersLatch.countDown();
    }
  }
}
