package com.pelvabex.sugarsync.service;

import app.tables.Record;
import app.net.client.sync.ChangeFeed;
import com.pelvabex.app.android.media.ResultQueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class QueuedResultReader
implements ResultQueue.Consumer<Record>, ChangeFeed.Listener {
	
	private ChangeFeed source;
	private BlockingQueue<Record> results;
	private boolean finished;
	
	QueuedResultReader(ChangeFeed source) {
		this.source = source;
	}
	
	/**
	 * Done lazily so the listener is attached only when the first record is requested.
	 */
	private void initQueue() {
		if (results == null) {
			results = new LinkedBlockingQueue<Record>();
			source.addListener(this);
		}
	}
	
	@Override
	public void onResult(ChangeFeed feed, Record record) {
		results.add(record);
	}
	
	@Override
	public void onComplete(ChangeFeed feed) {
		finished = true;
	}
	
	@Override
	public void onDetached(ChangeFeed feed) {
	}
	
	/**
	 * Blocks until a record arrives; returns null once the feed is complete and drained, or if
	 * interrupted.
	 */
	@Override
	public Record takeNext() {
		initQueue();
		
		Record result = null;
		try {
			// Polls in one-second steps so a completion that adds no record still ends the wait.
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
