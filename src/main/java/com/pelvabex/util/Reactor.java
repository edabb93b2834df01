/*
 * A single daemon consumer thread drains a FIFO queue of Runnables guarded by the instance's
 * monitor: postEvent appends an event and notifies, while run waits as long as the queue is empty.
 * Events posted before init stay queued and run once init starts the thread.
 */
package com.pelvabex.util;

import java.util.Vector;

/**
 * Runs posted events one after another, in posting order, on its own thread, so that listeners
 * are called outside the network thread.
 */
public class Reactor implements Runnable {
	private static Reactor instance = new Reactor();

	private Vector events = new Vector();
	private Thread thread = null;

	public static Reactor getInstance() {
		return instance;
	}

	/**
	 * Starts the event thread; does nothing when it already runs.
	 */
	public synchronized void init() {
		if (thread == null) {
			thread = new Thread(this, "Reactor");
			// A daemon thread, so the endless loop never keeps the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized void postEvent(Runnable event) {
		events.addElement(event);
		notify();
	}

	public void run() {
		while (true) {
			Runnable event;
			synchronized (this) {
				while (events.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						// An interrupt ends the thread for good. thread stays non-null, so init
						// will not start a new one.
						return;
					}
				}
				event = (Runnable)events.elementAt(0);
				events.removeElementAt(0);
			}
			try {
				// Runs outside the lock, so a listener can post further events without blocking.
				event.run();
			} catch (RuntimeException e) {
				// one failing listener must not stop the events after it
				e.printStackTrace();
			}
		}
	}
}
