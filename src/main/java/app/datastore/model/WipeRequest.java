package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

public class WipeRequest extends DatastoreObject
{
	
	public WipeRequest(Record record)
	{
		super(record);
	}
	
	@Override
	protected String getKindName()
	{
		return "ScWipeRequest.ScDatastoreObject";
	}

	public String getAuthenticationKey() 
	{
		return getString("authentication_key");
	}

	/**
	 * Returns the status of the wipe operation, as an enumeration.
	 * 
	 * Valid values are 0, 1 and 2.
	 * Null or unknown status returns -1.
	 */
	public int getWipeStatus() 
	{
		// A missing field, a value outside 0 to 2, or a RecordException all map to -1.
		try 
		{
			LongValue status = getEnum("status");
			if (status == null)
			{
				return -1;
			}
			int pending = status.intValue();
			switch (pending)
			{
			case 0: 
			case 1:
			case 2:
				return pending;
			}
			return -1;
			
		} 
		catch (RecordException e) 
		{
			return -1;
		}
	}

}
