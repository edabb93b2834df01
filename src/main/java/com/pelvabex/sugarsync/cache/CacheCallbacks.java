/*
 * Registers folder-list event listeners and tells whether a folder id is shared.
 */
package com.pelvabex.sugarsync.cache;

import app.folderlist.EventListener;

public interface CacheCallbacks
{
  void addListener(EventListener listener);
  void removeListener(EventListener listener);
  boolean isFolderShared(String id);
}
