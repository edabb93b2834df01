/*
 * Record wrapper for music that, like other FileGroup types, gives a factory through wrap and its
 * kind chain through getKindName.
 */
package app.datastore.model;

import app.tables.Record;

/**
 * A music file group.
 */
public class Music extends FileGroup
{
	public Music(Record record)
	{
		super(record);
	}

	public Music()
	{
		super(new Record());
	}

	@Override
	public DatastoreObject wrap(Record record)
	{
		return new Music(record);
	}

	@Override
	protected String getKindName()
	{
		return "ScMusic.ScFileGroup.ScDatastoreObject";
	}
}
