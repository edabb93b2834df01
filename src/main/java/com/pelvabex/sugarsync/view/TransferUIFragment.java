/*
 * Dialog that runs a file download, upload or sync through a worker fragment and forwards the
 * outcome through FragmentCallbackController. The factory methods serialize the record into the
 * arguments. onActivityCreated rebuilds it, then finds or creates a LoadFragment or SyncFragment
 * tagged with this dialog's tag plus LOAD_POSTFIX. A recreated dialog therefore reattaches to the
 * running worker instead of starting again. Listener callbacks post to the UI thread, put the file
 * name or error code in the controller's pending results, dispatch an action, then remove the
 * worker and dismiss the dialog.
 */
package com.pelvabex.sugarsync.view;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;

public class TransferUIFragment extends DialogFragment implements LoadFragment.TransferListener, SyncFragment.SyncListener
{
  private static final String CACHE_MODE_ARG = "cache_mode";
  private static final String TITLE_ARG = "title";

  /**
   * Selects the worker: download and upload share LoadFragment, sync uses SyncFragment.
   */
  private static final int MODE_SYNC = 2;
  private static final int MODE_UPLOAD = 1;
  private static final int MODE_DOWNLOAD = 0;

  private static final String MODE_ARG = "mode";
  private static final String REC_ARG = "record";
  private static final String LOAD_POSTFIX = ".load_fragment";
  public static final String FILE_NAME_PARAM = "file_name";
  public static final String ERROR_PARAM = "error";
  
  public static final String TRANSFER_ERROR_ACTION = "transfer_ui_fragment.error";
  public static final String TRANSFER_FINISH_ACTION = "transfer_ui_fragment.finish";
  
  private int mode;
  private BBFileRecord rec;
  private FragmentCallbackController controller;
  
  private LoadFragment loader;
  private SyncFragment sync;
  private String name;
  private String title;

  /**
   * Returns null when the record cannot be serialized; fileCache is handed to
   * LoadFragment.setCacheMode.
   */
  public static TransferUIFragment requestDownloading(BBFileRecord rec, int fileCache, int titleResId)
  {
    TransferUIFragment result;
    Bundle b = prepareArgs(rec, MODE_DOWNLOAD, fileCache, titleResId);
    if (b != null)
    {
      result = new TransferUIFragment();
      result.setArguments(b);
    } else
    {
      result = null;
    }
    return result;
  }

  /**
   * Sync has no cache mode, so 0 is stored.
   */
  public static TransferUIFragment requestSyncing(BBFileRecord rec, int titleResId)
  {
    TransferUIFragment result;
    Bundle b = prepareArgs(rec, MODE_SYNC, 0, titleResId);
    if (b != null)
    {
      result = new TransferUIFragment();
      result.setArguments(b);
    } else
    {
      result = null;
    }
    return result;
  }
  
