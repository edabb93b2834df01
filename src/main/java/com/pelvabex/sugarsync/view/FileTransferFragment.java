/*
 * Runs one file transfer at a time and shows its progress in views taken from its target fragment.
 * startDownload and startUpload set the status text and progress, connect to the sync service
 * through ServiceLauncher, and start the transfer on a new worker thread. The worker keeps the
 * running transfer in task so that cancel() can abort it. TransferCallback (downloads) and
 * DownloadCallback (uploads) post their results to the main thread, and from there they reach the
 * TransferListener. The fragment is retained, so its fields outlive activity recreation and are
 * replayed into new views by bindViews.
 */
package com.pelvabex.sugarsync.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import app.config.records.FileItem;
import app.storage.uri.UriFile;
import app.log.Logger;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.UploadQueueManager;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileDownloader;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;

import java.io.File;
import java.text.MessageFormat;

/**
 * Fragment that runs the download or upload of a {@link FileItem}
 * and reports progress and results to a {@link TransferListener}.
 */
public class FileTransferFragment extends Fragment {
    /**
     * Receives transfer events; every call goes through notifyComplete, reportBytes or reportPath,
     * which drop the event when no listener is set.
     */
    public static interface TransferListener {
        void onBytesReceived(long bytesCount);
        void onBytesSent(long bytesCount);
        void onComplete();
        void onCancelled();
        void onPathReady(String path);
        void onFailed(String error);
    }

	private FileItem fileItem;
	/**
	 * Percentage shown by the progress bar; -1 tells bindViews not to paint it, and startDownload
	 * sets -1 before a new download starts.
	 */
	private int progress;
	/**
	 * Set by cancel() and reset by startDownload; the callbacks and the download worker check it
	 * to turn a late result into a cancel notice.
	 */
	private boolean cancelled;
	/**
	 * Written by the worker thread around startTransfer and read by cancel(), so it is non-null
	 * only while a transfer runs.
	 */
	private FileTransfer task;
    /**
     * Together with remoteId and localPath this is the key startDownload uses to reuse a finished
     * or running download.
     */
    private String selectedPath;
	private String localPath;
	/**
	 * Kept so bindViews can put the last status back when new views are attached.
	 */
	private String statusText;
    private String remoteId; // remember previous session result: last downloaded file id
	private TextView statusView;
	private ProgressBar progressBar;
	private ServiceRegistry services;

	// 1 makes downloads use the storage preferences
	private int mode = 0; 
    private boolean useLocalCopy;
    private TransferListener listener;
	
