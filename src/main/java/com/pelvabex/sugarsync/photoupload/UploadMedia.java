/*
 * Asks the user whether to upload newly detected photos. The file paths come from an intent extra,
 * and the activity finishes at once if there are none. Otherwise it shows a three-button dialog
 * whose message is pluralized by the file count. Yes has the camera upload manager mark new images
 * as handled and force a new detection pass. No just closes the activity. Never stores a setting
 * before closing.
 */
package com.pelvabex.sugarsync.photoupload;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.SugarActivity;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;

import java.text.MessageFormat;
import java.util.ArrayList;

public class UploadMedia extends SugarActivity {

    private static final int MSG_DIALOG = 1;

    private ArrayList<String> fileList;
    
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Removes the notification posted under id 101.
        nm.cancel(101);
        
        Intent callerIntent = getIntent();
        fileList = callerIntent.getStringArrayListExtra("com.sugarsync.sugarsync.intentparams.local_file_set");
        if (fileList == null || fileList.isEmpty()) {
        	finish();
        	return;
        }
        // The dialog is shown only on first creation. When the activity is recreated, Android's
        // managed dialogs restore it, so it is not shown twice.
        if (savedInstanceState == null)
            showDialog(MSG_DIALOG);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch(id) {
        case MSG_DIALOG:
            int pluralId = R.plurals.UploadMedia_upload_new_photos;
            int imageCount = fileList.size();
            String template = getResources().getQuantityString(pluralId, imageCount);
            // The count picks the plural form and also fills its {0} placeholder. With 3 files,
            // the quantity-3 template is formatted with 3.
            String msg = MessageFormat.format(template, imageCount);
            dlg = MiscUtil.createYesNeutralNoAlertDialog(this, msg, 
                    getString(R.string.JavaApp_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onYesClicked();
                        }
                    }, 
                    getString(R.string.JavaApp_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onNoClicked();
                        }
                    }, 
                    getString(R.string.never), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onNeverClicked();
                        }
                    });
            break;
            
        default:
            dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    private void onYesClicked() {
        ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {
            public void run(ISugarSyncService service) {
                LocalCameraUploadManager cameraUploader = LocalCameraUploadManager.getInstance();
                // The received file list is not passed on; the upload manager works from its own
                // detection of new images.
                cameraUploader.setNewImagesHandled();
                cameraUploader.forceKickOffNewImageDetect();
            }
        });
        // The activity closes at once, without waiting for the service action to run.
        finish();
    }

    private void onNoClicked() {
        finish();
    }

    private void onNeverClicked() {
        // Only the setting is written; the pending photos are not uploaded.
        DBManager.getInstance().setSetting("DontNotifyNewPhotos", "");
        finish();
    }
}
