package com.pelvabex.sugarsync.cache;

import app.datastore.model.UserAccount;

/**
 * The account's subscription state: quota, grace period, reconnect lock and account listeners.
 */
public interface FolderSession
{
  UserAccount getAccount();
  void restoreStatus();
  void showPendingStatus();
  void lockReconnect();
  void unlockReconnect();
  boolean checkQuota();
  boolean checkGracePeriod(boolean interactive);
  boolean isOverQuota(Runnable onOverQuotaRemoved);
  void addAccountListener(Runnable run);
  void removeAccountListener(Runnable run);
}
