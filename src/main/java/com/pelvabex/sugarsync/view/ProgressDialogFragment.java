/*
 * Shows and dismisses a spinner progress dialog held in a DialogFragment under one fixed tag. The
 * static helpers use that tag to find the dialog again, either in a given fragment manager or in
 * the currently resumed activity. The message and a no-cancel flag travel in the argument bundle
 * and are read back in onCreateDialog, so they survive recreation. When the user cancels a
 * cancelable dialog, a "ProgressDialogFragment.Cancel" result is dispatched through the fragment
 * callback controller of this fragment's manager.
 */
package com.pelvabex.sugarsync.view;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;


import com.pelvabex.sugarsync.service.ResumeWatcher;

public class ProgressDialogFragment extends DialogFragment {

  private static final String MESSAGE_PARAM = "message_param";
  private static final String NO_CANCEL_PARAM = "no_cancel_param";
  private static final String FRAGMENT_TAG = "ProgressDialogFragment";

  /*
   * Dismiss progress dialog
   */
  public static void dismissProgress(FragmentManager manager){
    // Does nothing when no fragment with the tag is present.
    Fragment fragment = manager.findFragmentByTag(FRAGMENT_TAG);
    if (fragment != null) {
      ((ProgressDialogFragment) fragment).dismissAllowingStateLoss();
    }		
  }
  
  /*
   * Dismiss progress dialog
   */
  public static void dismissCurrentProgress(){
    // Get the current activity
    Activity currentActivity = ResumeWatcher.INSTANCE.getCurrentActivity();
    // If it is a fragment activity, dismiss the progress dialog fragment in its fragment manager.
    if (currentActivity instanceof FragmentActivity) {
      // A null or non-FragmentActivity current activity fails the instanceof check, so nothing is
      // dismissed.
      Fragment fragment = ((FragmentActivity)currentActivity).getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
      if (fragment != null) {
        ((ProgressDialogFragment)fragment).dismissAllowingStateLoss();
      }
    }
  }

  /*
   * Show progress dialog.
   */
  public static void showProgress(FragmentManager manager, String msg) {
    ProgressDialogFragment progress = new ProgressDialogFragment();
    Bundle args = new Bundle();
    args.putString(MESSAGE_PARAM, msg);
    progress.setArguments(args);
    // No check for an existing dialog is made here; showProgressIfAbsent adds that check.
    progress.show(manager, FRAGMENT_TAG);
  }
  
  

  /**
   * Returns the new fragment, or null when one with the tag already exists. A dialog shown this
   * way cannot be cancelled by the user.
   */
  public static ProgressDialogFragment showProgressIfAbsent(FragmentManager manager, String msg) {
    if (manager.findFragmentByTag(FRAGMENT_TAG) == null) {
      ProgressDialogFragment progress = new ProgressDialogFragment();
      Bundle args = new Bundle();
      args.putString(MESSAGE_PARAM, msg);
      args.putBoolean(NO_CANCEL_PARAM, true);
      progress.setArguments(args);
      progress.show(manager, FRAGMENT_TAG);
      return progress;
    }
    return null;
  }
  
  @Override
  public void dismissAllowingStateLoss() {
    // only dismiss while the fragment is still attached to a fragment manager
    if (getFragmentManager() != null){
      super.dismissAllowingStateLoss();
    }    
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    ProgressDialog progress = new ProgressDialog(getActivity());
    progress.setMessage(args.getString(MESSAGE_PARAM));
    progress.setIndeterminate(true);
    // A missing flag reads as false, so dialogs from showProgress stay cancelable.
    progress.setCancelable(!args.getBoolean(NO_CANCEL_PARAM, false));
    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // The controller is looked up at cancel time through this fragment's own manager.
        FragmentCallbackController.getOrCreate(getFragmentManager())
            .dispatchResult("ProgressDialogFragment.Cancel");
      }
    });
    return progress;
  }
}
