/*
 * Lets a cursor report, by message id, that its query finished or must restart.
 */
package app.net.session;

public interface QueryDoneListener
{
	public void onRestart(long msgId);
	public void onDone(long msgId);
}
