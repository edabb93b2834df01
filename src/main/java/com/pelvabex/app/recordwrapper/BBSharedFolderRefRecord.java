/*
 * Wraps a shared-folder reference. The referenced folder's dsid is read once, in the constructor,
 * while mapped workspace paths are read from the record on every call. Failures are logged and
 * yield null.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.datastore.recordwrapper.SharedFolderRefRecord;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.single.Single;

import java.util.ArrayList;

public class BBSharedFolderRefRecord extends BBRecord
{
  private String sharedFolderDsid;
  
  public BBSharedFolderRefRecord(Record info)
  {
    super(info);
    
    // Swaps in a SharedFolderRefRecord and clears the display name, so toString returns null.
    wRecord = new SharedFolderRefRecord(info);
    displayName = null;
    
    try
    {
      sharedFolderDsid = getSharedFolderRef().getSharedFolderDsid();
    }
    catch (RecordException e)
    {
      Single.getSingleForCurrentContext().logger.error("Fail to parse shared folder ref metadata", e);
      sharedFolderDsid = null;
    }
    
  }
  
  public SharedFolderRefRecord getSharedFolderRef()
  {
    return (SharedFolderRefRecord) wRecord;
  }
  
  public String getSharedFolderDsid()
  {
    return sharedFolderDsid;
  }
  
  public ArrayList<String> getMappedWorkspacePaths()
  {
    ArrayList<String> mappedWorkspacePaths = null;
    try
    {
      mappedWorkspacePaths = getSharedFolderRef().getMappedWorkspacePaths();
    }
    catch (RecordException e)
    {
      Single.getSingleForCurrentContext().logger.error("Fail to parse mapped workspaces", e);
    }
    
    return mappedWorkspacePaths;
  }

}
