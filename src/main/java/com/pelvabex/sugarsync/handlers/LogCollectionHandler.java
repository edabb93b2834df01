/*
 * Gathers the app's logs into an archive, then saves, uploads or shares it as the user chooses.
 * start() either collects at once in silent mode, or registers for a result and shows
 * LogOptionsDialog. onDialogResult stores the choice in pendingAction and calls collectLogs, which
 * sets up a LogCollector with this object as its host and runs its first task. The host callbacks
 * do the logging and file work for the collector. release() dismisses the progress dialog and acts
 * on pendingAction with the archive file; in silent mode it only runs the success callback.
 * UploadLogsDialog lets the user pick a destination folder and starts an upload handler for the
 * archive.
 */
package com.pelvabex.sugarsync.handlers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.StoragePaths;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.LaunchActivity;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.service.ExportContentProvider;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;
import com.pelvabex.sugarsync.view.UploadSelectorFragment;
import app.core.PlatformProvider;
import app.util.FileUtils;
import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.datastore.model.ObjectFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * Collects application logs and share them via user selected sharing method
 */
class LogCollectionHandler implements HandlerFactory.ActionHandler, LogCollector.LogCollectorHost, FragmentCallbackController.FragmentCallback {
	/**
	 * This field is replaced in three places: by setActivity, by the controller's activity when a
	 * choice arrives, and by the connection service's current activity in release().
	 */
	private androidx.fragment.app.FragmentActivity activity;
	private final ServiceRegistry services;
	/**
	 * A new collector is created by each collectLogs call, and release() reads its archive file.
	 */
	private LogCollector logCollector = null;
	/**
	 * Set by the "silent" parameter. It skips the options dialog, the progress dialog and the
	 * post-collection action.
	 */
	private boolean silent;

	LogCollectionHandler(androidx.fragment.app.FragmentActivity activity) {
	
		this.activity = activity;
		this.services = ServiceRegistry.getInstance();
	}

	/**
	 * Rewrites paths under /sdcard/ for display, e.g. /sdcard/app/logs/a.zip becomes /<internal
	 * storage label>/app/logs/a.zip. Other paths are returned unchanged.
	 */
	private String toDeviceStoragePath(String path) {
		
		String prefix = "/sdcard/";
		if (path.startsWith(prefix)) {
			return "/" + AndroidApp.getString(R.string.MountPoint_InternalStorage) + "/" + path.substring(prefix.length());
		}
		return path;
	}

	/**
	 * toSdCard puts the export in a logs folder under the app directory on external storage;
	 * otherwise it goes to the provider's log directory. The export folder is wiped first, so only
	 * this run's output remains there. A working folder under the platform data dir is ensured
	 * before the collector is set up.
	 */
	private void collectLogs(boolean includeCurrentLog, boolean toSdCard) {
		String exportPath;
		if (toSdCard) {
			exportPath = Environment.getExternalStorageDirectory() + File.separator + StoragePaths.appDirName + "/logs";
		} else {
			exportPath = ExportContentProvider.getLogDirectory(getContext());
		}
		// Clear the export path from previously saved files
		MiscUtil.deleteFileOrDirectory(new File(exportPath), false);
		logCollector = new LogCollector();
		services.logger.info("----------------- START GATHERING LOGS ----------------"); //$NON-NLS-1$
		// Allocate a new log folder
		String logFolder = PlatformProvider.getPlatform().getDataDir() + "log_collect";
		FileUtils.ensureDirectory(logFolder);
		android.net.Uri curLogPath = null;
		if (includeCurrentLog) {
			// The current log is passed as a content URI only when the choice is to send via
			// another app.
			curLogPath = ExportContentProvider.buildContentUri("#curLog");
		}
		logCollector.setup(logFolder, exportPath, curLogPath);
		if (!silent) {
			ProgressDialogFragment.showProgress(activity.getSupportFragmentManager(), activity.getString(R.string.CollectLogs_preparing));
		}
		// The collector is attached only after setup and the progress dialog, and then its first
		// task is run.
		logCollector.attach(this);
		logCollector.runNextTask();
	}

