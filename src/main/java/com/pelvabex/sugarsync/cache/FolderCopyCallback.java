/*
 * Queues folder copy jobs and saves the queue. CopyTaskInfo is the serializable job description
 * that FolderCopyReceiver stores in its persisted list and FolderCopyTask reads to choose its
 * steps.
 */
package com.pelvabex.sugarsync.cache;

import app.config.records.FolderItem;
import app.datastore.model.ArchiveInfo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public interface FolderCopyCallback
{
  void enqueue(CopyTaskInfo taskInfo);
  void saveTasks();

  public static class CopyTaskInfo implements Serializable
  {
    public String sourceName;
    public String archiveName;
    public String archivePath;
    public String destPath;
    public boolean isRoot;

    /**
     * Builds the job for a copy or a restore. isRoot is set true in both branches. With root, the
     * job gets a new archive name made from the source name, "_" and the current time (US month
     * abbreviation, day, time with underscores, year); archivePath stays null. Otherwise the
     * archive is looked up by the source folder's path and its source folder id becomes
     * archivePath. If no archive or id is found this returns null, so callers must check for it.
     */
    public static CopyTaskInfo create(FolderItem sourceFolder, FolderItem destFolder, boolean root)
    {
      CopyTaskInfo ti = new CopyTaskInfo();
      ti.isRoot = true;
      ti.sourceName = sourceFolder.toString();
      if (root) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH_mm_ss yyyy", Locale.US);
        ti.archiveName = sourceFolder.toString() + "_" + sdf.format(new Date());
        ti.destPath = destFolder.getPath();
      }
      else {
        ServiceRegistry service = ServiceRegistry.getInstance();
        // Found by the archive's folder; replacing restores into the protected folder itself.
        ArchiveInfo archInfo = service.transport.findArchiveByName(sourceFolder.getPath());
        if (archInfo != null && archInfo.getSourceFolderDsId() != null) {
          ti.archivePath = archInfo.getSourceFolderDsId();
          ti.destPath = destFolder.getPath();
        }
        else {
          service.logger.error("Fail to find correct archive info");
          ti = null;
        }
      }
      return ti;
    }
  }
}
