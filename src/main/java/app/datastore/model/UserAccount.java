/*
 * Wraps a subscription status record: trial and subscription dismissal flags, trial days left, a
 * status enum, the expired-credentials time and a verified flag.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

/** A table object representing an ScSubscriptionStatus object*/
public class UserAccount extends DatastoreObject
{
	
	public UserAccount(Record record)
	{
		super(record);
	}
	
	@Override
	public DatastoreObject wrap(Record record)
	{
		return new UserAccount(record);
	}

	@Override
	protected String getKindName()
	{
		return "ScSubscriptionStatus.ScDatastoreObject";
	}
	
	public final boolean isTrialEndingDismissed()
	{
		// The stored Boolean is unboxed, so this field must be set; a missing one raises
		// NullPointerException.
		return this.getBoolean("trial_ending_dismissed");
	}
	
	public final void setTrialEndingDismissed(Boolean value)
	{
		setBoolean("trial_ending_dismissed",value);
	}
	
	public final boolean isSubEndingDismissed()
	{
		return this.getBoolean("sub_ending_dismissed");
	}
	
	public final void setSubEndingDismissed(Boolean value)
	{
		setBoolean("sub_ending_dismissed",value);
	}
	
	public final Long getTrialDaysLeft()
	{
		return this.getLong("trial_days_left");
	}
	
	public final LongValue getStatus()
	{
		return getEnum("status");
	}
	

	/**
	 * Returns the expired credentials time if present.  If none,
	 * returns Long.MIN_VALUE.
	 */
	public long getExpiredCredentialsTime()
	{
		Long ttl = getLong("expired_credentials_time");
		// A missing time gives Long.MIN_VALUE, which is below any stored value.
		return (ttl == null)?Long.MIN_VALUE:(ttl).longValue();
	}
	
	public boolean isUserVerified()
	{
		Boolean status = getBoolean("user_verified"); 
		// A missing flag counts as not verified.
		return (status != null)?status.booleanValue():false;
	}
}
