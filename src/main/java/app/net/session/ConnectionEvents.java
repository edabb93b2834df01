/*
 * Callbacks a transport reports to: an error code, a disconnect with its cause, and each received
 * record.
 */
package app.net.session;

import app.tables.Record;

import java.io.IOException;

public interface ConnectionEvents
{
	public void onError(Transport connection, long errorCode);
	public void onDisconnect(Transport connection, IOException ex, boolean active);
	public void onMessage(Transport connection, Record body);
}
