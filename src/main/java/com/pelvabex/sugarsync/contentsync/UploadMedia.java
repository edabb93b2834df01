/*
 * Asks the user whether to upload newly found photos when started with upload mode 1, and finishes
 * at once for any other mode. The dialog shows the new photo count, plus the pending count when it
 * is non-zero. Yes starts photo sync through the service and Never stores the DontNotifyNewPhotos
 * setting. The activity finishes after any answer to the dialog.
 */
package com.pelvabex.sugarsync.contentsync;

import android.os.Bundle;

import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.BaseActivity;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

import java.text.MessageFormat;

public class UploadMedia extends BaseActivity implements FragmentCallbackController.FragmentCallback
{
    private int nativePhotoCount;
    private int pendingPhotoCount;
    private int uploadMode;

    private void showUploadPrompt()
    {
        FragmentCallbackController.getOrCreate(getSupportFragmentManager());

        // Any other mode shows nothing. initContent has already called finish in that case.
        if (1 == uploadMode)
        {
            // The plural form is chosen by the count, and MessageFormat then puts the count into
            // it. With 3 new and 2 pending photos, the message has two lines.
            String photoMessage = getResources().getQuantityString(R.plurals.UploadMedia_upload_new_photos, nativePhotoCount);
            photoMessage = MessageFormat.format(photoMessage, nativePhotoCount);

            if (0 != pendingPhotoCount)
            {
                String countStr = getResources().getQuantityString(R.plurals.UploadMedia_upload_pending_photos, pendingPhotoCount);
                countStr = MessageFormat.format(countStr, pendingPhotoCount);

                photoMessage += "\n" + countStr;
            }

            GeneralDialogFragment uploadDialog = new GeneralDialogFragment();
            uploadDialog.setMessage(photoMessage);
            uploadDialog.setPosButton(R.string.JavaApp_yes);
            uploadDialog.setNeutralButton(R.string.not_now);
            uploadDialog.setNegButton(R.string.never);
            // This id is the one onDialogResult checks for, so results from other dialogs are
            // passed over.
            uploadDialog.setDialogId(8012);

            uploadDialog.show(getSupportFragmentManager(), "new_photos_upload");
        }
    }

    // ===================================================================
    private void startUpload()
    {
        // The upload begins only after the service connects, which may be after this activity has
        // finished.
        ServiceLauncher.connect(new ServiceLauncher.ServiceCallback()
        {
            @Override
            public void onServiceReady(SyncServiceBinder binder)
            {
                binder.getContentSync().startPhotoSync();
            }
        });
    }

    // ========== FragmentCallback methods ==================
    @Override
    public boolean onDialogResult(String message, FragmentCallbackController controller)
    {
        // get dialog action
        if (GeneralDialogFragment.handleResult(controller, message, 8012))
        {
            // The neutral Not now answer matches neither branch and just closes the activity.
            if ("GeneralDialogFragment.Positive_action".equals(message) )
            {
                startUpload();
            }
            else if ("GeneralDialogFragment.Negative_action".equals(message) )
            {
                OfflineDatabase.getInstance().putSetting("DontNotifyNewPhotos", "");
            }

            // finish activity
            finish();
            return true;
        }
        else
        {
            // unhandled
            return false;
        }
    }

    @Override
    public boolean isActive()
    {
        return false;
    }

    // ======== Activity methods ============
    @Override
    protected void initContent(Bundle savedInstanceState)
    {
        // Called on every creation with false and zero counts, before the extras are read.
        ServiceRegistry.getInstance().getSession().showNewPhotosFound(false, 0, 0);

        nativePhotoCount = getIntent().getIntExtra("com.sugarsync.sugarsync.intentparams.native_photos_count", 0);
        pendingPhotoCount = getIntent().getIntExtra("com.sugarsync.sugarsync.intentparams.pending_photos_count", 0);
        uploadMode = getIntent().getIntExtra("com.sugarsync.sugarsync.intentparams.upload_photos_mode", 0);

        // There is no return after finish, so the code below still runs, but showUploadPrompt does
        // nothing unless the mode is 1.
        if (1 != uploadMode)
        {
            finish();
        }
        // After a recreation the fragment manager restores the dialog, so showing it again would
        // duplicate it.
        if (savedInstanceState == null)
        {
            showUploadPrompt();
        }
    }

    @Override
    protected ServiceRegistry getServiceLocator()
    {
        return ServiceRegistry.instance;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        FragmentCallbackController.getOrCreate(getSupportFragmentManager());
    }

    @Override
    protected boolean requiresCache()
    {
        return false;
    }
}
