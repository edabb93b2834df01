package com.pelvabex.net;

/**
 * Receives the id carried in the response to a volume bootstrap request.
 */
public interface VolumeBootstrapListener {
	/**
	 * Receives the id value from the response to a bootstrap request.
	 */
	public void volumeBootstrapResponse(long chidMin);
}
