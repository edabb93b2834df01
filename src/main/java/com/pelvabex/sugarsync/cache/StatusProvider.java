/*
 * Reports network connectivity state and formats a size with given strings.
 */
package com.pelvabex.sugarsync.cache;

public interface StatusProvider
{
  boolean isOnline();
  boolean isRoaming();
  boolean isOnWifi();
  String formatSize(long c, String[] d);
}
