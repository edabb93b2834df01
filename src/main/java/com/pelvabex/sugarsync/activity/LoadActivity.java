/*
 * Runs one download or one upload for a file whose serialized record arrives in the launching
 * intent, showing progress and reporting the outcome. The intent action chooses the path. A
 * download is fetched through the bound service on a worker thread. An upload is first queued with
 * UploadQueueManager and then sent from the queued copy. The listeners post back to the UI thread.
 * A download ends with RESULT_OK and the local file name, with RESULT_CANCELED, or with
 * RESULT_ERROR and a code. An upload ends with a dialog or a toast. The canceled flag and the
 * current transfer are shared between threads.
 */
package com.pelvabex.sugarsync.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvabex.app.android.UploadQueueManager;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.android.util.http.HTTPFileTransfer;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.ConnectingOverlay;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.LoadFragment;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;

import java.io.File;
import java.text.MessageFormat;

public class LoadActivity extends SugarActivity {
    public static final String ACTION_DOWNLOAD = "com.pelvabex.sugarsync.intent.action.DOWNLOAD";
    public static final String ACTION_UPLOAD = "com.pelvabex.sugarsync.intent.action.UPLOAD";
    
    public static final String EXTRA_RECORD = "com.pelvabex.sugarsync.intent.extra.RECORD";
    public static final String EXTRA_TRANSFORM = "com.pelvabex.sugarsync.intent.extra.TRANSFORM";
    public static final String EXTRA_FILENAME = "com.pelvabex.sugarsync.intent.extra.FILENAME";
    public static final String EXTRA_USE_CACHE = "com.pelvabex.sugarsync.intent.extra.USE_CACHE";
    public static final String EXTRA_ERROR_CODE = "com.pelvabex.sugarsync.intent.extra.ERROR_CODE";
    
    /**
     * Offsetting from RESULT_FIRST_USER keeps this code clear of the platform's OK and CANCELED
     * codes.
     */
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;

    /**
     * This is parsed from EXTRA_RECORD. The download path casts it to BBFileRecord.
     */
    private BBRecord fileRecord;
    /**
     * cancelDownload sets this flag and nothing here clears it. The upload worker reads it under
     * the activity lock, and the listener callbacks read it on the UI thread.
     */
    private boolean canceled;
    private HTTPFileTransfer transfer;
    private ConnectingOverlay overlay;

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        byte[] rawRec = getIntent().getByteArrayExtra(EXTRA_RECORD);

        // If parsing throws RecordException, the activity finishes with RESULT_ERROR and code 0.
        // It returns before the content view, cancel button or overlay are created.
        try {
            Record record = new Record();
            record.setByteArray(rawRec, true);
            fileRecord = BBRecord.getWrapperForRecord(record);
        } catch (RecordException re) {
            Logger.getInstance().error("Failed to parse download record", re);
            doError(0);
            return;
        }

