/*
 * Relays download-queue events to every registered TransferResultHandler as an updateDataSet()
 * call. A single dispatcher is created on first getInstance(), and creating it registers it with
 * DownloadQueueManager. Removing the last handler unregisters it and drops the instance, so the
 * next getInstance() builds and registers a new one. Sync errors do not reach the handlers; they
 * become a SyncErrorFragment pushed through GlobalMessageStack.
 */
package com.pelvabex.sugarsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.TestBridgeInterface;
import com.pelvabex.app.sync.BasicDownloadQueueManagerListener;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.ManagedDownloader;

import java.util.Vector;

public class TransferListenerDispatcher extends BasicDownloadQueueManagerListener
 {

     private static TransferListenerDispatcher _instance = null;

     private Vector<TransferResultHandler> handlers = null;

     private TransferListenerDispatcher()
    {
        handlers = new Vector<TransferResultHandler>();
        // Registration happens only here, so each fresh instance after a cleanup subscribes again.
        DownloadQueueManager.getInstance().addListener(this);
    }

     public static TransferListenerDispatcher getInstance()
     {
         if (_instance == null)
         {
             _instance = new TransferListenerDispatcher();
         }
         return _instance;
     }



     public void addHandler(TransferResultHandler handler)
     {
         // Matching uses equals(), so adding the same handler twice keeps one entry and it gets
         // one update per event.
         if (!handlers.contains(handler))
         {
             handlers.add(handler);
         }
     }

     public void removeHandler(TransferResultHandler handler)
     {
         if ( true == handlers.contains(handler))
         {
            handlers.remove(handler);
         }
         // Emptiness is checked even when the handler was not present, so removing an unknown
         // handler from an empty list still runs cleanup.
         if (handlers.size() == 0)
         {
             cleanup();
         }
     }

     private void cleanup()
     {
         DownloadQueueManager.getInstance().removeListener(this);
         handlers = null;
         _instance = null;
     }

     @Override public void syncError(String msg)
     {
         TransferListenerDispatcher.SyncErrorFragment f = TransferListenerDispatcher.SyncErrorFragment.createInstance(msg);
         GlobalMessageStack.getInstance().showMessage(f);
     }



     @Override public void downloadsComplete(Vector successfulDownloads, Vector successfulUploads, Vector failedTransfers)
     {
         TestBridge.sendTestEvent(TestBridgeInterface.DOWNLOAD_COMPLETE_EVENT, null);
         updateDataSet();
     }

     @Override
     public void downloadsAdded(ManagedDownloader downloader)
     {
         updateDataSet();
     }

    @Override
    public void downloadComplete(ManagedDownloader downloader)
    {
        updateDataSet();
    }

     @Override
     public void onSyncEvent(int event, String data)
     {
         // Event code 1 is the only sync event that triggers a refresh; all other codes are
         // ignored.
         if (event == 1)
         {
             updateDataSet();
         }
     }

     private void updateDataSet()
     {
         // Handlers are called in the order they were added.
         for (TransferResultHandler handler : handlers)
         {
             handler.updateDataSet();
         }
     }

      public interface TransferResultHandler
      {
          public void updateDataSet();
      }


 /**
  * Keeps the error text in its arguments bundle, so the text survives the fragment being
  * recreated.
  */
 public static class SyncErrorFragment extends DialogFragment implements GlobalMessageStack.GlobalMessage, DialogInterface.OnClickListener
 {
     private static final String NAME = "SyncErrorFragment";

     private static final String MESSAGE_ARG = "message";
     private static final String MULTIPLE_ARG = "multiple";

     public static SyncErrorFragment createInstance(String message)
     {
         SyncErrorFragment f = new SyncErrorFragment();
         Bundle args = new Bundle();
         args.putString(MESSAGE_ARG, message);
         f.setArguments(args);
         return f;
     }


     /**
      * Only a FragmentActivity can host it; for any other activity nothing is shown.
      */
     @Override public void showMessage(Activity activity)
     {
         if (activity instanceof FragmentActivity)
         {
             FragmentManager man = ((FragmentActivity) activity).getSupportFragmentManager();
             Fragment f = man.findFragmentByTag(NAME);
             if (f == null)
             {
                 show(man, NAME);
             }
             else if (!f.getArguments().getBoolean(MULTIPLE_ARG, false))
             {
                 // The flag goes into this fragment's arguments before it is shown, so
                 // onCreateDialog reads it.
                 getArguments().putBoolean(MULTIPLE_ARG, true);
                 man.beginTransaction().remove(f).commit();
                 show(man, NAME);
             }
         }
     }

     @Override
     public Dialog onCreateDialog(Bundle savedInstanceState)
     {
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         Bundle args = getArguments();
         String message = args.getString(MESSAGE_ARG);
         // A flagged dialog shows the generic multiple-error text instead of the single message it
         // was given.
         if (args.getBoolean(MULTIPLE_ARG, false))
         {
             message = AndroidApp.getString(R.string.SyncManager_multi_sync_error);
         }
         builder.setMessage(message);
         builder.setPositiveButton(R.string.JavaApp_ok, this);
         return builder.create();
     }

     /**
      * The positive button only needs to close the dialog, and AlertDialog already dismisses it on
      * click.
      */
     @Override
     public void onClick(DialogInterface dialog, int which)
     {
     }
 }
}
