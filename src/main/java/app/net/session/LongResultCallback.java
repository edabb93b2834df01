/*
 * Receives a single long result, as VolumeBootstrapHandler does with the bootstrap id.
 */
package app.net.session;

public interface LongResultCallback {

	public void onLongResult(long val);
	
}
