/*
 * Turns the tag chosen in SameFolderDialog or MergeFoldersDialog into the next step for the owning
 * SyncHandler. Keep-both creates a uniquely named root folder and syncs into it. Cancel does
 * nothing further, and merge only shows a toast. Each of these three unregisters the listener and
 * advances the handler to its next record.
 */
package com.pelvabex.sugarsync.handlers;

import android.widget.Toast;

import com.pelvabex.sugarsync.view.FragmentCallbackController;

class SyncChoiceListener implements FragmentCallbackController.FragmentCallback
{
    final CheckExistingRunnable owner;

    SyncChoiceListener(CheckExistingRunnable owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean onDialogResult(String tag, FragmentCallbackController dfg)
    {
        boolean success = false;
        // A tag outside these three leaves success false, so the listener stays registered and the
        // handler does not advance.
        switch (tag) {
            case "SyncHandler_keep_both":
                // Create a folder with a unique name, then continue sync
                owner.owner.createUniqueFolder(owner.query);
                success = true;
                break;
            case "SyncHandler_cancel":
                success = true;
                break;
            case "SyncHandler_merge":
                // Not supported yet
                Toast.makeText(dfg.getActivity(), "Not implemented yet", Toast.LENGTH_LONG).show();
                success = true;
        }
        if (success) {
            dfg.removeCallback(this);
            owner.owner.advance();
        }
        return success;
    }

    @Override
    public boolean isActive()
    {
        return true;
    }
}
