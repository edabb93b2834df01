/*
 * Runs on app resume: it reads the user's "pin_lock_mode" preference and, when it is on, opens the
 * PIN code screen in mode 2, unless the last known activity is already that screen.
 * runActionAndStopIfNeeded returns true whenever the lock is on, even when no screen is started.
 */
package com.pelvabex.sugarsync;

import android.app.Activity;
import android.content.Intent;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.activity.PinCodeActivity;
import com.pelvabex.sugarsync.single.IResumeWatcher;

public class PinLockResumeAction implements IResumeWatcher.ResumeAction
{
	@Override
	public int getActionType()
	{
		return 1;
	}

	@Override
	public boolean runActionAndStopIfNeeded(Activity lastKnownActivity, boolean afterInterruptionInUnknowActivity)
	{
		boolean result = false;

		if (true == isPinLockActivated(lastKnownActivity))
		{
			showPinLockScreen(lastKnownActivity);
			result = true;
		}
		return result;
	}

	private boolean isPinLockActivated(Activity activity)
	{
		return AndroidApp.getInstance().getUserSharedPreferences().getBoolean("pin_lock_mode", false);
	}

	private void showPinLockScreen(Activity activity)
	{
		// Skipping this when PinCodeActivity is current avoids starting another PIN screen over
		// the one already shown.
		if (!(activity instanceof PinCodeActivity)) {
			// fix problem with previous pin codes
			PinCodeActivity.checkAndFixPreviousPin();

			Intent i = new Intent(AndroidApp.getApplicationContext(), PinCodeActivity.class);
			i.putExtra("com.sugarsync.sugarsync.intentparams.pincode.activity.mode", 2);
			activity.startActivity(i);
		}
	}

}