	/**
	 * Each collecting choice does four things: it removes this callback, adopts the controller's
	 * activity, remembers the choice for release(), and collects. Only Export includes the current
	 * log, and only SaveOnSdCard writes to external storage. Cancel just unregisters, and any
	 * other code returns false as not handled.
	 */
	@Override
	public boolean onDialogResult(String resultCode, FragmentCallbackController controller) {
		
		if (resultCode.equals(LogOptionsDialog.SaveOnSdCard)
				|| resultCode.equals(LogOptionsDialog.SaveOnSAF)
				|| resultCode.equals(LogOptionsDialog.UploadOnWebArchive)
				|| resultCode.equals(LogOptionsDialog.Export)) {
			controller.removeCallback(this);
			activity = controller.getActivity();
			pendingAction = resultCode;
			collectLogs(resultCode.equals(LogOptionsDialog.Export), resultCode.equals(LogOptionsDialog.SaveOnSdCard));
			return true;
		}
		if (resultCode.equals(LogOptionsDialog.Cancel)) {
			controller.removeCallback(this);
			return true;
		}
		return false;
	}

	/**
	 * Offers the ways to deliver the logs and reports the pick as a result code through
	 * FragmentCallbackController.
	 */
	static public class LogOptionsDialog extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener {
		
		/**
		 * Result codes; onDialogResult and release() compare against these exact string values.
		 */
		static public final String SaveOnSdCard = "ProvideLogOptionsDialog.saveOnSdCard";
		static public final String SaveOnSAF = "ProvideLogOptionsDialog.saveOnSAF";
		static public final String UploadOnWebArchive = "ProvideLogOptionsDialog.uploadOnWebArchive";
		static public final String Export = "ProvideLogOptionsDialog.export";
		static public final String Cancel = "ProvideLogOptionsDialog.cancel";

		static public void show(androidx.fragment.app.FragmentManager manager) {
			
			LogOptionsDialog fragment = new LogOptionsDialog();
			fragment.show(manager, "SystemPreferences.ProvideLogOptionsDialog");
		}

