/*
 * Turns one numeric work mode into an options menu, a folder-name dialog, or a launch of a folder
 * picker. Menus create child handlers through HandlerFactory with other mode numbers and pass each
 * one this handler's item and list adapter, so the child works on the same target. Name dialogs
 * register a callback with FragmentCallbackController. When the user confirms, createItem uses the
 * work mode to pick a local directory, a remote subfolder or a new root folder. Remote creation
 * goes through executeCreate, which shows a spinner until the session service reports back.
 * addItem and setParameter have to run before start, because the dialogs read item and
 * listAdapter.
 */
package com.pelvabex.sugarsync.handlers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.search.ListAdapter2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.FileBrowser;
import com.pelvabex.sugarsync.activity.LaunchActivity;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.InputDialogFragment;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.config.records.FolderItem;
import app.datastore.model.Folder;
import app.datastore.model.ObjectBase;
import app.datastore.model.RootFolder;
import app.tables.Record;
import app.log.Logger;
import app.net.session.NoOpResultListener;
import app.net.session.UserAccount;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Handles the "new" and "add" actions: option menus, folder creation
 * and opening the browser to pick a folder to sync.
 */
class NewItemHandler implements HandlerFactory.ActionHandler {

    /**
     * Replaced by setActivity and again by the dialog callback when the user confirms a name, so
     * later UI work uses the activity that is current at that time.
     */
    private androidx.fragment.app.FragmentActivity   activity;
    /**
     * Chooses the behaviour of start, createItem and addItem, the extra dialog arguments, and
     * which analytics event is logged.
     */
    private int         workMode;
    /**
     * The single target, or null until addItem runs; addItem allows only a File in mode 180 and
     * only a ChangeEvent in every other mode.
     */
    private Object      item;
    /**
     * Set only through setParameter("adapter"); modes 160 and 153 iterate over it in
     * showNameDialog, so it must be supplied for those modes.
     */
    private ListAdapter2 listAdapter;
    private ServiceRegistry services;

    NewItemHandler(Activity activity, int sMode) {
        // The cast needs a FragmentActivity because the dialogs use the support fragment manager;
        // any other Activity throws ClassCastException here.
        this.activity = (androidx.fragment.app.FragmentActivity)activity;
        workMode = sMode;
        item = null;
        listAdapter = null;
        services = ServiceRegistry.getInstance();
    }

    @Override
    public void start() {
        // A mode with no matching case makes start return without doing anything.
        switch (workMode) {
            case 140: // "new" menu
                showNewMenu();
                break;

            case 160: // subfolder
            case 153: // root folder
                showNameDialog(R.string.AddHandler_NewFolderTitle);
                break;

            case 150: // "add folder" menu
                showSyncFolderMenu();
                break;

            case 145: // photo / video menu
                showPhotoVideoMenu();
                break;

            case 180: // local folder
                showNameDialog(R.string.FileBrowser_new_folder);
                break;

            case 170:
                Toast.makeText(activity, "Not implemented yet", Toast.LENGTH_LONG).show();
                break;

            case 156: // sync a folder
                // The picker opens only when the session service reports the account is not over
                // quota; otherwise start ends here.
                if (!services.sessionService.isOverQuota(null)) {
                    openBrowser();
                }
                break;
        }
    }

