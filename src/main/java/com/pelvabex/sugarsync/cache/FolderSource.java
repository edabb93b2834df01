package com.pelvabex.sugarsync.cache;

import app.config.records.ChangeEvent;

import java.util.Vector;

/**
 * Finds folders by change event or id and lists their names.
 */
public interface FolderSource
{
  ChangeEvent getCurrent();
  ChangeEvent getRoot();
  ChangeEvent findFolder(String id);
  Vector<String> listNames(ChangeEvent event);
}
