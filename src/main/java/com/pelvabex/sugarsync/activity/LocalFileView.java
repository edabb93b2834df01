/*
 * Shows a file that is already on the device: startLoading reads its path from an intent extra on
 * a background thread, and onPathReady moves to the UI thread to record the path, set an empty
 * view and the title, and hand the file to an external viewer.
 */
package com.pelvabex.sugarsync.activity;

import android.view.View;

import java.io.File;

public class LocalFileView extends FileView {

    @Override
    protected boolean loadItem() {
        // Nothing needs downloading, so loading always reports success.
        return true;
    }

    @Override
    public void onPathReady(final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                filePath = path;
                setContentView(new View(LocalFileView.this));
                setTitle(getItemName());
                int viewerType = launchExternalViewer();
                showViewer(viewerType, path);
                // Marking modified makes handleViewerReturn finish instead of going back.
                modified = true;
            }
        });
    }

    @Override
    protected void handleViewerReturn() {
        if (modified) {
            finish();
        } else {
            onBackPressed();
        }
    }

    @Override
    protected String getItemName() {
        return new File(filePath).getName();
    }

    @Override
    protected void startLoading() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String path = getIntent().getStringExtra("com.sugarsync.sugarsync.intentparams.local_file");
                if (path != null) {
                    onPathReady(path);
                }
            }
        };

        thread.start();
    }

    @Override
    public void onComplete() { /* Does nothing for local files */ }
}