		private ListAdapter adapter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Populate the list based on current state
			ArrayList<Integer> values = new ArrayList<>();
			values.add(R.string.CollectLogs_saveToSdCard);
			// The upload row is listed only when the grace-period check returns false. So the list
			// has two or three rows, and a pick is mapped back by resource id rather than by
			// position.
			if (!ServiceRegistry.getInstance().sessionService.checkGracePeriod(false)) {
				values.add(R.string.CollectLogs_upload);
			}
			values.add(R.string.CollectLogs_sendViaExternalApp);
			adapter = new ArrayAdapter<Integer>(AndroidApp.getContext(), android.R.layout.simple_list_item_1, values.toArray(new Integer[0])) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					
					View view;
					// A recycled row is reused only when its id marks it as a simple_list_element
					// view; otherwise a new row is inflated.
					if (convertView != null && convertView.getId() == R.id.simple_list_element) {
						view = convertView;
					} else {
						LayoutInflater inflater = getActivity().getLayoutInflater();
						view = inflater.inflate(R.layout.simple_list_element, parent, false);
					}
					TextView text = (TextView) view.findViewById(R.id.text_main);
					// Each item is a string resource id, so setText resolves it to the localized
					// label.
					text.setText(getItem(position));
					ImageView check = (ImageView) view.findViewById(R.id.icon_check);
					check.setVisibility(View.GONE);
					return view;
				}
			};
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			androidx.fragment.app.FragmentManager manager = getFragmentManager();
			FragmentCallbackController controller = FragmentCallbackController.getOrCreate(manager);
			// Backing out of the dialog sends Cancel so the handler unregisters its callback.
			controller.dispatchResult(LogOptionsDialog.Cancel);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			dismiss();
			androidx.fragment.app.FragmentManager manager = getFragmentManager();
			FragmentCallbackController controller = FragmentCallbackController.getOrCreate(manager);
			Integer resId = (Integer) adapter.getItem(which);
			// Switching on the resource id keeps the mapping right whether or not the upload row
			// is present.
			switch (resId) {
				case R.string.CollectLogs_saveToSdCard:

					// Select the proper result code and start collecting logs
					String resultCode = SaveOnSdCard;
					Context ctxt = getActivity();
					// Where document picking is available, SaveOnSAF replaces SaveOnSdCard.
					// release() then hands the archive to LaunchActivity instead of showing a
					// path.
					if (AndroidApp.canPickDocuments(ctxt)) {
						// Handling of result is done in LaunchActivity
						resultCode = SaveOnSAF;
					}
					controller.dispatchResult(resultCode);
					break;

				case R.string.CollectLogs_upload:
					controller.dispatchResult(UploadOnWebArchive);
					break;

				case R.string.CollectLogs_sendViaExternalApp:
					controller.dispatchResult(Export);
					break;

			}
		}

		@Override
		public void onStart() {
			
			super.onStart();
			OptionsDialog.tintTitleDivider(getDialog());
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			AlertDialog.Builder builder = OptionsDialog.createBuilder(getActivity());
			builder.setTitle(getString(R.string.Preferences_collectLogs));
			builder.setAdapter(adapter, this);
			return builder.create();
		}
	}

	/**
	 * Confirms uploading a collected archive and shows a tappable destination folder. The folder
	 * defaults to the account root and can be changed through UploadSelectorFragment.
	 */
	static public class UploadLogsDialog extends GeneralDialogFragment
			implements View.OnClickListener, FragmentCallbackController.FragmentCallback {
		private String destFolderPath;
		private String destFolderName;
		private View folderView = null;

		static public void showUploadDialog(androidx.fragment.app.FragmentManager manager, File logFile) {
			
			UploadLogsDialog fragment = new UploadLogsDialog();
			Bundle args = new Bundle();
			// The archive path travels in the fragment arguments, so it survives fragment
			// recreation.
			args.putString("log_file_path", logFile.getAbsolutePath());
			fragment.setArguments(args);
			fragment.setTitle(AndroidApp.getString(R.string.CollectLogs_uploadDialog_title));
			fragment.setMessage(AndroidApp.getString(R.string.CollectLogs_uploadDialog_message));
			fragment.setPosButton(R.string.CollectLogs_uploadDialog_button);
			fragment.setNegButton(R.string.cancel);
			fragment.show(manager, "SystemPreferences.UploadLogsDialogFragment");
		}

		@Override
		@SuppressLint("InflateParams")
		protected View createCustomView() {
			// Compose dialog view by taping hint and destination folder view
			Activity activity = getActivity();
			LayoutInflater inflater = activity.getLayoutInflater();
			folderView = inflater.inflate(R.layout.sync_dest_folder, null, false);
			// Set hint text
			TextView text = folderView.findViewById(R.id.text_tapHint);
			text.setText(R.string.CollectLogs_uploadDialog_hint);
			refreshFolderView();
			folderView.setOnClickListener(this);
			return folderView;
		}

		/**
		 * Needs folderView, so it can run only after createCustomView has inflated it.
		 */
		private void refreshFolderView() {
			TextView text = folderView.findViewById(R.id.text_main);
			text.setText(destFolderName);
			ImageView image = folderView.findViewById(R.id.image);
			image.setImageResource(R.drawable.ic_filetype_folder);
			text = folderView.findViewById(R.id.text_parent);
			text.setVisibility(View.GONE);
		}

		@Override
		public boolean onDialogResult(String resultCode, FragmentCallbackController controller) {
			// The folder selector's result code carries no data, so the chosen folder is read from
			// SessionState's current item.
			if (resultCode.equals("FolderSelectorDialog_select")) {
				SessionState state = SessionState.getInstance();
				ChangeEvent folderItem = state.getCurrentItem();
				destFolderName = folderItem.toString();
				destFolderPath = folderItem.getPath();
				refreshFolderView();
				return true;
			}
			return false;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			
			super.onActivityCreated(savedInstanceState);
			// Registered here and unregistered in onDestroy(), so folder selector results reach this
			// dialog only while it exists.
			FragmentCallbackController.register(this, getFragmentManager());
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			// The destination is restored from saved state when present, so a chosen folder
			// survives recreation. onSaveInstanceState writes the same keys.
			if (savedInstanceState != null) {
				destFolderPath = savedInstanceState.getString("dest_folder_path");
				destFolderName = savedInstanceState.getString("dest_folder_name");
			} else {
				// Use default destination folder
				destFolderPath = ObjectFactory.getRootPath(AppSession.getUserId());
				destFolderName = "Web Archive";
			}
		}

		@Override
		public void onDestroy() {
			
			FragmentCallbackController.unregister(this, getFragmentManager());
			super.onDestroy();
		}

		@Override
		public void onClick(View v) {
			
			UploadSelectorFragment.newInstance(null).show(getFragmentManager(), "SystemPreferences.UploadLogs.FolderSelector");
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			
			outState.putString("dest_folder_path", destFolderPath);
			outState.putString("dest_folder_name", destFolderName);
			super.onSaveInstanceState(outState);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			// On the positive button, builds an upload handler for the archive with the chosen
			// parent folder and notifications on, starts it, and tells the user the file name and
			// folder. Every button then falls through to the base class handling.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Bundle args = getArguments();
				File logFile = new File(args.getString("log_file_path"));
				// Perform upload action
				androidx.fragment.app.FragmentActivity activity = getActivity();
				HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(activity, 290);
				handler.addItem(logFile);
				handler.setParameter("parent", destFolderPath);
				handler.setParameter("show_notification", true);
				handler.start();
				String msg = AndroidApp.getFormattedString(R.string.CollectLogs_uploadToFolder_message,
						logFile.getName(),
						destFolderName);
				MiscUtil.showMessage(activity, msg);
			}
			super.onClick(dialog, which);
		}

		@Override
		public boolean isActive() {
			return false;
		}
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public String resolvePath(String path) {
		return MiscUtil.getUniquePath(path);
	}

	@Override
	public void logError(String msg, Exception ex) {
		services.logger.error(msg, ex);
	}

	@Override
	public void deleteFile(File f) {
		MiscUtil.deleteFileOrDirectory(f, false);
	}

	@Override
	public void log(String msg) {
		services.logger.info(msg);
	}

	@Override
	public void copyFile(File src, File dest) {
		MiscUtil.copyFile(src, dest);
	}

	/**
	 * Despite the name, this only logs the finish marker and asks the logger to copy its log into
	 * path.
	 */
	@Override
	public void clearDirectory(String path) {
		services.logger.info("----------------- FINISH GATHERING LOGS ----------------"); //$NON-NLS-1$
		services.logger.copyLog(path);
	}

	@Override
	public Context getContext() {
		return AndroidApp.getContext();
	}

	/**
	 * Does nothing; post-collection work is done in release().
	 */
	@Override
	public void onAllTasksDone() {
	}

	@Override
	public void setActivity(androidx.fragment.app.FragmentActivity owningActivity) {
		activity = owningActivity;
	}


	@Override
	public void addItem(Object item) {
	}

	private String pendingAction;
	private Runnable successCallback;

	@Override
	public void setParameter(String key, Object value) {
		if ("silent".equals(key)) {
			this.silent = true;
		} else if ("success_callback".equals(key)) {
			this.successCallback = (Runnable) value;
		}
	}

	@Override
	public void start() {
		
		// Silent mode collects at once, with no current log and no external-storage export.
		// Otherwise the callback is registered before the options dialog is shown, so the dialog's
		// result reaches onDialogResult.
		if (silent) {
			collectLogs(false, false);
		} else {
			androidx.fragment.app.FragmentManager manager = activity.getSupportFragmentManager();
			FragmentCallbackController controller = FragmentCallbackController.getOrCreate(manager);
			controller.addCallback(this);
			// Let user select how to proceed
			LogOptionsDialog.show(activity.getSupportFragmentManager());
		}
	}

	@Override
	public void release() {


		// Silent mode only runs the success callback and returns, so the switch below never sees
		// the unset pendingAction.
		if (silent) {
			if (successCallback != null) {
				successCallback.run();
			}
			return;
		}

		// Obtain the current activity
		Activity currentActivity = ServiceRegistry.getInstance().getConnectionService().getCurrentActivity();
		// The current activity is preferred when it is a FragmentActivity; otherwise the stored
		// one is kept.
		if (currentActivity instanceof androidx.fragment.app.FragmentActivity) {
			activity = (androidx.fragment.app.FragmentActivity)currentActivity;
		}
		ProgressDialogFragment.dismissProgress(activity.getSupportFragmentManager());
		File archiveFile = logCollector.getArchiveFile();
		// Export has no case here, so for that choice only the progress dialog is dismissed.
		switch (pendingAction) {
			case LogOptionsDialog.SaveOnSdCard:
				// Copy the archive to destination folder at Sd Card and notify user
				Analytics.logEvent("CopyLogFile");
				String msg = AndroidApp.getFormattedString(R.string.CollectLogs_saveToSdCardResultTemplate,
						toDeviceStoragePath(archiveFile.getAbsolutePath()));
				MiscUtil.showMessage(activity, msg);
				break;
			case LogOptionsDialog.UploadOnWebArchive:
				// Show Upload Options Dialog
				UploadLogsDialog.showUploadDialog(activity.getSupportFragmentManager(), archiveFile);
				break;
			case LogOptionsDialog.SaveOnSAF:
				// Create document using SAF
				Activity launcher = currentActivity != null ? currentActivity : activity;
				Intent startSafIntent = new Intent(launcher, LaunchActivity.class);
				startSafIntent.putExtra("work_mode", 6);
				startSafIntent.putExtra("upload_path", archiveFile.getAbsolutePath());
				launcher.startActivity(startSafIntent);
				break;
		}
	}
}
