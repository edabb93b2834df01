/*
 * Runs one file download or upload at a time on a background thread and reports its status text,
 * progress and outcome to a TransferListener. The fragment is retained across activity recreation,
 * so the transfer state (path, transform, progress, finished file name) outlives the target
 * fragment whose view holds the status text, progress bar and cancel button. updateUI binds those
 * views again whenever a target or an activity appears. startDownloading or startUploading
 * launches the work through ServiceAccessor, and the inner listeners move each result onto the UI
 * thread with AndroidApp.runOnUi before doFinish, doCancel or doError forward it. The cache mode
 * must be set before startDownloading, because the worker thread reads it.
 */
package com.pelvabex.sugarsync.view;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.UploadQueueManager;
import com.pelvabex.app.android.util.http.HTTPFileDownloader;
import com.pelvabex.app.android.util.http.HTTPFileTransfer;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.record.RecordException;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;
import com.pelvabex.sugarsync.single.Single;

import app.config.records.ChangeEvent;

import java.io.File;
import java.text.MessageFormat;

public class LoadFragment extends Fragment
{
	/**
	 * Cache modes for setCacheMode; EXPORT_CACHE makes downloads use the root's export file cache,
	 * and NORMAL_CACHE leaves the downloader's cache unchanged.
	 */
	public static final int NORMAL_CACHE = 0;
	public static final int EXPORT_CACHE = 1;

	/**
	 * Record of the current transfer; worker threads and listeners read this field when they run
	 * rather than keeping a copy of their own.
	 */
	private BBFileRecord fileRecord;

	private TransferListener listener;
	private int cacheMode = NORMAL_CACHE;

	private ProgressBar progressView;
	private TextView statusView;
	/**
	 * The last status text and progress are kept here so that updateUI can restore them onto newly
	 * bound views; a progress of -1 means no value is known yet.
	 */
	private String statusText;

	private int progress;
	/**
	 * Path and transform of the last download requested, with downloadedFileName set once that
	 * download completes; startDownloading compares against these to reuse a finished or running
	 * download instead of starting again.
	 */
	private String downloadPath;
	private String downloadTransform;
	private String downloadedFileName;
	/**
	 * Set by cancelTransfer and cleared at each start; the completion and error callbacks check it
	 * so they report a cancel instead of a success or an error.
	 */
	private boolean canceled;

	/**
	 * When set, startDownloading first asks DBManager for a local copy of the record's path and,
	 * if one exists, finishes at once with it.
	 */
	private boolean checkLocal;

	/**
	 * The running transfer, assigned on the worker thread just before startTransfer and cleared
	 * when it returns; null means there is nothing to cancel.
	 */
	private HTTPFileTransfer transfer;

	/**
	 * Supplies the export file cache; it is taken from getRoot in the constructor, so a subclass
	 * can return another instance.
	 */
	private Single root;

	public LoadFragment()
	{
		root = getRoot();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the transfer and its state when the activity is recreated;
		// the views are bound again in onActivityCreated.
		setRetainInstance(true);
	}

	public void setListener(TransferListener listener)
	{
		this.listener = listener;
	}

	public void setCacheMode(int cacheMode)
	{
		this.cacheMode = cacheMode;
	}

	@Override
	public void setTargetFragment(Fragment fragment, int requestCode)
	{
		super.setTargetFragment(fragment, requestCode);
		// Binds the UI again each time the target fragment changes, because the views belong to
		// the target.
		updateUI();
	}

	public void setCheckLocal()
	{
		checkLocal = true;
	}

	protected Single getRoot()
	{
		return Single.single;
	}

	/**
	 * The upload queue keeps the newer item; the record is read again from its own bytes (null
	 * when unreadable).
	 */
	public static ChangeEvent toEvent(BBRecord rec)
	{
		try
		{
			app.tables.Record record = new app.tables.Record();
			record.loadWithHeader(rec.getRec().toByteArray(true), true);
			return ChangeEvent.createRecord(record);
		} catch (RecordException e)
		{
			Logger.getInstance().error("LoadFragment: unreadable record", e);
			return null;
		}
	}

