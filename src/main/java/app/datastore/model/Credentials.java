/*
 * Read-only view of a credentials record's "pw", "ac" and "exp" fields. Its kind name is null, so
 * attach never stamps a kind on the record.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

public class Credentials extends ObjectBase
{

	public Credentials(Record record)
	{
		super(record);
	}
	
	protected String getKindName()
	{
		return null;
	}

	public final String getPassword()
	{
		return getString("pw");
	}
	
	public final LongValue getAccessControl()
	{
		return getEnum("ac");
	}
	
	public final Long getExpiry()
	{
		return getLong("exp");
	}
}
