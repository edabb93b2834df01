/*
 * Collects either cloud records or local files, then starts or relaunches their sync, asking the
 * user first when needed. Callers add elements through addElement and options through addExtra,
 * then call execute. execute picks a single-item or many-item path from the element count and from
 * the type of the first element. Confirmation dialogs report back through
 * FragmentCallbackController to onDialogResult, which may replace destFolder and then runs the
 * stored actionRunnable. For many files, makeFilesSync and onFileHandled work through array one
 * element per UI post. When requested, each file can first pass a root-folder name check and a
 * same-folder dialog, and the shared callback runs once at the end.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.config.records.ChangeEvent;
import app.storage.uri.UriFile;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Constants;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.util.AsynchronousCondition;
import com.pelvabex.app.util.ExistentFileCondition;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.MountInspector;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.single.Single;
import com.pelvabex.sugarsync.view.AlertDialogFragment;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.LocalFileSelectorDialog;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Keeps the selection and options for one handling pass. Dialog callbacks read and change these
 * fields after execute has already returned, so the instance must stay alive until the chosen
 * action runs.
 */
class SyncHandler implements ElementHandlerFactory.ElementHandler, FragmentCallbackController.FragmentCallback
{


    /**
     * Fragment tag for the sync confirmation dialogs shown from this handler.
     */
    private static final String ASK_DIALOG_FRAGMENT = "SyncHandler.AskDialog";
    /**
     * Tag for the local folder picker opened from SyncDialogFragment's destination row.
     */
    private static final String DEST_FOLDER_FRAGMENT = "SyncHandler.DestFolder";
    /**
     * Action strings dispatched by SameFolderDialog and MergeFoldersDialog and matched by the
     * callback registered in showSameFolderDialog.
     */
    private static final String KEEP_BOTH_ACTION = "SyncHandler_keep_both";
    private static final String MERGE_ACTION = "SyncHandler_merge";
    private static final String CANCEL_ACTION = "SyncHandler_cancel";
    /**
     * Markers for the kind of elements held in array, fixed by the first element added.
     */
    private static final int RECORD_TYPE = 0;
    private static final int FILE_TYPE = 1;

    /**
     * Holds only BBRecord or only File instances. A later element of the other kind passes
     * addElement but makes the casts in the execute paths throw ClassCastException.
     */
    private ArrayList<Object> array;
    /**
     * Position of the file being handled by makeFilesSync. It is advanced only inside
     * onFileHandled, and getCurFile reads it at call time.
     */
    private int index;
    /**
     * header, message and button come from addExtra; a button value of 0 keeps the default resync
     * label in the many-files dialog.
     */
    private String message;
    private String header;
    private int button;
    /**
     * Supplies the notification controller and the last resumed activity used for delayed dialogs.
     */
    private Single root;
    /**
     * Replaced in onDialogResult by the controller's activity, so later dialogs attach to the
     * activity that received the result.
     */
    private FragmentActivity activity;
    /**
     * Run after the sync is started; the single-item and file-batch paths clear it after running
     * so it fires once.
     */
    private Runnable callback;
    /**
     * Set before a confirmation dialog is shown and run by onDialogResult on the positive action,
     * or run directly when no dialog is needed.
     */
    private Runnable actionRunnable;
    /**
     * Local target for new downloads. It starts at the offline cache directory and is replaced by
     * the path chosen in SyncDialogFragment. sendFlurryLocationEvent compares it with the default.
     */
    private File destFolder;
    private int type;
    /**
     * silent skips the confirmation dialogs; checkExisting routes uploads through the root-folder
     * name check.
     */
    private boolean silent;
    private boolean checkExisting;

    /**
     * The activity must be a FragmentActivity, or the cast throws ClassCastException.
     */
    public SyncHandler(Activity activity)
    {
        this.root = getRoot();
        this.activity = (FragmentActivity) activity;
        index = 0;
        message = null;
        header = null;
        button = 0;
        array = new ArrayList<Object>();
        callback = null;
        checkExisting = false;
        silent = false;
        destFolder = new File(Constants.OFFLINE_CACHE_DIR);
    }

