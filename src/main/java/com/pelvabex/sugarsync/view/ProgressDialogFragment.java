package com.pelvabex.sugarsync.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import b.h.a.c_2;
import b.h.a.d_2;
import b.h.a.e_2;
import b.h.a.i;

import com.pelvabex.sugarsync.app.lifecycle.ActivityTracker;

/**
 * All instances share FRAGMENT_TAG, so at most one is found and dismissed through the manager.
 */
public class ProgressDialogFragment extends c_2 {

  private static final String MESSAGE_PARAM = "message_param";
  private static final String NO_CANCEL_PARAM = "no_cancel_param";
  private static final String FRAGMENT_TAG = "ProgressDialogFragment";

  /*
   * Dismiss progress dialog
   */
  public static void dismissProgress(i manager){
    d_2 fragment = manager.c(FRAGMENT_TAG);
    if (fragment != null) {
      ((ProgressDialogFragment) fragment).r2();
    }		
  }
  
  /*
   * Dismiss progress dialog
   */
  public static void dismissCurrentProgress(){
    // Get the current activity
    Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
    // If it is a fragment activity, dismiss the progress dialog fragment in its fragment manager.
    if (currentActivity instanceof e_2) {
      d_2 fragment = ((e_2)currentActivity).G().c(FRAGMENT_TAG);
      if (fragment != null) {
        ((ProgressDialogFragment)fragment).r2();
      }
    }
  }

  /*
   * Show progress dialog.
   */
  public static void showProgress(i manager, String msg) {
    ProgressDialogFragment progress = new ProgressDialogFragment();
    Bundle args = new Bundle();
    args.putString(MESSAGE_PARAM, msg);
    progress.X1(args);
    // Adds a new dialog even when one is already shown. Use showProgressIfAbsent to avoid
    // stacking.
    progress.A2(manager, FRAGMENT_TAG);
  }
  
  

  /**
   * Returns null when a dialog with the tag already exists. The one it creates cannot be
   * cancelled.
   */
  public static ProgressDialogFragment showProgressIfAbsent(i manager, String msg) {
    if (manager.c(FRAGMENT_TAG) == null) {
      ProgressDialogFragment progress = new ProgressDialogFragment();
      Bundle args = new Bundle();
      args.putString(MESSAGE_PARAM, msg);
      args.putBoolean(NO_CANCEL_PARAM, true);
      progress.X1(args);
      progress.A2(manager, FRAGMENT_TAG);
      return progress;
    }
    return null;
  }
  
  @Override
  public void r2() {
    // only dismiss while the fragment is still attached to a fragment manager
    if (n0() != null){
      super.r2();
    }    
  }

  @Override
  public Dialog v2(Bundle savedInstanceState) {
    Bundle args = g0();
    ProgressDialog progress = new ProgressDialog(b0());
    progress.setMessage(args.getString(MESSAGE_PARAM));
    progress.setIndeterminate(true);
    // Cancellable unless created through showProgressIfAbsent. A cancel is reported through the
    // controller under "ProgressDialogFragment.Cancel".
    progress.setCancelable(!args.getBoolean(NO_CANCEL_PARAM, false));
    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        FragmentCallbackController.getOrCreate(n0())
            .dispatchResult("ProgressDialogFragment.Cancel");
      }
    });
    return progress;
  }
}
