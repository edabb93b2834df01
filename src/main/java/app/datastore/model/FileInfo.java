/*
 * Holds the metadata for one file version: its size, modification time, media type and subtype, a
 * server-presence flag and the key of the previous version. populateFromFile fills these from a
 * file on disk; the other methods are field accessors on the wrapped record.
 */
package app.datastore.model;

import app.core.FileAccess;
import app.core.FileFactory;
import com.pelvabex.util.MimeType;
import app.tables.Record;
import java.io.IOException;

public class FileInfo extends ObjectBase
{
	public FileInfo(Record record)
	{
		super(record);
	}
	
	public FileInfo()
	{
		super(new Record());
	}
	
	@Override
	protected String getKindName()
	{
		return "ScFileInfo";
	}
	
	public final String getLocalPreviousKey()
	{
		return getString("local_previous_key");
	}

	public final Long getLastModified()
	{
		return getLong("last_modified"); 
	}

	public final void setLastModified(Long value)
	{
		setLong("last_modified", value);
	}

	public final String getMediaType()
	{
		return getString("media_type"); 
	}

	public final void setMediaType(String value)
	{
		setString("media_type", value);
	}

	public final void setMediaSubtype(String value)
	{
		setString("media_subtype", value);
	}

	public final Boolean getPresentOnServer()
	{
		return getBoolean("present_on_server"); 
	}

	public final void setPresentOnServer(Boolean value)
	{
		setBoolean("present_on_server", value);
	}

	public final String getPreviousKey()
	{
		return getString("previous_key"); 
	}
	
	public final boolean isPresentOnServer()
	{
		Boolean presentOnServer = getBoolean("present_on_server");
		// A missing flag counts as false, so only a stored true gives true.
		if(presentOnServer != null && presentOnServer == true)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void setPreviousKey(String value)
	{
		setString("previous_key", value);
	}

	public final Long getTotalSize()
	{
		return getLong("total_size"); 
	}

	public final void setTotalSize(Long value)
	{
		setLong("total_size", value);
	}
	
	/**
	 * Opens fileName through FileFactory and throws IOException if it does not exist. Every frame
	 * filled here starts with present_on_server set to false.
	 */
	public void populateFromFile(String fileName,String previousKey,long lastModified) throws IOException
	{
		FileAccess f = FileFactory.create();
		f.setPath(fileName);
		if (!f.exists())
		{
			throw new IOException("File not found");
		}
		this.setPresentOnServer(Boolean.FALSE);
		// total_size comes from the file's own length, not from any size the caller holds.
		this.setTotalSize(new Long(f.length()));
		String extension = "";
		if(previousKey != null)
		{
			this.setPreviousKey(previousKey);
		}
		else
		{
			// Without a previous key an empty string is stored, so the head of a chain still has
			// the field.
			this.setPreviousKey("");
		}
		// The file time is divided by 1000, so 1234567890 becomes 1234567.
		this.setLastModified(new Long((f.lastModified())/1000L));
		
		// The extension is the text after the last dot: "a.tar.gz" yields "gz", and a name with no
		// dot yields an empty extension.
		int ix = fileName.lastIndexOf('.');
		if (ix != -1)
		{
			extension = fileName.substring(ix+1);
		}
		MimeType mimeType = MimeType.getMimeType(extension);
		// When MimeType has no entry for the extension, media type and subtype stay unset.
		if (mimeType != null)
		{
			this.setMediaType(mimeType.getType());
			this.setMediaSubtype(mimeType.getSubType());
		}
		f.close();
	}
}
