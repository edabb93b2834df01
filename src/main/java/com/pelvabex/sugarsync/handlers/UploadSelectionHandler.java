/*
 * Runs the bottom panel of a multi-select upload and the dialog that confirms its destination.
 * onBegin inflates the panel and pushes it onto the menu; its upload button sends action 1000 to
 * the presenter, and its chooser button opens an UploadSelectorFragment with a one-shot listener
 * that refreshes the panel afterwards. applySelection stores the chosen folder and opens
 * UploadDialogFragment, whose positive button runs a Runnable that calls
 * presenter.performAction(1000, selectedFolder). Labels, icons and paths are all worked out from
 * SessionState's current item at call time, so both views follow whatever the chooser left there.
 * onAttach must come before any click, since presenter starts out null.
 */
package com.pelvabex.sugarsync.handlers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.SystemPreferencesFragment;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.ImageUtil;
import com.pelvabex.sugarsync.view.LayoutUtils;
import com.pelvabex.sugarsync.view.UploadSelectorFragment;
import app.config.records.ChangeEvent;
import app.config.records.FolderItem;

/**
 * Bottom-panel handler for a multi-select upload. The panel and the confirm dialog both show the
 * destination taken from the session's current item, falling back to the stored path.
 */
public class UploadSelectionHandler implements MultiSelect.Callback, View.OnClickListener {

