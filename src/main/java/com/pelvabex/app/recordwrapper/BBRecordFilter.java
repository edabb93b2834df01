package com.pelvabex.app.recordwrapper;

/**
 * 
 * 
 * Record filter
 *
 */
public interface BBRecordFilter
{
  /** 
   * Returns true if record passes the filter otherwise false
   * @param bbRecord record to check
   * @return true if record passes the filter otherwise false
   */
  boolean allowRecord(BBRecord bbRecord);
}