    @Override
    public void addElement(Object element)
    {
        // null fails both instanceof tests, so it is rejected here together with every other
        // unsupported type.
        if (!(element instanceof BBRecord) && !(element instanceof File))
        {
            throw new RuntimeException("Element type isn't supported");
        }
        // Only the first element sets type; later elements are appended without being checked
        // against it.
        if(array.size() == 0) {
            if(element instanceof BBRecord) {
                type = RECORD_TYPE;
            }else{
                type = FILE_TYPE;
            }
        }
        array.add(element);
    }

    @Override
    public void execute()
    {
        // An empty selection takes the else branch: type keeps its default 0, so the many-records
        // path runs, finds nothing to sync and still runs the callback.
        if (array.size() == 1)
        {
            if(type == RECORD_TYPE){
                BBRecord rec = (BBRecord) array.get(0);
                executeActionForOne(rec);
            }else {
                File f = (File) array.get(0);
                executeActionForOne(f);
            }
        }
        else
        {
            // In case of many selected records and they aren't synced they should be downsynced but not resynced.
            if(type == RECORD_TYPE) {
                executeActionForManyRecords();
            }else{
                executeActionForManyFiles();
            }
        }
    }




    @Override
    public void addExtra(String name, Object extra)
    {
        // name must be non-null because equals is called on it. For check_existing and silent only
        // the name matters and the value is ignored. Unknown names and mismatched value types are
        // ignored silently.
        if(name.equals("success_callback") && extra instanceof Runnable){
            callback = (Runnable) extra;
        }else if("header".equals(name) && extra instanceof String) {
            header = (String)extra;
        } else if("message".equals(name) && extra instanceof String) {
            message = (String)extra;
        } else if("button".equals(name) && extra instanceof Integer) {
            button = (Integer)extra;
        }else if("check_existing".equals(name)) {
            checkExisting = true;
        }else if("silent".equals(name)){
            silent = true;
        }
    }

    /**
     * Returns the application root; subclasses may override it.
     */
    protected Single getRoot(){
        return Single.single;
    }


    /**
     * A record with no local path counts as not yet synced and gets a first-sync prompt. A record
     * with a local path leaves template null, which syncFileOrFolder treats as a resync without a
     * dialog. On a database error the method logs and returns without running the callback.
     */
    private void executeActionForOne(BBRecord rec)
    {
        // Query database for the local path of the record.
        String filePath = null;
        try
        {
            filePath = DBManager.getInstance().queryForPath(rec.getPath());
        }
        catch (DBException dbe)
        {
            Logger.getInstance().error("SyncRecordHandler.executeActionForOne: database error", dbe);
            return;
        }
        String template = null;
        if (filePath == null)
        {
            // this record wasn't synced. Initial sync should be made for it
            template = activity.getString(rec.isFolder() ? R.string.SyncHandler_Dialog_sync_folder : R.string.SyncHandler_Dialog_sync_file);
        }
        syncFileOrFolder(rec, rec.toString(), null, template);
    }

    /**
     * Looks up the record for a local file and hands it to syncFileOrFolder. When no record
     * exists, the upload prompt is passed as the message so the user is asked first. When a record
     * exists, the message stays null and the file is resynced directly.
     */
    private void executeActionForOne(File f)
    {
        try
        {
            String path = f.getAbsolutePath();
            // Folder paths are looked up with a trailing slash, so "/sdcard/A" is queried as
            // "/sdcard/A/".
            if(f.isDirectory()){
                path += "/";
            }
            BBRecord syncRec = DBManager.getInstance().queryForRecordWithPath(path);
            // A missing path is not a directory, so it was queried without a slash. It is retried
            // as "/sdcard/A/" in case it was a folder that has since been deleted.
            if(syncRec == null && !f.exists()){
                //Try to check if it's deleted folder
                path += "/";
                syncRec = DBManager.getInstance().queryForRecordWithPath(path);
            }

            String msg = null;
            if (syncRec == null)
            {
                msg = activity.getString(R.string.FileBrowser_upload_folder);
            }
            syncFileOrFolder(syncRec, f.getName(), f, msg);
        }
        catch (DBException dbe)
        {
            Logger.getInstance().error("SyncHandler exception:", dbe);
            return;
        }
    }

