/*
 * Renames starting from a BBRecord instead of a File. addElement takes the name and folder flag
 * from the record, and start always runs the server name check. When the name is free, the
 * record's own data is saved without a fetch. After the save, the local path is looked up: if
 * there is one, it becomes file and the parent's database and disk update is reused; otherwise
 * only the spinner is dismissed.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;

import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.util.AsynchronousCondition;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;

import java.io.File;

public class RenameRecordHandler extends RenameFileHandler implements ElementHandlerFactory.ElementHandler, AsynchronousCondition.Listener {

	public RenameRecordHandler(Activity act) {
		super(act);
	}

	@Override
	public void addElement(Object elem) {		
		// file stays null until the save response finds a local path.
		rec = (BBRecord) elem;
		oldName = rec.toString();
		isFolder = rec.isFolder();
	}
	
	@Override
	protected void start() {
		checkTheName();
	}
	
	@Override
	public void onConditionFailed(AsynchronousCondition condition) {
		// Uses the record's own data in place of a fetched object.
		super.sendGetObjectResponse(rec.getRec());
	}
	
	@Override
	public void sendSaveObjectResponse(Record data) {
		try {
			TestBridge.onFlurryEvent("RenameFileFolder");
			String filePath = DBManager.getInstance().queryForPath(rec.getPath());			
			// The record has no local copy, so there is nothing on disk to rename.
			if (filePath == null) {
				dismissProgressDialog();
			} else {
				file = new File(filePath);				
				super.sendSaveObjectResponse(data);
			}
		} catch (DBException e) {
			Logger.getInstance().error("RemoteRename exception", e);
			showErrorMessage();
		}
	}

}
