/*
 * Workspace collection wrapper whose wrap returns a Workspace, so ObjectFactory keeps the subtype
 * for its registered kind.
 */
package app.datastore.model;

import app.tables.Record;

public class Workspace extends Collection2
{

	public Workspace(Record record)
	{
		super(record);
	}
	
	@Override
	public DatastoreObject wrap(Record record)
	{
		return new Workspace(record);
	}

	@Override
	protected String getKindName()
	{
		return "ScWorkspace.ScCollection.ScDatastoreObject";
	}

}