    /**
     * Decides whether any selected record still needs a first sync, then confirms or runs the
     * batch. A database error is logged and the method continues with the value of sync found so
     * far.
     */
    private void executeActionForManyRecords()
    {
        boolean sync = false;
        try
        {
            //Check whether any selected record has no corresponding local file
            for(int i = 0; i < array.size(); ++i){
                BBRecord rec = (BBRecord) array.get(i);
                String filePath = DBManager.getInstance().queryForPath(rec.getPath());
                if (filePath == null)
                {
                    sync = true;
                } else {
                    sync = false;
                }
                if(sync){
                    break;
                }
            }
        }
        catch (DBException dbe)
        {
            Logger.getInstance().error("SyncHandler, database error", dbe);
        }
        final boolean fSync = sync;
        actionRunnable = new Runnable() {
            @Override
            public void run() {
                makeRecordSync(fSync);
                if(callback != null)
                {
                    callback.run();
                }
            }
        };
        // The dialog appears only when at least one record is unsynced and silent is off;
        // otherwise the batch runs at once.
        if (!silent && sync)
        {
            // some records weren't synced. Initial sync should be made for them
            String template = activity.getString(R.string.SyncHandler_SyncManyRecordsBody);
            SyncDialogFragment f = new SyncDialogFragment();
            f.setTitle(AndroidApp.getString(R.string.SyncHandler_SyncManyTitle));
            f.setHtmlMessage(template);
            f.setPositiveButton(R.string.menu_small_sync);
            f.setNegativeButton(R.string.cancel);
            // Adds the destination row, so the positive result carries the chosen folder into
            // destFolder before makeRecordSync runs.
            f.setShowSelection();
            FragmentManager m = activity.getSupportFragmentManager();
            // The callback must be registered before show() so that onDialogResult receives the dialog's
            // positive or negative action.
            FragmentCallbackController.register(this, activity.getSupportFragmentManager());
            f.show(m, ASK_DIALOG_FRAGMENT);
        }
        else
        {
            actionRunnable.run();
        }
    }

    /**
     * Files and records with no local path are downloaded into destFolder with startSync; folders
     * that already have a local path are relaunched in place. On a database error the method
     * returns and skips the remaining records, but the wrapping runnable still runs the callback.
     */
    private void makeRecordSync(boolean sync)
    {
        for (Object element : array)
        {
            BBRecord selected = (BBRecord) element;
            String filePath = null;
            try
            {
                filePath = DBManager.getInstance().queryForPath(selected.getPath());
            }
            catch (DBException dbe)
            {
                Logger.getInstance().error("SyncRecordHandler.executeActionForOne: database error", dbe);
                return;
            }

            if(isStandaloneFile(selected)){
                SyncUtil.startSync(toEvent(selected), null, new UriFile(destFolder.getAbsolutePath(), true));
            } else if (filePath == null)
            {
                SyncUtil.startSync(toEvent(selected), null, new UriFile(destFolder.getAbsolutePath(), true));
            }
            else
            {
                SyncUtil.relaunchSync(toEvent(selected), null, null, true);
            }
        }
        // Reset once after all records have been started, not per record.
        root.getNotificationController().setSyncState(0);
        if(!sync) {
            sendFlurryLocationEvent();
        }
    }

    private void executeActionForManyFiles()
    {
        actionRunnable = new Runnable() {
            @Override
            public void run() {
                makeFilesSync();
            }
        };

        // The confirmation is shown only when both header and message were supplied through
        // addExtra; otherwise the files sync at once.
        if (header != null && message != null)
        {
            AlertDialogFragment f = new AlertDialogFragment();
            f.setTitle(header);
            f.setHtmlMessage(message);
            int btnResId = R.string.menu_small_resync;
            if(button != 0){
                btnResId = button;
            }
            f.setPositiveButton(btnResId);
            f.setNegativeButton(R.string.cancel);
            FragmentManager m = activity.getSupportFragmentManager();
            FragmentCallbackController.register(this, m);
            f.show(m, ASK_DIALOG_FRAGMENT);
        }
        else
        {
            actionRunnable.run();
        }
    }

