/*
 * Shows a grid of features whose adapter is built from the launching intent; onGetStarted only
 * closes the screen.
 */
package com.pelvabex.sugarsync.activity;

import androidx.fragment.app.FragmentActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.WhatsNewFeatures;

public class WhatsNewActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.whats_new_activity);

        GridView gridview = (GridView) findViewById(R.id.gridView);
        // The adapter receives the whole intent, so whatever extras it reads come from the caller.
        WhatsNewFeatures.WhatsNewAdapter mAdapter = new WhatsNewFeatures.WhatsNewAdapter(getIntent());
        gridview.setAdapter(mAdapter);
    }

    public void onGetStarted(View v) {
        finish();
    }
}
