/*
 * Receives content shared by other apps (ACTION_SEND or ACTION_SEND_MULTIPLE) and uploads it into
 * a folder the user picks. Once onInitialized runs and the subscription checks pass, it shows
 * UploadSelectorFragment. The selector's "select" result calls handleIncomingIntent, which turns
 * shared plain text into a new .txt export file, or collects the stream URIs, and passes them to
 * upload handlers. For file uploads, a retained CopyWaiterFragment shows a progress dialog and
 * finishes the activity when the handler calls it back, even if the activity was recreated in
 * between.
 */
package com.pelvabex.sugarsync.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.config.AppSession;
import app.config.EnvironmentRegistry;
import app.config.records.ChangeEvent;
import app.log.Logger;
import app.datastore.model.ObjectFactory;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Refreshable;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatusMonitor;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.service.ConnectionStateListener;
import com.pelvabex.sugarsync.service.ExportContentProvider;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;
import com.pelvabex.sugarsync.view.UploadSelectorFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ForeignUploadActivity extends BaseActivity
		implements ConnectionStateListener, Refreshable,
		FragmentCallbackController.FragmentCallback {

	/**
	 * Given to the upload handler as the success callback; retained, so both flags survive
	 * recreation while the copy runs.
	 */
	public static class CopyWaiterFragment extends androidx.fragment.app.Fragment implements Runnable {

		private boolean copyFinished;
		private boolean waitDialogShown;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setRetainInstance(true);
			// If the copy ended while no activity was attached, the new activity closes the dialog
			// and finishes here.
			if (copyFinished) {
				if (waitDialogShown) {
					ProgressDialogFragment.dismissProgress(getFragmentManager());
					waitDialogShown = false;
				}
				getActivity().finish();
				return;
			}
			// The flag keeps a recreated activity from showing a second progress dialog.
			if (!waitDialogShown) {
				ProgressDialogFragment.showProgressIfAbsent(getFragmentManager(), getString(R.string.Handlers_Execute));
				waitDialogShown = true;
			}
		}

		@Override
		public void run() {
			// The flag is set before the null check, so if the activity is absent now, a later onActivityCreated
			// still finishes it.
			copyFinished = true;
			if (getActivity() == null || getFragmentManager() == null)
				return;

			if (waitDialogShown) {
				ProgressDialogFragment.dismissProgress(getFragmentManager());
				waitDialogShown = false;
			}
			getActivity().finish();
		}
	}

	/**
	 * Default upload root for the user, set in onInitialized; used only when the session has no
	 * current item.
	 */
	private String targetPath = null;
	UploadSelectorFragment folderDialog = null;

	/**
	 * Reused across calls and cleared each time, so a second selection does not upload earlier
	 * URIs again.
	 */
	private List<Uri> sharedUris = null;
	private String parentPath = null;

	private File getTextExportFile() {
		String path = SessionState.getInstance().getCurrentPath();
		if (path != null) {
			if (!path.endsWith(".txt")) {
				path += ".txt";
			}
			Uri target = ExportContentProvider.createCameraUri(this, path);
			if (target != null) {
				return (new File(ExportContentProvider.getCameraPath(this, target)));
			}
		}
		return null;
	}

	private String getTargetPath() {
		ChangeEvent item = SessionState.getInstance().getCurrentItem();
		return (item == null) ? targetPath : item.getPath();
	}

	private void handleIncomingIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		String sharedText;
		File textExportFile;

		// Shared text is checked first; it needs the export file, the text and a parent path, and
		// otherwise fails with a toast.
		if ("text/plain".equals(type) && intent.hasExtra(Intent.EXTRA_TEXT)) {
			sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
			textExportFile = getTextExportFile();
			parentPath = getTargetPath();
			if (sharedText != null && textExportFile != null && parentPath != null) {
				uploadSharedText(sharedText, textExportFile);
			} else {
				Logger.getInstance().error("Received EXTRA of TEXT/PLANE type is empty or Target Path is null");
				Toast.makeText(this, R.string.ForeignUpload_fail_get_filepath, Toast.LENGTH_LONG).show();
				finish();
			}
			return;
		}

		if (sharedUris == null) {
			sharedUris = new ArrayList<Uri>();
		} else {
			sharedUris.clear();
		}
		// The multiple-send list is read only when a type is present; otherwise a single
		// EXTRA_STREAM is read.
		if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			ArrayList<Uri> SharedFileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (SharedFileUris != null && SharedFileUris.size() > 0) {
				sharedUris.addAll(SharedFileUris);
			}
		} else {
			Uri sharedFileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (sharedFileUri != null) {
				sharedUris.add(sharedFileUri);
			}
		}
		parentPath = getTargetPath();

		// Missing URIs are reported before a missing parent path; each case logs, shows a toast
		// and finishes.
		if (sharedUris.size() == 0) {
			Logger.getInstance().error("Shared File(s) Name is(are) null");
			Toast.makeText(this, R.string.ForeignUpload_fail_get_filepath, Toast.LENGTH_LONG).show();
			finish();
		} else if (parentPath == null) {
			Logger.getInstance().error("Target Path is null");
			Toast.makeText(this, R.string.ForeignUpload_fail_get_filepath, Toast.LENGTH_LONG).show();
			finish();
		} else {
			uploadSharedFiles();
		}
	}

	private void uploadSharedFiles() {
		// The handler receives every URI, the parent folder and the notification flag, and gets
		// the waiter as its success callback.
		HandlerFactory.ActionHandler uploadHandler = HandlerFactory.createHandler(this, 440);
		for (Uri uri : sharedUris) {
			uploadHandler.addItem(uri);
		}
		uploadHandler.setParameter("parent", parentPath);
		uploadHandler.setParameter("show_notification", Boolean.TRUE);

		CopyWaiterFragment waiter = new CopyWaiterFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The waiter is added before the handler starts, so it is in place when the callback
		// arrives.
		ft.add(waiter, "copy_waiter");
		ft.commitAllowingStateLoss();
		uploadHandler.setParameter("success_callback", waiter);
		uploadHandler.start();
	}

	private void uploadSharedText(String sharedText, File file) {
		HandlerFactory.ActionHandler uploadHandler = HandlerFactory.createHandler(this, 450);
		uploadHandler.addItem(file);
		uploadHandler.setParameter("text_to_upload", sharedText);
		uploadHandler.setParameter("parent", parentPath);
		uploadHandler.setParameter("show_notification", Boolean.TRUE);
		uploadHandler.start();
		// Text uploads finish at once, without waiting for the handler.
		finish();
	}

	@Override
	public boolean onDialogResult(String key, FragmentCallbackController origin) {
		// Only "select" and "cancel" report the key as handled; the subscription-dialog key
		// finishes the activity but still returns false.
		switch (key) {
			case "FolderSelectorDialog_select":
				handleIncomingIntent();
				return true;
			case "FolderSelectorDialog_cancel":
				finish();
				return true;
			case "ISubscriptionStatusMonitor.normalDialogClosed":
				finish();
				break;
		}
		return false;
	}

	@Override
	protected void initContent(Bundle savedInstanceState) {

		getActionBarHelper().addListener(this);

		androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
		FragmentCallbackController.getOrCreate(fm);
	}

	@Override
	protected boolean requiresCache() {
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void onAuthFailed(long code) {
		// Passes a copy of the original intent to the splash screen so the shared data survives
		// authentication, then finishes.
		Intent intent = new Intent(getIntent());
		launchSplash(intent, 0);
		finish();
	}

	@Override
	public void onConnecting() {

	}

	@Override
	public void onConnectionFailed() {

	}

	/**
	 * Called as a media listener, which is added in onResume and removed in onPause. The user is
	 * told storage is unavailable, and the OK button unregisters the connectivity receiver and
	 * finishes.
	 */
	@Override
	public void refresh() {

		// Launched due bad storage state
		Logger.getInstance().warn("Do Exit because No SDCard during shared content uploading");

		MiscUtil.showDialog(this, null, getString(R.string.MainTab_no_sdcard), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				EnvironmentRegistry.getEnvironment().unregisterConnectivityReceiver();

				/* Do Exit here */
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		AndroidApp.getApp().removeMediaListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ServiceLauncher.sendCommand(this,
				"com.sugarsync.sugarsync.service.SUGARSYNC_START_SERVICE");

		AndroidApp.getApp().addMediaListener(this);
	}

	@Override
	public void onInitialized() {
		runWhenReady(new Runnable() {

			@Override
			public void run() {
				// The cache is marked initialized before the subscription checks, even when they
				// stop the flow.
				SessionState.getInstance().setCacheInitialized(true);

				// Returns without showing the selector if the subscription monitor is not ready or
				// the grace-period check returns true.
				if (!((SubscriptionStatusMonitor) playbackState.sessionService).isReady()
						|| playbackState.sessionService.checkGracePeriod(true)) {
					return;
				}

				Intent intent = getIntent();
				String action = intent.getAction();
				String type = intent.getType();


				// Check if received expected intent
				if ((Intent.ACTION_SEND.equals(action)
						|| Intent.ACTION_SEND_MULTIPLE.equals(action))
						&& type != null) {

					targetPath = ObjectFactory.getDataPath(AppSession.getUserId());
					androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
					// After recreation the selector found by its tag is reused and not shown a
					// second time.
					folderDialog = (UploadSelectorFragment) fm.findFragmentByTag("foreign_upload_dest_folder_dialog");
					if (folderDialog == null) {
						// Text shares get a selector that can create a file, stream shares get a
						// plain selector, and intents with neither extra finish.
						if ("text/plain".equals(type) && intent.hasExtra(Intent.EXTRA_TEXT)) {
							folderDialog = UploadSelectorFragment.newInstanceWithCreateFile(targetPath, true);
						} else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
							folderDialog = UploadSelectorFragment.newInstance(targetPath);
						} else {
							finish();
							return;
						}
						folderDialog.show(fm, "foreign_upload_dest_folder_dialog");
					}
				} else {
					finish();
					return;
				}
			}
		});
	}
}
