package app.datastore.model;

import app.log.Logger;
import app.charset.SimpleIterator;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.Record.Field;
import app.tables.RecordException;
import app.tables.StringValue;
import java.util.Vector;

/**
 * The superclass of all API objects.
 * Essentially a wrapper around a record object, this class provides many convenient 
 * methods for accessing fields, and a setter method corresponding to each field name of the object.
 */
public abstract class ObjectBase
{
	/**
	 * The record representing this object.  The object is a wrapper
	 * around this record.
	 */
	protected Record record;
	
	/**
	 * Gets a deep record following the hierarchical field path in labels[].
	 * Returns null if a record along the path is missing.
	 */
	public static Record getDeepRecord(Record root,String[] labels)
	{
		Record cursor = root;
		// Only root is locked, and every nested record on the path is read under that one lock.
		// root must not be null, since synchronizing on null throws NullPointerException. An empty
		// labels array returns root itself.
		synchronized (root) 
		{
			try
			{
				for (int ix = 0,ixLim = labels.length;ix < ixLim;ix++)
				{
					cursor = cursor.getRecord(labels[ix]);
					if (cursor == null)
					{
						return null;
					}
				}
			}
			catch (RecordException e)
			{
				// On a RecordException the walk stops and the method returns whichever record the
				// cursor had reached.
				Logger.getInstance().error("ThreadSafeRecord.getDeepRecord exception",e);
			}
		}
		return cursor;
	}
	
	protected ObjectBase(Record record)
	{
		// attach runs inside this constructor, before subclass fields are initialized, so
		// getKindName overrides must return a constant and not read instance state.
		attach(record);
	}
	
	/** Attaches this object to a record, setting its kind if the record has none */
	public final void attach(Record record)
	{
		this.record = record;
		// A null record is allowed and leaves the object unattached. The ObjectFactory prototypes
		// are built this way. Every accessor except toString then throws NullPointerException.
		if (record != null)
		{
			synchronized (record) 
			{
				// The kind is written only when the record has none, so wrapping a received record
				// never overwrites its kind. A null kind name leaves the record unnamed.
				if (getKind() == null)
				{
					String kindName = this.getKindName();
					if (kindName != null)
					{
						this.setKind(kindName);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the kind written into a new record by attach, or null to leave the kind unset.
	 */
	protected abstract String getKindName();
	
	public static StringValue getPathDsid(Record record)
	{
		synchronized (record) 
		{
			return record.getTextValue("p");
		}
	}
	
	/** Returns the 'kind' field of the record */
	public String getKind()
	{
		synchronized (record) 
		{
			return record.getName();
		}
	}
	
	public final byte[] serialize()
	{
		synchronized (record) 
		{
			return record.toBytes();
		}
	}
	
	@Override
	public String toString()
	{
		if (record != null)
		{
			synchronized (record) 
			{
				return record.toString();
			}
		}
		else
		{
			return super.toString();
		}
	}
	
	
	/**
	 * Copies a record recursively. A null argument copies the record of this object.
	 */
	protected Record copyRecord(Record snapshot)
	{
		Record copy = null;
		// Locks this object's record even when copying another snapshot. The recursive calls
		// re-enter the same monitor, which Java permits.
		synchronized (record) 
		{
			copy = new Record();
			if (snapshot == null)
			{
				snapshot = this.record;
			}
			String name = snapshot.getName();
			if (name != null)
			{
				copy.setName(name);
			}
			for (SimpleIterator iter = snapshot.fieldIterator();iter.hasNext();)
			{
				Field field = (Field) iter.next();
				// type 1 marks a nested record
				if (field.getType() == 1)
				{
					// Nested records are copied recursively, so the copy shares no child record
					// with the source.
					copy.setRecord(field.getName(), this.copyRecord(field.getRecord()));
				}
				else
				{
					copy.setObject(field.getName(), field.getValue());
				}
			}
		}
		return copy;
	}
	
	/*
	 *  Setter interface
	 */
	
	
	/**
	 * Sets the record 'kind'
	 */
	protected void setKind(String kind)
	{
		synchronized (record) 
		{
			this.record.setName(kind);
		}
	}
	
	protected void setString(String label,String value)
	{
		synchronized (record) 
		{
			this.record.setString(label,value);
		}
	}
	
	protected void setChild(String label,Record value)
	{
		synchronized (record) 
		{
			this.record.setRecord(label,value);
		}
	}
	
	protected void setEnum(String label,LongValue value)
	{
		synchronized (record) 
		{
			this.record.setNumber(label,value);
		}
	}
	
	protected void setLong(String label,Long value)
	{
		synchronized (record) 
		{
			this.record.setLong(label,value);
		}
	}
	
	protected void setBoolean(String label,Boolean value)
	{
		synchronized (record) 
		{
			this.record.setBoolean(label,value);
		}
	}
	
	/*
	 * 	Methods to set a byte array
	 */
	protected void setBytes(String label,byte[] value)
	{
		synchronized (record) 
		{
			this.record.setBytes(label,value);
		}
	}
	
	protected void setDsid(String label,StringValue value)
	{
		synchronized (record) 
		{
			this.record.setTextValue(label,value);
		}
	}
	
	/** Sets a field to contain a vector object */
	protected void setList(String label,Vector value)
	{
		synchronized (record) 
		{
			Field field = this.record.findField(label,true);
			field.setVector(value);
		}
	}
	
	/*
	 * Getter interface
	 */
	
	protected String getString(String label)
	{
		synchronized (record) 
		{
			return record.getString(label);
		}
	}
	
	protected Long getLong(String label)
	{
		synchronized (record) 
		{
			return record.getLong(label);
		}
	}
	
	protected StringValue getDsidValue(String label)
	{
		synchronized (record) 
		{
			return record.getTextValue(label);
		}
	}
	
	protected Boolean getBoolean(String label)
	{
		synchronized (record) 
		{
			return record.getBoolean(label);
		}
	}
	
	protected LongValue getEnum(String label)
	{
		synchronized (record) 
		{
			return record.getNumber(label);
		}
	}
	
	protected Record getChild(String label)
	{
		synchronized (record) 
		{
			return this.record.getRecord(label);
		}
	}
	
	protected byte[] getBytes(String label)
	{
		synchronized (record) 
		{
			return this.record.getBytes(label);
		}
	}
	
	/**
	 * Returns the live wrapped record without locking. Callers that use it directly should
	 * synchronize on it, as every accessor here does.
	 */
	public final Record getRecord()
	{
		return this.record;
	}
	

}
