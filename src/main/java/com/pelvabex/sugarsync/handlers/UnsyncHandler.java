/*
 * Takes a batch of sync records, or a single local file, and stops syncing them. Callers add items
 * and may set the "listener" or "silent" parameters, then call start. With records and no
 * "silent", start shows a confirmation dialog and registers for its callback. Only a positive
 * answer reaches the step that pauses each record's transfers and unsyncs its offline copy. After
 * that step the optional listener runs.
 */
package com.pelvabex.sugarsync.handlers;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

import app.config.records.ChangeEvent;
import app.storage.uri.UriFile;
import app.mobile.sync.SyncRegistry;
import app.log.Logger;
import com.pelvabex.app.android.sync.SyncUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Implements unsync of both files and folders
 */
public class UnsyncHandler implements HandlerFactory.ActionHandler, FragmentCallbackController.FragmentCallback {

    /**
     * Host activity for dialogs
     */
    private androidx.fragment.app.FragmentActivity host;

    /**
     * Collection of files or folders
     */
    private ArrayList<ChangeEvent> items;

    /**
     * Last added file or folder
     */
    private Object target;

    /**
     * If true then do unsync without confirmation
     */
    private boolean silent = false;
    /**
     * 0 when records were added, 1 for a local file
     */
    private int mode;

    /**
     * Run once after the last record has been processed, but not when a database lookup aborts the
     * loop.
     */
    private Runnable listener;

    /**
     * Constructor
     * @param activity host activity
     */
    UnsyncHandler(androidx.fragment.app.FragmentActivity activity) {
        host = activity;
        items = new ArrayList<ChangeEvent>();
    }

    /**
     * Check if item has conflict with sync
     * @param ce item
     * @return 0 when there is no conflict, otherwise a negative conflict code
     */
    public static int checkConflict(ChangeEvent ce) {
        int result = 0;
        if (SyncRegistry.getInstance().findTransferByItem(ce) != null) {
            // A transfer in progress gives -2, but a later -4 or -1 replaces it.
            result = -2;
        }

        try {
            // Reported only when no transfer was found. A record with neither a transfer nor an
            // offline path returns -3 at once, skipping the parent check.
            if (OfflineDatabase.getInstance().getFilePathByDsid(ce.getDsid()) == null && result == 0) {
                return -3;
            }

            String rename = ce.getItem().getParentFolderPath();
            if (rename != null && OfflineDatabase.getInstance().getFilePathByDsid(rename) != null) {
                result = -4;
            }
        } catch (DatabaseException e) {
            Logger.getInstance().error("UnsyncHandler exception", e);
            result = -1;
        }

        return result;
    }

    private void syncItems() {
        for (ChangeEvent ce: items) {
            // Sync is paused before the path lookup, so a record whose lookup fails stays paused.
            SyncRegistry.getInstance().setPausedFor(ce, true);
            String absolute = null;
            try {
                absolute = OfflineDatabase.getInstance().getFilePathByDsid(ce.getDsid());
            } catch (DatabaseException e) {
                Logger.getInstance().error("UnsyncHandler.onsyncOneRecord exc", e);
                // Returns rather than continuing, so later records are neither paused nor
                // unsynced, and the listener is skipped.
                return;
            }
            // Records without an offline path are only paused.
            if (absolute != null) {
                SyncUtil.unsyncFolder(new UriFile(absolute, false), true);
            }
        }

        if (listener != null) {
            listener.run();
        }
    }

    private void showConfirmDialog() {
        GeneralDialogFragment f = new GeneralDialogFragment();
        // The first record supplies the name shown in the title, even when several are selected.
        // This assumes at least one record was added.
        ChangeEvent ce = items.get(0);

        f.setTitle(MessageFormat.format(AndroidApp.getString(items.size() > 1 ? R.string.UnsyncHandler_title_many : R.string
                .UnsyncHandler_title), ce.toString()));

        f.setMessageRes(items.size() == 1 ? (ce.isFolder() ? R.string.UnsyncHandler_body_folder : R.string.UnsyncHandler_body_file) : R
                .string.UnsyncHandler_body_many);
        f.setPosButton(R.string.menu_small_unsync);
        f.setNegButton(R.string.cancel);
        // Must match the id checked in onDialogResult, or the answer is never routed back here.
        f.setDialogId(5059);
        f.show(host.getSupportFragmentManager(), "confirm_dialog");
        FragmentCallbackController.register(this, host.getSupportFragmentManager());
    }

    @Override
    public boolean onDialogResult(String tag, FragmentCallbackController controller) {
        if (GeneralDialogFragment.handleResult(controller, tag, 5059)) {
            controller.removeCallback(this);
            // Takes the activity from the controller, because the one captured earlier may have
            // been replaced while the dialog was open.
            host = controller.getActivity();

            // Any other result for this dialog, such as cancel, just unregisters without
            // unsyncing.
            if ("GeneralDialogFragment.Positive_action".equals(tag)) {
                syncItems();
            }

            return true;
        }
        return false;
    }

    @Override
    public void start() {
        if (mode == 0) {
            // Set only through the "silent" parameter.
            if (silent == true) {
                syncItems();
            } else {
                showConfirmDialog();
            }
        } else if (mode == 1) {
            processFile((File) target);
        }
    }

    @Override
    public void setActivity(androidx.fragment.app.FragmentActivity activity) {
        host = activity;
    }

    @Override
    public void addItem(Object item) {
        // Every other type is rejected, and only records are kept in items.
        if (!(item instanceof ChangeEvent) && !(item instanceof File)) {
            throw new RuntimeException("Element type isn't supported");
        }
        if (item instanceof ChangeEvent) {
            // The mode follows the last item added, so a File added after records makes start
            // ignore those records.
            mode = 0;
            items.add((ChangeEvent) item);
        }else if (item instanceof File) {
            mode = 1;
        }
        target = item;
    }

    @Override
    public void setParameter(String name, Object v) {
        if (name.equals("listener")) {
            if (v instanceof Runnable) {
                listener = (Runnable) v;
            }
        } else if (name.equals("silent")) {
            // Any value enables silent mode; it cannot be turned off again.
            silent = true;
        }
    }

    private void processFile(File f) {

    }

    @Override
    public boolean isActive() {
        return true;
    }
}
