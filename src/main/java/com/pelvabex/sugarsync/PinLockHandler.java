/*
 * Activity check that sends the user to the PIN screen whenever the "pin_lock_mode" preference is
 * true. handleActivity reads that flag and, if set, has startPinLock open PinCodeActivity with
 * mode 2 from the given activity and returns true. The launch is skipped when that activity
 * already is the PIN screen, yet handleActivity still returns true.
 */
package com.pelvabex.sugarsync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.activity.PinCodeActivity;
import com.pelvabex.sugarsync.cache.ActivityHelper;

public class PinLockHandler implements ActivityHelper.ActivityChecker {

    private boolean isPinLockEnabled(Activity activity) {
        SharedPreferences prefs = AndroidApp.getInstance().getPreferences();
        return prefs.getBoolean("pin_lock_mode", false);
    }

    private void startPinLock(Activity activity) {
        if (activity instanceof PinCodeActivity) return;
        PinCodeActivity.checkAndFixPreviousPin();
        Intent intent = new Intent(AndroidApp.getContext(), PinCodeActivity.class);
        intent.putExtra("com.sugarsync.sugarsync.intentparams.pincode.activity.mode", 2);
        activity.startActivity(intent);
    }

	@Override
	public boolean handleActivity(Activity activity, boolean lastLock) {
        if (true == isPinLockEnabled(activity)) {
            startPinLock(activity);
            return true;
        }
		return false;
	}

    @Override
    public int getPriority() {
        return 1;
    }

}
