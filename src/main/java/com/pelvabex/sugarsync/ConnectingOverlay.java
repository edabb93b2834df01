/*
 * Drives two dialogs from connection-state callbacks. start builds a spinner dialog and a failure
 * dialog, then registers with a ConnectionStateTracker and activates it. onConnecting swaps the
 * failure dialog for the spinner, onConnectionFailed does the reverse, and auth failure or
 * initialization dismisses both. Cancelling either dialog or pressing exit goes through doQuit,
 * which calls stop before closing the main activity or stopping the service.
 */
package com.pelvabex.sugarsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import com.flurry.android.FlurryAgent;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.service.ConnectionStateListener;

/**
 * Shows a "Connecting..." dialog while the connection is being made and an
 * "unable to connect" dialog with retry and exit buttons when it fails.
 * Once connected, clears the UI.
 * 
 * Relies on ConnectionStateTracker to be notified about the connection state.
 */
public class ConnectingOverlay implements ConnectionStateListener {
	/**
	 * Both dialogs are built in start and used by the callbacks without null checks, so start must
	 * run before the tracker reports anything.
	 */
	private Dialog connectingDialog;
	private Dialog connectFailDialog;
	private ConnectionStateTracker connTracker;
	private Activity owner;
	
	public ConnectingOverlay(Activity owner) {
		super();
		this.owner = owner;
		// The tracker is built once per overlay; start and stop only attach and detach this
		// listener and activate or deactivate it.
		this.connTracker = new ConnectionStateTracker(owner);
	}

	public void start() {
		connectingDialog = new ConnectingProgressDialog(owner);
		connectingDialog.setOwnerActivity(owner); // needed to handle options menu
		// The spinner is cancelable, so backing out of it is treated as a request to quit.
		connectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				doQuit();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(owner);
		builder.setMessage(R.string.unable_to_connect);
		builder.setCancelable(true);
		builder.setPositiveButton(owner.getString(R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Retry dismisses the dialog and sends a reconnect intent to the service; it shows
				// no dialog itself.
				owner.startService(new Intent("com.sugarsync.sugarsync.service.RECONNECT"));
			}
		});
		builder.setNegativeButton(owner.getString(R.string.ConnectingOverlay_exit), new DialogInterface.OnClickListener() {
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
		connectFailDialog.setOwnerActivity(owner); // needed to handle options menu
		
		connTracker.addListener(this);
		connTracker.activate();
	}

	public void stop() {
		dismissAll();
		connTracker.removeListener(this);
		connTracker.deactivate();
	}
	
	/**
	 * The null checks let stop run even if start never built the dialogs.
	 */
	private void dismissAll() {
		if (connectingDialog != null && connectingDialog.isShowing()) {
			connectingDialog.dismiss();
		}
		if (connectFailDialog != null && connectFailDialog.isShowing()) {
			connectFailDialog.dismiss();
		}		
	}
	
	@Override
	public void onConnecting() {
		// Every show and dismiss is guarded by isShowing, so repeated connecting callbacks leave a
		// single spinner up.
		if (connectFailDialog.isShowing()) {
			connectFailDialog.dismiss();
		}
		if (!connectingDialog.isShowing()) {
			connectingDialog.show();
		}
	}

	private void onDisconnected() {
		if (connectingDialog.isShowing()) {
			connectingDialog.dismiss();
		}
		// The analytics event fires only when the failure dialog goes from hidden to shown, so
		// repeated failures while it is up log one event.
		if (!connectFailDialog.isShowing()) {
			connectFailDialog.show();
			FlurryAgent.onEvent("UnableToConnectScreen");
		}
	}
	
	private void onDefault() {
		// on any other message just clear the UI
		dismissAll();
	}
	
	private void doQuit() {
		// Stopping first ensures no tracker callback can reopen a dialog while the app is closing.
		stop(); // unsubscribe first!
		MainActivity mainActivity = SugarSyncDataExchange.getInstance().getMainActivity();
		// With no main activity to close, the service is stopped by intent instead.
		if (mainActivity != null) {
			mainActivity.closeActivity(4);
		}
		else {
			owner.stopService(new Intent("com.sugarsync.sugarsync.service.SUGARSYNC_START_SERVICE"));
		}
	}
	
	private class ConnectingProgressDialog extends ProgressDialog {
		
		public ConnectingProgressDialog(Context context) {
			super(context);

			setMessage(getContext().getString(R.string.connecting_please_wait));
			setIndeterminate(true);
			setCancelable(true);
			setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		
		// without this, the menu cannot be shown at all from the dialog
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// getOwnerActivity returns the activity set by setOwnerActivity in start.
			return getOwnerActivity().onCreateOptionsMenu(menu);
		}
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
