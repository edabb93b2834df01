/*
 * Shows a spinner while a connection attempt is in progress and an "unable to connect" alert with
 * retry and exit buttons when the attempt fails. It is driven by callbacks from the
 * ConnectionStateTracker it owns. start registers with the tracker and activates it, and stop
 * undoes both after dismissing any dialog. Both dialogs are built lazily and set to null when
 * dismissed while showing, so the next use builds a fresh one. An auth failure or a finished
 * initialization dismisses both dialogs, and while disabled no new dialog is shown.
 */
package com.pelvabex.sugarsync.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.sugarsync.ConnectionStateTracker;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.service.ConnectionStateListener;

public class ConnectingOverlay implements ConnectionStateListener {
	
	private class ConnectingProgressDialog extends ProgressDialog {

		public ConnectingProgressDialog(Context context) {
			super(context);
			setMessage(getContext().getString(
					R.string.connecting_please_wait));
			setIndeterminate(true);
			// Back press cancels the spinner, and its cancel listener then quits the app; touches
			// outside the dialog are ignored so a stray tap does not quit.
			setCancelable(true);
			setCanceledOnTouchOutside(false);
			setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
	}

	private Activity owner;
	private Dialog connectingDialog;
	private Dialog connectFailDialog;
	private ConnectionStateTracker connTracker;
	private boolean enabled;

	public ConnectingOverlay(Activity owner) {
		this.owner = owner;
		this.enabled = true;
		this.connTracker = new ConnectionStateTracker(owner);
	}

	/**
	 * Start receiving connection notifications
	 */
	public void start() {
		connTracker.addListener(this);
		connTracker.activate();
	}
	
	private void createConnectingDialog() {
		connectingDialog = new ConnectingProgressDialog(owner);
		connectingDialog.setOwnerActivity(owner);
		connectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				doQuit();
			}
		});
	}

	private void createConnectFailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(owner);
		builder.setMessage(R.string.unable_to_connect);
		builder.setCancelable(true);
		builder.setPositiveButton(
			owner.getString(R.string.retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// The dialog is dismissed but the field is kept, so a later show reuses this
					// same instance; the reconnect request goes to a service by action name.
					owner.startService(new Intent(
									"com.sugarsync.sugarsync.service.RECONNECT"));
				}
			});

		builder.setNegativeButton(
			owner.getString(R.string.ConnectingOverlay_exit), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					doQuit();
				}
			});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				doQuit();
			}
		});
		connectFailDialog = builder.create();
		connectFailDialog.setOwnerActivity(owner);
	}

	/**
	 * Dialogs are dismissed before unregistering, so nothing stays on screen once callbacks stop.
	 */
	public void stop() {
		dismissAll();
		connTracker.removeListener(this);
		connTracker.deactivate();
	}

	/**
	 * Unlike onDisconnected, this shows the dialog even when the overlay is disabled.
	 */
	public void showConnectFailDialog() {		
		if ( connectFailDialog == null ) 
			createConnectFailDialog();
		
		if ( !connectFailDialog.isShowing() )
			connectFailDialog.show();
	}
	
	/**
	 * Re-enabling shows nothing at once; dialogs reappear only on the next state callback.
	 */
	public void enable(boolean enable) {
		this.enabled = enable;
		if ( !enabled ) {
			dismissAll();
		}
	}

	public ConnectionStateTracker getConnectionTracker() {
		return connTracker;
	}

	private void dismissAll() {
		if (connectingDialog != null && connectingDialog.isShowing()) {
			connectingDialog.dismiss();
			connectingDialog = null;
		}
		if (connectFailDialog != null && connectFailDialog.isShowing()) {
			connectFailDialog.dismiss();
			connectFailDialog = null;
		}
	}

	@Override
	public void onConnecting() {
		// The failure dialog is dismissed even when disabled, so a new attempt never leaves a
		// stale failure message up.
		if ( connectFailDialog != null && connectFailDialog.isShowing() ) {
			connectFailDialog.dismiss();
			connectFailDialog = null;
		}
		if ( enabled ) {
			if ( connectingDialog == null ) 
				createConnectingDialog();
			
			if ( !connectingDialog.isShowing() )
				connectingDialog.show();
		}
	}
	
	private void onDisconnected() {
		if ( connectingDialog != null && connectingDialog.isShowing() ) {
			connectingDialog.dismiss();
			connectingDialog = null;
		}
		if ( enabled ) {
			if ( connectFailDialog == null )
				createConnectFailDialog();
			
			if ( !connectFailDialog.isShowing() ) {
				connectFailDialog.show();
				// The event fires only when the dialog goes from hidden to shown, so repeated
				// failures while it is visible log once.
				TestBridge.onFlurryEvent(
								"UnableToConnectScreen");
			}
		}
	}

	private void onDefault() {
		dismissAll();
	}
	
	/**
	 * stop runs first so no later callback can reopen a dialog during shutdown; without a main
	 * activity, the start service is stopped instead.
	 */
	private void doQuit() {
		stop();
		MainActivity ma = SugarSyncDataExchange.getInstance()
				.getMainActivity();
		if ( ma != null ) {
			ma.closeActivity(4);
		} else 
			owner.stopService(new Intent(
									"com.sugarsync.sugarsync.service.SUGARSYNC_START_SERVICE"));
	}

	@Override
	public void onAuthFailed(long errorCode) {
		onDefault();
	}

	@Override
	public void onInitialized() {
		onDefault();
	}

	@Override
	public void onConnectionFailed() {
		onDisconnected();
	}
}
