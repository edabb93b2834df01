/*
 * Partial CursorResultsListener that leaves updatesAvailable and error to subclasses.
 */
package com.pelvabex.net;

import com.pelvabex.record.Record;

public abstract class AbstractCursorResultsListener
implements CursorResultsListener
{

	public AbstractCursorResultsListener()
	{
		super();
	}

	public abstract void updatesAvailable();
	
	/**
	 * Accepts every record; override to filter entries.
	 */
	public boolean acceptCursorEntry(Record rec)
	{
		return true;
	}
	
	public abstract void error();
}
