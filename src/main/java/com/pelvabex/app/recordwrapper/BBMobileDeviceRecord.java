/*
 * Wraps a record with the base behaviour and adds nothing.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.record.Record;

public class BBMobileDeviceRecord extends BBRecord {
	
	BBMobileDeviceRecord(Record rec) {
		super(rec);
	}
}
