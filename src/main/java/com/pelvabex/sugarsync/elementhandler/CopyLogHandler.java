/*
 * Gathers logs into a collect folder under the app's home folder by running a LogCollectorEngine
 * with this class as its Utils callback. execute creates the folder, starts the engine and shows a
 * progress dialog, which finishWork dismisses. The other callbacks forward to Logger and MiscUtil,
 * and added elements and extras are ignored.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;
import com.pelvabex.util.DirUtil;

import java.io.File;

class CopyLogHandler implements ElementHandlerFactory.ElementHandler, LogCollectorEngine.Utils {

	private FragmentActivity act;
	
	public CopyLogHandler(FragmentActivity act) {
		this.act  = act;
	}
	
	public void addElement(Object element) {
	}

	public void addExtra(String key, Object extra) { }

	public void execute() {
		LogCollectorEngine engine = new LogCollectorEngine();
		engine.setUtils(this);
		// COLLECT_FOLDER is appended with no separator, so the home folder path must already end
		// with one.
		String collectFolder = PlatformUtilFactory.getPlatformUtil().getSugarSyncHomeFolder() + COLLECT_FOLDER;
		DirUtil.createDir(collectFolder);
		engine.initEngine(collectFolder);
		// The progress dialog is shown before the tasks start; the engine closes it through
		// finishWork.
		ProgressDialogFragment.showProgress(act.getSupportFragmentManager(), "Preparing logs...");
		engine.handleTasks();
	}
	
	public void println(String st) {
		Logger.getInstance().debug(st);
	}
	
	public void printError(String st, Exception e) {
		Logger.getInstance().error(st, e);
	}

	public void copyFile(File source, File target) {
		MiscUtil.copyFile(source, target);
	}

	public Activity getActivity() {
		return act;
	}
	
	/**
	 * No UI refresh is done while the engine runs.
	 */
	public void updateUi() {
	}

	public void finishWork() {
		ProgressDialogFragment.dismissProgress(act.getSupportFragmentManager());
	}

	public String generateUniquePath(String name) {
		return MiscUtil.generateUniquePath(name);
	}
	
	public void deleteFolder(File folder) {
		MiscUtil.deleteFolder(folder, false);
	}

	private static final String COLLECT_FOLDER = "log_collect";

	/**
	 * Asks the Logger to copy its own log into the given folder.
	 */
	public void easyCopyLog(String targetFolder) {
		Logger.getInstance().copyLog(targetFolder);
	}
	
}
