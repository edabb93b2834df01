package com.pelvabex.sugarsync.cache;

import app.config.records.ChangeEvent;

import java.util.Vector;

/**
 * The account's workspaces by path, the workspaces an item belongs to, and the briefcase and mobile photos folders.
 */
public interface FolderSource
{
  ChangeEvent getBriefcase();
  ChangeEvent getMobilePhotos();
  ChangeEvent getWorkspace(String id);
  Vector<String> getWorkspaceIds(ChangeEvent event);
}
