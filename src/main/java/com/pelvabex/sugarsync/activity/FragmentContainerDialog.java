package com.pelvabex.sugarsync.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import b.h.a.c_2;
import b.h.a.e_2;
import b.h.a.i;
import b.h.a.p;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.SyncBaseFragment;

/**
 * Dialog host that shows one SyncBaseFragment under a title and a BottomMenu header. The content
 * class and title come from the arguments.
 */
public class FragmentContainerDialog extends c_2 implements View.OnClickListener {

    public static FragmentContainerDialog newInstance(Class fragClass, String title) {
        FragmentContainerDialog dialog = new FragmentContainerDialog();
        Bundle args = dialog.ensureArguments();
        args.putSerializable("activity_fragmentClass", fragClass);
        args.putString("activity_title", title);
        return dialog;
    }

    private BottomMenu headerView;
    private SyncBaseFragment contentFragment;

    public Bundle ensureArguments() {
        Bundle args = g0();
        if (args == null) {
            args = new Bundle();
            X1(args);
        }
        return args;
    }

    /**
     * Shows the dialog only if nothing is attached under the tag, which avoids stacking duplicate
     * dialogs.
     */
    public void showFragmentOnce(e_2 act, String tag) {
        i fm = act.G();
        if (fm.c(tag) == null)
            A2(fm, tag);
    }

    @Override
    public View Z0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_fragment_container, container, false);
        return v;
    }

    /**
     * Tells the content it is being dismissed, whether by cancel or by the done button.
     */
    private void dismissContent() {
        contentFragment.onDataChanged();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismissContent();
    }

    @Override
    public void onClick(View v) {
        dismissContent();
        q2();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void t1(View view, Bundle savedInstanceState) {
        Bundle args = g0();
        TextView text = (TextView)view.findViewById(R.id.text_title);
        text.setText(args.getString("activity_title"));

        i fm = h0();
        // After recreation the child manager already holds the content under "mainTag". Reusing it
        // avoids adding a second copy.
        contentFragment = (SyncBaseFragment)fm.c("mainTag");
        if (contentFragment == null) {
            // create the content fragment from the class passed in the arguments
            contentFragment = FragmentContainerActivity.createFragment((Class)
                    args.getSerializable("activity_fragmentClass"), args);

            if (contentFragment != null) {
                p ft = fm.a();
                ft.c(R.id.group_fragmentContainer, contentFragment, "mainTag");
                ft.f();
            }
        }

        // init done button
        View done = view.findViewById(R.id.button_navigation);
        done.setOnClickListener(this);

        headerView = new BottomMenu(view.findViewById(R.id.group_header));
        // The header is filled by the content first, and then the content is set to receive its
        // actions. contentFragment must not be null here.
        contentFragment.onSelected(headerView);
        headerView.setListener(contentFragment);
        headerView.applyStyle();
    }

    @Override
    public Dialog v2(Bundle savedInstanceState) {
        Dialog dialog = super.v2(savedInstanceState);
        // requestFeature has to run before the dialog content is set. Here it runs while the
        // dialog is being created.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
