package com.pelvabex.sugarsync.cache;

import app.net.objects.AccountInfo;

/**
 * Opens, syncs and closes a session, and posts work to it now or later.
 */
public interface FolderSession
{
  AccountInfo getAccount();
  void open();
  void close();
  void sync();
  void refresh();
  boolean isOpen();
  boolean setActive(boolean active);
  boolean submit(Runnable runnable);
  void postNow(Runnable run);
  void postLater(Runnable run);
}
