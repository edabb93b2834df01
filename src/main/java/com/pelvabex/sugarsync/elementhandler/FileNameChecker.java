/*
 * Validates a file name as the user edits it and reflects the result in a dialog: the OK button is
 * enabled only for an acceptable name, and a text view shows an explanation. Each text change goes
 * through doCheck, which classifies the trimmed name with checkName and then updates the button
 * and the message according to the stored state. The state field holds the last classification, so
 * the view is only touched when the result changes. The constructor runs a first check on the
 * current name, so the dialog starts disabled when that name is unchanged.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;

import java.io.File;
import java.text.MessageFormat;

/**
 * Checks the name of the file.
 * The name is valid if :
 *      - name is not empty
 *      - name differs from the current name
 *      - name does not contain invalid symbols
 *      - no file or folder with this name exists in the target folder.
 *
 */
public class FileNameChecker implements TextWatcher {
    /**
     * Classification results of checkName, which are also kept in state. They are separate from
     * the message ids below, which getString maps to string resources.
     */
    private static final int ENABLED_STATE = 0;
    private static final int INVALID_CHARS_DISABLED_STATE = 1;
    private static final int EMPTY_NAME_DISABLED_STATE = 2;
    private static final int FILE_EXIST_DISABLED_STATE = 3;
    private static final int SAME_NAME_DISABLED_STATE = 4;
    private static final int FOLDER_EXIST_DISABLED_STATE = 5;

    /**
     * Message ids for getString, which are independent of the state codes above.
     */
    protected static final int NEW_NAME_VALID_ID = 1;
    protected static final int INVALID_CHAR_ID = 2;
    protected static final int FILE_ALREADY_EXISTS_ID = 3;
    protected static final int FOLDER_ALREADY_EXISTS_ID = 4;

    private String targetPath;
    private View disabledView;
    private TextView commentsView;
    /**
     * The last classification applied to the views. It starts as ENABLED_STATE so that the first
     * non-valid result always updates them.
     */
    private int state;
    private String curName;

    /**
     * Constructor
     * @param handledDialog main dialog associated with file
     * @param targetPath path of folder with file witch is checked
     * @param curName name of file witch is checked
     */
    public FileNameChecker(Dialog handledDialog, String targetPath, String curName) {
        this.targetPath = targetPath;
        disabledView = handledDialog.findViewById(R.id.OKButton);
        commentsView = (TextView) handledDialog.findViewById(R.id.TextDescription);
        commentsView.setVisibility(View.VISIBLE);
        state = ENABLED_STATE;
        this.curName = curName;

        // For example, with a current name "a.txt" the result is SAME_NAME_DISABLED_STATE (4),
        // which differs from state 0, so OK is disabled and the comment is empty until the name is
        // edited.
        doCheck(curName);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        doCheck(editable.toString());
    }

    private void doCheck(String name){
        int status = checkName(name);
        // Going from a disabled state back to valid shows the "new name valid" text and re-enables
        // OK. Valid followed by valid changes nothing.
        if (state != ENABLED_STATE && status == ENABLED_STATE){
            state = ENABLED_STATE;
            commentsView.setText(getString(NEW_NAME_VALID_ID));
            disabledView.setEnabled(true);
        }else if ((status != state) || state == FILE_EXIST_DISABLED_STATE || state == FOLDER_EXIST_DISABLED_STATE){
            // state has to be set before getErrorComment, which chooses its message by state and
            // not by status.
            state = status;
            commentsView.setText(getErrorComment(name));
            disabledView.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // not implemented
    }

    /**
     * The empty-name and same-name cases clear the message and show no text.
     */
    private String getErrorComment(String name) {
        String errorDes = "";
        switch (state) {
            case INVALID_CHARS_DISABLED_STATE:
                errorDes = getString(INVALID_CHAR_ID);
                break;
            case EMPTY_NAME_DISABLED_STATE:
            case SAME_NAME_DISABLED_STATE:
                errorDes = "";
                break;
            case FILE_EXIST_DISABLED_STATE:
                errorDes = MessageFormat.format(getString(FILE_ALREADY_EXISTS_ID), name);
                break;
            case FOLDER_EXIST_DISABLED_STATE:
                errorDes = MessageFormat.format(getString(FOLDER_ALREADY_EXISTS_ID), name);
                break;
        }
        return errorDes;
    }

    /**
     * Unknown ids fall through the switch and yield an empty string. Strings are read through the
     * application context, not the dialog.
     */
    protected String getString(int stringID){
        Context context = AndroidApp.getApplicationContext();
        String str = "";
        switch (stringID){
            case NEW_NAME_VALID_ID:
                str = context.getString(R.string.FileNameChecker_NewNameValid);
                break;
            case INVALID_CHAR_ID:
                str = context.getString(R.string.JavaApp_MiscUtil_invalid_char);
                break;
            case FILE_ALREADY_EXISTS_ID:
                str = context.getString(R.string.FileNameChecker_FileAlreadyExists);
                break;
            case FOLDER_ALREADY_EXISTS_ID:
                str = context.getString(R.string.FileNameChecker_FolderAlreadyExists);
                break;
        }
        return str;
    }

    private int checkName(String str){
        // The name is trimmed before every test. A name of only spaces therefore counts as empty,
        // and " a.txt" compared against curName "a.txt" counts as the same name.
        str = str.trim();
        int id = ENABLED_STATE;
        String INVALID_CHARS = "*|/\\:\"<>?";

        if (str.length() == 0){
            id = EMPTY_NAME_DISABLED_STATE;
        }else if (str.equals(curName)){
            id = SAME_NAME_DISABLED_STATE;
        }else{
            for (int i = 0; i< str.length(); i++){
                char c = str.charAt(i);
                // The first forbidden character returns at once, so the existence check is skipped
                // for such names.
                if (INVALID_CHARS.indexOf(c) != -1){
                    id = INVALID_CHARS_DISABLED_STATE;
                    return id;
                }
            }

            // check for existing file or folder
            File file = new File(targetPath + File.separatorChar + str);
            // The name is resolved inside targetPath. A directory with that name gives the folder
            // state; any other existing entry gives the file state.
            if (file.exists()) {
                id = (file.isDirectory()) ? FOLDER_EXIST_DISABLED_STATE : FILE_EXIST_DISABLED_STATE;
            }
        }
        return id;
    }


}
