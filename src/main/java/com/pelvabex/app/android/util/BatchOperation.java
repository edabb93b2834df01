/*
 * Creates one operation per argument until the provider returns null, running each execute() on
 * the calling thread. Each operation reports through notifyComplete or notifyError, either inside
 * execute() or later from another thread. execute then blocks until the pending list is empty and
 * calls the listener. Because the caller waits, late completions must come from a thread other
 * than the one that called execute.
 */
package com.pelvabex.app.android.util;

import com.pelvabex.log.Logger;

import java.util.Vector;

/**
 * Runs one operation per argument the provider hands out, then waits until every operation has
 * completed or failed before onComplete is called.
 */
public class BatchOperation<T> {
	public static interface Listener<T> {
		public void onComplete(BatchOperation<T> batch);
	}

	public static interface OperationFactory<T> {
		public Operation<T> newOperation(BatchOperation<T> context, T arg);
	}

	public static interface ArgumentProvider<T> {
		public T nextArgument();
	}

	public static abstract class Operation<T> {
		private final BatchOperation<T> batch;
		private final T data;

		protected Operation(BatchOperation<T> batch, T data) {
			this.batch = batch;
			this.data = data;
		}

		protected T getData() {
			return data;
		}

		protected final void notifyComplete() {
			batch.onOperationDone(this);
		}

		/**
		 * An error counts as done; the batch does not record which operations failed.
		 */
		protected final void notifyError(long errorCode) {
			Logger.getInstance().debug("BatchOperation: " + data + " failed, error " + errorCode);
			batch.onOperationDone(this);
		}

		public abstract void execute();
	}

	private final OperationFactory<T> factory;
	private final ArgumentProvider<T> provider;
	private final Listener<T> listener;
	/**
	 * Also serves as the monitor for wait and notify.
	 */
	private final Vector<Operation<T>> pending = new Vector<Operation<T>>();

	public BatchOperation(OperationFactory<T> factory, ArgumentProvider<T> provider, Listener<T> listener) {
		this.factory = factory;
		this.provider = provider;
		this.listener = listener;
	}

	/**
	 * The notify wakes the blocked execute so it rechecks the remaining size.
	 */
	private void onOperationDone(Operation<T> operation) {
		synchronized (pending) {
			pending.remove(operation);
			pending.notify();
		}
	}

	public void execute() {
		T arg = provider.nextArgument();
		while (arg != null) {
			Operation<T> operation = factory.newOperation(this, arg);
			// The operation is added before it runs, so one that completes synchronously finds
			// itself in the list and is removed.
			pending.add(operation);
			operation.execute();
			arg = provider.nextArgument();
		}
		synchronized (pending) {
			try {
				// The size is rechecked after every wakeup, so spurious wakeups and partial
				// progress keep the wait going.
				while (pending.size() > 0) {
					pending.wait();
				}
			} catch (InterruptedException e) {
				Logger.getInstance().debug("BatchOperation: " + this + " interrupted");
			}
		}
		onComplete();
	}

	protected void onComplete() {
		if (listener != null) {
			listener.onComplete(this);
		}
	}
}
