/*
 * Downloads the session's current item and opens the local copy, either in an external app found
 * through a view intent or, for text that has no other viewer, in a WebView inside this activity.
 * A retained FileTransferFragment does the transfer and reports back through the TransferListener
 * callbacks. The file's modification time is recorded just before the external viewer starts. When
 * control comes back, through onActivityResult for viewers started for result or through onResume
 * for viewers in their own task, handleViewerReturn compares that time: a changed file leads to an
 * upload prompt, and an unchanged one is deleted. A retained ViewerStateFragment carries modified,
 * lastModified and filePath across recreation, while the error and external-task flags go through
 * the saved-instance Bundle.
 */
package com.pelvabex.sugarsync.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.media.MimeTypeResolver;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FileTransferFragment;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.List;

public class FileView extends BaseActivity implements FileTransferFragment.TransferListener,
		FragmentCallbackController.FragmentCallback {

	/**
	 * Set by loadItem from the session and cast to FileItem whenever it is downloaded or uploaded.
	 */
	protected ChangeEvent item;
	/**
	 * Local path of the downloaded copy, set in onPathReady or restored from ViewerStateFragment
	 * after recreation.
	 */
	protected String filePath;
	private String targetFolder = "";

	/*
	 * Modified means view/edit was invoked.
	 */
	protected boolean modified = false;
	/**
	 * Modification time of filePath taken right before the external viewer starts;
	 * handleViewerReturn compares it with the current time to detect edits.
	 */
	private long lastModified;

	/**
	 * Optional package from the launching intent that restricts the view intent; isWebViewOnly
	 * also checks it.
	 */
	private String openInPackage;
	/**
	 * Set when the download-failure dialog is built; if it is restored as true, initContent
	 * returns before creating any fragments or starting a download.
	 */
	private boolean errorMode;
	private long errorCode;

	/**
	 * True when the viewer was started with plain startActivity because it runs in its own task,
	 * so no result arrives and onResume must run the return handling instead.
	 */
	private boolean externalTaskLaunched;

	private FileTransferFragment loader;

	/**
	 * Retained with setRetainInstance, so its fields outlive the activity; initContent finds it by
	 * the tag "work" and copies them into the new instance.
	 */
	public static class ViewerStateFragment extends Fragment {

		/*
		 * Save detached item info: modified, lastModified, filePath
		 */
		protected boolean savedModified;
		protected long savedLastModified;
		protected String savedPath;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		@Override
		public void onDetach() {
			FileView act = (FileView) getActivity();
			// Subclass hook runs before the state is copied out.
			act.onContentReady();

			// save detached state.
			if (act.modified) {
				savedLastModified = act.lastModified;
				savedPath = act.filePath;
				savedModified = act.modified;
			}
			super.onDetach();
		}
	}

	/**
	 * Yes/no dialog that cannot be cancelled; the answer goes back as an action string through
	 * FragmentCallbackController to the activity's onDialogResult.
	 */
	public static class UploadConfirmDialog extends DialogFragment implements
			DialogInterface.OnClickListener {

		public static void showUploadConfirm(String name, FragmentManager fm) {
			Bundle args = new Bundle();
			args.putString("name", name);

			Fragment dlg = new UploadConfirmDialog();
			dlg.setArguments(args);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(dlg, "UploadConfirmFragment");
			// Allowing state loss keeps the commit from throwing if it runs after the activity's
			// state was saved, for example on return from a viewer.
			ft.commitAllowingStateLoss();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setMessage(MessageFormat.format(
					getString(R.string.FileView_upload_check),
					getArguments().getString("name")));
			dialog.setPositiveButton(R.string.JavaApp_yes, this);
			dialog.setNegativeButton(R.string.JavaApp_no, this);
			dialog.setCancelable(false);
			return dialog.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			String action = null;
			// Any other button value leaves action null, so nothing is dispatched.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				action = "UploadConfirmFragment.action.yes";
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				action = "UploadConfirmFragment.action.no";
				break;
			}
			if (action != null)
				FragmentCallbackController.getOrCreate(getFragmentManager())
						.dispatchResult(action);
		}
	}

	/**
	 * Examples: no matches gives true; one match with openInPackage set to a name containing
	 * "htmlviewer" gives true; one match with another forced package gives false; one match with
	 * no forced package gives true; two or more matches give false.
	 */
	private boolean isWebViewOnly(List<ResolveInfo> act) {
		// No viewer found, have to use WebView view
		if (act.size() == 0)
			return true;

		// Only one viewer found, it is WebView viewer
		if (act.size() == 1) {

			// Check that open-in-application is loaded
			if (openInPackage != null) {
				return openInPackage.contains("htmlviewer");
			} else {
				return true;
			}
		}

		// More then one viewer found.
		return false;
	}

	private String buildContentUrl(String path) {
		return "content://com.sugarsync.sugarsync" + path;
	}

	private Intent buildViewIntent() {
		Intent intent = createViewIntent(filePath);
		if (openInPackage != null) {
			intent.setPackage(openInPackage);
		}
		return intent;
	}

	/**
	 * Creates intent to view given file name.
	 * 
	 * @return Intent
	 */
	public static Intent createViewIntent(String fileName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(fileName);
		try {
			// The canonical form resolves ".." and symbolic links, so the file URI names the real
			// file; if it cannot be resolved, the path is used as given.
			file = file.getCanonicalFile();
		} catch (IOException e) {
			/* Ignore. Use the file as given */
		}
		Uri data = Uri.fromFile(file);

		// Get mime type to view.
		String mimeType = MimeTypeResolver.getInstance().getString(fileName);
		intent.setDataAndType(data, (mimeType == null) ? "*/*" : mimeType);
		return intent;
	}

	@Override
	protected void initContent(Bundle savedState) {
		onPreInit();

		FragmentManager fm;
		ViewerStateFragment viewerWork;
		FileTransferFragment.DownloadFragment loadingView;

		targetFolder = getIntent().getStringExtra(
				"com.sugarsync.sugarsync.intentparams.target_folder");
		openInPackage = getIntent().getStringExtra("com.sugarsync.sugarsync.intentparams.open_in_package");
		
		// A missing extra becomes an empty string, so the access-denied message in onBytesSent
		// never shows "null".
		if (targetFolder == null) {
			targetFolder = "";
		}
		if (savedState == null) {
			errorMode = false;
			errorCode = 0;
		} else {
			errorMode = savedState
					.getBoolean("com.pelvabex.sugarsync.activity.FileView.error_mode", false);
			errorCode = savedState
					.getLong("com.pelvabex.sugarsync.activity.FileView.error_code", 0L);
			externalTaskLaunched = savedState
					.getBoolean("com.pelvabex.sugarsync.activity.FileView.external_task_launched", false);
		}
		// With no current item, only the fatal dialog is shown, and it finishes the activity on
		// OK.
		if (!loadItem()) {
			MiscUtil.showOkDialog(this, getString(R.string.fatal_query_error),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							dlg.dismiss();
							finish();
						}
					});
			return;
		}
		// A restored error state stops here, so no loading view, loader or new download is
		// created.
		if (errorMode) {
			return;
		}

		fm = getSupportFragmentManager();

		// The controller must exist before any dialog dispatches results to this activity.
		FragmentCallbackController.getOrCreate(fm);

		setContentView(R.layout.file_view);

		// A new DownloadFragment is added on every call, including after recreation.
		loadingView = new FileTransferFragment.DownloadFragment();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.root, loadingView);
		ft.commit();

		// No "work" fragment means a first start, so the state fragment and the loader are created
		// and the download begins. Otherwise the retained loader is reused and the saved fields
		// are restored, with no second download.
		viewerWork = (ViewerStateFragment) fm.findFragmentByTag("work");
		if (viewerWork == null) {
			viewerWork = new ViewerStateFragment();
			ft = fm.beginTransaction();
			ft.add(viewerWork, "work");
			ft.commit();

			loader = new FileTransferFragment();
			ft = fm.beginTransaction();
			ft.add(loader, "loader");
			ft.commit();
			startLoading();
		} else {
			loader = (FileTransferFragment) fm.findFragmentByTag("loader");
			lastModified = viewerWork.savedLastModified;
			filePath = viewerWork.savedPath;
			modified = viewerWork.savedModified;
		}
		// The loader reports progress to the loadingView just created, in both branches.
		loader.setTargetFragment(loadingView, 0);
	}

	/**
	 * Subclass can allocate own resources before initContent()
	 */
	protected void onPreInit() {
	}

	@Override
	public boolean isActive() {
		return false;
	}

	protected void startLoading() {
		// The listener must be set before the transfer starts so that onPathReady and the other
		// callbacks reach this activity.
		loader.setListener(this);
		loader.startDownload((FileItem) item, null);
	}

	protected void showViewer(int sessionStatus, String path) {
		// The status comes from launchExternalViewer: 1 shows the file in a WebView, -1 means no
		// activity resolves, and 0 (external viewer started) does nothing here.
		switch (sessionStatus) {
		case 1:
			setTitle(getItemName());
			WebView view = new WebView(this);
			setContentView(view);
			view.loadUrl(buildContentUrl(encodeFilePath(path)));
			return;
		case -1:
			MiscUtil.showOkDialog(this, getString(R.string.FileView_no_act_found),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							dlg.dismiss();
							finish();
						}
					});
			return;
		}
	}

	/**
	 * Creates encoded version of given path. This is specially required if path
	 * contents '+' symbol
	 * 
	 * @return encoded path
	 */
	protected String encodeFilePath(String path) {
		// Only the last name is encoded; the parent directory is appended unchanged. Example
		// "/d/my file+1.txt": URLEncoder gives "my+file%2B1.txt", and the replace turns the
		// space's "+" into "%20", giving "/d/my%20file%2B1.txt". Literal pluses are already "%2B"
		// by then.
		File f = new File(path);
		String fName = f.getName();
		try {
			fName = URLEncoder.encode(fName, "UTF-8");
			fName = fName.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			/* Ignore: will use raw file name */
		}
		StringBuilder sb = new StringBuilder(path.length());
		sb.append(f.getParent()).append("/").append(fName);
		return sb.toString();
	}

	protected String getItemName() {
		return item.toString();
	}

	@Override
	public void onPathReady(final String path) {
		// The callback may arrive off the UI thread, so view work and viewer launch are posted to
		// it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FileView.this.filePath = path;
				// Marks the download as finished: from now on Back no longer cancels the loader,
				// and handleViewerReturn acts on the file.
				FileView.this.modified = true;

				int status = launchExternalViewer();
				showViewer(status, path);
			}
		});
	}

	@Override
	public void onBytesReceived(long bytes) {
		// The reported value is kept as errorCode and appears in dialog 2, built in
		// onCreateDialog.
		errorCode = bytes;
		showDialog(2);
	}

	@Override
	public boolean onDialogResult(String key, FragmentCallbackController origin) {
		// "yes" uploads the local copy and "no" closes the activity; any other key returns false
		// and is not handled here.
		if (key == "UploadConfirmFragment.action.yes") {
			startUpload();
			return true;
		}
		if (key == "UploadConfirmFragment.action.no") {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			/*
			 * Download already finished, nothing to cancel.
			 */
			if (modified)
				break;
			loader.cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected boolean loadItem() {
		item = SessionState.getInstance().getCurrentItem();

		return (item != null);
	}

	protected void onContentReady() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (2 == id) {
			String message = MessageFormat
					.format(getString(R.string.FileView_download_failed),
							item.toString(), errorCode);
			// Marking the error mode here means a recreated activity restores it and skips
			// restarting the download.
			errorMode = true;
			return MiscUtil.createOkDialog(this, null, message,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onBytesSent(long bytes) {
		String message;
		// The value -11497 selects the access-denied message, which names the item and
		// targetFolder; every other value goes into a generic message with filePath.
		if (bytes == -11497L) {
			message = MessageFormat.format(
					getString(R.string.FileView_upload_access_denied),
					item.toString(), targetFolder);
		} else {
			message = MessageFormat.format(
					getString(R.string.FileView_upload_fail), filePath, bytes);
		}
		MiscUtil.showOkDialog(this, message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	@Override
	public void onComplete() {
		Toast.makeText(getApplicationContext(),
				getString(R.string.FileView_download_canceled),
				Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onCancelled() {
		Toast.makeText(getApplicationContext(),
				getString(R.string.FileView_upload_canceled),
				Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onFailed(String text) {
		String message = MessageFormat.format(
				getString(R.string.FileView_upload_success), text);
		MiscUtil.showOkDialog(this, message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	protected void startUpload() {
		// Sends the edited local file back as the content of the same item.
		loader.startUpload((FileItem) item, filePath);
	}

	@Override
	protected void onPause() {
		super.onPause();
		playbackState.getConnectionService().saveResumeTime();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Read back under the same key that onSaveInstanceState writes, which is also the intent
		// extra's key.
		targetFolder = savedInstanceState
				.getString("com.sugarsync.sugarsync.intentparams.target_folder");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A viewer in its own task returns no result, so coming back to this activity is the only
		// sign it has closed.
		if (externalTaskLaunched) {
			handleViewerReturn();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.sugarsync.sugarsync.intentparams.target_folder", targetFolder);
		outState.putBoolean(
				"com.pelvabex.sugarsync.activity.FileView.external_task_launched", externalTaskLaunched);
		outState.putBoolean("com.pelvabex.sugarsync.activity.FileView.error_mode", errorMode);
		outState.putLong("com.pelvabex.sugarsync.activity.FileView.error_code", errorCode);
	}

	/**
	 * Returns 1 to show the file in the WebView, -1 if nothing resolves the intent, and 0 after an
	 * external viewer was started.
	 */
	protected int launchExternalViewer() {
		Intent intent = buildViewIntent();

		// Remember modification time
		lastModified = new File(filePath).lastModified();

		List<ResolveInfo> act = getPackageManager().queryIntentActivities(
				intent, 0x10000/* match default-category activities only */);

		// Text that has no viewer besides the in-app one is shown in the WebView instead of
		// launching anything.
		if (MimeTypeResolver.getInstance().isText(intent.getType())
				&& isWebViewOnly(act)) {

			return 1;
		}
		// With no matching activity, the intent is wrapped in a chooser before it is resolved.
		if (act.isEmpty()) {
			intent = Intent.createChooser(intent, null);
		}

		externalTaskLaunched = false;

		ResolveInfo main = getPackageManager().resolveActivity(intent,
				0x10000);
		if (main != null) {
			// Viewers in their own task are started plainly, and onResume relies on the flag. All
			// others are started for result with request code 3, which onActivityResult checks.
			switch (main.activityInfo.launchMode) {
			case ActivityInfo.LAUNCH_SINGLE_INSTANCE:
			case ActivityInfo.LAUNCH_SINGLE_TASK:
				externalTaskLaunched = true;
				startActivity(intent);
				break;
			default:

				startActivityForResult(intent, 3);

				playbackState.getConnectionService().startChecking();

				break;
			}
		} else {
			return -1;
		}
		return 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3) {
			/*
			 * If the task was not launched, we are here on view finish.
			 */
			if (!externalTaskLaunched) {
				handleViewerReturn();
			}
		}
	}

	/**
	 * This method is called by onActivityResult (if viewer was started for
	 * result) or by onResume if it was launched in its own task.
	 *
	 */
	protected void handleViewerReturn() {
		// The flag is cleared first so a later onResume does not run this again. Example: recorded
		// 1000 and now 2000 shows the upload prompt; equal times delete the copy and finish.
		// Nothing happens unless modified is true.
		externalTaskLaunched = false;
		if (modified) {
			File file = new File(filePath);
			if (file.lastModified() != lastModified) {
				UploadConfirmDialog.showUploadConfirm(item.toString(),
						getSupportFragmentManager());
			} else {
				Logger.getInstance().warn(
						"Delete file:" + file
								+ " after view/edit without changes.");
				file.delete();
				finish();
			}
		}
	}
}