    /**
     * Confirmation dialog for the upload destination. It holds its Runnable only in a field, so
     * after recreation onConfirm is null until the owner sets it again through setOnConfirm.
     */
    public static class UploadDialogFragment extends DialogFragment
            implements View.OnClickListener, DialogInterface.OnClickListener,
            FragmentCallbackController.FragmentCallback {
        /**
         * Path from the "default_path" argument, used for the label and icon when the session has
         * no current item.
         */
        private String folderPath;
        /**
         * Set in onCreateDialog; refreshView reads it, so it only works once the dialog is built.
         */
        private ViewGroup panelView;
        private Runnable onConfirm;

        /**
         * The path goes into the arguments so it survives recreation, unlike onConfirm.
         */
        public static UploadDialogFragment newInstance(String path) {
            UploadDialogFragment dialog = new UploadDialogFragment();
            Bundle args = new Bundle();
            args.putString("default_path", path);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public boolean isActive() {
            // Returns false, unlike the folder-chooser listener in the outer class, which returns
            // true.
            return false;
        }

        private void refreshView() {
            // folderPath is read from the arguments in onCreate, which runs before onCreateDialog,
            // so the first build already sees the stored path.
            LayoutUtils.organizeFolderLayout(panelView,
                    UploadSelectionHandler.describePath(folderPath), getCurrentPath());
            int icon = UploadSelectionHandler.getIconRes(folderPath);
            ImageView iv = (ImageView) panelView.findViewById(R.id.image);
            iv.setImageResource(icon);
        }

        public void setOnConfirm(Runnable onConfirm) {
            this.onConfirm = onConfirm;
        }

        @Override
        public boolean onDialogResult(String tag, FragmentCallbackController controller) {
            // Both cancel and select refresh the view, because the chooser may have changed the
            // session's current item either way.
            if (tag.equals("FolderSelectorDialog_cancel") || tag.equals("FolderSelectorDialog_select")) {
                refreshView();
                return true;
            }
            return false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            folderPath = getArguments().getString("default_path");
            // Registered in onCreate and unregistered in onDestroy so folder-chooser results reach
            // this dialog only while it exists.
            FragmentCallbackController.register(this, getFragmentManager());
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Bundle args = getArguments();
            folderPath = args.getString("default_path");
        }

        @Override
        public void onDestroy() {
            FragmentCallbackController.unregister(this, getFragmentManager());
            super.onDestroy();
        }

        @Override
        public void onClick(View v) {
            // Opens the same chooser as the panel, under the same tag, seeded with the current
            // item's dsid or else folderPath.
            if (v.getId() == R.id.dest_folder_chooser) {
                // resolveSelectedPath sets session flag 1 when there is no current item.
                String selectedFolder = resolveSelectedPath(folderPath);
                UploadSelectorFragment usf = UploadSelectorFragment.newInstance(selectedFolder);
                usf.enableChangeDestination();
                usf.show(getFragmentManager(), "upload_ms_extension_dest_folder_dialog");
            }
        }

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Build the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.UploadHandler_DestFolder);
            // Inflated with no parent because the builder takes it through setView.
            panelView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.upload_dialog_fragment, null);
            refreshView();
            panelView.findViewById(R.id.dest_folder_chooser).setOnClickListener(this);
            builder.setInverseBackgroundForced(true);
            builder.setView(panelView);
            // Both buttons report to this fragment's onClick(DialogInterface, int).
            builder.setPositiveButton(R.string.menu_small_upload, this);
            builder.setNegativeButton(R.string.cancel, this);
            // Create the object
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Dismissed before the callback runs, so the upload action starts with the dialog
                // already closed.
                dismiss();
                if (onConfirm != null) {
                    onConfirm.run();
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // Cancel only dismisses; onConfirm is never run.
                dismiss();
            }
        }
    }

    private FragmentActivity activity;
    /**
     * Null until onAttach; the upload button and the confirm Runnable both call it.
     */
    private MultiSelect presenter;
    /**
     * Null until onBegin; refreshPanel needs it.
     */
    private ViewGroup panel;
    /**
     * Destination given by setPath; null unless set, and shown in the panel and dialog only when
     * the session has no current item.
     */
    private String path;
    /**
     * Folder passed to performAction; set by applySelection, cleared in onBegin and carried across
     * recreation by handleState.
     */
    private String selectedFolder;

    /**
     * One-shot listener: it removes itself after the first chooser result, so each call to
     * showFolderChooser registers a fresh one.
     */
    private FragmentCallbackController.FragmentCallback createFolderSelectorListener() {
        return new FragmentCallbackController.FragmentCallback() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public boolean onDialogResult(String tag, FragmentCallbackController controller) {
                // Results with other tags are declined with false and the listener stays
                // registered.
                if (!tag.equals("FolderSelectorDialog_cancel") && !tag.equals("FolderSelectorDialog_select"))
                    return false;

                // panel is null until onBegin inflates it, so a result arriving earlier only
                // unregisters the listener.
                if (panel != null) {
                    refreshPanel();
                }
                controller.removeCallback(this);
                return true;
            }
        };
    }

    private Runnable createUploadRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Reads selectedFolder when run, not when created, so a later applySelection still
                // changes the target.
                presenter.performAction(1000, selectedFolder);
            }
        };
    }


    /**
     * The session's current item takes priority over path. Without one, a path ending in "/2" or
     * "/3" gets its own icon; otherwise the plain folder icon is used.
     */
    private static int getIconRes(String path) {
        ChangeEvent currentFolder = SessionState.getInstance().getCurrentItem();
        if (currentFolder == null) {
            if (path != null) {
                // endsWith compares the last characters, so "/folder/2" matches here while
                // "/folder/12" does not and gets the plain icon.
                if (path.endsWith("/2")) {
                    return R.drawable.ic_filetype_folder_mysugarsync;
                } else if (path.endsWith("/3")) {
                    return R.drawable.ic_filetype_folder_mobilephotos;
                }
            }
            return R.drawable.ic_filetype_folder;
        } else {
            return ImageUtil.getItemIcon(currentFolder);
        }
    }

    /**
     * Same priority as getIconRes. A special folder whose cache entry is missing falls back to a
     * string resource, and any other path, or null, gives an empty label.
     */
    private static String describePath(String path) {
        ChangeEvent currentFolder = SessionState.getInstance().getCurrentItem();
        String label;
        ServiceRegistry serviceRegistry = ServiceRegistry.getInstance();
        if (currentFolder == null) {
            if (null != path) {
                if (path.endsWith("/2")) {
                    ChangeEvent briefcase = serviceRegistry.workspaceCache.getBriefcase();
                    if (null == briefcase) {
                        label = AndroidApp.getString(R.string.FileBrowser_magic_briefcase);
                    } else {
                        label = briefcase.toString();
                    }
                } else if (path.endsWith("/3")) {
                    ChangeEvent mobilePhotos = serviceRegistry.workspaceCache.getMobilePhotos();
                    if (null == mobilePhotos) {
                        label = AndroidApp.getString(R.string.mobile_photos);
                    } else {
                        label = mobilePhotos.toString();
                    }
                } else if (path.equals(SystemPreferencesFragment.getBackupDestinationPath())) {
                    label = SystemPreferencesFragment.getBackupDestinationName();
                } else {
                    label = "";
                }
            } else {
                label = "";
            }
        } else {
            label = currentFolder.toString();
        }
        return label;
    }

    /**
     * Passed as the third argument of organizeFolderLayout by the dialog only; the panel passes
     * null.
     */
    private static String getCurrentPath() {
        ChangeEvent currentFolder = SessionState.getInstance().getCurrentItem();
        // instanceof is false for null too, so there is no path unless the current item is a
        // FolderItem.
        if (!(currentFolder instanceof FolderItem)) {
            return null;
        }
        return ((FolderItem) currentFolder).getFolderId();
    }

    /**
     * Returns the current item's dsid if there is one; otherwise it returns the given path
     * unchanged and sets session flag 1.
     */
    private static String resolveSelectedPath(String path) {
        ChangeEvent currentFolder = SessionState.getInstance().getCurrentItem();
        if (currentFolder != null) {
            path = currentFolder.getDsid();
        } else {
            SessionState.setFlag(1L, true);
        }
        return path;
    }

    private void showUploadDialog() {
        // The dialog gets path, not selectedFolder; the chosen folder reaches the upload only
        // through the Runnable.
        UploadDialogFragment dialog = UploadDialogFragment.newInstance(path);
        dialog.setOnConfirm(createUploadRunnable());
        // onRelease finds the dialog again by this tag.
        dialog.show(activity.getSupportFragmentManager(), "upload_ms_extension_upload_dialog");
    }

    private void refreshPanel() {
        // describePath and getIconRes are evaluated again here, so a change to the session's
        // current item shows on the next refresh.
        LayoutUtils.organizeFolderLayout(panel, describePath(path), null);
        TextView main = (TextView) panel.findViewById(R.id.text_main);
        main.setTextColor(Color.WHITE);
        ImageView iv = (ImageView) panel.findViewById(R.id.image);
        iv.setImageResource(getIconRes(path));
    }

    private void showFolderChooser() {
        // Registered before the chooser is shown, so its result cannot arrive with no listener in
        // place.
        FragmentCallbackController.register(createFolderSelectorListener(),
                activity.getSupportFragmentManager());
        // This local shadows the field; opening the chooser leaves the field selectedFolder
        // unchanged.
        String selectedFolder = getDestFolder();
        UploadSelectorFragment usf = UploadSelectorFragment.newInstance(selectedFolder);
        usf.enableChangeDestination();
        usf.show(activity.getSupportFragmentManager(), "upload_ms_extension_dest_folder_dialog");
    }

    public UploadSelectionHandler(FragmentActivity activity) {
        this.activity = activity;
        this.path = null;
        this.presenter = null;
        selectedFolder = null;
    }

    @Override
    public void onAttach(MultiSelect presenter) {
        this.presenter = presenter;
    }

    /**
     * selectedFolder is saved only when non-null, so restoring reads back null when nothing was
     * chosen.
     */
    @Override
    public void handleState(Bundle state, boolean save) {
        // Save writes the key only for a non-null choice; restore overwrites the field either way.
        if (save) {
            if (selectedFolder != null) {
                state.putString("upload_ms_extension_selected", selectedFolder);
            }
        } else {
            // getString gives null when the key was not saved, clearing any earlier choice.
            selectedFolder = state.getString("upload_ms_extension_selected");
        }
    }

    @Override
    public void onRelease() {
        // The dialog keeps no link back to this handler after recreation, so the upload Runnable
        // is attached again here if the dialog is still showing.
        UploadDialogFragment dialog = (UploadDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("upload_ms_extension_upload_dialog");
        // No dialog under that tag means there is nothing to attach.
        if (dialog != null) {
            dialog.setOnConfirm(createUploadRunnable());
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onBegin(BottomMenu menu) {
        panel = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.upload_bottom_panel, null);
        panel.findViewById(R.id.button_upload).setOnClickListener(this);
        panel.findViewById(R.id.dest_folder_chooser).setOnClickListener(this);
        // Cleared on each begin so an earlier choice does not carry into a new selection.
        selectedFolder = null;
        refreshPanel();
        // The panel is pushed as a new set before the theme and the layout update are applied to
        // the menu.
        menu.pushNewSet(panel);
        menu.setTheme(3);
        menu.updateLayout();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_upload:
                // This only reports action 1000; the confirm dialog opens through applySelection.
                presenter.onBottomAction(1000);
                break;
            case R.id.dest_folder_chooser:
                showFolderChooser();
                break;
        }
    }

    /**
     * Not a plain getter: it reads the session and may set the session flag as resolveSelectedPath
     * does.
     */
    public String getDestFolder() {
        return resolveSelectedPath(path);
    }

    /**
     * Does not refresh the panel; the new path shows at the next refreshPanel.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Stores the chosen folder before the dialog opens, since the confirm Runnable reads
     * selectedFolder when it runs.
     */
    public void applySelection(String newPath) {
        this.selectedFolder = newPath;
        showUploadDialog();
    }

}
