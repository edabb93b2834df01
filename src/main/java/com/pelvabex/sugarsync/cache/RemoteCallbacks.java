/*
 * Registers and removes per-path listeners for remote changes to an item's metadata, a user's
 * metadata, its share list, its synced devices and its protected-folder archive info. It can also
 * remove a named share from a path. Each listener kind has a matching add and remove keyed by path
 * or id.
 */
package com.pelvabex.sugarsync.cache;

import app.config.records.ChangeEvent;
import app.config.records.ShareListRecord;
import app.datastore.model.ArchiveInfo;

import java.util.ArrayList;

public interface RemoteCallbacks
{
  void addShareListListener(String path, ShareListListener callback);
  void addSyncedDevicesListener(String path, SyncedDevicesListener callback);
  void removeSyncedDevicesListener(String path, SyncedDevicesListener callback);
  void removeShareListListener(String path, ShareListListener callback);
  void removeShare(String path, String name);
  void addMetadataListener(String path, MetadataListener callback);
  void removeMetadataListener(String path, MetadataListener callback);
  void addUserMetadataListener(String id, MetadataListener callback);
  void addProtectedListener(String path, ProtectedListener callback);
  void removeProtectedListener(String path, ProtectedListener callback);
  void removeUserMetadataListener(String path, MetadataListener callback);

  /**
   * Empty marker interface that all four listener interfaces extend, giving them one common type.
   */
  public interface ObjectListener { }
  public interface MetadataListener extends ObjectListener
  {
    void onChanged(ChangeEvent event);
  }
  public interface ShareListListener extends ObjectListener
  {
    void onSharesChanged(ArrayList<ShareListRecord> items);
  }
  public interface SyncedDevicesListener extends ObjectListener
  {
    void onWorkspacesUpdated(ArrayList<String> names, boolean more);
  }
  public interface ProtectedListener extends ObjectListener
  {
    void onFolderChanged(ChangeEvent event, ArchiveInfo info);
  }
}