	/**
	 * Looks up the status text, progress bar and cancel button in the target fragment's view and
	 * writes the stored status and progress into them. With no activity or no target, the view
	 * references are dropped, so later updates change only the stored values. If the target has no
	 * view yet, the previous references are kept.
	 */
	private void updateUI()
	{
		Fragment fragment = getTargetFragment();
		if (getActivity() == null || fragment == null)
		{
			progressView = null;
			statusView = null;
		} else
		{
			View v = fragment.getView();
			if (v != null)
			{
				statusView = (TextView) v.findViewById(R.id.StatusText);
				if (statusText != null)
				{
					statusView.setText(statusText);
				}
				progressView = (ProgressBar) v.findViewById(R.id.ProgressBar01);
				// A value of -1 means no progress is known yet (a fresh download before its first
				// callback), so the bar is left as it is.
				if (progress != -1)
				{
					progressView.setProgress(progress);
				}
				v.findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						cancelTransfer();
					}
				});
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		updateUI();
	}

	@Override
	public void onDetach()
	{
		// The views belong to the activity being detached; clearing them stops setProgress and
		// showStatusText from writing to old widgets while the retained fragment lives on.
		progressView = null;
		statusView = null;
		super.onDetach();
	}

	@Override
	public void onDestroy()
	{
		// Stops any running transfer when the fragment is destroyed, which reports it to the
		// listener as canceled.
		cancelTransfer();
		super.onDestroy();
	}

	/**
	 * Marks the fragment canceled, then, if a transfer is running, cancels it and calls doCancel
	 * with the direction taken from the transfer's type. The flag stays set, so completion or
	 * error callbacks that arrive later also report a cancel.
	 */
	public void cancelTransfer()
	{
		canceled = true;
		if (transfer != null)
		{
			transfer.cancelTransfer();
			boolean download = transfer instanceof HTTPFileDownloader;
			transfer = null;
			doCancel(download);
		}
	}

	public void startDownloading(final BBFileRecord rec, final String transform)
	{
		// Video downloads with a transform use the poster status text; every other download uses
		// the plain download status.
		String template = AndroidApp.getString(rec.isVideo() && transform != null ? R.string.FileView_download_video_poster_status : R.string.FileView_download_status);
		canceled = false;
		fileRecord = rec;
		showStatusText(MessageFormat.format(template, rec.toString()));
		setProgress(0);

		if (checkLocal)
		{
			// Check if file is already downloaded
			String localPath = null;
			try
			{
				localPath = DBManager.getInstance().queryForPath(fileRecord.getPath());
			} catch (DBException ex)
			{
				Logger.getInstance().error("Fail to obtain local path while downloading of the file", ex);
			}
			if (localPath != null)
			{
				downloadedFileName = localPath;
				doFinish(downloadedFileName, true);
				return;
			}
		}

		// A repeat request for the same path and transform (two nulls count as equal) is not
		// restarted. A finished download is reported again at 100 percent, and a running one just
		// shows its stored progress again. Any other request resets the stored state and begins a
		// new download.
		if (rec.getPath().equals(downloadPath) && (transform == downloadTransform || (transform != null && transform.equals(downloadTransform))) && (downloadedFileName != null || transfer != null))
		{
			if (downloadedFileName != null)
			{
				setProgress(100);
				doFinish(downloadedFileName, true);
			} else
			{
				setProgress(progress);
			}
		} else
		{
			progress = -1;
			downloadTransform = transform;
			downloadPath = rec.getPath();
			downloadedFileName = null;
			// The service call and the blocking startTransfer run on a new thread, so the
			// bindAndRun callback returns at once; results come back through DownloadListener.
			ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction()
			{
				@Override
				public void run(final ISugarSyncService service)
				{
					Thread t = new Thread()
					{
						@Override
						public void run()
						{
							HTTPFileDownloader downloader = service.getDownloader(fileRecord, downloadTransform, true, new DownloadListener());
							if (cacheMode == EXPORT_CACHE)
							{
								downloader.setFileCache(root.getExportFileCache());
							}
							transfer = downloader;
							downloader.startTransfer();
							transfer = null;
						}
					};
					t.start();
				}
			});
		}
	}

	/**
	 * Puts the local file into the upload queue under the record's ChangeEvent, then uploads the
	 * queued copy from its queue path to the record's path on a new thread. If enqueue returns
	 * false, nothing starts and no listener callback follows, although the status and progress
	 * have already been shown.
	 */
	public void startUploading(final BBFileRecord rec, String localFile)
	{
		final String uploadQueueName;
		String template = AndroidApp.getString(R.string.FileView_upload_status);
		canceled = false;
		// The given record becomes fileRecord, which the upload and its listener then use.
		fileRecord = rec;
		showStatusText(MessageFormat.format(template, fileRecord.toString()));
		setProgress(0);
		if (UploadQueueManager.getInstance().enqueue(localFile, LoadFragment.toEvent(fileRecord)))
		{
			uploadQueueName = UploadQueueManager.getInstance().getItemFilePath(LoadFragment.toEvent(fileRecord));
			ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction()
			{
				@Override
				public void run(final ISugarSyncService service)
				{
					Thread t = new Thread()
					{
						@Override
						public void run()
						{
							HTTPFileTransfer uploader = service.getUploader(new File(uploadQueueName).getAbsolutePath(), null, fileRecord.getPath(), new UploadListener());
							transfer = uploader;
							uploader.startTransfer();
							transfer = null;
						}
					};
					t.start();
				}
			});
		}
	}

	/**
	 * Stores the text first, so it survives a missing view and updateUI can apply it later.
	 */
	private void showStatusText(String text)
	{
		statusText = text;
		if (statusView != null)
		{
			statusView.setText(statusText);
		}
	}

	/**
	 * Works like showStatusText: the value is kept for updateUI even when no bar is bound.
	 */
	private void setProgress(int pr)
	{
		progress = pr;
		if (progressView != null)
		{
			progressView.setProgress(pr);
		}
	}

	/**
	 * For downloads, the finished file name is remembered so that a later identical
	 * startDownloading can report it again without transferring.
	 */
	private void doFinish(String filename, boolean download)
	{
		if (download)
		{
			downloadedFileName = filename;
			if (listener != null)
			{
				listener.onDownloadFinished(filename);
			}
		} else
		{
			if (listener != null)
			{
				listener.onUploadFinished(filename);
			}
		}
	}

	private void doCancel(boolean download)
	{
		if (listener != null)
		{
			if (download)
			{
				listener.onDownloadCancel();
			} else
			{
				listener.onUploadCancel();
			}
		}
	}

	private void doError(long errorCode, boolean download)
	{
		if (listener != null)
		{
			if (download)
			{
				listener.onDownloadError(errorCode);
			} else
			{
				listener.onUploadError(errorCode);
			}
		}
	}

	/**
	 * Reports upload progress against the size of the queued file, and removes the queue item when
	 * the upload completes or fails with any code other than -11692.
	 */
	private class UploadListener extends HTTPFileTransfer.AbstractHTTPFileTransferListener
	{
		private File queuedFile;

		public UploadListener()
		{
			// The queue path is resolved once, from fileRecord as it is when the listener is
			// created.
			queuedFile = new File(UploadQueueManager.getInstance().getItemFilePath(LoadFragment.toEvent(fileRecord)));
		}

		@Override
		public void transferProgress(final long uploadedBytes)
		{
			AndroidApp.runOnUi(new Runnable()
			{
				@Override
				public void run()
				{
					// Percent of the queued file's length; for example, 512 of 2048 bytes gives
					// 25.
					setProgress((int) (((double) uploadedBytes) / queuedFile.length() * 100));
				}
			});
		}

		@Override
		public void transferCompleted(String filename)
		{
			AndroidApp.runOnUi(new Runnable()
			{
				@Override
				public void run()
				{
					UploadQueueManager.getInstance().removeRecord(LoadFragment.toEvent(fileRecord));
					if (canceled)
					{
						doCancel(false);
					} else
					{
						setProgress(100);
						doFinish(fileRecord.toString(), false);
					}
				}
			});
		}

		@Override
		public void transferError(final long errorCode)
		{
			// Error code -11692 is skipped here: no callback runs and the queue item stays.
			if (errorCode != -11692L)
			{
				AndroidApp.runOnUi(new Runnable()
				{
					@Override
					public void run()
					{
						if (canceled)
						{
							doCancel(false);
						} else
						{
							doError(errorCode, false);
						}
					}
				});
				// This removal runs on the callback's own thread, while the result report is
				// posted to the UI thread.
				UploadQueueManager.getInstance().removeRecord(LoadFragment.toEvent(fileRecord));
			}
		}

	}

	/**
	 * Unlike the upload listener, it reports -11692 as a cancel and does no queue cleanup.
	 */
	private class DownloadListener extends HTTPFileTransfer.AbstractHTTPFileTransferListener
	{
		@Override
		public void transferProgress(final long downloadedBytes)
		{
			HTTPFileDownloader downloader = (HTTPFileDownloader) transfer;
			// Uses the size the server reported when it is positive, and otherwise the record's
			// stored size; for example, 300 of 1200 bytes gives 25 percent.
			final long totalSize = downloader != null && downloader.getServerSize() > 0 ? downloader.getServerSize() : fileRecord.getFileSize();
			AndroidApp.runOnUi(new Runnable()
			{
				@Override
				public void run()
				{
					setProgress((int) (((double) downloadedBytes) / totalSize * 100));
				}
			});
		}

		@Override
		public void transferCompleted(final String filename)
		{
			AndroidApp.runOnUi(new Runnable()
			{
				@Override
				public void run()
				{
					if (canceled)
					{
						doCancel(true);
					} else
					{
						setProgress(100);
						doFinish(filename, true);
					}
				}
			});
		}

		@Override
		public void transferError(final long errorCode)
		{
			AndroidApp.runOnUi(new Runnable()
			{
				@Override
				public void run()
				{
					if (canceled || errorCode == -11692L)
					{
						doCancel(true);
					} else
					{
						doError(errorCode, true);
					}

				}
			});
		}

	}

	public static class LoadFragmentUI extends Fragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate(R.layout.download, container, false);
		}
	}

	/**
	 * Outcome callbacks, called on the UI thread from the transfer listeners, or directly on the
	 * caller's thread from startDownloading and cancelTransfer.
	 */
	public static interface TransferListener
	{
		public void onUploadFinished(String filename);

		public void onUploadCancel();

		public void onUploadError(long errorCode);

		public void onDownloadFinished(String filename);

		public void onDownloadCancel();

		public void onDownloadError(long errorCode);

	}

}
