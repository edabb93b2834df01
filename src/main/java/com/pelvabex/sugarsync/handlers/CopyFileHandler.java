/*
 * Copies a set of files into a target directory on a background thread, stopping to ask for a new
 * name whenever that directory already holds a file of the same name. start registers this handler
 * as the action of share controller slot 0, and the controller later calls execute with the target
 * directory, which starts the worker thread that walks the selection through processNext and
 * copyNext. On a name clash the worker sets dialog type 1 on the progress source, whose
 * createDialog override builds the rename dialog, and then waits on the worker Thread object until
 * OK or Cancel notifies it. The newName field carries the typed name from the dialog to the
 * worker, and null means the file is skipped.
 */
package com.pelvabex.sugarsync.handlers;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.util.FileUtils;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.RecordDetails;
import com.pelvabex.sugarsync.handlers.ShareButtonController.ShareAction;

import java.io.File;
import java.text.MessageFormat;

class CopyFileHandler extends AbstractUploadHandler implements ShareAction<File>
{
    /**
     * The background thread that does the copying, also used as the monitor the worker waits on
     * and the dialog buttons notify; it is set back to null when the walk ends.
     */
    private Thread worker;
    /**
     * Progress source over files; its current progress is the index of the file being copied and
     * also of the file the rename dialog names.
     */
    private ArrayProgressSource selection;
    /**
     * Name entered in the rename dialog; it is reset to null before each prompt, so it is only
     * non-null after OK.
     */
    private String newName;
    /**
     * Destination directory, set by execute before the worker starts.
     */
    private File target;
    
    CopyFileHandler(FragmentActivity activity) {
        super(activity);
        // The override makes the progress source's dialog the rename dialog, shown through
        // showRenameDialog.
        selection = new ArrayProgressSource(files, activity) {
            @Override
            public Dialog createDialog(Activity activity, int progress) {
                return showRenameDialog(activity);
            } 
        };
    }

    /**
     * Builds the destination as target path + "/" + name: for target /sdcard/Docs and file a.txt
     * that is /sdcard/Docs/a.txt. If that file exists, the user is asked for another name, say
     * b.txt, and the copy goes to /sdcard/Docs/b.txt instead. Source files that no longer exist
     * are skipped.
     */
    private void copyNext() {
        File file = files.get(selection.getCurrentProgress());
        if (file.exists()) {
            boolean copy = true;
            String newPath = target.getAbsolutePath() + "/" + file.getName();
            File newFile = new File(newPath);
            if (newFile.exists()) {
                copy = false;
                // Clearing newName first means Cancel, which never sets it, leaves it null, and
                // the clashing file is then not copied.
                newName = null;
                signalRename();
                // wait until the rename dialog is closed
                synchronized (worker) {
                    try {
                        worker.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (newName != null) {
                    String newTarget = target.getAbsolutePath() + "/" + newName;
                    FileUtils.copy(file.getAbsolutePath(), newTarget, true);                
                }
            }
            if (copy) {
                FileUtils.copy(file.getAbsolutePath(), newPath, true);
            }
        }
        // Each file, copied or skipped, leads back into processNext, so the walk recurses once per
        // file on the worker thread.
        processNext();
    }

    private void processNext() {
        // Ends the walk when the user cancelled or advance returns false, and clears worker.
        if (selection.isCancelled() || !selection.advance()) {
            worker = null;
            return;
        }
        copyNext();       
    }

    
    /**
     * Builds a non-cancelable dialog prefilled with the clashing file's name, limited to
     * RecordDetails.MAX_FILENAME_CHARS characters, with a FileNameChecker watching the entry
     * against the target path. Both buttons reset the dialog type to 0 and wake the worker, but
     * only OK stores the trimmed text in newName.
     */
    private Dialog createRenameDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        final File file = files.get(selection.getCurrentProgress());
        final String oldName = file.getName();
        dialog.setTitle(R.string.CopyFileHandler_RenameDialogTitle);
        dialog.setContentView(R.layout.textinputdialog);
        // Non-cancelable, so the dialog can only be closed through the two buttons, and each of
        // them notifies the waiting worker.
        dialog.setCancelable(false);
        final EditText textField = (EditText)dialog.findViewById(R.id.TextField);
        Button cancel = (Button)dialog.findViewById(R.id.CancelButton);
        cancel.setOnClickListener( new View.OnClickListener() { 
            public void onClick(View v) {
                dialog.dismiss();
                selection.notifyDialogType(0);
                textField.setText(oldName, TextView.BufferType.NORMAL);
                synchronized (worker) {
                    worker.notify();
                }
            }
        });
        Button ok = (Button)dialog.findViewById(R.id.OKButton);
        ok.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                EditText text = (EditText)dialog.findViewById(R.id.TextField);
                newName = text.getText().toString().trim();
                selection.notifyDialogType(0);
                dialog.dismiss();
                synchronized (worker) {
                    worker.notify();
                }
            }
        });  
        InputFilter[] filters = {new InputFilter.LengthFilter(RecordDetails.MAX_FILENAME_CHARS)};
        textField.setFilters(filters);
        textField.setText(oldName, TextView.BufferType.NORMAL);
        TextWatcher watcher = new FileNameChecker(dialog, target.getAbsolutePath(), oldName);
        textField.addTextChangedListener(watcher);
        return dialog;        
    }

    private Dialog showRenameDialog(Activity activity) {
        Dialog dialog = createRenameDialog(activity);
        dialog.show();
        Window window=dialog.getWindow();
        // Set after show so the dialog's window exists; it keeps the soft keyboard open for typing
        // the new name.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }
    
    private void signalRename() {
        selection.notifyDialogType(1);
    }

    @Override
    public void start() {
        // Registers as the pending action of controller slot 0; the controller calls execute when
        // the user pastes.
        ShareButtonController.forIndex(0).setAction(this);
    }

    @Override
    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean isImmediate() {
        // Immediate, so the controller enables paste even on the item that was current when this
        // action was set.
        return true;
    }
 
    @Override
    public String getLabel() {
        Resources res = activity.getResources();
        // Picks the plural form for the file count and fills {0} with that count, for example 3
        // files gives the template's plural text with 3 in it.
        String text = res.getQuantityString(R.plurals.CopyHandler_CopyTemplate, files.size());
        return MessageFormat.format(text, files.size());
    }

    @Override
    public void execute(File item, Object extra) {
        // The item the controller passes is the destination directory.
        this.target = item;
        worker = new Thread( new Runnable() {
            public void run() {
                processNext();
            }
        });
        worker.start();        
    }

    @Override
    public boolean accepts(File[] items) {
        for (File item : items) {
            if (files.contains(item)) {
                return false;
            }
        }
        return true;
    }
}
