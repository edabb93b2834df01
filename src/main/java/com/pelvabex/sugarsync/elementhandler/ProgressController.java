/*
 * Shows a horizontal progress dialog on the current activity for one ProgressInterface source,
 * plus an optional custom dialog that the source builds from an id. Progress updates arrive
 * through updateInterfaceData. When the position reaches the total, the dialog is dismissed and
 * the source is dropped. The activity lifecycle drives onPause, which dismisses both dialogs, and
 * onResume, which rebuilds them from the stored source and dialogId. Because paused starts true,
 * nothing is shown until the first onResume.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;

public class ProgressController {
	
	/**
	 * Source of progress. Completion is detected when getProgressPosition equals getProgressTotal,
	 * onCancel is called when the user cancels the dialog, and showCustomDialog builds the dialog
	 * for a nonzero id.
	 */
	interface ProgressInterface {
		int getProgressPosition();
		int getProgressTotal();
		void onCancel();
		Dialog showCustomDialog(Activity activity, int id);
	}
	
	/**
	 * Created lazily on the first getInstance call, without locking.
	 */
	private static ProgressController instance = null;
	
	private ProgressController() {		
	}
	
	static ProgressController getInstance() {
		if (instance == null) {
			instance = new ProgressController();
		}
		return instance;
	}
	
	private ProgressInterface pInterface = null;
	private ProgressDialog dlg = null;
	private Activity activity = null;
	private Dialog customDialog = null;
	private int dialogId = 0;
	private boolean prepareProgressDialog = false;
	private boolean paused = true;
	
	void updateActivity(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * An id of 0 only clears the stored custom dialog reference. A nonzero id is shown now if
	 * showCustomDialog's conditions hold, otherwise on the next resume or progress-dialog attach.
	 */
	void setCustomDialog(int id) {
		dialogId = id;
		if (id == 0) {
			customDialog = null; 
		}
		showCustomDialog();
	}
	
	/**
	 * The same source only moves the bar. A different source replaces the current dialog with a
	 * new one.
	 */
	void updateInterfaceData(ProgressInterface pInterface) {
		if (this.pInterface == pInterface) {
			if (dlg != null) {
				dlg.setProgress(pInterface.getProgressPosition());
			}
		} else {
			if (dlg != null) {
				dlg.dismiss();
				dlg = null;
			}
			this.pInterface = pInterface;
			showDialog();
		}
		// Completion check on the passed source. For example, a helper over a 3-item list reaches
		// position 3 after its last step, which equals total 3, so the dialog closes.
		if (pInterface.getProgressPosition() == pInterface.getProgressTotal()) {
			if (dlg != null) {
				dlg.dismiss();
			}
			dlg = null;
			this.pInterface = null;
		}
	}

	/**
	 * Both references are nulled so that onResume builds fresh dialogs on the activity stored at
	 * that time.
	 */
	void onPause() {
		paused = true;
		if (dlg != null) {
			dlg.dismiss();
			dlg = null;
		}
		if (customDialog != null) {
			customDialog.dismiss();
			customDialog = null;
		}
	}
	
	void onResume() {
		paused = false;
		showDialog();
		showCustomDialog();
	}
	
	private void showDialog() {
		// A total of 0 or 1 never opens a dialog, so single-step jobs show no progress.
		if (pInterface != null && activity != null && pInterface.getProgressTotal() > 1 && !paused) {
			if (dlg != null) {
				dlg.dismiss();
			}
			// Only MyProgressDialog clears prepareProgressDialog on attach. The plain dialog
			// leaves the flag false, so a custom dialog may open immediately.
			if ( AndroidApp.getSDKVersion() >= 5 ) {
				dlg = new MyProgressDialog(activity);
			} else {
				dlg = new ProgressDialog(activity);
			}
			
			dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlg.setCancelable(true);
			// On cancel, the source is told and both references are dropped.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialog) {
					if(pInterface != null) {
						pInterface.onCancel();
						pInterface = null;
					}
					dlg = null;
				}
			});
			
			dlg.setIndeterminate(false);
			dlg.setMax(pInterface.getProgressTotal());
			dlg.setTitle(activity.getString(R.string.Handlers_Execute));
			dlg.setIcon(android.R.drawable.ic_media_play);
			// Set before show() for MyProgressDialog only and cleared in its onAttachedToWindow, so
			// no custom dialog is opened while the progress dialog is not yet attached.
			prepareProgressDialog = dlg instanceof MyProgressDialog;
			dlg.setOwnerActivity(activity);
			dlg.show();
			// The position is applied after show.
			dlg.setProgress(pInterface.getProgressPosition());
		}
	}
	
	private void showCustomDialog() {
		// The custom dialog is held back while paused, without a source or id, or while a
		// MyProgressDialog is still waiting to attach.
		if (activity != null && pInterface != null && dialogId != 0 && !prepareProgressDialog && !paused) {
			customDialog = pInterface.showCustomDialog(activity, dialogId);
		}
	}
	
	/**
	 * Opens any pending custom dialog only once the progress dialog is attached to its window.
	 */
	private class MyProgressDialog extends ProgressDialog {

		public MyProgressDialog(Activity activity) {
			super(activity);
		}
		
		@Override
		@SuppressLint("NewApi")
		public void onAttachedToWindow() {
			if ( AndroidApp.getSDKVersion() >= 5 ) {
				super.onAttachedToWindow();
			}
			prepareProgressDialog = false;
			showCustomDialog();
		}
		
	}

}
