/*
 * Holds named VectorMembership records as child fields of one record. putEntry and getEntry store
 * and fetch them by label, and an EntryCursor walks them all.
 */
package app.datastore.model;

import app.charset.SimpleIterator;
import app.tables.Record;
import app.tables.Record.Field;
import app.tables.StringValue;
import java.util.NoSuchElementException;

/**
 * Low level wrapper class for the contents of a container record
 */

public class RecordContainer extends ObjectBase
{
	
	/** Gives the correct qualified key for a given corporate id */
	public static String qualifyKey(StringValue corpId,String label,boolean noQual)
	{
		// For corpId "c1" and label "x" this yields "x$c1"; with noQual set, the label is returned
		// as is.
		if (noQual)
		{
			return label;
		}
		else
		{
			return label+"$"+corpId;
		}
	}

	@Override
	protected String getKindName()
	{
		// With no kind name, the container record stays unnamed.
		return null;
	}

	/** Iterator to pull out the records */
	public class EntryCursor
	{
		private SimpleIterator cursor;

		private EntryCursor(SimpleIterator cursor)
		{
			this.cursor = cursor;
		}
		
		public boolean hasNext()
		{
			// Each step locks the outer container's record, which is the same lock the ObjectBase
			// accessors use.
			synchronized (record) {
				return this.cursor.hasNext();
			}
		}

		public VectorMembership next()
		{
			synchronized (record) {
				try
				{
					Field oneField;
					oneField = (Field)this.cursor.next();
					// Every field is taken to hold a record, and each call wraps it in a new
					// VectorMembership.
					return new VectorMembership((Record)oneField.getValue());
				}
				catch (NoSuchElementException e)
				{
					// Past the end, next returns null instead of throwing.
					return null;
				}
			}
		}

		
	}
	
	public RecordContainer()
	{
		super(new Record());
	}

	public final EntryCursor iterator()
	{
		return new EntryCursor(this.record.fieldIterator());
	}

	public final void putEntry(String label,VectorMembership value)
	{
		setChild(label,value.getRecord());
	}
	
	public final VectorMembership getEntry(String label)
	{
		Record child = getChild(label);
		if (child != null)
		{
			return new VectorMembership(child);
		}
		else
		{
			return null;
		}
	}
	
	RecordContainer(Record record)
	{
		super(record);
	}

}
