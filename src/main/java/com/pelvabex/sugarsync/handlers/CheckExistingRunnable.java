package com.pelvabex.sugarsync.handlers;

import android.app.Activity;

import app.storage.core.uri.FolderQuery;

import b.h.a.e_2;

import com.pelvabex.sugarsync.view.FragmentCallbackController;

/**
 * Shows the same-name folder dialog on whichever activity is current when it runs, because the one
 * that started the sync may be gone. If the current activity cannot host the dialog, the sync
 * stops at this point.
 */
class CheckExistingRunnable implements Runnable
{
    final SyncHandler owner;
    final FolderQuery query;

    CheckExistingRunnable(SyncHandler owner, FolderQuery query)
    {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public void run()
    {
        Activity activity = owner.syncManager.getConnectionService().getCurrentActivity();
        if (activity instanceof e_2) {
            b.h.a.i fragmentManager = ((e_2) activity).G();
            FragmentCallbackController.FragmentCallback syncListener = new SyncChoiceListener(this);
            FragmentCallbackController.register(syncListener, fragmentManager);
            SyncHandler.SameFolderDialog syncDialog = SyncHandler.SameFolderDialog.create(owner.currentRecordFolder().getName());
            syncDialog.showDialog(fragmentManager);
        }
    }
}
