package com.pelvabex.sugarsync.cache;

import app.config.records.SharedFolderRefRecord;

import java.util.ArrayList;

/**
 * Lists the shared folder references that point at a folder id.
 */
public interface ItemLister
{
  ArrayList<SharedFolderRefRecord> getSyncMappings(String id);
}