	public static class DownloadFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            return inflater.inflate(R.layout.download, container, false);
        }
	}
	
	/**
	 * getServiceLocator is protected, so a subclass override runs here, before that subclass's own
	 * field initializers.
	 */
	public FileTransferFragment() {
        services = getServiceLocator();
	}

	/**
	 * A cancel goes to onCancelled, anything else to onComplete.
	 */
	private void notifyComplete(boolean isCancel) {
        if (listener != null) {
            if (isCancel) {
                listener.onCancelled();
            }
            else {
                listener.onComplete();
            }
        }
	}

    private void reportBytes(final long bytesCount, boolean isReceived) {
        if(listener != null) {
            if(isReceived) {
                listener.onBytesReceived(bytesCount);
            }
            else {
                listener.onBytesSent(bytesCount);
            }
        }
    }

    /**
     * On success the value is also stored in localPath, which the reuse check in startDownload
     * reads on the next call.
     */
    private void reportPath(String errorMessage, boolean succeeded) {
        if(succeeded) {
            localPath = errorMessage;
            if(listener != null) {
                listener.onPathReady(errorMessage);
            }
        }
        else {
            if(listener != null) {
                listener.onFailed(errorMessage);
            }
        }
    }

	/**
	 * The value is stored even when no view is bound, so bindViews can apply it later.
	 */
	private void setProgressValue(int value) {
		progress = value;
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	private void setStatusText(String text) {
		statusText = text;
		if (statusView != null) {
			statusView.setText(statusText);
		}
	}

	/**
	 * Pick up active views.
	 */
	private void bindViews() {		
		// The views belong to the target fragment's layout, not to this fragment, which inflates
		// none of its own.
		Fragment fragment = getTargetFragment();
		if (getActivity() != null && fragment != null) {
		    View content = fragment.getView();

		    if (content != null) {
		        statusView = (TextView)content.findViewById(R.id.StatusText);
		        if (statusText != null) {
		            statusView.setText(statusText);
		        }
		        progressBar = (ProgressBar)content.findViewById(R.id.ProgressBar01);
		        // Skips the -1 marker so that a new download does not paint a stale value.
		        if (progress != -1) {
		            progressBar.setProgress(progress);
		        }
		        // attach cancel button
		        content.findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                cancel();
		            }});        
		    }
		} else {
			// Without an activity or a target, the old view references are dropped, and the
			// setters then only store values.
			statusView = null;
			progressBar = null;
		}
	}
	
	/**
	 * Cancel the running transfer, if any.
	 */
	public void cancel() {
        // Set before the task check so that a worker which has not yet reached task = dialog sees
        // it and reports the cancel itself.
        cancelled = true;
        if (task != null) {
            task.cancel();
			// The instanceof result is passed as the cancel flag, so a download ends with
			// onCancelled and an upload with onComplete.
			boolean isDownload = (task instanceof HttpFileDownloader);
            task = null;
            notifyComplete(isDownload);
        }
	}

    protected ServiceRegistry getServiceLocator() {
        return ServiceRegistry.instance;
    }
	
    public boolean isIdle() {
        return fileItem == null;
    }
    
    public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void enableLocalCheck() {
        this.useLocalCopy = true;
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }
    
    /**
     * Start downloading specified {@link FileItem}.
     */
    public void startDownload(FileItem remote, String selectedPath) {
        // The video status text is used only when a selected path is given as well.
        boolean isVideo = remote.isVideo() && selectedPath != null;
        String text = AndroidApp.getString(isVideo ? R.string.FileView_download_video_poster_status : R.string.FileView_download_status);
		this.cancelled = false;
		this.fileItem = remote;
		
    	setStatusText(MessageFormat.format(text, fileItem.toString()));
		setProgressValue(0);
		boolean isComplete = false;

        if(useLocalCopy) {
            // This local variable shadows the field, so a local copy found here does not update
            // the field localPath directly.
            String localPath = null;
            try {
                localPath = OfflineDatabase.getInstance().getFilePathByDsid(fileItem.getDsid());
            } catch(DatabaseException e) {
                Logger.getInstance().error("Fail to obtain local path while downloading of the file", e);
            }
            if(localPath != null) {
                UriFile localFile = new UriFile(localPath, false);
                // The local copy is used only if it exists and its size equals the remote total
                // size; otherwise the method falls through to a normal download.
                if(localFile.exists() && localFile.getSize() == remote.getTotalSize()) {
                    // local copy matches the remote size, hand it to the callback
                    localFile.fetchLocalPath(new TransferCallback(), true);
                    isComplete = true;
                }
            }
        }
		
        if(!isComplete) {
			// Reuse happens when the dsid matches remoteId, the selected path matches (both null
			// or equal), and there is a finished path or a running task. For example, a second
			// call for the same item and path after success reports the stored path at 100%
			// without starting a new download.
			if (this.fileItem.getDsid().equals(this.remoteId) &&
				(selectedPath == this.selectedPath || (selectedPath != null && selectedPath.equals(this.selectedPath)))
				&& (this.localPath != null || this.task != null)
			) {
	            // remote id and selected path are the same and we have a downloaded path - we can reuse it
	            if (this.localPath != null) {
					setProgressValue(100);
					reportPath(this.localPath, true);
					isComplete = true;
					return;
	            } else {
	                // operation in progress
					setProgressValue(this.progress);
					isComplete = true;
					return;
	            }
	        }

			// need to download new content
			this.progress = -1; // avoid progress dialog painting
			this.selectedPath = selectedPath;
            this.remoteId = fileItem.getDsid();
            this.localPath = null;
		}

        if(!isComplete) {
    		// do actual download in separate thread, use callback interface
            ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
                @Override
                public void onServiceReady(final SyncServiceBinder binder) {
                    new Thread() {
                        @Override
                        public void run() {
                            // Reads the field selectedPath, which was updated above, rather than
                            // the method parameter.
                            HttpFileDownloader dialog = binder.createDownloader(fileItem, FileTransferFragment.this.selectedPath, true, new TransferCallback());

                            // mode 1 hands the registry's preferences to the downloader as its
                            // storage.
                            if (mode == 1) {
                                dialog.setStorage(services.getPreferences());
                            }

                            // A cancel that came before this point found no task to stop, so the
                            // transfer is not started and the cancel is reported here.
                            if (cancelled) {
                                AndroidApp.runOnMainThread(new Runnable() {
                                    public void run() {
                                        notifyComplete(true);
                                    }});
                                return;
                            }
                            // task is set only while startTransfer runs on this worker thread, so
                            // cancel() can abort it; clearing it afterwards makes isIdle-style
                            // checks and cancel() see no running transfer.
                            task = dialog;
                            dialog.startTransfer();
                            task = null;
                        }}.start();
                }});
        }
	}

    public void startUpload(FileItem fileItem, String uploadPath) {
        String text = AndroidApp.getString(R.string.FileView_upload_status);
        // The fileItem argument becomes the fragment's current fileItem, which the status text
        // and the queue record use.
        this.fileItem = fileItem;
        // Status and progress are shown before the queue check, so they stay on screen even when
        // the enqueue is refused.
        setStatusText(MessageFormat.format(text, this.fileItem.toString()));
        setProgressValue(0);

        // A false result from enqueue stops the upload before any service connection is made.
        if(!UploadQueueManager.getInstance().enqueue(uploadPath, this.fileItem)) {
            return;
        }

        // The uploader reads the queued copy's path, not uploadPath.
        final String filePath = UploadQueueManager.getInstance().getItemFilePath(this.fileItem);
        ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
            @Override
            public void onServiceReady(final SyncServiceBinder binder) {
                new Thread() {
                    @Override
                    public void run() {

                        FileTransfer upload = binder.createUploader(new File(filePath).getAbsolutePath(), null,
                                FileTransferFragment.this.fileItem.getDsid(), new DownloadCallback());
                        task = upload;
                        upload.startTransfer();
                        task = null;

                    }}.start();
            }});
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps the transfer state across activity recreation; the views are
        // bound again in onActivityCreated and setTargetFragment.
        setRetainInstance(true);
	}
	
	@Override
	public void onDestroy() {
		// cancel any running transfer on exit
		cancel();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		// The views belong to the old activity, so they are dropped here and the setters only
		// store values until the next bind.
		progressBar = null;
		statusView = null;
		super.onDetach();
	}

	@Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        super.setTargetFragment(fragment, requestCode);
        // A new target brings new views, so status and progress are replayed into them at once.
        bindViews();
	}

    private class TransferCallback extends FileTransfer.TransferListenerAdapter {
        @Override
        public void onFailed(final long errorCode) {
            AndroidApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // report the error unless the transfer was cancelled
					boolean isComplete = false;
                    // The error code -11692 is handled like a cancel, in the same way as an
                    // explicit cancel().
                    if(cancelled || (errorCode == -11692L)) {
						isComplete = true;
					}
                    else {
                        reportBytes(errorCode, true);
                    }
					if (isComplete) {
						notifyComplete(true);
					}
				}
			});
        }

        @Override
        public void onSuccess(final String path) {
			AndroidApp.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					boolean isComplete = false;
					// A result that arrives after cancel() is reported as onCancelled, and the
					// path is not stored.
					if(cancelled) {
						isComplete = true;
					}
					else {
                        setProgressValue(100);
						reportPath(path, true);
					}
					if (isComplete) {
						notifyComplete(true);
					}
				}
			});
        }

        @Override
        public void onProgress(final long bytesRcvd) {
            // Runs on the transfer thread; only the progress bar update is posted to the main
            // thread.
            HttpFileDownloader downloader = (HttpFileDownloader) task;
            // The downloader's length is used when it is positive, otherwise the item's total
            // size. For example, 512 of 2048 bytes gives 25.
            final long total = (downloader != null) && (downloader.getTotalLength() > 0) ? 
                    downloader.getTotalLength() : fileItem.getTotalSize();
            AndroidApp.runOnMainThread(new Runnable() {
                public void run() {
                    setProgressValue((int) ((double) bytesRcvd / total * 100.0));
                }});
        }
    }
    
    private class DownloadCallback extends FileTransfer.TransferListenerAdapter {
        private File sourceFile;

        public DownloadCallback() {
            // Resolved once, from the fileItem current at construction, and used as the
            // denominator for upload progress.
            this.sourceFile = new File(UploadQueueManager.getInstance().getItemFilePath(fileItem));
        }

        @Override
        public void onFailed(final long errorCode) {
            // This code returns with no notice and leaves the queue record in place.
            if (errorCode == -11692L) {
                return;
            }
            // After posting the notice, this method removes the queue record on the calling
            // thread.
            AndroidApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
					if(cancelled) {
						notifyComplete(false);
					} else {
                    	reportBytes(errorCode, false);
                    }
				}
			});
            // remove the failed record from the upload queue
            UploadQueueManager.getInstance().removeRecord(fileItem);
        }

        @Override
        public void onSuccess(final String errorMessage) {
			AndroidApp.runOnMainThread(new Runnable() {
                public void run() {
                    // The queue record is removed whether or not the upload was cancelled.
                    UploadQueueManager.getInstance().removeRecord(fileItem);
					boolean isComplete = false;
					if(cancelled) {
						isComplete = true;
					}
					else {
						setProgressValue(100);
						reportPath(fileItem.toString(), false);
					}
					if (isComplete) {
						notifyComplete(false);
					}
				}
			});
        }

        @Override
        public void onProgress(final long bytesRcvd) {
            AndroidApp.runOnMainThread(new Runnable() {
                public void run() {
                    // Progress is relative to the queued copy's length. For example, 300 of 1200
                    // bytes gives 25.
                    setProgressValue((int) ((double) bytesRcvd / sourceFile.length() * 100.0));
                }});
        }
    }
    
}
