/*
 * Query interface whose answers arrive asynchronously through the given ResultListener.
 */
package app.net.session;

/**
 * Asks for the current change id (chid) of a bucket; the answer reaches the listener's
 * onChidReceived.
 */
public interface VolumeListener
{
	public void onVolume(long bucketId, ResultListener listener);
}
