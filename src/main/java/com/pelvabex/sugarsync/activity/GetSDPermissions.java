/*
 * Shows the steps for granting access to a storage location, optionally headed by an HTML reason
 * passed in the intent. The start button opens the system document-tree picker, and the picker's
 * outcome is handed back to this activity's caller as its own result.
 */
package com.pelvabex.sugarsync.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.pelvabex.sugarsync.R;

public class GetSDPermissions extends BaseActivity implements View.OnClickListener {
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_get_sd_permissions);
        // The reason extra is optional; when it is absent the reason view keeps its layout text.
        // Reason and step strings are parsed as HTML so markup in them renders.
        String reason = getIntent().getStringExtra("reason");
        if (reason != null) {
            ((TextView) findViewById(R.id.text_reason)).setText(Html.fromHtml(reason));
        }
        ((TextView) findViewById(R.id.text_step1)).setText(Html.fromHtml(getString(R.string.BackupCleanup_sdPermStep1)));
        ((TextView) findViewById(R.id.text_step2)).setText(Html.fromHtml(getString(R.string.BackupCleanup_sdPermStep2)));
        ((TextView) findViewById(R.id.text_step3)).setText(Html.fromHtml(getString(R.string.BackupCleanup_sdPermStep3)));
        ((TextView) findViewById(R.id.text_step5)).setText(Html.fromHtml(getString(R.string.BackupCleanup_sdPermStep5)));
        findViewById(R.id.button_get_started).setOnClickListener(this);
        findViewById(R.id.button_navigation).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 matches the picker launched in onClick. A successful result forwards
        // the returned intent to the caller; anything else becomes a cancel. Either way this
        // screen finishes.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @TargetApi(21)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_get_started:
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The flags ask for a persistable write grant on the tree the user picks.
                i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(i, 1000);
                break;
            // Closing here sets no result, so the caller receives the default canceled result.
            case R.id.button_navigation:
                finish();
                break;
        }
    }
}
