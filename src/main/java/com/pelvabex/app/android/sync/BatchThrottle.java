/*
 * Tracks how many records each transfer still has to move and decides when the sync session should
 * pause. recordCount stores a count per item, and shouldSuspend adds up those counts. Over the
 * limit it turns suspension on through enableSuspension, which fires the analytics event and shows
 * the session's sync request only if not already suspended. recordDone drops an item, and once no
 * items remain it hides the request and clears the flag. The three listener methods are
 * synchronized, so they share the map and flag under one lock.
 */
package com.pelvabex.app.android.sync;

import android.annotation.SuppressLint;

import app.mobile.sync.ObservableItem;
import app.log.Logger;

import com.pelvabex.app.android.Analytics;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import java.util.HashMap;

/**
 * BatchThrottle manages the throttling of batch transfers.
 */
class BatchThrottle
	implements BatchListener
{
	// Number of records not downloaded before suspension.
	private static final int MAX_BACKLOG = 1000;
	private HashMap<ObservableItem, Integer> pendingCounts;
	private ServiceRegistry services;
	private boolean suspended;
	
	BatchThrottle()
	{
		services = getServiceLocator();
		pendingCounts = new HashMap<ObservableItem, Integer>();
		suspended = false;
	}
	private void enableSuspension()
	{
		if (!suspended) {
	        Analytics.logEvent("SyncLargeBatch");
	        services.getSession().showSyncRequest(true);
	        suspended = true;
		}
	}
	@Override
	public synchronized void recordDone(ObservableItem item) 
	{
		// Only a tracked item can end suspension, and an unknown item does nothing.
		if (pendingCounts.remove(item) != null) {
			if (pendingCounts.isEmpty()) {
				services.getSession().showSyncRequest(false);
				suspended = false;
			}
		}
	}
	@Override
	public synchronized void recordCount(ObservableItem item, int count) 
	{
		// A later count for the same item replaces the earlier one rather than adding to it.
		pendingCounts.put(item, count);
	}
	@Override
	@SuppressLint("DefaultLocale")
	public synchronized boolean shouldSuspend() 
	{
		int total = 0;
		
		for(Integer i : pendingCounts.values()) {
			total += i.intValue();
		}
		// The test is strictly greater: 600 plus 400 gives 1000 and does not suspend, while 600
		// plus 450 gives 1050 and does.
		if (total > MAX_BACKLOG) {
			Logger.getInstance().debug(String.format("SyncUtil: suspending sync (%d >= %d)", total, MAX_BACKLOG));
			enableSuspension();
			return true;
		}
		return false;
	}
	
	/**
	 * This is called from the constructor, so a subclass override runs before that subclass's own
	 * fields are set.
	 */
	protected ServiceRegistry getServiceLocator()
	{
		return ServiceRegistry.instance;
	}
}
