/*
 * Collects the records chosen by the user and removes their local sync. execute either asks for
 * confirmation in a dialog or, when the silent extra was given, goes straight to performUnsync.
 * performUnsync stops each record's pending sync, looks up its saved local path and unsyncs that
 * folder, then runs the optional listener. canUnsyncRecord is a separate static check that returns
 * one of the UNSYNC_ codes and is not called by the rest of this class. Elements and extras must
 * be added before execute.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import app.storage.uri.UriFile;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.R;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * The implementation of the "unsync" command.
 */
public class UnsyncHandler implements ElementHandlerFactory.ElementHandler {
    private Activity activity;
    /**
     * Every record added, in order; the dialog reads only the first one, and performUnsync walks
     * them all.
     */
    private ArrayList<BBRecord> records;
    /**
     * Run after performUnsync finishes its loop; set through the listener extra.
     */
    private Runnable listener;
    /**
     * Set by any silent extra, whatever its value; it skips the confirmation dialog.
     */
    private boolean silent = false;
    
    /**
     * Results of canUnsyncRecord.
     */
    final public static int UNSYNC_OK              = 0;
    final public static int UNSYNC_EXCEPTION       = -1;
    final public static int UNSYNC_SYNC_IN_PROGRESS = -2;
    final public static int UNSYNC_NOT_SYNCED      = -3;
    final public static int UNSYNC_PARENT_SYNCED   = -4;
    
    private final static int RECORD_TYPE = 0;
    private final static int FILE_TYPE   = 1;
    
    /**
     * Last element added and its kind; execute dispatches on type, so a File added after records
     * sends the whole command down the file branch.
     */
    private Object obj;
    private int type; 
    
    /**
     * Constructs new unsync handler
     * @param activity An associated activity
     */
    UnsyncHandler(Activity activity) {
        this.activity = activity;
        records = new ArrayList<BBRecord>();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addElement(Object element) {
        // Anything other than a record or a File is rejected before any state changes.
        if (!(element instanceof BBRecord || element instanceof File)) {
            throw new RuntimeException("Element type isn't supported");
        }
        
        if (element instanceof BBRecord) {
            type = RECORD_TYPE;
            records.add((BBRecord)element);
        } else {
            type = FILE_TYPE;
        }
        
        obj = element;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() {
        if (type == RECORD_TYPE) {
            if(silent) {
                performUnsync();
            } else {
                unsyncRecords();
            }
        } else if (type == FILE_TYPE) {
            unsyncOneFile((File)obj);
        }
    }
    
    @Override
    public void addExtra(String name, Object extra) {
        if (name.equals("listener")) {
            if (extra instanceof Runnable) {
                listener = (Runnable)extra; 
            }
        } else if (name.equals("silent")) {
            this.silent = true;
        }
    } 
    
    /**
     * Finds out whether the specified record can be unsynced.
     * @param rec A record to check
     * @return Check result
     */
    public static int canUnsyncRecord(BBRecord rec) {
        // The checks run in order, and later ones override earlier ones. For example, a record
        // that is being downloaded gets UNSYNC_SYNC_IN_PROGRESS, skips the not-synced return even
        // without a saved path, and still becomes UNSYNC_PARENT_SYNCED if its parent folder has a
        // saved path. A database error turns any result into UNSYNC_EXCEPTION.
        int ret = UNSYNC_OK;
        if (DownloadQueueManager.getInstance().getElementSyncManager(rec) != null) {
            ret = UNSYNC_SYNC_IN_PROGRESS;
        }
        
        try {   
            String savedPath = DBManager.getInstance().queryForPath(rec.getPath());
            if (savedPath == null && ret == UNSYNC_OK) {
                return UNSYNC_NOT_SYNCED;
            }
            
            // A record whose parent is synced can't be unsynced on its own
            String parentPath = rec.getDatastoreObject().getParentFolderDsid();
            if (parentPath != null) {
                if (DBManager.getInstance().queryForPath(parentPath) != null) {
                    ret = UNSYNC_PARENT_SYNCED;
                } 
            } 
        } catch (DBException e) {
            Logger.getInstance().error("UnsyncHandler exception", e);
            ret = UNSYNC_EXCEPTION;
        } 
        
        return ret;
    }
    
    /** Attempts to unsync a single file */
    private void unsyncOneFile(File f) {
        //TODO: Filemanager: Perform unsync on single file
    }
    
    /** Attempts to unsync all of the selected records */
    private void unsyncRecords() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        // Assumes at least one record was added; with an empty list this call fails.
        BBRecord first = records.get(0);
        
        boolean manyRecords = (records.size() > 1);
        int title = manyRecords ? R.string.UnsyncHandler_title_many : R.string.UnsyncHandler_title;
        String text = AndroidApp.getString(title);              
        // Both title strings are formatted with the first record's text, so a title for many
        // records names only that record.
        builder.setTitle(MessageFormat.format(text, first.toString()));
        
        // The plural body is the default; a single record picks the folder body or the file body.
        int message = R.string.UnsyncHandler_body_many;
        if (records.size() == 1) {
            if (first.isFolder()) {
                message = R.string.UnsyncHandler_body_folder;
            } else {
                message = R.string.UnsyncHandler_body_file;
            }
        }

        builder.setMessage(message);
        builder.setPositiveButton(R.string.menu_small_unsync, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                performUnsync();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dlg = builder.create();
        dlg.show();
    }
    
    /** Performs the unsyncing */
    private void performUnsync() {
        // Each record's sync is stopped before the path lookup, so a running download is cancelled
        // even if the record has no saved path.
        for (BBRecord rec : records) {
            DownloadQueueManager.getInstance().stopSync(rec, true);
            String recPath;
            try {
                recPath = DBManager.getInstance().queryForPath(rec.getPath());
            } catch (DBException dbe) {
                Logger.getInstance().error("UnsyncHandler.onsyncOneRecord exc", dbe);
                return;
            }
            // Only records with a saved path are unsynced; the others were only stopped above.
            if (recPath != null) {
                SyncUtil.unsyncFolder(new UriFile(recPath, true), false);
            }
        }
        if (listener != null) {
            listener.run();
        }
    }
}
