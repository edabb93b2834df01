package com.pelvabex.sugarsync.cache;

/**
 * Reports a task's state and formats its status text.
 */
public interface StatusProvider
{
  boolean isPaused();
  boolean isDone();
  boolean isActive();
  String formatStatus(long c, String[] d);
}
