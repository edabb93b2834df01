/*
 * Checks a file name typed into a dialog each time it changes and shows the result in that dialog.
 * The constructor looks up the OK button and description view, then runs updateState on the
 * original name, and afterTextChanged does the same after every edit. validateName turns a name
 * into a state code, and updateState decides whether the dialog must be refreshed. describeState
 * and getMessage turn the code into text, and the OK button is enabled only for code 0.
 */
package com.pelvabex.sugarsync.handlers;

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

public class FileNameChecker implements TextWatcher {
	private String folderPath;
	private View okButton;
	private TextView descriptionView;
	/**
	 * Last shown code: 0 valid, 1 bad character, 2 empty, 3 existing file, 4 same as original, 5
	 * existing folder.
	 */
	private int state;
	private String originalName;
	
	public FileNameChecker(Dialog dialog, String folderPath, String originalName) {
		this.folderPath = folderPath;
		okButton = dialog.findViewById(R.id.OKButton);
		descriptionView = (TextView) dialog.findViewById(R.id.TextDescription);
		descriptionView.setVisibility(View.VISIBLE);
		state = 0;
		this.originalName = originalName;
		// The trimmed original name equals originalName when it has no outer spaces, so the dialog
		// usually opens in state 4 with empty text and OK disabled.
		updateState(originalName);
	}
	
	private int validateName(String name) {
        name = name.trim();
        int len = name.length();
		if (len == 0) {
			return 2;
		} else if (name.equals(originalName)) {
		    return 4;
		}
		String invalidchars = "*|/\\:\"<>?";
		for (int i = 0; i < len; i++) {
			if (invalidchars.indexOf(name.charAt(i)) != -1) {
				return 1;
			}
		}
		// The trimmed name is looked up under folderPath. An existing directory gives 5 and any
		// other existing entry gives 3.
		File f = new File(folderPath + File.separatorChar + name);
		if (f.exists()) {
			if (f.isDirectory()) {
				return 5;
			} else {
				return 3;
			}
		} 
		return 0;
	}
	
	private void updateState(String name) {
		int newState = validateName(name);		
		if ((state != 0) && (newState == 0)) {
			state = 0;
		} else {
			// An unchanged code skips the refresh, except for 3 and 5, whose text contains the
			// name. For example, typing a.txt and then b.txt, both existing files, must still
			// update the message.
			if ((newState == state) && (state != 3) && (state != 5)) {
				return;
			}
			state = newState;
		}
		descriptionView.setText(this.describeState(name));
		if (state == 0) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
	}

	private String describeState(String name) {
		String res = "";
		switch(state) {
		case 0: //valid name
			res = getMessage(1);
			break;
		case 1: //invalid char
		    res = getMessage(2);
		    break;
		case 2: //empty name
		    break;
		case 3: //file already exists		    
		    res = MessageFormat.format(getMessage(3),name);
		    break;
		case 4: //same as the original name
		    break;
		case 5: //folder already exists
		    res = MessageFormat.format(getMessage(4),name);
		    break;
		}
		return res;
	}

	public void afterTextChanged(Editable editable) {
		updateState(editable.toString());
	}

	public void beforeTextChanged(CharSequence s, 
			int start, int count, int after) {}

	public void onTextChanged(CharSequence s, 
			int start, int before, int count) {}

    protected String getMessage(int type) {
        Context context = AndroidApp.getContext();
        String res = "";
        switch(type) {
        case 1: //valid name
            res = context.getString(R.string.FileNameChecker_NewNameValid);
            break;
        case 2: //invalid char
            res = context.getString(R.string.JavaApp_MiscUtil_invalid_char);
            break;
        case 3: //file already exists
            res = context.getString(R.string.FileNameChecker_FileAlreadyExists);
            break;
        case 4: //folder already exists
            res = context.getString(R.string.FileNameChecker_FolderAlreadyExists);
            break;
        }
        return res;
    }
}
