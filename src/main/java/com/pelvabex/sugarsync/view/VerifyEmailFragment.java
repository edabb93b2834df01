/*
 * Shows a dialog whose positive button posts a form, filled with auto-login parameters, to the
 * server on a background thread. The static sending flag blocks any further send until
 * resetSending clears it. Callers use isEmailUnverified to decide whether to show the dialog at
 * all.
 */
package com.pelvabex.sugarsync.view;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import cz.msebera.android.httpclient.NameValuePair;

import com.pelvabex.app.android.http.HttpUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import app.datastore.model.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user to verify the account's e-mail address before sharing, and sends the
 * verification e-mail again when asked, at most once per signed-in session.
 */
public class VerifyEmailFragment extends GeneralDialogFragment {

	/**
	 * Static, so it outlives any one dialog and is shared by every instance.
	 */
	private static boolean sending = false;

	/**
	 * True when the account is known and its e-mail address is not verified.
	 */
	public static boolean isEmailUnverified(ServiceRegistry registry) {
		UserAccount account = registry.sessionService.getAccount();
		return account != null && !account.isUserVerified();
	}

	public static void show(FragmentManager manager) {
		VerifyEmailFragment dialog = new VerifyEmailFragment();
		dialog.setTitleRes(R.string.VerifyEmail_title);
		dialog.setMessageRes(R.string.VerifyEmail_message);
		dialog.setPosButton(R.string.VerifyEmail_send);
		dialog.setNegButton(R.string.cancel);
		dialog.show(manager, "VerifyEmailFragment");
	}

	/**
	 * Called on logout, so the next session may send the e-mail again.
	 */
	public static void resetSending() {
		sending = false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Set before the thread starts, so a second tap never starts a second request, even when
		// the first one fails.
		if (which == DialogInterface.BUTTON_POSITIVE && !sending) {
			sending = true;
			new Thread() {
				@Override
				public void run() {
					List<NameValuePair> form = new ArrayList<NameValuePair>();
					// Nothing is posted when the auto-login parameters cannot be filled, and the
					// flag stays set.
					if (HttpUtil.fillAutoLoginParams(form)) {
						HttpUtil.postEndpointForm(7, form);
					}
				}
			}.start();
		}
		// For both buttons, the base class then handles the click as usual.
		super.onClick(dialog, which);
	}
}
