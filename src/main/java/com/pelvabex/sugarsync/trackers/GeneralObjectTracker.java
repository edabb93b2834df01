/*
 * Base for trackers that each watch one tracked id, keep an observer list and deliver state later
 * through the platform's invokeLater. A subclass gathers its state however it likes, calls
 * requestToNotifyAllListeners when that state changes, and implements notifyObservers to push it.
 * addObserver schedules a delivery to the newcomer alone, so it receives the current state.
 * willStopWork is the hook a subclass overrides to release what it holds once nobody observes it.
 */
package com.pelvabex.sugarsync.trackers;

import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.sugarsync.single.IObjectTrackerFactory;
import com.pelvabex.sugarsync.single.Single;

import java.util.concurrent.CopyOnWriteArrayList;

abstract class GeneralObjectTracker {
	protected Single root;
	protected String trackId;
	/**
	 * Copy-on-write, so a scheduled notifyObservers can iterate while observers are added or
	 * removed.
	 */
	protected CopyOnWriteArrayList<IObjectTrackerFactory.ObjectStateObserver> observers;
	
	protected GeneralObjectTracker(String trackId) {
		root = Single.getSingleForCurrentContext();
		this.trackId = trackId;
		observers = new CopyOnWriteArrayList<IObjectTrackerFactory.ObjectStateObserver>();
	}
	
	public void addObserver(IObjectTrackerFactory.ObjectStateObserver listener) {
		// the new observer gets the current state on its own, without re-notifying the others
		final CopyOnWriteArrayList<IObjectTrackerFactory.ObjectStateObserver> arrayWithOne = new CopyOnWriteArrayList<IObjectTrackerFactory.ObjectStateObserver>();
		arrayWithOne.add(listener);
		Runnable target = new Runnable() {
			
			@Override
			public void run() {
				notifyObservers(arrayWithOne);
			}
		};
		PlatformUtilFactory.getPlatformUtil().invokeLater(target, 0);
		// addIfAbsent keeps a listener from being registered twice, though its own delivery is
		// still scheduled.
		observers.addIfAbsent(listener);
	}
	
	/** Returns true when the last observer has been removed. */
	public boolean removeObserver(IObjectTrackerFactory.ObjectStateObserver listener) {
		// Removing a listener that is not in the list yields false even when the list is empty, so
		// a stray remove never reports a last removal.
		return observers.remove(listener) && observers.size() == 0;
	}
	
	/**
	 * Delivery happens later and notifyObservers reads current fields, so several quick changes
	 * may reach observers as just the latest state.
	 */
	protected void requestToNotifyAllListeners() {
		Runnable target = new Runnable() {
			
			@Override
			public void run() {
				notifyObservers(observers);
			}
		};
		PlatformUtilFactory.getPlatformUtil().invokeLater(target, 0);
		
	}
	
	protected abstract void notifyObservers(CopyOnWriteArrayList<IObjectTrackerFactory.ObjectStateObserver> observers);
	protected void willStopWork() {};
}
