/*
 * Record wrapper for a mobile task status; wrap lets the base class build this type, and
 * getKindName supplies its kind chain.
 */
package app.datastore.model;

import app.tables.Record;

/**
 * The status record of a task on a mobile device.
 */
public class MobileTaskStatus extends DatastoreObject
{
	public MobileTaskStatus(Record record)
	{
		super(record);
	}

	@Override
	public DatastoreObject wrap(Record record)
	{
		return new MobileTaskStatus(record);
	}

	@Override
	protected String getKindName()
	{
		return "ScMobileTaskStatus.ScDatastoreObject";
	}
}
