/*
 * Runs queued folder copy tasks one at a time, saves the queue so it survives restarts, and keeps
 * a progress notification and a copy service in step with the running task. Local broadcasts drive
 * it: connecting reloads the saved queue and starts work, logout cancels, and network changes
 * pause or resume the current task. The head of pendingTasks is the task being run. It is removed
 * only when FolderCopyTask reports completion, and then the next one starts.
 */
package com.pelvabex.sugarsync.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.service.ServiceLauncher;

import java.text.MessageFormat;
import java.util.ArrayList;

public class FolderCopyReceiver extends BroadcastReceiver implements FolderCopyCallback, FolderCopyTask.Listener
{
  private ServiceRegistry service;
  /**
   * Element 0 is the task being run, or the next to run; it stays in the list until the task
   * finishes.
   */
  private ArrayList<CopyTaskInfo> pendingTasks;
  private FolderCopyTask copyTask;
  private int copiedCount;
  private int totalCount;

  public FolderCopyReceiver(ServiceRegistry service)
  {
    this.service = service;
    pendingTasks = new ArrayList<>();

    service.localBroadcast.registerReceiver(this,
        new IntentFilter("SugarSyncService.connected"));
    service.localBroadcast.registerReceiver(this,
        new IntentFilter("SugarSyncService.logout"));
    service.localBroadcast.registerReceiver(this,
        new IntentFilter("NetworkStateChangeReceiver_networkChange"));
  }

  /**
   * Works only with a network connection. It resumes an existing task and returns false, or starts
   * the list head and returns true. False means nothing new started, and enqueue then shows the
   * queued toast.
   */
  private boolean tryStartNext()
  {
    AndroidApp app = AndroidApp.getInstance();
    if (app.isNetworkConnected()) {
      if (copyTask != null) {
        copyTask.resume();
      }
      else if (pendingTasks.size() > 0) {
        startTask();
        return true;
      }
    }
    return false;
  }

  /**
   * Clears only the in-memory list; the saved list is not rewritten here.
   */
  private void cancelCurrent()
  {
    if (copyTask != null) {
      copyTask.cancel();
      copyTask = null;
      setCopyServiceRunning(false);
    }
    pendingTasks.clear();
  }

  /**
   * On success the final notice names the source folder; on failure the texts are null. This must
   * run before copyTask is cleared because it reads the task info.
   */
  private void finishTask(boolean success)
  {
    if (success) {
      String message = AndroidApp.getFormattedString(R.string.ProtectRestore_finish, copyTask.getTaskInfo().sourceName);
      service.getSession().showSharedFolderProgress(true, AndroidApp.getString(R.string.app_name), message);
    }
    else {
      service.getSession().showSharedFolderProgress(true, null, null);
    }

    setCopyServiceRunning(false);
    copyTask = null;
  }

  private void loadTasks()
  {
    // Raw cast of whatever was saved under this key; when nothing was saved the list starts empty.
    pendingTasks = (ArrayList)AndroidApp.getInstance().readSerialized("folder_copy_tasks");
    if (pendingTasks == null)
      pendingTasks = new ArrayList<>();
  }

  private void updateNotification()
  {
    if (copyTask != null) {
      String rootNote = null;
      CopyTaskInfo taskInfo = copyTask.getTaskInfo();
      if (taskInfo.isRoot) {
        rootNote = AndroidApp.getFormattedString(R.string.ProtectRestore_restoring, taskInfo.sourceName);
      }
      // The plural form is picked by totalCount. For example, 3 copied of 10 formats the caption
      // with 3 and 10. Root tasks also add a restoring note naming the source folder.
      String format = AndroidApp.getContext().getResources().getQuantityString(
          R.plurals.Protect_fileCopy, totalCount);
      String caption = MessageFormat.format(format, copiedCount, totalCount);
      service.getSession().showSharedFolderProgress(false, rootNote, caption);
    }
  }

  private void startTask()
  {
    copiedCount = 0;
    // Total starts at 1, so the first caption shows 0 of 1 before any progress arrives.
    totalCount = 1;
    CopyTaskInfo ti = pendingTasks.get(0);
    copyTask = new FolderCopyTask(service, ti);
    copyTask.setListener(this);
    setCopyServiceRunning(true);
    updateNotification();
  }

  private void setCopyServiceRunning(boolean on)
  {
    if (on) {
      // Starting sends this action as a service intent; stopping forwards the same action string
      // through ServiceLauncher.
      ServiceLauncher.startServiceIntent(null, new Intent("com.sugarsync.sugarsync.service.SUGARSYNC_START_COPY_FOLDER"));
    }
    else {
      ServiceLauncher.forwardMessage("com.sugarsync.sugarsync.service.SUGARSYNC_START_COPY_FOLDER");
    }
  }

  private void reloadTasks()
  {
    loadTasks();
    tryStartNext();
  }

  // FolderCopyCallback +++

  @Override
  public void enqueue(CopyTaskInfo taskInfo)
  {
    pendingTasks.add(taskInfo);
    saveTasks();
    // The task is saved before any start, so it is persisted even when it begins at once. It is
    // also saved while another task runs or there is no network.
    if (!tryStartNext()) {
      String message = AndroidApp.getFormattedString(R.string.ProtectRestore_folderQueued, taskInfo.sourceName);
      Toast.makeText(AndroidApp.getContext(), message, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void saveTasks()
  {
    AndroidApp.getInstance().writeSerialized("folder_copy_tasks", pendingTasks);
  }

  // FolderCopyCallback ---
  // FolderCopyTask.Listener +++

  @Override
  public void onTaskFinished(boolean success)
  {
    // Both counts are made equal for the final state. The finished head is removed and the list
    // saved before the next start, so a reload does not run it again.
    copiedCount = totalCount;
    finishTask(success);
    if (pendingTasks.size() > 0) {
      pendingTasks.remove(0);
      saveTasks();
      tryStartNext();
    }
    if (!success) {
      service.logger.error("Fail to copy folder task");
    }
  }

  @Override
  public void onProgress(int copied_count, int all_count)
  {
    copiedCount = copied_count;
    totalCount = all_count;
    updateNotification();
  }

  // FolderCopyTask.Listener ---
  // BroadcastReceiver +++

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // A null action becomes an empty string, which matches no case.
    switch (action != null ? action : "") {
    case "SugarSyncService.connected":
      reloadTasks();
      break;

    case "SugarSyncService.logout":
      cancelCurrent();
      break;

    case "NetworkStateChangeReceiver_networkChange":
      // Only a running task reacts here; a network change alone does not start a pending task.
      if (copyTask != null) {
        AndroidApp app = AndroidApp.getInstance();
        if (app.isNetworkConnected()) {
          copyTask.resume();
        }
        else {
          copyTask.pause();
        }
      }
      break;
    }
  }

  // BroadcastReceiver ------
}
