/*
 * Shows the "same folder" choice for the owning SyncHandler once a root-folder query finds a name
 * clash. It runs on the main thread and looks up the current activity through the owner's
 * services. It does anything only when that activity is a FragmentActivity. It registers a
 * SyncChoiceListener before showing the dialog so the dialog's answer has a receiver.
 */
package com.pelvabex.sugarsync.handlers;

import android.app.Activity;

import app.storage.uri.FileExistenceCheck;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.sugarsync.view.FragmentCallbackController;

class CheckExistingRunnable implements Runnable
{
    final SyncHandler owner;
    /**
     * Query holding the found matches, which createUniqueFolder scans when the user keeps both
     * folders.
     */
    final FileExistenceCheck query;

    CheckExistingRunnable(SyncHandler owner, FileExistenceCheck query)
    {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public void run()
    {
        Activity activity = owner.services.getConnectionService().getCurrentActivity();
        if (activity instanceof FragmentActivity) {
            androidx.fragment.app.FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            FragmentCallbackController.FragmentCallback syncListener = new SyncChoiceListener(this);
            FragmentCallbackController.register(syncListener, fragmentManager);
            SyncHandler.SameFolderDialog syncDialog = SyncHandler.SameFolderDialog.create(owner.currentRecordFolder().getName());
            syncDialog.showDialog(fragmentManager);
        }
    }
}
