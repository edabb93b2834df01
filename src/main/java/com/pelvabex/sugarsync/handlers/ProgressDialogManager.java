package com.pelvabex.sugarsync.handlers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;

/**
 * Manages progress dialogs for ongoing time-consuming client operations.
 */
public class ProgressDialogManager
{
    /**
     * Shared by all callers; the static field means one active source and one dialog for the whole
     * process.
     */
    private static ProgressDialogManager instance;
    private ProgressSource progressSource;
    private ProgressDialog progressDialog;
    private Activity activity;
    private Dialog dialog;
    private int dialogType;
    private boolean dialogShowing;
    private boolean paused;
    
    /**
     * Interface for progress source manager and progress dialog manager to share
     * information.
     */
    interface ProgressSource
    {
        public abstract Dialog createDialog(Activity activity, int type);
        public abstract int getProgress();
        public abstract void cancel();
        public abstract int getMax();
    }

    /**
     * Returns the singleton.
     */
    static ProgressDialogManager getInstance()
    {
        if ( instance == null )
            instance = new ProgressDialogManager();
        return instance;
    }
    
    /**
     * Conditionally starts process to create dialog in response to source/type parameter
     */
    private void showSourceDialog()
    {
        // Only one source dialog at a time: dialogShowing blocks it while the progress dialog is
        // being attached.
        if ( activity != null && progressSource != null && dialogType != 0 && !dialogShowing && !paused )
            dialog = progressSource.createDialog(activity, dialogType);
    }
    
    /**
     * Conditionally displays progress dialog if we already have information as to how much work is involved
     */
    private void showProgressDialog()
    {
        // A maximum of 0 or 1 shows no bar, since a single step gives no useful progress.
        if ( progressSource != null && activity != null && progressSource.getMax()> 1 && !paused )
        {
            if ( progressDialog != null )
                progressDialog.dismiss();
            if ( AndroidApp.getSdkVersion() >= 5 )
            	progressDialog = new AttachAwareProgressDialog(activity);
            else
            	progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling through the dialog also cancels and drops the source, so later
                    // updates from it start a new dialog.
                    if ( progressSource != null )
                    {
                        progressSource.cancel();
                        progressSource = null;
                    }
                    progressDialog = null;
                }
            });
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(progressSource.getMax());
            progressDialog.setTitle(activity.getString(R.string.Handlers_Execute));
            progressDialog.setIcon(android.R.drawable.ic_media_play);
            // Set only for the attach-aware dialog; it stays true until the dialog attaches, and
            // the attach callback then clears it and shows any pending source dialog.
            dialogShowing = progressDialog instanceof AttachAwareProgressDialog;
            progressDialog.setOwnerActivity(activity);
            progressDialog.show();
            progressDialog.setProgress(progressSource.getProgress());
        }
    }
    
    /**
     * Stops showing dialogs and dismisses the ones currently shown.
     */
    void pause()
    {
        paused = true;
        if ( progressDialog != null )
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if ( dialog != null )
        {
            dialog.dismiss();
            dialog = null;
        }
    }
    
    /**
     * Allows dialogs again and shows the pending ones.
     */
    void resume()
    {
        paused = false;
        showProgressDialog();
        showSourceDialog();
    }
    
    /**
     * @param type Set the desired type of dialog
     */
    void setDialogType(int type)
    {
        dialogType = type;
        if ( dialogType == 0 )
            dialog = null;
        showSourceDialog();
    }
    
    void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Updates UI to advance progress dialog. If the source is the current one, only the
     * progress is updated. Otherwise any old progress dialog is discarded and a new one is
     * started for the new source. Once the source reaches its maximum, it is released.
     */
    void setProgressSource(ProgressSource source)
    {
        if ( progressSource == source )
        {
            if ( progressDialog != null )
                progressDialog.setProgress(source.getProgress());
        }
        else
        {
            if ( progressDialog != null )
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressSource = source;
            showProgressDialog();
        }
        // Once progress equals the maximum the source is released. Example: 5 items end when
        // progress reaches 5.
        if ( source.getProgress() == source.getMax() )
        {
            if ( progressDialog != null )
                progressDialog.dismiss();
            progressDialog = null;
            progressSource = null;
        }
    }
    
    private class AttachAwareProgressDialog extends ProgressDialog
    {
        public AttachAwareProgressDialog(Activity activity)
        {
            super(activity);
        }

        @SuppressLint("NewApi")
		@Override
        public void onAttachedToWindow()
        {
            if ( AndroidApp.getSdkVersion() >= 5 )
            	super.onAttachedToWindow();
            dialogShowing = false;
            showSourceDialog();
        }
    }

    // Singleton: private constructor.
    private ProgressDialogManager()
    {
        progressSource = null;
        progressDialog = null;
        activity = null;
        dialog = null;
        dialogType = 0;
        dialogShowing = false;
        // Starts paused, so nothing is shown until resume is called.
        paused = true;
    }
    
}
