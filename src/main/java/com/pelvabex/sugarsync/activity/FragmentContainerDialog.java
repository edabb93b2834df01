/*
 * A dialog that hosts one SyncBaseFragment, named by class in its arguments, under a title and a
 * BottomMenu header. newInstance stores the class and title. onViewCreated reuses the child tagged
 * "mainTag" or creates and adds it, then lets it fill the header menu and handle its actions.
 * Cancelling the dialog or pressing the done button calls the content's onDataChanged before the
 * dialog goes away.
 */
package com.pelvabex.sugarsync.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.SyncBaseFragment;

public class FragmentContainerDialog extends DialogFragment implements View.OnClickListener {

    public static FragmentContainerDialog newInstance(Class fragClass, String title) {
        FragmentContainerDialog dialog = new FragmentContainerDialog();
        // The arguments must be in place before the dialog is added, because onViewCreated reads
        // the class and title from them.
        Bundle args = dialog.ensureArguments();
        args.putSerializable("activity_fragmentClass", fragClass);
        args.putString("activity_title", title);
        return dialog;
    }

    private BottomMenu headerView;
    private SyncBaseFragment contentFragment;

    /**
     * Creates and attaches an empty bundle on first use only; later calls return the same bundle.
     */
    public Bundle ensureArguments() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    /**
     * Skips showing when the activity's manager already holds a fragment with this tag, so
     * repeated calls open at most one dialog.
     */
    public void showFragmentOnce(FragmentActivity act, String tag) {
        FragmentManager fm = act.getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == null)
            show(fm, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_fragment_container, container, false);
    }

    private void dismissContent() {
        // Tells the content that the dialog is closing; the transfer tabs, for example, drop their
        // listener fragment here.
        contentFragment.onDataChanged();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismissContent();
    }

    @Override
    public void onClick(View v) {
        dismissContent();
        dismiss();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        TextView text = (TextView)view.findViewById(R.id.text_title);
        text.setText(args.getString("activity_title"));

        FragmentManager fm = getChildFragmentManager();
        // After recreation the child manager restores the tagged content, so reusing it avoids
        // adding a second copy.
        contentFragment = (SyncBaseFragment)fm.findFragmentByTag("mainTag");
        if (contentFragment == null) {
            // create the content fragment from the class passed in the arguments
            contentFragment = FragmentContainerActivity.createFragment((Class)
                    args.getSerializable("activity_fragmentClass"), args);

            if (contentFragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.group_fragmentContainer, contentFragment, "mainTag");
                ft.commit();
            }
        }

        // init done button
        View done = view.findViewById(R.id.button_navigation);
        done.setOnClickListener(this);

        headerView = new BottomMenu(view.findViewById(R.id.group_header));
        // The content adds its actions to the header first, then becomes the header's handler, and
        // the layout is refreshed last.
        contentFragment.onSelected(headerView);
        headerView.setHandler(contentFragment);
        headerView.updateLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
