/*
 * Asks how a protected item should be restored: into a new folder, or by replacing the original.
 * An "originalRemoved" argument, read in onCreate, disables the replace option and shows different
 * text for it. Cancel and Done each report through the fragment callback controller of the
 * fragment manager and then dismiss the dialog. Before reporting, Done also puts a "new_folder"
 * flag into the controller's pending results.
 */
package com.pelvabex.sugarsync.view;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.DialogFragment;

import com.pelvabex.sugarsync.R;

public class ProtectedRestoreOptionsDialog extends DialogFragment implements View.OnClickListener {

  /**
   * True when the original item no longer exists; it stays false when no arguments are given.
   */
  private boolean originalRemoved;



  public ProtectedRestoreOptionsDialog() {
    super();
    originalRemoved = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(1, 0);

    Bundle params = getArguments();
    if (params != null) {
      // getBoolean yields false when the key is absent.
      originalRemoved = params.getBoolean("originalRemoved");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_restore_selection, container, false);
  }

  @Override
  public void onSaveInstanceState(Bundle savedState) {
    super.onSaveInstanceState(savedState);
  }


  @Override
  public void onViewCreated(View view, Bundle savedState) {
    super.onViewCreated(view, savedState);
    view.findViewById(R.id.button_cancel).setOnClickListener(this);
    view.findViewById(R.id.button_done).setOnClickListener(this);
    RadioButton newFolderButton = (RadioButton) view.findViewById(R.id.radioButton_newFolder);
    // Option texts come from string resources rendered as HTML.
    newFolderButton.setText(Html.fromHtml(getString(R.string.ProtectRestore_newFolderOption)));
    // the replace option is disabled when the original was removed
    RadioButton replaceButton = (RadioButton) view.findViewById(R.id.radioButton_replace);
    if (originalRemoved) {
      replaceButton.setText(Html.fromHtml(getString(R.string.ProtectRestore_replaceDisalbedOption)));
      replaceButton.setEnabled(false);
    } else {
      replaceButton.setText(Html.fromHtml(getString(R.string.ProtectRestore_replaceOption)));
      // Only the enabled replace button receives the control tint.
      CompoundButtonCompat.setButtonTintList(
          replaceButton, ColorStateList.valueOf(getResources().getColor(R.color.control_tint)));
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_cancel:
        FragmentCallbackController.getOrCreate(getFragmentManager())
            .dispatchResult("ProtectedRestoreDialogFragment.cancel");
        dismiss();
        break;

      case R.id.button_done:
        FragmentCallbackController cb = FragmentCallbackController.getOrCreate(getFragmentManager());
        // restore into a new folder unless replace is selected; new folder when the view is gone
        View root = getView();
        // Only the new-folder button is read, so the flag is false exactly when that button is
        // unchecked, for example when replace is selected.
        boolean isCreateFolder = root != null
            ? ((RadioButton) root.findViewById(R.id.radioButton_newFolder)).isChecked() : true;
        // The flag is stored before dispatch, so it is already among the pending results when the
        // done result is sent.
        cb.getPendingResults().putBoolean("new_folder", isCreateFolder);
        cb.dispatchResult("ProtectedRestoreDialogFragment.done");
        dismiss();
        break;
    }
  }
}
