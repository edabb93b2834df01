/*
 * Receives user-facing notices: upload, sync and export progress and results, new photos,
 * shared-folder copy progress, two-factor prompts and account subscription status.
 * FolderCopyReceiver calls showSharedFolderProgress with false and its captions while copying, and
 * with true at the end, passing null texts when the copy failed.
 */
package com.pelvabex.sugarsync.cache;

import app.config.records.ShareRecord;
import app.config.records.SubscriptionInfo;

import java.util.ArrayList;

public interface ProgressListener
{
  void showUploadProgress(boolean progress, int processed, int errors, int skipped);
  void showSyncProgress(int depth, int elements);
  void showUploadResults(boolean start, int startIndex, ArrayList<String> changed, ArrayList<String> removed);
  void setSyncState(int index);
  void showSyncResults(boolean start, ArrayList<String> changed, ArrayList<String> removed);
  void cancelProgressNotifications();
  void showSyncInProgress();
  void cancelAccountStatus();
  void showPlaying(String a);
  void setEnabled(boolean a);
  void showSyncComplete(boolean a);
  void showSyncRequest(boolean a);
  void showExportUpload(boolean a, boolean b);
  void showSharedFolderProgress(boolean a, String b, String c);
  void showTwoFactorExpired();
  void showNewPhotosFound(boolean errors, int processed, int skipped);
  void showTwoFactorRequest(String a);
  void showExportProgress(boolean start, int startIndex, int nrElements);
  void onAccountStatusChanged(int start, SubscriptionInfo subscription);
  void showNewSharedFolder(ShareRecord info);
  void refresh();
}
