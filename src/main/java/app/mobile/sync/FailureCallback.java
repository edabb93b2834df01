/*
 * Single-method callback that FileTransfer constructors receive and signal through onGiveUp.
 */
package app.mobile.sync;

public interface FailureCallback {
	public void onGiveUp();
}
