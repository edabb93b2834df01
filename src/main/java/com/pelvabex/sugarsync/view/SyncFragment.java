/*
 * Tracks the sync of one file record through DownloadQueueManager callbacks and reports the
 * outcome to a SyncListener, without a UI of its own. startSync registers for queue events and
 * asks the database for a local path. If one is found, the finish is reported at once. Otherwise
 * it takes the record's downloader and waits for downloadComplete to query again. Progress, status
 * text, file name and error code live in fields, so updateUI can re-apply them to the target
 * fragment's views and setListener can replay the result to a listener set later.
 */
package com.pelvabex.sugarsync.view;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.DownloadQueueManagerListener;
import com.pelvabex.app.sync.ManagedDownloader;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.R;

import java.text.MessageFormat;
import java.util.Vector;

public class SyncFragment extends Fragment implements DownloadQueueManagerListener
{
  /**
   * Negative codes mark failures found here, as opposed to codes taken from a TransferStatus; an
   * errorCode of 0 means no error so far.
   */
  public static final long ERROR_EXCEPTION = -2001; 
  public static final long ERROR_SYNC_FAIL = -2002; 
  
  
  public interface SyncListener
  {
    public void onDownloadError(long errorCode);
    
    public void onDownloadFinished(String filePath);
  }

  private BBFileRecord fileRecord;
  /**
   * A value of -1 means there is no progress to restore, so updateUI leaves the bar as it is.
   */
  private int progress;
  private String statusText;
  private String downloadedFileName;
  private long errorCode;
  
