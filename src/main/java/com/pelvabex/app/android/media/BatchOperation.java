/*
 * Runs a batch by pulling items from the Provider until it returns null, building a task for each
 * through the TaskFactory and starting it at once. Tasks report back through complete() or fail(),
 * which notify the listener with onTaskDone and remove the task from the shared pending list under
 * its lock. execute() then blocks on that list until it is empty and finally calls
 * onBatchFinished.
 */
package com.pelvabex.app.android.media;

import app.log.Logger;

import java.util.Vector;

public class BatchOperation<T> {
	public static interface Listener<T> {
		public void onTaskStarted(BatchOperation<T> operation, T item);
		public void onTaskDone(BatchOperation<T> operation, T item);
		public void onBatchFinished(BatchOperation<T> operation);
	}

	public static interface TaskFactory<T> {
		public BatchTask<T> create(BatchOperation<T> operation, T item);
	}
	
	public static interface Provider<T> {
		public T next();
	}

	public static abstract class BatchTask<T> {
		private BatchOperation<T> batch;
		private T item;
		
		protected BatchTask(BatchOperation<T> batch, T item) {
			this.batch = batch;
			this.item = item;
		}

		protected T getItem() {
			return item;
		}

		protected final void complete() {
			batch.onTaskCompleted(this);
		}

		protected final void fail(long retryAfter) {
			batch.onTaskFailed(this, retryAfter);
		}

		public abstract void run();
	}

	private boolean running;
	private Listener<T> listener;
	private Provider<T> provider;
	private Vector<BatchTask<T>> pending;
	private TaskFactory<T> factory;
	
	public BatchOperation(final TaskFactory<T> factory, Provider<T> provider, Listener<T> listener) {
		this.provider = provider;
		this.listener = listener;
		this.factory = factory;
		this.running = false;
		pending = new Vector<BatchTask<T>>();
	}

	private void onTaskCompleted(BatchTask<T> task) {
		if (listener != null) {
			listener.onTaskDone(this, task.getItem());
		}
		synchronized (pending) {
			pending.remove(task);
			pending.notify();
		}
	}

	private void onTaskFailed(BatchTask<T> task, long retryAfter) {
		if (listener != null) {
			listener.onTaskDone(this, task.getItem());
		}
		synchronized (pending) {
			pending.remove(task);
			pending.notify();
		}
	}

	public void execute() {
		// running is never set back to false, so each instance can execute only once; a second
		// call always throws.
		if (running) {
			throw new IllegalStateException("Batch already executing");
		}
		running = true;
		T item = provider.next();
		while(item != null) {
			BatchTask<T> task = factory.create(this, item);
			// The task is added before run() so that a task finishing synchronously inside run()
			// finds itself in the list to remove; otherwise it would stay pending and the wait
			// below would never end.
			pending.add(task);
			task.run();
			item = provider.next();
		}
		synchronized (pending) {
			try {
				// Checking the size in a loop covers spurious wakeups, since each notify follows
				// one removal.
				while (pending.size() > 0) {
					pending.wait();
				}
			} catch (InterruptedException e) {
				// On interrupt the wait ends early and onFinished still runs while tasks may
				// remain pending.
				Logger.getInstance().debug("BatchOperation: " + this + " interrupted");
			}
		}
		onFinished();
	}


	protected void onFinished() {
		if (listener != null) {
			listener.onBatchFinished(this);
		}
	}
}
