/*
 * Image variant of FileGroup that keeps the whole file chain and adds rotation and edit-hash
 * fields. Its wrap returns an Image, so ObjectFactory keeps the subtype for this kind.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

public class Image extends FileGroup
{

	public Image(Record record)
	{
		super(record);
	}
	
	@Override
	public DatastoreObject wrap(Record record)
	{
		return new Image(record);
	}

	@Override
	protected String getKindName()
	{
		return "ScImg.ScFileGroup.ScDatastoreObject";
	}
	
	public final LongValue getRotation()
	{
		return getEnum("rotation");
	}
	
	public final void setVariantRoot(String value)
	{
		setString("variant_root",value);
	}
	
	public final void setIceEditHash(String value)
	{
		setString("ice_edit_hash",value);
	}
	
	public final void setMasterEditHash(String value)
	{
		setString("master_edit_hash",value);
	}
}