  private static Bundle prepareArgs(BBFileRecord rec, int mode, int cacheMode, int titleResId)
  {
    Bundle b = new Bundle();
    b.putInt(MODE_ARG, mode);
    b.putInt(CACHE_MODE_ARG, cacheMode);
    b.putInt(TITLE_ARG, titleResId);
    try
    {
      byte[] stream = rec.getRec().toByteArray();
      b.putByteArray(REC_ARG, stream);
    } catch (RecordException e)
    {
      Logger.getInstance().error("TransferUIFragment exception:", e);
      b = null;
    }
    return b;
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.transfer_fragment, container, false);
    getDialog().setTitle(title);
    return v;
  }
  
  /**
   * Removes the worker fragment when the dialog closes, but only while a fragment manager is
   * reachable.
   */
  public void onDismiss(DialogInterface dialog)
  {
    if (getFragmentManager() != null)
    {
      Fragment f = null;
      switch (mode)
      {
        case MODE_DOWNLOAD:
        case MODE_UPLOAD:
          f = loader;
          break;
        case MODE_SYNC:
          f = sync;
      }
      if (f != null)
      {
        getFragmentManager().beginTransaction().remove(f).commit();
      }
    }
    super.onDismiss(dialog);
  }
  
  /**
   * Load modes only ask the loader to cancel. Sync removes its worker without dismissing and lets
   * the dialog cancel normally; nothing is dispatched here in either case.
   */
  public void onCancel(DialogInterface dialog)
  {
    switch (mode)
    {
      case MODE_DOWNLOAD:
      case MODE_UPLOAD:
        loader.cancelTransfer();
        break;
      case MODE_SYNC:
        finishWork(false);
        super.onCancel(dialog);
    }
  }
  
  /**
   * Unhooks the worker from this instance; a recreated dialog sets target and listener again in
   * onActivityCreated.
   */
  public void onDestroy()
  {
    switch (mode)
    {
      case MODE_DOWNLOAD:
      case MODE_UPLOAD:
        loader.setTargetFragment(null, 0);
        loader.setListener(null);
        break;
      case MODE_SYNC:
        sync.setTargetFragment(null, 0);
        sync.setListener(null);
    }
    super.onDestroy();
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    mode = args.getInt(MODE_ARG);
    // Resolved here so onCreateView can use it as the dialog title.
    title = AndroidApp.getString(args.getInt(TITLE_ARG));
  }
  
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // The worker tag is derived from this tag, so the tag "dl" gives the worker tag
    // "dl.load_fragment", and dialogs with different tags never share a worker.
    name = getTag();
    Bundle args = getArguments();
    int cacheMode = args.getInt(CACHE_MODE_ARG, 0);
    byte[] stream = args.getByteArray(REC_ARG);
    Record r = new Record();
    try
    {
      r.setByteArray(stream);
    } catch (RecordException e1)
    {
      Logger.getInstance().error("TransferUIFragment exception:", e1);
      dismiss();
      return;
    }
    BBRecord out = BBRecord.getWrapperForRecord(r);
    // Only file records are handled; anything else is logged and the dialog dismissed.
    if (out instanceof BBFileRecord)
    {
      rec = (BBFileRecord) out;
      controller = FragmentCallbackController.getOrCreate(getFragmentManager());
      String loaderName = name + LOAD_POSTFIX;
      switch (mode)
      {
        case MODE_DOWNLOAD:
        case MODE_UPLOAD:
          loader = (LoadFragment) getFragmentManager().findFragmentByTag(loaderName);
          if (loader == null)
          {
            loader = new LoadFragment();
            loader.setCacheMode(cacheMode);
            getFragmentManager().beginTransaction().add(loader, loaderName).commit();
            // Upload mode adds a loader but starts no transfer here.
            if (mode == MODE_DOWNLOAD) loader.startDownloading(rec, null);
          }
          loader.setTargetFragment(this, 0);
          loader.setListener(this);
          break;
        case MODE_SYNC:
          sync = (SyncFragment)getFragmentManager().findFragmentByTag(loaderName);
          if (sync == null)
          {
            sync = new SyncFragment();
            getFragmentManager().beginTransaction().add(sync, loaderName).commit();
            // Called right after commit, which runs later. startSync only touches fields and
            // DownloadQueueManager, and its view updates skip null views.
            sync.startSync(rec);
          }
          // setTargetFragment makes SyncFragment bind to this dialog's views; setListener replays
          // any result already known.
          sync.setTargetFragment(this, 0);
          sync.setListener(this);
      }    
    } else
    {
      Logger.getInstance().error("Invalid record has been provided:" + r);
      dismiss();
    }
  }
  
  @Override
  public void onDownloadFinished(String filePath)
  {
    delegateFinish(filePath);
  }

  @Override
  public void onDownloadError(long error)
  {
    delegateError(error);
  }

  @Override
  public void onDownloadCancel()
  {
    // A cancel is reported as an error with code 0.
    delegateError(0);
  }
  
  @Override
  public void onUploadFinished(String fileName)
  {
    delegateFinish(fileName);
  }

  @Override
  public void onUploadError(long error)
  {
    delegateError(error);
  }

  @Override
  public void onUploadCancel()
  {
    delegateError(0);
  }
  
  /**
   * Runs on the UI thread; the file name is written into the pending results before dispatch, so
   * receivers can read it.
   */
  private void delegateFinish(final String filePath)
  {
    AndroidApp.postOnUi(new Runnable() {
      @Override
      public void run()
      {
        Bundle params = controller.getPendingResults();
        params.putString(FILE_NAME_PARAM, filePath);
        controller.dispatchResult(TRANSFER_FINISH_ACTION);
        finishWork(true);
      }
    });    
  }
  
  private void delegateError(final long errorCode)
  {
    AndroidApp.postOnUi(new Runnable() {
      @Override
      public void run()
      {
        Bundle params = controller.getPendingResults();
        params.putLong(ERROR_PARAM, errorCode);
        controller.dispatchResult(TRANSFER_ERROR_ACTION);
        finishWork(true);
      }
    });    
  }

  private void finishWork(boolean dismissSelf)
  {
    // commitAllowingStateLoss lets removal go ahead after state was saved. The dialog to dismiss
    // is looked up by tag, so the instance currently holding that tag is closed, even if it is a
    // recreated one.
    FragmentManager manager = controller.getFragmentManager();
    switch (mode)
    {
      case MODE_DOWNLOAD:
      case MODE_UPLOAD:
        manager.beginTransaction().remove(loader).commitAllowingStateLoss();
        break;
      case MODE_SYNC:
        manager.beginTransaction().remove(sync).commitAllowingStateLoss();
    }
    if (dismissSelf)
    {
      TransferUIFragment f = (TransferUIFragment)manager.findFragmentByTag(name);
      if (f != null) f.dismiss();
    }
  }
}
