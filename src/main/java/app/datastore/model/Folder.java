/*
 * Folder wrapper that ObjectFactory uses for the folder kind. addFolder sets the path, the reshare
 * flag and a single "filefolder" membership entry pointing at the parent. getArchives collects the
 * nested archive records into a map.
 */
package app.datastore.model;

import app.charset.SimpleIterator;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.Record.Field;
import app.tables.StringValue;
import java.util.HashMap;

/** Class to encapsulate Folder objects */
public class Folder extends Collection2
{

	public Folder(Record record)
	{
		super(record);
	}
	
	@Override
	public DatastoreObject wrap(Record record)
	{
		return new Folder(record);
	}

	@Override
	protected String getKindName()
	{
		return "ScFolder.ScCollection.ScDatastoreObject";
	}
	
	public Folder()
	{
		super(new Record());
	}
	
	/**
	 * Initialize the folder data for a new object, including its membership vector
	 */
	public void addFolder(String name, String parentDsid,
			long secondsTime, long usecsTime)
	{
		// parentDsid must have the form /sc/<account>/<oid>. parseObjectId returns the account
		// part and Long.parseLong turns it into a number; any other form makes parseObjectId
		// return null, and parseLong then throws NumberFormatException.
		this.initWithPath(name,Long.parseLong(ObjectFactory.parseObjectId(parentDsid)),secondsTime,usecsTime);
		this.setReshare(Boolean.FALSE);
		
		/* Initialize the membership vector */

		VectorMembership vmbs = new VectorMembership();
		vmbs.setRank(LongValue.ZERO);
		vmbs.setSingleEntry(Boolean.TRUE);
		vmbs.setVirtualName("filefolder");
		vmbs.setVirtualPath(new StringValue(parentDsid));
		RecordContainer container = new RecordContainer();
		container.putEntry("filefolder",vmbs);
		this.setMembershipVector(container);
	}
	
	public String getFolderTag()
	{
		return getString("folder_tag");
	}
	
	public void setFolderTag(String folderTag)
	{
		setString("folder_tag",folderTag);
	}
	
	/**
	 * Walks archive/archives and keys each nested record by its source folder dsid. A missing
	 * level yields an empty map, and two archives with the same source keep only the later one.
	 */
	public HashMap<String,ArchiveInfo> getArchives()
	{
		HashMap<String,ArchiveInfo> archives = new HashMap<String,ArchiveInfo>();
		// Locking the record keeps the walk consistent with the synchronized accessors in
		// ObjectBase.
		synchronized (record) 
		{
			Record archiveRec = record.getRecord("archive");
			if(archiveRec != null)
			{
				Record archiveRecords = archiveRec.getRecord("archives");
				if(archiveRecords != null)
				{	
					for (SimpleIterator it = archiveRecords.fieldIterator();it.hasNext();)
					{				
						Record rec = (Record)((Field)it.next()).getValue();
						if(rec != null)
						{
							ArchiveInfo info = new ArchiveInfo(rec);
							archives.put(info.getSourceFolderDsId(),info);
						}
					}
				}
			}
		}
		return archives;
	}
	
}
