package com.pelvabex.app.recordwrapper;

/**
 * 
 * 
 * "Thin" (i.e. less memory-demanding) record wrapper.
 * Real DS record object is not copied.
 * 
 */
public class BBThinRecord extends BBRecord
{
	/**
	 * Copies only the cached fields. The record is null and the datastore wrapper is left unset,
	 * so anything that needs the record will not work on a thin copy.
	 */
	public BBThinRecord(BBRecord recordToClone)
	{
	  this.rec = null;
		this.displayName = recordToClone.displayName;
		this.path = recordToClone.path;
		this.dsHash = recordToClone.dsHash;
		this.flags = recordToClone.flags;
	}
}
