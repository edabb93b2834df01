/*
 * Extends FileCache with file operations: change checks, URIs and open intents for names, a
 * pending path, entry validation with a FragmentManager, upload status and flags, and name-change
 * and record observers.
 */
package com.pelvabex.sugarsync.cache;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.pelvabex.net.storage.FileCache;
import com.pelvabex.sugarsync.handlers.HandlerFactory;

public interface FileActions extends FileCache
{
  void checkChanges(long a);
  Uri getUri(String name);
  void setPendingPath(String path);

  boolean validateEntry(String id, FragmentManager validator);
  int getUploadStatus(String id);
  void setUploaded(String name, boolean enable);
  void setListener(NameListener listener, boolean enable);
  void registerObserver(HandlerFactory.RecordListener observer, boolean remove);
  Intent buildOpenIntent(String name);

  public interface NameListener
  {
    void onNameChanged(String a, String b);
  }

  /**
   * Two causes of a file conflict: the group id differs, or the file metadata could not be
   * obtained.
   */
  public enum ConflictReason { FILE_HAS_NOT_SAME_GROUP_ID, GOT_NOT_FILE_METADATA }
}