    /**
     * Handles only array[index], using the same path lookup as the single-file path. On a database
     * error it returns without calling onFileHandled, so the rest of the batch and the callback do
     * not run.
     */
    private void makeFilesSync(){
        File f = (File) array.get(index);
        String path = f.getAbsolutePath();
        if(f.isDirectory()){
            path += "/";
        }
        BBRecord syncRec;
        try {
            syncRec = DBManager.getInstance().queryForRecordWithPath(path);
            if(syncRec == null && !f.exists()){
                //Try to check if it's deleted folder
                path += "/";
                syncRec = DBManager.getInstance().queryForRecordWithPath(path);
            }
        }
        catch (DBException dbe)
        {
            Logger.getInstance().error("SyncRecordHandler.executeActionForOne: database error", dbe);
            return;
        }


        // In this branch checkExistingAndSync becomes responsible for calling onFileHandled, from
        // its listener or from the same-folder dialog.
        if(checkExisting){
            checkExistingAndSync();
        }else {

            // A file known as a record is downloaded into its parent directory, for example
            // "/sdcard/A/" for "/sdcard/A/x.txt". Anything else is relaunched against the local
            // path, and the last flag is true only when a record exists.
            if(isStandaloneFile(syncRec)){
                SyncUtil.startSync(toEvent(syncRec), null, new UriFile(f.getParent() + "/", true));
            }else {
                SyncUtil.relaunchSync(toEvent(syncRec), null, new UriFile(f), syncRec != null);
            }
            onFileHandled();
        }
    }

    /**
     * Posting to the UI thread starts the next file only after the current call returns, so a long
     * batch does not nest calls. With three files, index moves 0→1→2→3, and at 3 the progress is
     * dismissed and the callback runs once.
     */
    private void onFileHandled(){
        AndroidApp.postOnUi( new Runnable() {
            @Override
            public void run() {
                index++;
                if(index < array.size()){
                    makeFilesSync();
                }else{
                    ProgressDialogFragment.dismissCurrentProgress();
                    if(callback != null){
                        callback.run();
                        callback = null;
                    }

                }
            }
        });
    }

    /** A record synced on its own: a file, not a folder (false for none). */
    static boolean isStandaloneFile(BBRecord rec) {
        return rec != null && !rec.isFolder();
    }

    /** The older record read as the sync engine's item (null for none or an unreadable record). */
    static ChangeEvent toEvent(BBRecord rec) {
        if (rec == null) return null;
        try {
            // The wrapped record is turned into bytes and loaded into a fresh engine record. A
            // parse failure is logged and null is passed on to the sync calls.
            app.tables.Record record = new app.tables.Record();
            record.loadWithHeader(rec.getRec().toByteArray(true), true);
            return ChangeEvent.createRecord(record);
        } catch (com.pelvabex.record.RecordException e) {
            Logger.getInstance().error("SyncHandler: unreadable record", e);
            return null;
        }
    }

    /**
     * Used by the asynchronous listeners, so it must be read before onFileHandled advances index.
     */
    private File getCurFile(){
        return (File) array.get(index);
    }

