/*
 * Builds and reads a file-transfer message: bytes requested, offset, transform type and query,
 * group path, group key and a resumption flag. Each is stored as one field of the wrapped record.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;
import app.tables.StringValue;

/**Class of objects representing ScFileMsg objects*/
public class FileMsg extends ObjectBase
{

	public FileMsg(Record rec)
	{
		super(rec);
	}
	
	protected String getKindName()
	{
		return "ScFileMsg";
	}
	
	public final Long getBytesRequested()
	{
		return getLong("bytes_requested");
	}
	
	public final void setBytesRequested(Long value)
	{
		setLong("bytes_requested",value);
	}
	
	public final void setTransformType(LongValue value)
	{
		setEnum("transform_type",value);
	}

	
	public final void setTransformQuery(String value)
	{
		setString("transform_query",value);
	}

	
	public final Long getOffset()
	{
		return getLong("offset");
	}
	
	public final void setOffset(Long value)
	{
		setLong("offset",value);
	}
	
	/**
	 * The group path is stored as a text value through setDsid, not as a plain string, and is read
	 * back the same way.
	 */
	public final StringValue getGroupPath()
	{
		return getDsidValue("group_path");
	}
	
	public final void setGroupPath(StringValue value)
	{
		setDsid("group_path",value);
	}
	
	public final void setGroupKey(String value)
	{
		setString("group_key",value);
	}
	
	public final void setResumption(Boolean value)
	{
		setBoolean("resumption",value);
	}
}
