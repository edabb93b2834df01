/*
 * Shows a single-line text prompt whose behavior is set by the fragment's argument Bundle: title,
 * optional initial "text", button labels, and the checks "check_file_name", "existing_names" and
 * "parent_file". Positive and negative results are not returned directly but dispatched through
 * FragmentCallbackController, tagged with the fragment's tag. On success the trimmed text goes
 * into the pending results under "text" before "InputDialogFragment_Positive" is dispatched; the
 * negative button and cancel dispatch "InputDialogFragment_Negative". A failed check leaves the
 * dialog open so the user can edit the name.
 */
package com.pelvabex.sugarsync.view;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.R;

import java.io.File;
import java.util.ArrayList;

public class InputDialogFragment extends DialogFragment {
    private int titleResId;

    private boolean isValidName(String name) {
        if (!MiscUtil.isValidFileName(getActivity(), name)) {
            return false;
        }

        return true;
    }

    /**
     * Only the title is set here; callers add any of the other keys read by the dialog to
     * getArguments() before showing it.
     */
    public static InputDialogFragment newInstance(int titleResId) {
        InputDialogFragment f = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        f.setArguments(args);
        return f;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "InputDialogFragment");
    }

    /**
     * Relies on the arguments Bundle that newInstance creates.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        titleResId = args.getInt("title");
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new InputDialog();
    }

    /**
     * Built from the fragment's arguments and activity, so it is created only once the fragment
     * has been attached.
     */
    private class InputDialog extends AlertDialog implements DialogInterface.OnClickListener {
        /**
         * AlertDialog dismisses itself after any button click. Clearing this flag makes that one
         * dismiss a no-op, and the flag is re-armed for the next call.
         */
        private boolean allowDismiss = true;

        public InputDialog() {
            super(InputDialogFragment.this.getActivity());

            setTitle(titleResId);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.textinputdialog2, null);
            setView(view);

            setCancelable(false);

            EditText text = view.findViewById(R.id.TextField);
            // Input is capped at 200 characters.
            text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });

            Bundle args = InputDialogFragment.this.getArguments();
            String initialText = args.getString("text");
            if (initialText != null) {
                text.setText(initialText, TextView.BufferType.NORMAL);
                // Selecting the initial text on focus lets typing replace it.
                text.setSelectAllOnFocus(true);
            }
            // -1 and -2 are AlertDialog's positive and negative button ids. Their labels can come
            // from "positive_button_text" and "negative_button_text", or default to OK and cancel.
            setButton(-1, AndroidApp.getString(args.getInt("positive_button_text", R.string.JavaApp_ok)), this);
            setButton(-2, AndroidApp.getString(args.getInt("negative_button_text", R.string.cancel)), this);
        }

        private void notifyNegative() {
            FragmentCallbackController c = FragmentCallbackController.getOrCreate(InputDialogFragment.this.getFragmentManager());
            c.setRequestTag(getTag());
            c.dispatchResult("InputDialogFragment_Negative");
        }

        /**
         * The comparison ignores case, so "Photos" is rejected when "photos" is listed.
         */
        private boolean checkNotInList(ArrayList<String> nameList, String name) {
            for (String n : nameList) {
                if (n.equalsIgnoreCase(name)) {
                    MiscUtil.showMessage(getActivity(),
                            getActivity().getString(R.string.FileBrowser_folder_already_exists));
                    return false;
                }
            }

            return true;
        }

        /**
         * folder.list() returns null when the path is not a readable directory; that is treated as
         * no conflict.
         */
        private boolean checkNotInFolder(String parent, String name) {
            File folder = new File(parent);
            String[] names = folder.list();
            if (names != null) {
                for (String n : names) {
                    if (n.equalsIgnoreCase(name)) {
                        MiscUtil.showMessage(getActivity(),
                                getActivity().getString(R.string.FileBrowser_duplicate_name_detected));
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Checks run in order and stop at the first failure: file-name validity, then the supplied
         * name list, then the entries on disk. When "parent_file" is set, the disk check decides
         * the result on its own.
         */
        private boolean validate(String name) {
            Bundle arguments = InputDialogFragment.this.getArguments();
            boolean valid = false;

            boolean checkFileName = arguments.getBoolean("check_file_name", false);
            do {
                if (checkFileName) {
                    if (!isValidName(name)) {
                        break;
                    }
                }

                ArrayList<String> names = arguments.getStringArrayList("existing_names");
                if (names != null) {
                    if (!checkNotInList(names, name)) {
                        break;
                    }
                }

                String parentPath = arguments.getString("parent_file");
                if (parentPath != null) {
                    return checkNotInFolder(parentPath, name);
                }

                valid = true;
            } while (false);

            return valid;
        }

        /**
         * Any cancel also reports the negative result, so the caller hears back whichever way the
         * dialog closes.
         */
        public void cancel() {
            notifyNegative();
            super.cancel();
        }

        public void dismiss() {
            if (allowDismiss)
                super.dismiss();
            else
                allowDismiss = true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogFragment parent = InputDialogFragment.this;
            FragmentCallbackController c = FragmentCallbackController.getOrCreate(parent.getFragmentManager());
            switch (which) {
                case -2:
                    notifyNegative();
                    dismiss();
                    break;
                case -1:
                    EditText text = findViewById(R.id.TextField);
                    // Surrounding spaces are removed before checking and reporting, so " Docs "
                    // becomes "Docs".
                    String nameText = text.getText().toString().trim();
                    if (validate(nameText)) {
                        c.getPendingResults().putString("text", nameText);
                        c.setRequestTag(parent.getTag());
                        c.dispatchResult("InputDialogFragment_Positive");
                        dismiss();
                    } else {
                        // Validation failed: the automatic dismiss that follows this click is
                        // swallowed, so the dialog stays open.
                        allowDismiss = false;
                    }
                    break;
            }
        }

        @Override
        protected void onStart() {
            super.onStart();

            // Keeps the soft keyboard shown whenever the dialog starts.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