    /**
     * The event name depends on the input: a cloud file, a cloud folder, or a null record, which
     * means a local item with no record is being uploaded. resync is true when no prompt text was
     * given. A non-silent first sync shows a dialog whose title is header or the default template,
     * formatted with displayName. For example, "Sync {0}?" with "Photos" gives "Sync Photos?". The
     * body is message when set, else msg. Silent first syncs and resyncs go straight to
     * doSyncRecord.
     */
    public void syncFileOrFolder(BBRecord selected, String displayName, File fileOrFolder, String msg)
    {
        String flurryEvent;
        boolean file = isStandaloneFile(selected);
        if(selected != null){
            if(file){
                flurryEvent = "SyncFileToDevice";
            }else{
                flurryEvent = "SyncFolderToDevice";
            }
        }else{
            flurryEvent = "SyncFolderToCloud";
        }

        final boolean resync = msg == null;
        if (!silent && !resync)
        {
            //ask user whether to sync or not
            String template = activity.getString(R.string.SyncHandler_Dialog_sync_title);
            final String flurryEventFinal = flurryEvent;
            if (header != null)
            {
                template = header;
            }
            String s = msg;
            if (message != null)
            {
                s = message;
            }
            SyncDialogFragment f = new SyncDialogFragment();
            f.setTitle(MessageFormat.format(template, displayName));
            f.setHtmlMessage(s);
            f.setPositiveButton(R.string.menu_small_sync);
            actionRunnable = new Runnable() {
                @Override
                public void run() {
                    doSyncRecord(selected, fileOrFolder, resync, flurryEventFinal);
                }
            };
            f.setNegativeButton(R.string.cancel);
            // Destination choice is offered only when syncing a cloud record to the device;
            // uploads from a local file or folder have no destination row.
            if(fileOrFolder == null){
                f.setShowSelection();
            }
            FragmentManager m = activity.getSupportFragmentManager();
            FragmentCallbackController.register(this, m);
            f.show(m, ASK_DIALOG_FRAGMENT);
        }
        else
        {
            if(resync){
                flurryEvent = "ResyncFolder";
            }
            doSyncRecord(selected, fileOrFolder, resync, flurryEvent);
        }
    }

    /**
     * A single file is downloaded next to the local file when one is given, otherwise into
     * destFolder. A folder goes through the root-folder check when checkExisting is set. Otherwise
     * a new cloud folder is started into destFolder and anything else is relaunched, with the
     * local target when present.
     */
    private void doSyncRecord(BBRecord selected, File fileOrFolder, boolean resync, String flurryEventFinal) {
        if (isStandaloneFile(selected)) {
            String parentPath = null;
            if(fileOrFolder != null){
                parentPath = fileOrFolder.getParent() + "/";
            }else{
                parentPath = destFolder.getAbsolutePath();
            }
            SyncUtil.startSync(toEvent(selected), null, new UriFile(parentPath, true));
        } else if(checkExisting) {
            checkExistingAndSync();
        }else {
            if (fileOrFolder == null && !resync)
            {
                SyncUtil.startSync(toEvent(selected), null, new UriFile(destFolder.getAbsolutePath(), true));
            }
            else
            {
                SyncUtil.relaunchSync(toEvent(selected), null, fileOrFolder == null ? null : new UriFile(fileOrFolder), resync);
            }
        }
        root.getNotificationController().setSyncState(0);
        TestBridge.onFlurryEvent(flurryEventFinal);
        // The location event is sent only for a first download of a cloud item, since only that
        // case uses destFolder.
        if(!resync && fileOrFolder == null){
            sendFlurryLocationEvent();
        }
        // When checkExisting is set and there is no record, the check chain runs the callback
        // later through onFileHandled, so it is not run here.
        if(callback != null && (!checkExisting || selected != null)){
            callback.run();
            callback = null;
        }
    }

    private void sendFlurryLocationEvent(){
        // File.equals compares the path strings, so a different spelling of the same directory
        // counts as another location.
        if(new File(Constants.OFFLINE_CACHE_DIR).equals(destFolder)){
            TestBridge.onFlurryEvent("SyncToMySugarSyncFolders");
        }else{
            TestBridge.onFlurryEvent("SyncToOtherLocation");
        }
    }

