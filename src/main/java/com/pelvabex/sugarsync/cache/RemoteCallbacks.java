package com.pelvabex.sugarsync.cache;

import app.config.records.ChangeEvent;
import app.net.client.model.Item;
import app.datastore.model.ArchiveInfo;

import java.util.ArrayList;

/**
 * Asynchronous remote queries: each call gives its results through the callback passed with it.
 */
public interface RemoteCallbacks
{
  void listItems(String path, ItemsCallback callback);
  void findNames(String path, NamesCallback callback);
  void listNames(String path, NamesCallback callback);
  void listChildren(String path, ItemsCallback callback);
  void rename(String path, String name);
  void subscribe(String path, EventCallback callback);
  void unsubscribe(String path, EventCallback callback);
  void listEvents(String id, EventCallback callback);
  void observe(String path, ChangeCallback callback);
  void watch(String path, ChangeCallback callback);
  void fetch(String path, EventCallback callback);

  public interface BaseCallback { }
  public interface EventCallback extends BaseCallback
  {
    void onEvent(ChangeEvent event);
  }
  public interface ItemsCallback extends BaseCallback
  {
    void onItems(ArrayList<Item> items);
  }
  public interface NamesCallback extends BaseCallback
  {
    /**
     * more tells whether further batches of names will follow.
     */
    void onNames(ArrayList<String> names, boolean more);
  }
  public interface ChangeCallback extends BaseCallback
  {
    /**
     * Gives the change together with its archive info.
     */
    void onChange(ChangeEvent event, ArchiveInfo info);
  }
}
