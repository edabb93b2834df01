/*
 * One-method interface; what cancel does to running or finished work is left to each
 * implementation.
 */
package app.core.base.task;

/**
 * A piece of work that can be stopped before it finishes.
 */
public interface Cancellable
{
	public void cancel();
}
