/*
 * Creates an OrphanChecker for each batch record, all sharing the MobileDevice passed to the
 * constructor.
 */
package com.pelvabex.app.android.sync;

import app.mobile.sync.MobileDevice;
import app.tables.Record;
import com.pelvabex.app.android.media.BatchOperation;

public class OrphanCheckerFactory implements BatchOperation.TaskFactory<Record> {
	private MobileDevice device;
	
	public OrphanCheckerFactory(MobileDevice device) {
		this.device = device; 
	}
	
	@Override
	public BatchOperation.BatchTask<Record> create(BatchOperation<Record> op, Record task) {
		return new OrphanChecker(device, op, task );
	}

}
