/*
 * Hosts one SyncBaseFragment whose class and arguments come from the launching intent, below a
 * title bar with a BottomMenu header. initContent reuses the fragment tagged "mainTag" after
 * recreation, or creates it by reflection. The title is the fragment's upload path, or else the
 * intent's title. Dialog keys from FragmentCallbackController either finish the activity or
 * refresh the title, and the navigation button finishes it.
 */
package com.pelvabex.sugarsync.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.SyncBaseFragment;

public class FragmentContainerActivity extends BaseActivity implements View.OnClickListener,FragmentCallbackController.FragmentCallback {

    private SyncBaseFragment fragment;
    private BottomMenu headerView;

    /**
     * Returns null, after logging, if the class is not a SyncBaseFragment or cannot be created
     * (for example, it has no accessible no-arg constructor).
     */
    public static SyncBaseFragment createFragment(Class cls, Bundle args) {

        SyncBaseFragment ret = null;
        try {
            Object fragment = cls.newInstance();
            if (fragment instanceof SyncBaseFragment) {
                ret = (SyncBaseFragment)fragment;
                ret.setArguments(args);
            }
            else {
                Logger.getInstance().fatal("The provided class is not fragment class:" + cls);
            }
        }
        catch (Exception e) {
            Logger.getInstance().fatal("Fail to init the target fragment:" + cls, e);
        }
        return ret;
    }

    /*
     Create the fragment from the provided class & parameters(from intent).
     */
    private void addFragment(FragmentManager fm) {

        FragmentTransaction ft;
        Intent intent = getIntent();
        // All intent extras, including the class and title entries, become the fragment's
        // arguments.
        fragment = createFragment((Class)intent.getSerializableExtra("activity_fragmentClass"), intent.getExtras());
        if (fragment != null) {
            ft = fm.beginTransaction();
            ft.add(R.id.group_fragmentContainer, fragment, "mainTag");
            ft.commit();
        }
        else {
            // Finishing here leaves fragment null, which initContent checks so it skips the title
            // and menu setup.
            this.finish();
        }
    }

    /*
     Update the title display.
     */
    private void updateTitle() {
        TextView titleView = (TextView)findViewById(R.id.text_title);
        // The fragment's upload path takes priority; a null path falls back to the intent's
        // "activity_title" extra.
        String title = fragment.getUploadPath();
        if (title == null) {
            title = getIntent().getStringExtra("activity_title");
        }
        titleView.setText(title);
    }

    /*
     To release current fragment.
     */
    private void releaseFragment() {
        if (fragment != null) {
            // Runs only while the activity is finishing, as called from onPause.
            fragment.onDataChanged();
        }
    }

    @Override
    public boolean onDialogResult(String key, FragmentCallbackController origin) {

        // One key finishes the activity and the other refreshes the title; the method returns
        // false in every case.
        if (key.equals("f38f3364-4516-40eb-9486-e615294338a2")) {
            this.finish();
        }
        else if ("30ea9683-8df6-45bd-9266-c15e17f387b9".equals(key)) {
            updateTitle();
        }
        return false;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        if (this.getIntent() == null) {
            this.finish();
            return;
        }
        setContentView(R.layout.activity_fragment_container);
        findViewById(R.id.button_navigation).setOnClickListener(this);

        FragmentManager fm = getSupportFragmentManager();
        FragmentCallbackController.getOrCreate(fm);
        // After recreation the fragment is restored by tag rather than created again.
        fragment = (SyncBaseFragment)fm.findFragmentByTag("mainTag");
        if (fragment == null) {
            addFragment(fm);
            if (fragment == null) {
                return;
            }
        }
        updateTitle();

        // The fragment sets up the header through onSelected and then handles its events.
        headerView = new BottomMenu(this);
        fragment.onSelected(headerView);
        headerView.setHandler(fragment);

        // Apply the style on the header menu.
        headerView.updateLayout();
    }

    @Override
    protected void onPause() {
        // Ordinary pauses keep the fragment; only a finishing activity releases it.
        if (this.isFinishing()) {
            releaseFragment();
        }
        super.onPause();
    }

    @Override
    public boolean isActive() {
        return false;
    }

	@Override
	public void onClick(View v) {
		// Only the navigation button registers this listener, so any click closes the screen.
		this.finish();
	}
}