    private void openBrowser() {
        // While the offline database is migrating, a message is shown and no picker is launched.
        if (OfflineDatabase.getInstance().isMigrating()) {
            MiscUtil.showMessage(activity, activity.getString(R.string.SyncHandler_migrationMessage));
        } else {
            // The two targets read different extra keys: LaunchActivity receives "work_mode" = 5
            // and FileBrowser receives its full-key work mode = 2.
            if (AndroidApp.canPickDocuments(activity)) {
                Intent intent = new Intent(activity, LaunchActivity.class);
                intent.putExtra("work_mode", 5);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, FileBrowser.class);
                intent.putExtra("com.sugarsync.sugarsync.intentparams.work_mode", 2);
                activity.startActivity(intent);
            }
        }
    }

    private void showPhotoVideoMenu() {
        OptionsDialog menu = new OptionsDialog();
        menu.setTitleRes(R.string.option_new);

        // Each option gets a new handler instance, because addItem throws if a handler already
        // holds an item.
        HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(activity, 270);
        if (item != null) {
            handler.addItem(item);
        }
        menu.addOption(R.string.UploadHandler_PhotosTitle, handler);

        // video
        handler = HandlerFactory.createHandler(activity, 280);
        if (item != null) {
            handler.addItem(item);
        }
        menu.addOption(R.string.UploadHandler_VideosTitle, handler);

        menu.show(activity);
    }


    private void showSyncFolderMenu() {
        OptionsDialog menu = new OptionsDialog();
        menu.setTitleRes(R.string.option_add_folder);

        HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(activity, 156);
        if (item != null) {
            handler.addItem(item);
        }
        menu.addOption(R.string.option_sync_a_folder, handler);

        // add option to create a new root folder
        handler = HandlerFactory.createHandler(activity, 153);
        if (item != null) {
            handler.addItem(item);
        }
        if (listAdapter != null) {
            handler.setParameter("adapter", listAdapter);
        }
        menu.addOption(R.string.option_create_new_folder, handler);
        menu.show(activity);
    }

    private void showNameDialog(int titleId) {
        // The callback is registered before the dialog is shown so the result reaches it. It
        // removes itself on a positive or negative result; any other action leaves it registered.
        // It always returns false.
        FragmentCallbackController.register(new FragmentCallbackController.FragmentCallback() {
            @Override
            public boolean onDialogResult(String action, FragmentCallbackController controller) {
                if (action.equals("InputDialogFragment_Positive")) {
                    // The activity is taken from the controller, since the activity that opened
                    // the dialog may have been recreated while the dialog was open.
                    activity = controller.getActivity();
                    String name = controller.getResults().getString("text");
                    createItem(name);
                    controller.removeCallback(this);
                } else if (action.equals("InputDialogFragment_Negative")) {
                    controller.removeCallback(this);
                }
                return false;
            }

            @Override
            public boolean isActive() {
                return true;
            }
        }, activity.getSupportFragmentManager());
        InputDialogFragment dlg = InputDialogFragment.newInstance(titleId);
        Bundle params = dlg.getArguments();
        params.putBoolean("check_file_name", true);
        // The cast relies on addItem having stored a File for this mode.
        if (workMode == 180) {
            // Mode 180 requires item to be a File, set before start().
            params.putString("parent_file", ((File)item).getAbsolutePath());
        }
        // Only FileItem and FolderItem entries are passed, as their toString values. For example,
        // an adapter holding two files, one folder and one other ChangeEvent sends three names.
        if (workMode == 160 || workMode == 153) {
            // add children list
            ArrayList<String> children = new ArrayList<String>();
            for (int i = 0; i < listAdapter.getCount(); i++) {
                ChangeEvent childRecord = listAdapter.getItem(i);
                if (childRecord instanceof FileItem || childRecord instanceof FolderItem) {
                    children.add(childRecord.toString());
                }
            }
            params.putStringArrayList("existing_names", children);
        }
        dlg.show(activity.getSupportFragmentManager());
    }

    private void createItem(String name) {
        // Modes 140 and 160 both create a remote subfolder under item. Mode 150 and any other mode
        // ignore the name.
        switch (workMode) {
            case 160:
            case 140: {
                createRemoteFolder(name);
                break;
            }

            case 153: {
                createRootFolder(name);
                break;
            }

            case 180: {
                createNewFolder(name);
                break;
            }
        }
    }


    private void createNewFolder(String name) {
        // The path is the parent's absolute path, then "/", then the name: parent /sdcard/Docs and
        // name "Work" give /sdcard/Docs/Work. mkdir creates only that last directory, not missing
        // parents.
        File folder = new File(((File)item).getAbsolutePath()+"/" + name);
        folder.mkdir();
    }


    private void createRemoteFolder(String folderName) {
        // The string resource is used as a MessageFormat pattern and filled with folderName.
        ProgressDialog dlg = createProgressDialog(MessageFormat.format(activity.getString(R.string.AddHandler_CreateFolderTemplate), folderName));
        UserAccount account = AppSession.getInstance().getService();
        // The parent's dsid becomes the parent of the new folder, together with the account's
        // volume id.
        ChangeEvent parent = (ChangeEvent)item;
        Folder newFolder = new Folder();
        // nextFileCounter is called once for each folder created.
        newFolder.addFolder(folderName, parent.getDsid(), account.getVolumeId(), account.nextFileCounter());
        executeCreate(newFolder, dlg);
    }

    private ProgressDialog createProgressDialog(String title) {
        ProgressDialog dlg = new ProgressDialog(activity);
        dlg.setMessage(title);
        dlg.setIndeterminate(true);
        dlg.setCancelable(true);
        // Style 0 is ProgressDialog.STYLE_SPINNER, which matches the indeterminate setting.
        dlg.setProgressStyle(0);
        return dlg;
    }

    private void createRootFolder(String folderName) {
        ProgressDialog dlg = createProgressDialog(MessageFormat.format(activity.getString(R.string.AddHandler_CreateFolderTemplate), folderName));
        UserAccount account = AppSession.getInstance().getService();
        RootFolder newFolder = new RootFolder();
        // A root folder is tied to the user id instead of a parent dsid, so item is not read here.
        newFolder.initCollection(folderName, account.getUserId(), account.getVolumeId(), account.nextFileCounter());
        executeCreate(newFolder, dlg);
    }

    private void executeCreate(ObjectBase msg, final ProgressDialog dlg) {
        // The dialog is shown before the request is sent. Both callbacks dismiss it through
        // runOnUiThread, since the listener may run off the UI thread.
        dlg.show();
        AppSession.getInstance().getService().handleMessage(msg, new NoOpResultListener() {
            @Override
            public void onFailure(final long result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.getInstance().logError("AddHandler, fail to create new folder, error = " + result);
                        dlg.dismiss();
                    }
                });
            }

            @Override
            public void onObjectSaved(Record response) {
                // Only modes 160 and 153 log an analytics event; mode 140 creates a folder without
                // one.
                switch (workMode) {
                    case 160:
                        Analytics.logEvent("CreateSubfolder");
                        break;
                    case 153:
                        Analytics.logEvent("CreateRootFolder");
                        break;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dlg.dismiss();
                    }
                });
            }
        });
    }


    private void showNewMenu() {
        OptionsDialog menu = new OptionsDialog();
        menu.setTitleRes(R.string.option_new);

        // Photo and video options appear only on devices with a camera. The new-folder option is
        // always added.
        if (AndroidApp.getInstance().hasCamera()) {
            HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(activity, 270);
            if (item != null) {
                handler.addItem(item);
            }
            menu.addOption(R.string.UploadHandler_PhotosTitle, handler);

            // video
            handler = HandlerFactory.createHandler(activity, 280);
            if (item != null) {
                handler.addItem(item);
            }
            menu.addOption(R.string.UploadHandler_VideosTitle, handler);
        }

        HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(activity, 160);
        if (item != null) {
            handler.addItem(item);
        }
        if (listAdapter != null) {
            handler.setParameter("adapter", listAdapter);
        }
        menu.addOption(R.string.UploadHandler_NewFolder, handler);
        menu.show(activity);
    }


    @Override
    public void setActivity(androidx.fragment.app.FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void addItem(Object entry) {
        // A handler holds one item; a second call throws even when it passes the same object.
        if (item != null) {
            throw new RuntimeException("This handler does't support multiple elements");
        }
        // The accepted type depends on workMode, which is fixed at construction.
        if (workMode == 180) {
            if (entry instanceof File) {
                item = entry;
            } else {
                throw new RuntimeException("This handler supports only File object");
            }
        } else {
            if (entry instanceof ChangeEvent) {
                item = entry;
            } else {
                throw new RuntimeException("This handler supports only BBRecord object");
            }
        }
    }

    @Override
    public void setParameter(String name, Object value) {
        // Other parameter names are ignored. A value that is not a ListAdapter2 throws
        // ClassCastException here.
        if (name.equals("adapter")) {
            listAdapter = (ListAdapter2)value;
        }
    }
}
