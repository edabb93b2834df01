/*
 * Builds an ScVersion record for the agent, storing major, minor, revision, build and build date
 * as enum numbers on a fresh record.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

/** An object to specify version info for the agent */
public class VersionInfo extends ObjectBase
{

	public VersionInfo()
	{
		super(new Record());
	}
	
	public final void setMajor(LongValue value)
	{
		setEnum("major",value);
	}

	public final void setMinor(LongValue value)
	{
		setEnum("minor",value);
	}
	
	public final void setRevision(LongValue value)
	{
		setEnum("revision",value);
	}
	
	public final void setBuild(LongValue value)
	{
		setEnum("build",value);
	}
	
	public final void setBuildDate(LongValue value)
	{
		setEnum("buildDate",value);
	}
	
	protected String getKindName()
	{
		return "ScVersion";
	}
	
}
