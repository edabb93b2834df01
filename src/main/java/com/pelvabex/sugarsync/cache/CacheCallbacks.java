package com.pelvabex.sugarsync.cache;

import app.net.client.events.EventListener;

/**
 * Registers event listeners and checks whether an id is cached.
 */
public interface CacheCallbacks
{
  void register(EventListener listener);
  void unregister(EventListener listener);
  boolean contains(String id);
}
