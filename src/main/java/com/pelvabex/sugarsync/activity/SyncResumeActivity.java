/*
 * Shows an informational large-batch dialog and, when either dialog button result arrives, calls
 * refreshTransfers on the sync registry and closes. The nested broadcast receiver runs the same
 * refresh without any screen.
 */
package com.pelvabex.sugarsync.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.mobile.sync.SyncRegistry;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

public class SyncResumeActivity extends BaseActivity implements FragmentCallbackController.FragmentCallback {

	private static void cancelSync() {
		SyncRegistry.getInstance().refreshTransfers();
	}

	public static class SyncResumeCancelBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelSync();
		}
	}

	@Override
	public boolean onDialogResult(String tag, FragmentCallbackController callbackController) {
		// Only the positive and negative action tags are handled; any other tag returns false.
		if (tag.equals("GeneralDialogFragment.Positive_action") ||
			tag.equals("GeneralDialogFragment.Negative_action")) {

			cancelSync();
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected boolean requiresCache() {
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	protected void initContent(Bundle savedInstanceState) {
		// On recreation the fragment manager restores the dialog already shown, so creating
		// another here would add a second one.
		if (savedInstanceState != null) {
			return;
		}

		// Ensures the callback controller exists before the dialog is shown.
		FragmentCallbackController.getOrCreate(getSupportFragmentManager());
		GeneralDialogFragment dialogFragment = new GeneralDialogFragment();
		dialogFragment.setHtmlMessage(getString(R.string.SyncUtil_file_sync_message_large_batch));
		dialogFragment.setPosButton(R.string.JavaApp_ok);
		dialogFragment.show(getSupportFragmentManager(), "info_dialog");
	}
}
