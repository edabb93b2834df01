/*
 * Reads a share-list element's recipient and sharer emails and ids and the shared folder's path
 * once, in the constructor, and serves them from fields. A parse failure is logged, and fields not
 * yet read keep their defaults.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.ShareListElementRecord;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.sugarsync.single.Single;

public class BBShareListElemRecord extends BBRecord
{
  private String recipientEmail;
  private long recipientID;
  private String sharerEmail;
  private long sharerID;
  private String folderPath;
 
  
  public BBShareListElemRecord(Record rec)
  {
    super(rec);
    
    try
    {
      recipientEmail = getShareListElement().getRecipientEmail();
      UnsignedLong id = getShareListElement().getRecipientId();
      // A missing id is stored as 0.
      recipientID = (id == null) ? 0 : id.longValue();
      
      sharerEmail = getShareListElement().getSharerEmail();
      id = getShareListElement().getSharerId();
      sharerID = (id == null) ? 0 : id.longValue();
      
      // folderPath stays null when there is no membership named "share_list_sharefolder_perms" or
      // it has no path.
      RefVectorMembershipRecord vmRec = getShareListElement().getRfmWithName(
          "share_list_sharefolder_perms", false);
      if (vmRec != null)
      {
        Path p = vmRec.getVMPath();
        folderPath = (p == null) ? null : p.toString();
      }
    } catch (RecordException e)
    {
      Single.getSingleForCurrentContext().logger.error("Fail to parse additional fields for share list element record", e);
    }    
  }
  
  public ShareListElementRecord getShareListElement()
  {
    // The cast assumes the base constructor produced a ShareListElementRecord.
    return (ShareListElementRecord) wRecord;
  }
  
  public String getRecipientEmail()
  {
    return recipientEmail;
  }

  public long getRecipientID()
  {
    return recipientID;
  }
  
  public String getSharerEmail()
  {
    return sharerEmail;
  }
  
  public long getSharerID()
  {
    return sharerID;
  }
  
  public String getFolderPath()
  {
    return folderPath;
  }
  
  @Override
  public void setName(String newName)
  {
    // Only the cached display name changes; the backing record is not touched.
    displayName = newName;
  }
  

}
