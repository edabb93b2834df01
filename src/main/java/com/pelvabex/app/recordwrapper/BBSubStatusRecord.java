/*
 * Caches a subscription status record's status code, trial days left and two dialog-dismissed
 * flags when it is constructed. The setters update the cache first and then the wrapped record,
 * and getters read only the cache.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.datastore.recordwrapper.SubStatusRecord;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

public class BBSubStatusRecord extends BBRecord
{
  private int state;
  private long daysLeft;
  // Flags whether the Trial Ending dialog has been dismissed.
  private boolean trialEndingDialogDismissed;
  // Flags whether the Subscription Ending dialog has been dismissed.
  private boolean subEndingDialogDismissed;
  
  public BBSubStatusRecord(Record rec)
  {
    super(rec);
    state = 0;
    // Defaults if reading fails are state 0 and daysLeft -1. Reads run in order, so values read
    // before a failure are kept.
    daysLeft = -1;
    subEndingDialogDismissed = false;
    trialEndingDialogDismissed = false;
    try
    {
      state = getSubStatusObject().getStatus().intValue();
      daysLeft = getSubStatusObject().getTrialDaysLeft();
      trialEndingDialogDismissed = getSubStatusObject().isTrialEndingDialogDismissed();
      subEndingDialogDismissed = getSubStatusObject().isSubEndingDialogDismissed();
    } catch (RecordException e)
    {
      e.printStackTrace();
    }
 
  }
  
  public final SubStatusRecord getSubStatusObject()
  {
    return (SubStatusRecord) wRecord;
  }

  public boolean getTrialEndingDialogDismissed()
  {
    return trialEndingDialogDismissed;
  }

  /**
   * A failure writing the record is ignored, leaving cache and record out of step; nothing here
   * sends the change to a session.
   */
  public void setTrialEndingDialogDismissed(boolean trialEndingDialogDismissed)
  {
    // Update local cache first
    this.trialEndingDialogDismissed = trialEndingDialogDismissed;
 
    // Update the DS item
    try
    {
      ((SubStatusRecord) wRecord).setTrialEndingDialogDismissed(new Boolean(trialEndingDialogDismissed));
    } catch (RecordException e)
    {
    }
  }

  public boolean getSubEndingDialogDismissed()
  {
    return subEndingDialogDismissed;
  }

  /**
   * Same as setTrialEndingDialogDismissed, for the subscription-ending flag.
   */
  public void setSubEndingDialogDismissed(boolean subEndingDialogDismissed)
  {
    // Update local cache first
    this.subEndingDialogDismissed = subEndingDialogDismissed;
 
    // Update the DS item
    try
    {
      ((SubStatusRecord) wRecord).setSubEndingDialogDismissed(new Boolean(subEndingDialogDismissed));
    } catch (RecordException e)
    {
    }
  }

  
  public int getState()
  {
    return state;
  }
  
  public long getDaysLeft()
  {
    return daysLeft;
  }
}