  private ProgressBar progressView;
  private TextView statusView;
  private ManagedDownloader syncManager;
  private SyncListener listener;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    errorCode = 0;
    // Retaining the instance keeps the running sync and any stored result across activity
    // recreation; views are dropped in onDetach and fetched again through the target fragment.
    setRetainInstance(true);
  }

  /**
   * Replays a known result to the new listener, and a non-zero errorCode wins over a file name.
   * The class also calls this with the current listener to emit a result.
   */
  public void setListener(SyncListener listener)
  {
    this.listener = listener;
    if (listener != null)
    {
      if (errorCode != 0)
      {
        listener.onDownloadError(errorCode);
      } else if (downloadedFileName != null)
      {
        listener.onDownloadFinished(downloadedFileName);
      }
    }
  }
  
  @Override
  public void setTargetFragment(Fragment fragment, int requestCode)
  {
    super.setTargetFragment(fragment, requestCode);
    // Binding views through the new target lets status and progress gathered while no views
    // existed show up at once.
    updateUI();
  }
  
  /**
   * Reads views from the target fragment's view, not its own, restores stored text and progress
   * when present, and hides the cancel button.
   */
  private void updateUI()
  {
    Fragment fragment = getTargetFragment();
    // With no activity or no target, cached views are released so later updates only change the
    // fields.
    if ((getActivity() == null) || (fragment == null))
    {
      progressView = null;
      statusView = null;
    } else
    {
      View v = fragment.getView();
      if (v != null)
      {
        statusView = (TextView)v.findViewById(R.id.StatusText);
        if (statusText != null)
        {
          statusView.setText(statusText);
        }
        progressView = (ProgressBar) v.findViewById(R.id.ProgressBar01);
        if (progress != -1)
        {
          progressView.setProgress(progress);
        }
        v.findViewById(R.id.CancelButton).setVisibility(View.GONE);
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
    progressView = null;
    statusView = null;
    super.onDetach();
  }
  
  @Override
  public void onDestroy()
  {
    // Unregistering in onDestroy rather than onDetach keeps queue events arriving while the
    // retained instance is between activities.
    DownloadQueueManager.getInstance().removeListener(this);
    super.onDestroy();
  }
  
  /**
   * If the database lookup throws, ERROR_EXCEPTION is reported, but downloadedFileName stays null,
   * so the else branch still fetches a sync manager.
   */
  public void startSync(BBFileRecord rec)
  {
    String template = AndroidApp.getString(R.string.SyncFragment_Template);
    fileRecord = rec;
    showStatusText(MessageFormat.format(template, rec.toString()));
    setProgress(0);
    // setProgress(0) resets any attached bar, then -1 keeps updateUI from pushing a stale value on
    // reattach.
    progress = -1;
    downloadedFileName = null;
    DownloadQueueManager dqm = DownloadQueueManager.getInstance();
    dqm.addListener(this);
    try
    {
      downloadedFileName = DBManager.getInstance().queryForPath(rec.getPath());
    } catch (DBException e)
    {
      Logger.getInstance().error("SyncFragment exception:", e);
      errorCode = ERROR_EXCEPTION;
      setListener(listener);
    }
    if (downloadedFileName != null)
    {
      setListener(listener);
    }else
    {
      // downloadsAdded may replace this reference when a downloader for the same path is queued.
      syncManager = DownloadQueueManager.getInstance().getElementSyncManager(rec);
    }
  }

  private void showStatusText(String text)
  {
    statusText = text;
    if (statusView != null)
    {
      statusView.setText(statusText);
    }
  }
  
  private void setProgress(int pr)
  {
    progress = pr;
    if (progressView != null)
    {
      progressView.setProgress(pr);
    }
  }
  
  @Override
  public void transferStarted(TransferStatus status)
  {
    // Every listener receives events for all transfers, so each callback filters by comparing the
    // status ID with the record's path.
    if ((status.getID() != null) && status.getID().equals(fileRecord.getPath()))
    {
      setProgress(0);
    }
  }

  @Override
  public void currentTransferStatus(TransferStatus status)
  {
    if (status.getID().equals(fileRecord.getPath()))
    {
      setProgress(status.getProgress());
    }
  }

  @Override
  public void transferCompleted(TransferStatus status)
  {
    if (status.getID().equals(fileRecord.getPath()))
    {
      setProgress(100);
    }
  }

  @Override
  public void transferError(TransferStatus status)
  {
    if (status.getID().equals(fileRecord.getPath()))
    {
      // Keeping the code lets setListener replay it to a listener attached after the failure.
      errorCode = status.getErrorCode();
      if (listener != null)
      {
        listener.onDownloadError(status.getErrorCode());
      }
    }
  }

  @Override
  public void downloadsComplete(Vector successfulDownloads, Vector successfulUploads, Vector failedTransfers)
  {
  }

  @Override
  public void downloadsAdded(ManagedDownloader downloader)
  {
    // Matched by path here; downloadComplete then compares the stored downloader by identity.
    if ((downloader.getSyncingRecord() != null)&&(downloader.getSyncingRecord().getPath().equals(fileRecord.getPath())))
    {
      syncManager = downloader;
    }    
  }

  @Override
  public void downloadComplete(ManagedDownloader downloader)
  {
    // Completions of other downloaders fail this identity check and are ignored.
    if (syncManager == downloader)
    {
      try
      {
        downloadedFileName = DBManager.getInstance().queryForPath(fileRecord.getPath());
      } catch (DBException e)
      {
        Logger.getInstance().error("SyncFragment exception:", e);
        errorCode = ERROR_EXCEPTION;
        setListener(listener);
      }
      // A missing path with no earlier error becomes ERROR_SYNC_FAIL. If a DBException or
      // transferError already set errorCode, no second error is sent.
      if (downloadedFileName == null)
      {
        if (errorCode == 0)
        {
          errorCode = ERROR_SYNC_FAIL;
          if (listener != null)
          {
            listener.onDownloadError(errorCode);
          }
        }
      } else if (listener != null)
      {
        listener.onDownloadFinished(downloadedFileName);
      }
    }
  }

  @Override
  public void transferManagerWorkStateChanged(ManagedDownloader manager){
	
  }
  
  @Override
  public void syncError(String msg){
	
  }
  @Override
  public void onSyncEvent(int event, String msg){
	
  }
}