    /**
     * Shows a progress dialog, then asynchronously looks for a root folder with the current file's
     * name. A match means such a folder exists, and the user is asked through
     * showSameFolderDialog. No match relaunches the upload of the current file and moves to the
     * next one. An error only logs and dismisses the progress; onFileHandled is not called in that
     * case.
     */
    private void checkExistingAndSync(){
        ProgressDialogFragment.showProgressIfAbsent(activity.getSupportFragmentManager(), AndroidApp.getString(R.string.Handlers_Execute));
        //If there are no root folders with such name we keep sync processing
        ExistingRootFolderCondition c = new ExistingRootFolderCondition(new AsynchronousCondition.Listener() {
            @Override
            public void onError(AsynchronousCondition condition) {
                Logger.getInstance().error("Fail to check existing of root folders with name = "+getCurFile().getName());
                ProgressDialogFragment.dismissCurrentProgress();
            }

            @Override
            public void onConditionPassed(AsynchronousCondition condition) {
                ProgressDialogFragment.dismissCurrentProgress();
                showSameFolderDialog((ExistentFileCondition) condition);
            }

            @Override
            public void onConditionFailed(AsynchronousCondition condition) {
                SyncUtil.relaunchSync(null, null, new UriFile(getCurFile()), false);
                onFileHandled();
            }
        });
        c.setFileName(getCurFile().getName());
        // Collecting the found records lets syncWithTag read the tags of the existing folders.
        c.enableContentCollecting();
        c.check();

    }

    private void showSameFolderDialog(final ExistentFileCondition condition){
        // The check finishes asynchronously, so the dialog is attached to the activity that is
        // resumed at that moment rather than to the stored one. If there is none, or it is not a
        // FragmentActivity, nothing is shown and the batch does not advance.
        AndroidApp.runOnUiWithDelay( new Runnable() {
            @Override
            public void run() {
                //Obtain the latest activity
                Activity a = SyncHandler.this.root.getResumeWatcher().getLastKnownActivity();
                if(a != null && a instanceof FragmentActivity){
                    FragmentManager man = ((FragmentActivity)a).getSupportFragmentManager();
                    FragmentCallbackController.register(new FragmentCallbackController.FragmentCallback() {
                        @Override
                        public boolean onDialogResult(String action, FragmentCallbackController controller) {
                            boolean handled = false;
                            if(action.equals(KEEP_BOTH_ACTION)){
                                syncWithTag(condition);
                                handled = true;
                            }else if(action.equals(MERGE_ACTION)){
                                Toast.makeText(controller.getActivity(), "Not implemented yet", Toast.LENGTH_LONG).show();
                                handled = true;
                            }else if(action.equals(CANCEL_ACTION)){
                                handled = true;
                            }
                            if(handled) {
                                controller.removeCallback(this);
                                onFileHandled();
                            }
                            return handled;
                        }

                        @Override
                        public boolean isActive() {
                            return true;
                        }
                    }, man);

                    SameFolderDialog d = SameFolderDialog.getInstance(getCurFile().getName());
                    d.show(man);
                }
            }
        }, 1);
    }

    /**
     * Picks the first tag in the sequence Android, Android2, Android3 … that no collected folder
     * already uses. Each clash restarts the scan from the beginning. For example, with folders
     * tagged Android and Android2, the scan moves to Android2, restarts, moves to Android3, and
     * ends with Android3. Records that are not folders are skipped.
     */
    private void syncWithTag(ExistentFileCondition condition){
        ArrayList<BBRecord> contained = condition.getCollectedContent();
        final String baseTag = "Android";
        String tag = baseTag;
        int counter = 1;
        for(int pos = 0; pos < contained.size(); ++pos){
            BBRecord rec = contained.get(pos);
            if(rec instanceof BBFolderRecord){
                String nextTag = ((BBFolderRecord)rec).getTagLabel();
                if(tag.equals(nextTag)){
                    tag = baseTag + (++counter);
                    pos = -1;
                }
            }
        }
        SyncUtil.startSyncForPath(new UriFile(getCurFile()), tag, null);
    }

