/*
 * Copies the selected local files into a target folder for the BROWSER controller. copyTo starts a
 * worker thread that alternates between copyStep and copyOneFile until the helper has no more
 * steps or is canceled. When a file of the same name already exists in the target, the worker
 * requests the rename dialog through the helper. It then waits on workThread until OK stores the
 * trimmed new name or Cancel leaves newName null; both notify the worker. Source files that no
 * longer exist are skipped.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.app.Dialog;
import androidx.fragment.app.FragmentActivity;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.RecordDetails;
import com.pelvabex.util.FileUtil;

import java.io.File;
import java.text.MessageFormat;

class CopyFileHandler extends FilesHandler implements CopyController.CopyInterface<File>{

	public CopyFileHandler(FragmentActivity act) {
		super(act);
		// Whatever dialog id the helper passes, the rename input dialog is built.
		helper = new ProgressInterfaceHelper(array, act) {
			@Override
			public Dialog showCustomDialog(Activity act, int type) {
				return CopyFileHandler.this.showDialog(act);
			}
		};
	}
	
	public void execute() {
		CopyController.getInstance(CopyController.BROWSER).setCopyInterface(this);
	}

	/**
	 * Rejects a destination whose folder chain contains a selected file; contains relies on
	 * File.equals, which compares paths.
	 */
	public boolean isValidForCopy(File[] hierarcy) {
		for (int i = 0; i < hierarcy.length; ++i) {
			if (array.contains(hierarcy[i]))
				return false;
		}
		return true;
	}

	public void copyTo(File target, Object extObj) {
		this.target = target;
		workThread = new Thread(new Runnable() {
			
			public void run() { 
				copyStep();
			}
		});
		workThread.start();
	}

	public boolean canCopyToSameFolder() {
		// Copying into the same folder is allowed because clashes go through the rename dialog.
		return true;
	}
	
	private void copyStep() {
		// When the run ends or is canceled, workThread is cleared and the worker returns.
		if (helper.isCanceled() || !helper.nextStep()) {
			workThread = null;
			return;
		}
		copyOneFile();
	}
	
	private void copyOneFile() {
		File f = array.get(helper.getIndex());
		if (f.exists()) {
			String newFileName = target.getAbsolutePath() + "/" + f.getName();
			File newFile = new File(newFileName);
			if (newFile.exists()) {
				// Reset so that Cancel, which never sets it, means skip this file.
				newName = null;
				showDialog();
				// waiting for user's input
				synchronized (workThread) {
					try {
						workThread.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The entered name is joined to the target folder as given; a null name skips the
				// copy.
				if (newName != null){
					newFileName = target.getAbsolutePath() + "/" + newName;
					FileUtil.copyFile(f.getAbsolutePath(), newFileName, true);					
				}
			} else {
				FileUtil.copyFile(f.getAbsolutePath(), newFileName, true);
			}
		}
		// Each file adds another copyStep and copyOneFile pair to the worker's call chain until
		// the last step returns.
		copyStep();
	}
	
	private void showDialog() {
		helper.setCustomDialogId(1);
	}
	
	private Dialog showDialog(Activity act) {
        Dialog dlg = createInputDialog(act);
		dlg.show();
		// Forces the soft keyboard open so the name can be edited at once.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return dlg;
	}
	
	private Thread workThread;
	private File target;
	private String newName;
	private ProgressInterfaceHelper helper;

	public String getActionDescription() {
		String pattern = 
			activity.getResources().getQuantityString(R.plurals.CopyHandler_CopyTemplate, array.size());
		return MessageFormat.format(pattern, array.size());
	}
	
	private Dialog createInputDialog(Activity act) {
		final Dialog dialog = new Dialog(act);
		final String name = array.get(helper.getIndex()).getName();
		dialog.setTitle(R.string.CopyFileHandler_RenameDialogTitle);
		dialog.setContentView(R.layout.textinputdialog);
		// The dialog cannot be canceled, so the waiting worker is released only through the OK or
		// Cancel button.
		dialog.setCancelable(false);

		final EditText et = (EditText) dialog.findViewById(R.id.TextField);

		Button cancelButton = (Button) dialog.findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				helper.setCustomDialogId(0);
				// Cancel leaves newName null and puts back the original text.
				et.setText(name, TextView.BufferType.NORMAL);
				synchronized (workThread) {
					workThread.notify();
				}
			}
		});

		Button okButton = (Button) dialog.findViewById(R.id.OKButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText et = (EditText) dialog.findViewById(R.id.TextField);
				// The trimmed text is stored before notify, so the worker reads it once it wakes.
				newName = et.getText().toString().trim();
				helper.setCustomDialogId(0);
				dialog.dismiss();
				synchronized (workThread) {
					workThread.notify();
				}
			}
		});

		InputFilter[] FilterArray = new InputFilter[1];
		// Limits input to RecordDetails.MAX_FILENAME_CHARS characters.
		FilterArray[0] = new InputFilter.LengthFilter(RecordDetails.MAX_FILENAME_CHARS);
		et.setFilters(FilterArray);
		et.setText(name, TextView.BufferType.NORMAL);
		et.addTextChangedListener(new FileNameChecker(dialog, 
				target.getAbsolutePath(), name));

		return dialog;
	}

}
