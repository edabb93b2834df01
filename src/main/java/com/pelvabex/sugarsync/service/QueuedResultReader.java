/*
 * Turns the device's callback-driven query of mapped objects into a pull-style provider. The first
 * next() creates the queue and starts the query. onItem fills the queue, and onComplete or
 * onFailed marks the end.
 */
package com.pelvabex.sugarsync.service;

import app.tables.Record;
import app.mobile.sync.MobileDevice;
import com.pelvabex.app.android.media.BatchOperation;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class QueuedResultReader
implements BatchOperation.Provider<Record>, MobileDevice.SyncCallback {
	
	private MobileDevice source;
	private BlockingQueue<Record> results;
	private boolean finished;
	
	QueuedResultReader(MobileDevice source) {
		this.source = source;
	}
	
	private void initQueue() {
		if (results == null) {
			results = new LinkedBlockingQueue<Record>();
			source.queryMappedObjects(this);
		}
	}
	
	@Override
	public void onItem(MobileDevice feed, Record record) {
		results.add(record);
	}
	
	@Override
	public void onComplete(MobileDevice feed) {
		finished = true;
	}
	
	@Override
	public void onFailed(MobileDevice feed) {
		finished = true;
	}
	
	@Override
	public Record next() {
		initQueue();
		
		Record result = null;
		try {
			// Waits in one-second polls until a record arrives. It returns null once the source
			// has finished and the queue is empty, or if the wait is interrupted.
			while (!finished || results.size() > 0)  {
				result = results.poll(1000, TimeUnit.MILLISECONDS);
				if (result != null) {
					break;
				}
			}
		} catch (InterruptedException ie) { }
		return result;
	}
}
