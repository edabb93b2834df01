/*
 * Wraps received share information, marked with SPECIAL_FLAG, whose folder details are filled in
 * later. setFolderName supplies the folder's name and record, setValid marks it valid, and
 * isInfoComplete is true only after both calls. Those three methods synchronize on the instance.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.app.android.DBManager;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.ReceivedShareInfoRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

public class BBShareRequest extends BBRecord
{
  private DatastoreObjectRecord folderRecord;
  private boolean valid;
  
  public BBShareRequest(Record info)
  {
    super(info);
    // Replaces the wrapper chosen by the base constructor and clears the name, so getFolderName
    // returns null until setFolderName runs.
    wRecord = new ReceivedShareInfoRecord(rec);
    displayName = null;
    flags |= SPECIAL_FLAG;
  }
  
  public ReceivedShareInfoRecord getReceiveShareInfo()
  {
    return (ReceivedShareInfoRecord) wRecord;
  }
  
  public String getFolderName()
  {
    return displayName;
  }
  
  public synchronized void setFolderName(BBRecord folderRecordWrapper)
  {
    displayName = folderRecordWrapper.toString();
    folderRecord = folderRecordWrapper.getDatastoreObject();
  }
  
  public synchronized void setValid()
  {
    valid = true;
  }
  
  public synchronized boolean isInfoComplete()
  {
    return (displayName != null) && valid;
  }
  
  public DatastoreObjectRecord getFolderRecord()
  {
    return folderRecord;
  }
  
  public String getFolderPath()
  {
    String path = null;
    try
    {
      // Returns null when reading fails.
      path = getReceiveShareInfo().getFolderPath();
    } catch (RecordException e)
    {
      Logger.getInstance().error("BBShareRequest exception:", e);
    }
    
    return path;
  }
  
  /**
   * The contact who shared the folder: the owner of the folder path "/sc/<userid>/...".
   */
  public String getContactRepresentation()
  {
    String path = getFolderPath();
    if (path == null || !path.startsWith("/sc/"))
    {
      return null;
    }
    // Takes the segment after "/sc/": "/sc/42/Docs" and "/sc/42" both give "42".
    int end = path.indexOf('/', 4);
    return DBManager.getInstance().getUnknownContactName(end == -1 ? path.substring(4) : path.substring(4, end));
  }
  
}
