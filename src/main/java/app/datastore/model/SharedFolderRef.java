/*
 * Wraps a shared-folder reference record. It lists the keys of the "map_ws" child and reads the
 * shared folder's dsid as a string.
 */
package app.datastore.model;

import app.charset.SimpleIterator;
import app.tables.Record;
import app.tables.Record.Field;
import app.tables.StringValue;
import java.util.ArrayList;

public class SharedFolderRef extends DatastoreObject
{

	public SharedFolderRef(Record record)
	{
		super(record);
	}

	@Override
	protected String getKindName()
	{
		return "ScSharedFolderRef.ScDatastoreObject";
	}

	@Override
	public DatastoreObject wrap(Record record)
	{
		return new SharedFolderRef(record);
	}

	public ArrayList<String> listKeys()
	{
		ArrayList<String> keys = new ArrayList<String>();
		synchronized (record) 
		{
			Record mapRecord = this.getChild("map_ws");
			// The map_ws child must be present. Fields with null values are skipped, so only keys
			// that are set are listed.
			for (SimpleIterator it = mapRecord.fieldIterator();it.hasNext();)
			{
				Field field = (Field)it.next();
				Object value = field.getValue();
				if (value != null)
				{
					keys.add(field.getName());
				}
			}
		}
		return keys;
	}
	
	
	public String getSharedFolderId()
	{
		StringValue sharedFolderId = getDsidValue("sharedfolderdsid");
		// Returns null when the field is missing.
		if(sharedFolderId == null)
		{
			return null;
		}
		else
		{
			return sharedFolderId.toString();
		}
	}
}