    /**
     * Handles the result of this handler's confirmation dialog. Negative only unregisters this
     * handler. Positive unregisters it, takes the controller's activity and the destination folder
     * if one is present, then runs actionRunnable. AlertDialogFragment results carry no
     * destination, so the many-files path keeps destFolder. Any other action is left to other
     * callbacks.
     */
    @Override
    public boolean onDialogResult(String action, FragmentCallbackController controller)
    {
        boolean handled = false;
        if(action == "GeneralDialogFragment.Negative_action"){
            handled = true;
            controller.removeCallback(this);
        }else if(action == "GeneralDialogFragment.Positive_action"){
            handled = true;
            activity = controller.getActivity();
            controller.removeCallback(this);
            String dest = controller.getResults().getString(SyncDialogFragment.DEST_FOLDER_PARAM);
            if(dest != null){
                destFolder = new File(dest);
            }
            actionRunnable.run();
        }
        return handled;
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    /**
     * Confirms merging two folders and reports MERGE_ACTION or CANCEL_ACTION through the
     * controller of its fragment manager. SameFolderDialog opens it on its neutral button.
     */
    public static class MergeFoldersDialog extends DialogFragment implements DialogInterface.OnClickListener {
        private static final String NAME = "MergeFoldersDialog";

        public static void show(FragmentManager manager) {
            MergeFoldersDialog dlg = new MergeFoldersDialog();
            dlg.show(manager, NAME);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.SyncHandler_merge_folder_title);
            b.setMessage(R.string.SyncHandler_merge_folder_body);
            b.setPositiveButton(R.string.SyncHandler_same_folder_merge, this);
            b.setNegativeButton(R.string.cancel, this);
            return b.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The controller is looked up before dismiss() runs, while the fragment is still
            // attached to its manager.
            FragmentCallbackController controller = FragmentCallbackController.getOrCreate(getFragmentManager());
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    controller.dispatchResult(MERGE_ACTION);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    controller.dispatchResult(SyncHandler.CANCEL_ACTION);
                    break;
            }
            dismiss();
        }
    }

    /**
     * Tells the user that a root folder with this name exists. Keep both reports KEEP_BOTH_ACTION
     * and cancel reports CANCEL_ACTION.
     */
    public static class SameFolderDialog extends DialogFragment implements DialogInterface.OnClickListener
    {
        private static final String NAME = "SameFolderDialog";

        private static final String FOLDER_ARG = "folder";

        /**
         * The folder name travels in the arguments bundle, so it is still there if the dialog is
         * recreated.
         */
        public static SameFolderDialog getInstance(String folderName){
            SameFolderDialog dlg = new SameFolderDialog();
            Bundle b = new Bundle();
            b.putString(FOLDER_ARG, folderName);
            dlg.setArguments(b);
            return dlg;
        }

        public void show(FragmentManager manager){
            show(manager, NAME);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            Bundle arg = getArguments();
            b.setTitle(R.string.SyncHandler_same_folder_title);
            String template = AndroidApp.getString(R.string.SyncHandler_same_folder_body);
            // The folder name fills placeholder {0} of the body text.
            b.setMessage(MessageFormat.format(template, arg.getString(FOLDER_ARG)));

            b.setPositiveButton(R.string.SyncHandler_same_folder_keep_both, this);
            b.setNegativeButton(R.string.cancel, this);
            return b.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            FragmentCallbackController controller = FragmentCallbackController.getOrCreate(getFragmentManager());
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    controller.dispatchResult(KEEP_BOTH_ACTION);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    MergeFoldersDialog.show(getFragmentManager());
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    controller.dispatchResult(SyncHandler.CANCEL_ACTION);
                    break;
            }
            dismiss();
        }
    }

    /**
     * Sync confirmation dialog with an optional destination row. The destination starts from the
     * saved sync_target_folder preference and changes through the folder picker. On the positive
     * button the chosen path is placed in the pending results under DEST_FOLDER_PARAM before the
     * positive action is dispatched.
     */
    public static class SyncDialogFragment extends AlertDialogFragment implements View.OnClickListener, FragmentCallbackController.FragmentCallback
    {

        private static final String SHOW_SELECTION = "show_selection";
        private static final String DEST_FOLDER_VALUE = "dest_folder";
        public static final String DEST_FOLDER_PARAM = "dest_folder_param";

        private File destFolder;
        private View folderSelectorView;

        /**
         * If the saved folder no longer exists on disk, the default cache directory is used
         * instead.
         */
        public SyncDialogFragment(){
            SharedPreferences p = AndroidApp.getInstance().getUserSharedPreferences();
            String savedPath = p.getString("sync_target_folder",  Constants.OFFLINE_CACHE_DIR);
            destFolder = new File(savedPath);
            if(!destFolder.exists()){
                destFolder = new File(Constants.OFFLINE_CACHE_DIR);
            }
            folderSelectorView = null;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // On recreation the saved folder replaces the preference value read by the
            // constructor.
            if(savedInstanceState != null){
                destFolder = new File(savedInstanceState.getString(DEST_FOLDER_VALUE));
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Registration follows the lifecycle so the picker's result reaches onDialogResult;
            // onDestroy removes it again.
            FragmentCallbackController.register(this, getFragmentManager());
        }

        @Override
        public void onDestroy()
        {
            FragmentCallbackController.unregister(this, getFragmentManager());
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            outState.putString(DEST_FOLDER_VALUE, destFolder.getAbsolutePath());
            super.onSaveInstanceState(outState);
        }

        /**
         * Stored in the arguments so it survives recreation; it must be called before show().
         */
        public void setShowSelection(){
            obtainArguments().putBoolean(SHOW_SELECTION, true);
        }
        @Override
        protected View getCustomView()
        {
            View view = null;
            // Without the flag no custom view is added, and folderSelectorView stays null.
            if(getArguments().getBoolean(SHOW_SELECTION, false)) {
                folderSelectorView = getActivity().getLayoutInflater().inflate(R.layout.sync_dest_folder, null, false);
                ImageView iv = (ImageView) folderSelectorView.findViewById(R.id.image);
                iv.setImageResource(R.drawable.localfile_folder);
                configureView();
                folderSelectorView.setOnClickListener(this);
                view = folderSelectorView;
            }
            return view;
        }

        /**
         * Shows the folder name and its parent's display name followed by a slash. For example,
         * "/storage/x/Docs" shows "Docs" and the display name of "/storage/x" plus "/".
         */
        private void configureView(){
            TextView tv = (TextView) folderSelectorView.findViewById(R.id.text_main);
            tv.setText(destFolder.getName());
            tv = (TextView) folderSelectorView.findViewById(R.id.text_parent);
            tv.setText(MountInspector.getInstance().getDisplayName(destFolder.getParentFile()) + "/");
        }

        @Override
        public void onClick(View v)
        {
            LocalFileSelectorDialog dialog = LocalFileSelectorDialog.getInstance(null, true);
            dialog.show(getFragmentManager(), DEST_FOLDER_FRAGMENT);
        }

        /**
         * A picker selection updates destFolder, saves it as the default for later dialogs, and
         * refreshes the row. The picker is opened only from that row, so folderSelectorView is set
         * when this runs.
         */
        @Override
        public boolean onDialogResult(String action, FragmentCallbackController controller)
        {
            boolean handled = false;
            if(action == "LocalFileSelectorDialog_select"){
                handled = true;
                String filename = controller.getResults().getString("selected_path");
                destFolder = new File(filename);
                SharedPreferences.Editor ed = AndroidApp.getInstance().getUserSharedPreferences().edit();
                ed.putString("sync_target_folder", filename);
                ed.commit();
                configureView();
            }
            return handled;
        }

        @Override
        public boolean isActive()
        {
            return false;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if(which == DialogInterface.BUTTON_POSITIVE){
                FragmentCallbackController c = FragmentCallbackController.getOrCreate(getFragmentManager());
                // The parameters bundle is filled before the callback runs, so
                // SyncHandler.onDialogResult can read DEST_FOLDER_PARAM.
                Bundle b = c.getPendingResults();
                b.putString(DEST_FOLDER_PARAM, destFolder.getAbsolutePath());
                c.dispatchResult("GeneralDialogFragment.Positive_action");
            }
            super.onClick(dialog, which);
        }
    }

    /**
     * Builds one query spec that matches root folders whose name equals fileName. setFileName must
     * be called before check().
     */
    private static class ExistingRootFolderCondition extends ExistentFileCondition
    {
        public ExistingRootFolderCondition(AsynchronousCondition.Listener l)
        {
            super(l);
        }

        @Override
        protected String[] createSpecs()
        {
            String[] spec = new String[1];
            spec[0] = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject[dn == '"+fileName+"']]";
            return spec;
        }
    }
}
