/*
 * Shows a progress dialog while an HttpFileDownloader fetches a file, then hands the outcome back
 * through FragmentCallbackController. newInstance packs the record bytes, mode and title into the
 * arguments, and onCreate rebuilds the FileItem from them and starts the transfer. The downloader
 * calls onProgress, onSuccess and onFailed from its own thread, and each of these posts its work
 * to the main thread. There, deliver clears loader, stores the path or the error, dismisses the
 * dialog unless continued, and then dispatches the action. The loader field also serves as the
 * busy flag that downloadNext checks.
 */
package com.pelvabex.sugarsync.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileDownloader;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.tables.Record;

/**
 * Downloads a cloud file with a progress dialog (newer twin of TransferUIFragment). The result goes
 * out through FragmentCallbackController as "transfer_ui_fragment.finish" with the local path under
 * "file_name", or "transfer_ui_fragment.error" with "error" (0 when cancelled). With setContinue the
 * dialog stays open after a download, so downloadNext can fetch the next file.
 */
public class TransferUiFragment extends DialogFragment implements FileTransfer.TransferListener {

	/**
	 * Non-null while a transfer runs. deliver sets it back to null on the main thread, and that
	 * lets downloadNext start another transfer.
	 */
	private HttpFileDownloader loader;
	/**
	 * Set only by setContinue. It keeps the dialog open after a successful download, but never
	 * after a failure.
	 */
	private boolean continued;

	/**
	 * Only mode 1, download, exists. The record travels in the arguments as bytes.
	 */
	public static TransferUiFragment newInstance(FileItem item, int mode, int titleResId) {
		TransferUiFragment result = new TransferUiFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putInt("title", titleResId);
		// Stored as bytes so that onCreate can rebuild the item with Record.loadWithHeader and
		// ChangeEvent.createRecord.
		args.putByteArray("record", item.getEntity().toBytes());
		result.setArguments(args);
		return result;
	}

	public void setContinue() {
		continued = true;
	}

	public void close() {
		dismissAllowingStateLoss();
	}

	/**
	 * Starts the next download in the same dialog; false when the previous one is still running.
	 */
	public boolean downloadNext(FileItem item) {
		if (loader != null) {
			return false;
		}
		start(item);
		return true;
	}

	private void start(FileItem item) {
		loader = new HttpFileDownloader(item, null, this);
		// Only mode 1 gets the preferences storage from ServiceRegistry; any other mode starts the
		// transfer without it.
		if (getArguments().getInt("mode") == 1)
			loader.setStorage(ServiceRegistry.getInstance().getPreferences());
		loader.startTransfer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The download keeps running while the activity is recreated.
		setRetainInstance(true);
		// A download starts here only when none was started yet. With setRetainInstance, a
		// recreated activity reuses this instance together with its loader.
		if (loader == null) {
			Record record = new Record();
			record.loadWithHeader(getArguments().getByteArray("record"), true);
			start((FileItem) ChangeEvent.createRecord(record));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(getArguments().getInt("title"));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog stays indeterminate until onProgress sets a maximum from the total length.
		dialog.setIndeterminate(true);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancelled download is reported as an error with code 0.
		if (loader != null) {
			loader.cancel();
		}
		super.onCancel(dialog);
	}

	private void deliver(final String action, final String path, final long error) {
		AndroidApp.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Cleared before the fragment-manager check, so downloadNext works again even when
				// the fragment is detached and nothing gets delivered.
				loader = null;
				if (getFragmentManager() == null) {
					return;
				}
				FragmentCallbackController controller = FragmentCallbackController.getOrCreate(getFragmentManager());
				// A non-null path means success. The error is stored only on failure, so the
				// pending results hold either file_name or error, never both.
				if (path != null) {
					controller.getPendingResults().putString("file_name", path);
				} else {
					controller.getPendingResults().putLong("error", error);
				}
				// Without setContinue the dialog goes as soon as a result is out.
				if (!continued || path == null) {
					dismissAllowingStateLoss();
				}
				// Dispatched last, after the pending results are filled, so the receiver can read
				// file_name or error from them.
				controller.dispatchResult(action);
			}
		});
	}

	@Override
	public void onSuccess(String name) {
		deliver("transfer_ui_fragment.finish", name, 0);
	}

	@Override
	public void onFailed(long error) {
		deliver("transfer_ui_fragment.error", null, error);
	}

	@Override
	public void onFinished() {
		// onSuccess or onFailed has reported already.
	}

	@Override
	public void onProgress(final long bytesDone) {
		AndroidApp.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = getDialog();
				if (dialog instanceof ProgressDialog) {
					((ProgressDialog) dialog).setIndeterminate(false);
					((ProgressDialog) dialog).setMax((int) (loader != null ? loader.getTotalLength() / 1024 : 0));
					((ProgressDialog) dialog).setProgress((int) (bytesDone / 1024));
				}
			}
		});
	}
}