        // The platform requires requestWindowFeature to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.download);
        View cancelButton = findViewById(R.id.CancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doCancel();
            }
        });

        overlay = new ConnectingOverlay(this);

        handleAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every destruction, including one after a normal finish, sets canceled and stops any
        // transfer still held.
        cancelDownload();
    }

    @Override
    public void onBackPressed() {
        // Back works like the cancel button and the menu item: it cancels, returns RESULT_CANCELED
        // and closes without an animation.
        doCancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        overlay.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overlay.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem cancelItem = menu.add(0, 0, 0, R.string.menu_cancel_download);
        cancelItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        cancelItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                doCancel();
                return true;
            }
        });

        return true;
    }

    private void handleAction() {
        Intent intent = getIntent();
        String action = intent.getAction();

        // An unrecognised or null action starts nothing, and the screen stays open until the user
        // cancels.
        if (ACTION_DOWNLOAD.equals(action)) {
            String transform = intent.getStringExtra(EXTRA_TRANSFORM);
            // Cache use defaults to true when the extra is absent. A missing transform is passed
            // on as null.
            boolean useCache = intent.getBooleanExtra(EXTRA_USE_CACHE, true);

            startDownload(transform, useCache);
        }
        else if (ACTION_UPLOAD.equals(action)) {
            String source = intent.getStringExtra(EXTRA_FILENAME);
            // This key is not one of the class constants. Its value is used only in the
            // access-denied upload message.
            String target = intent.getStringExtra("com.sugarsync.sugarsync.intentparams.target_folder");

            startUpload(source, target);
        }
    }

    private void doFinish(String filename) {
        Intent i = new Intent();

        i.putExtra(EXTRA_FILENAME, filename);
        setResult(RESULT_OK, i);

        // overridePendingTransition is called after finish so that it applies to the closing
        // transition.
        finish();
        disableTransitionAnimation();
    }

    private void doCancel() {
        cancelDownload();
        setResult(RESULT_CANCELED);
        finish();
        disableTransitionAnimation();
    }

    private void doError(long errorCode) {
        Intent i = new Intent();
        i.putExtra(EXTRA_ERROR_CODE, errorCode);
        setResult(RESULT_ERROR, i);
        finish();
        disableTransitionAnimation();
    }

    private void disableTransitionAnimation() {
        // Build.VERSION.SDK is a string, so it is parsed before comparing. Transitions are
        // suppressed only on API levels above ECLAIR, and the Runnable runs straight away on this
        // thread.
        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR) {
            Runnable r = new Runnable() {
                public void run() {
                    overridePendingTransition(0, 0);
                }
            };
            r.run();
        }
    }

    private void cancelDownload() {
        // This shares the activity lock with the upload worker's check-and-assign. That worker
        // therefore either sees canceled and never creates a transfer, or has already stored the
        // transfer that this block cancels. Setting transfer to null means a second call only sets
        // the flag again.
        synchronized (this) {
            canceled = true;
            if (transfer != null) {
                transfer.cancelTransfer();
                transfer = null;
            }
        }
    }

    private void showStatusText(String text) {
        setTitle(R.string.FileView_title);

        // The status text is skipped without error when the layout has no such view.
        final TextView tv = (TextView) findViewById(R.id.StatusText);
        if (tv != null) {
            tv.setText(text);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 20);
            tv.setLayoutParams(layoutParams);
        }
    }

    private void startDownload(final String transform, final boolean useCache) {
        String template = getString(R.string.FileView_download_status);
        // The record's toString fills the template's placeholder.
        showStatusText(MessageFormat.format(template, fileRecord.toString()));

        ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {
            public void run(final ISugarSyncService service) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Creating and starting the downloader both happen on this new thread, and
                        // the listener's callbacks post their work back to the UI thread.
                        HTTPFileTransfer download = service.getDownloader((BBFileRecord) fileRecord, transform, useCache, new DownloadListener());
                        transfer = download;
                        download.startTransfer();
                    }
                };
                t.start();
            }
        });
    }

    private void startUpload(String localFile, final String targetFolder) {
        String template = getString(R.string.FileView_upload_status);
        showStatusText(MessageFormat.format(template, fileRecord.toString()));

        // When enqueue returns false, no transfer starts and the screen keeps showing the status
        // text until the user cancels.
        if (UploadQueueManager.getInstance().enqueue(localFile, LoadFragment.toEvent(fileRecord))) {
            // The upload reads the queued copy at this path, not the source file named in the
            // intent.
            final String uploadQueueName = UploadQueueManager.getInstance().getItemFilePath(
                    LoadFragment.toEvent(fileRecord));

            ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {
                public void run(final ISugarSyncService service) {
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            HTTPFileTransfer upload;
                            synchronized (LoadActivity.this) {
                                // A cancel can arrive while the service is still binding. This
                                // check and the assignment to transfer happen under the same lock
                                // as cancelDownload.
                                if (canceled) {
                                    return;
                                }
                                upload = service.getUploader(new File(uploadQueueName).getAbsolutePath(), null, fileRecord.getPath(),
                                        new UploadListener(targetFolder));
                                transfer = upload;
                            }
                            upload.startTransfer();
                        }
                    };
                    t.start();
                }
            });
        }
    }

    private class DownloadListener extends HTTPFileTransfer.AbstractHTTPFileTransferListener {
        public void transferProgress(final long downloadedBytes) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar01);
                    // For example, 250 of 1000 bytes gives 0.25 * 100 = 25. With a file size of 0
                    // the double division yields infinity or NaN, which the int cast turns into
                    // Integer.MAX_VALUE or 0.
                    int progress = (int) (((double) downloadedBytes) / ((BBFileRecord) fileRecord)
                            .getFileSize() * 100);
                    pb.setProgress(progress);
                }
            });
        }

        public void transferCompleted(final String filename) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The transfer can complete after the user has canceled. In that case the
                    // activity ends as canceled, even though the file arrived.
                    if (canceled) {
                        doCancel();
                    }
                    else {
                        ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar01);
                        pb.setProgress(100);
                        doFinish(filename);
                    }
                }
            });
        }

        public void transferError(final long errorCode) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // -11692 is the transfer's own "canceled by user" code
                    if (canceled || errorCode == -11692L) {
                        // Any error that comes after a cancel is reported as a cancellation rather
                        // than as RESULT_ERROR.
                        doCancel();
                    }
                    else {
                        doError(errorCode);
                    }
                };
            });
        }
    }

    private class UploadListener extends HTTPFileTransfer.AbstractHTTPFileTransferListener {
        private File queuedFile;
        private String targetFolder;

        public UploadListener(String targetFolder) {
            // A null folder becomes empty text, so the access-denied message always has a value to
            // fill in.
            this.targetFolder = targetFolder != null ? targetFolder : "";
            // The length of the queued copy is the divisor for upload progress. For example, 512
            // of 2048 bytes shows 25.
            queuedFile = new File(UploadQueueManager.getInstance().getItemFilePath(
                    LoadFragment.toEvent(fileRecord)));
        }

        public void transferProgress(final long uploadedBytes) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar01);
                    int progress = (int) (uploadedBytes / (double) queuedFile.length() * 100);
                    pb.setProgress(progress);
                }
            });
        }

        public void transferCompleted(String filename) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar01);
                    pb.setProgress(100);

                    // The item is dropped from the upload queue once the transfer completes,
                    // before any message appears.
                    UploadQueueManager.getInstance().removeRecord(LoadFragment.toEvent(fileRecord));

                    String template = getString(R.string.FileView_upload_success);
                    String msg = MessageFormat.format(template, fileRecord.toString());

                    // A set canceled flag means this activity is finishing or already destroyed.
                    // The message therefore goes to a toast on the application context rather than
                    // a dialog owned by this activity.
                    if (canceled) {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        MiscUtil.showSimpleOKAlertDialog(LoadActivity.this, msg, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only dismissing the dialog closes the screen. No result is set,
                                // so the caller receives the default RESULT_CANCELED.
                                finish();
                            }
                        });
                    }

                };
            });
        }

        /**
         * This method runs on the transfer's callback thread and posts only the message to the UI
         * thread. The canceled-by-user code shows nothing and leaves the item in the upload queue.
         */
        public void transferError(final long errorCode) {
            // -11692 is the "canceled by user" code, -11497 means access denied
            if (errorCode != -11692L) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String msg;

                        if (errorCode == -11497L) {
                            String template = getString(R.string.FileView_upload_access_denied);
                            msg = MessageFormat.format(template, fileRecord.toString(), targetFolder);
                        }
                        else {
                            // The failure message names the queued copy's path and the numeric
                            // error code.
                            String uploadQueueName = UploadQueueManager.getInstance()
                                    .getItemFilePath(LoadFragment.toEvent(fileRecord));
                            String template = getString(R.string.FileView_upload_fail);
                            msg = MessageFormat.format(template, uploadQueueName, errorCode);
                        }

                        if (canceled) {
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        }
                        else {
                            MiscUtil.showSimpleOKAlertDialog(LoadActivity.this, msg, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        }
                    };
                });

                // Every other failure also removes the item from the queue, so nothing here
                // retries it.
                UploadQueueManager.getInstance().removeRecord(LoadFragment.toEvent(fileRecord));
            }
        }
    }
}
