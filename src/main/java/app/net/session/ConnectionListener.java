/*
 * Callbacks for a session channel being attached and for the connection closing.
 */
package app.net.session;

public interface ConnectionListener {

	public void onConnectionAttached(ChannelBase channel);
	public void onConnectionClosed();
	
}
