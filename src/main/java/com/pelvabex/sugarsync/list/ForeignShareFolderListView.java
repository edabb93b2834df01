/*
 * Lists the contents of a folder that another user shares, with a
 * ForeignSharedFolderListViewHandler built from the folder record and the sharing contact's
 * handler. Attach pushes the SUGAR_SYNC_ID multi-selection action after the base attach. Detach
 * restores the adapter's previous items before the base detach, so the two calls stay paired.
 */
package com.pelvabex.sugarsync.list;

import android.database.DataSetObserver;

import com.pelvabex.app.android.handler.ContactWithSharedFolderListViewHandler;
import com.pelvabex.app.android.handler.ForeignSharedFolderListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.handlers.ShareButtonController;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.SortSelector;

/**
 * Foreign shared folder list view.
 */
public class ForeignShareFolderListView extends SugarSyncListView {

    /**
     * Constructor
     * @param rec folder record
     * @param shareInfoHandler contact handler with shared folder info
     */
    public ForeignShareFolderListView(BBRecord rec, ContactWithSharedFolderListViewHandler shareInfoHandler) {
        super(rec, true);
        handler = new ForeignSharedFolderListViewHandler(rec, shareInfoHandler);
    }

    @Override
    protected SortSelector createSortSelector(BBRecord rec) {
        // Keeps the base sort modes except 2 and 3, and stores the choice under its own name,
        // separate from other lists.
        SortSelector s = super.createSortSelector(rec);
        s.setName("shared_folders");
        s.removeMode(2);
        s.removeMode(3);
        return s;
    }

    @Override
    protected void setupBottomMenu(BottomMenu menu) {
        super.setupBottomMenu(menu);
        // Upload and new are removed because the folder belongs to another user.
        menu.removeAction(UPLOAD_BOTTOM_ID);
        menu.removeAction(NEW_BOTTOM_ID);
        menu.setLabel(0);
    }

    @Override
    public void attach(MainActivity mainActivity, DataSetObserver obs) {
        super.attach(mainActivity, obs);
        pushPredefMultiselActions(new int[] {SUGAR_SYNC_ID});
    }

    @Override
    public void detach(DataSetObserver obs, boolean pushDialog) {
        stacksManager.getAdapter().restorePrevious();
        super.detach(obs, pushDialog);
    }

    @Override
    public void populate(ShareButtonController copyController) {
        copyController.setSelection(null, true);
    }
}
