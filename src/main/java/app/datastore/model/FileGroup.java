/*
 * Keeps a chain of file versions inside one record. A "global_map" child holds FileInfo frames
 * keyed by timestamp strings, and "last_key" names the newest frame. addFile starts the chain and
 * its membership vector, appendFile adds a frame linked back to the previous key, and the getters
 * read the frame that last_key points to. The map is read as a fresh MediaRecord wrapper and
 * written back with setGlobalMap after each change.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;
import app.tables.StringValue;
import java.io.IOException;

public class FileGroup extends DatastoreObject
{	
	public FileGroup(Record record)
	{
		super(record);
	}
	
	@Override
	public DatastoreObject wrap(Record record)
	{
		return new FileGroup(record);
	}

	@Override
	protected String getKindName()
	{
		return "ScFileGroup.ScDatastoreObject";
	}
	
	public FileGroup()
	{
		super(new Record());
	}
	
	/**
	 * Keeps only the text after the last slash, so "a/b/c.jpg" becomes "c.jpg"; a name without a
	 * slash is returned unchanged.
	 */
	private String stripPath(String name)
	{
		int ix = name.lastIndexOf('/');
		if (ix != -1)
		{
			name = name.substring(ix+1);
		}
		return name;
	}
	
	/** Initializes as the start of a new chain */
	public void addFile(String name,String parentPath,long size,long secondsTime, long usecsTime) throws IOException
	{
		// The stored name has its directory stripped, while the full name is still passed to
		// populateFromFile below, which opens that path and throws IOException if it does not
		// exist.
		this.initWithPath(stripPath(name),size,secondsTime,usecsTime);
		VectorMembership vmbs = new VectorMembership(new Record());
		vmbs.setRank(LongValue.ZERO);
		vmbs.setSingleEntry(Boolean.TRUE);
		vmbs.setVirtualName("filefolder");
		vmbs.setVirtualPath(new StringValue(parentPath));
		RecordContainer container = new RecordContainer();
		container.putEntry("filefolder",vmbs);
		this.setMembershipVector(container);
		
		FileInfo fileInfo = new FileInfo();
		// A null previous key marks this frame as the head of the chain, and FileInfo then stores
		// an empty string for it.
		fileInfo.populateFromFile(name,null,size);
		
		// The key joins both time parts, so seconds 1700 and microseconds 42 give "!1700_42".
		String fileKey= '!' + String.valueOf(secondsTime) + '_' + String.valueOf(usecsTime);
		this.setLastKey(fileKey);
		MediaRecord globalMap = new MediaRecord();
		globalMap.setFrame(fileKey,fileInfo);
		this.setGlobalMap(globalMap);
	}
	
	/**
	 * Returns null when the map or last_key is missing; otherwise it returns the frame stored
	 * under last_key.
	 */
	public FileInfo getLastFile()
	{
		MediaRecord globalMap = this.getGlobalMap();
		if (globalMap == null)
		{
			return null;
		}
		String lastKey = this.getLastKey();
		if (lastKey == null)
		{
			return null;
		}
		return globalMap.getFrame(lastKey);
	}
	
	public Long getLastModified()
	{
		MediaRecord recordingMap = this.getGlobalMap();
		if (recordingMap != null)
		{
			FileInfo fileInfo = recordingMap.getFrame(this.getLastKey());
			if (fileInfo != null)
			{
				return fileInfo.getLastModified();
			}
		}
		return null;
	}
	
	/**
	 * Returns -1 when the map, the frame for fileKey, or its total size is missing, so callers can
	 * tell a missing size from a zero one.
	 */
	public long getFileSize(String fileKey)
	{
		MediaRecord mediaRecord = getGlobalMap();
		
		if(mediaRecord != null)
		{
			FileInfo fileInfo = mediaRecord.getFrame(fileKey);
			
			if(fileInfo != null)
			{
				Long size = fileInfo.getTotalSize();
				
				if(size != null)
				{
					return size;
				}
			}
		}
		
		return -1;
	}
	
	public Long getLastTotalSize()
	{
		MediaRecord recordingMap = this.getGlobalMap();
		if (recordingMap != null)
		{
			FileInfo fileInfo = recordingMap.getFrame(this.getLastKey());
			if (fileInfo != null)
			{
				return fileInfo.getTotalSize();
			}
		}
		
		return null;
	}
	
	/**
	 * Must follow addFile, because the existing map is fetched and changed here. The new frame
	 * records the current last_key as its previous key before last_key moves to the new frame.
	 */
	public void appendFile(String name,long size,long secondsTime, long usecsTime) throws IOException
	{
		String lastKey = this.getLastKey();
		FileInfo fileInfo = new FileInfo();
		fileInfo.populateFromFile(name, lastKey, size);
		
		String fileKey= '!' + String.valueOf(secondsTime) + '_' + String.valueOf(usecsTime);
		this.setLastKey(fileKey);
		MediaRecord globalMap = this.getGlobalMap();
		globalMap.setFrame(fileKey,fileInfo);
		this.setGlobalMap(globalMap);
	}
	
	/** Finds the most recently appended key in the map chain */
	public final String getLastKey()
	{
		return getString("last_key");
	}
		
	public final void setLastKey(String value)
	{
		setString("last_key", value);
	}
	
	/**
	 * Returns null when the record has no global_map child; otherwise it returns a MediaRecord
	 * wrapping that child.
	 */
	public final MediaRecord getGlobalMap()
	{
		Record childRecord = this.getChild("global_map");
		if (childRecord != null)
		{
			return new MediaRecord(childRecord);
		}
		else
		{
			return null;
		}
	}
	
	public final void setGlobalMap(MediaRecord value)
	{
		this.setChild("global_map",value.getRecord());
	}
	
}
