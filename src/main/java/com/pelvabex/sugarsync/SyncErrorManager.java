/*
 * Keeps a lazily created singleton that listens to the sync queue registry and passes queue
 * errors, queued and completed transfers and queue completion to registered ErrorListeners as one
 * change event. Queue messages become SyncErrorFragment dialogs handed to MessageHub, which calls
 * their show method with an activity. Removing the last listener unregisters from the registry and
 * drops the singleton, so the next getInstance builds and registers a fresh one.
 */
package com.pelvabex.sugarsync;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;


import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.AndroidApp;
import app.mobile.sync.QueueListenerAdapter;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.SyncState;

import java.util.Vector;

public class SyncErrorManager extends QueueListenerAdapter{

	private static SyncErrorManager instance = null;
	private Vector<ErrorListener> listeners = null;
	
	private SyncErrorManager(){
		listeners = new Vector<ErrorListener>();
		SyncRegistry.getInstance().addListener(this);
	}
	
	private void release(){
		SyncRegistry.getInstance().removeListener(this);
		listeners = null;
		instance = null;
	}
	
	public static SyncErrorManager getInstance() {
		if (instance == null){
			instance = new SyncErrorManager();
		}
		return instance;
	}

    @Override
    public void onQueueError(int aCode, String aExtra)
    {
        // Only error code 1 counts as a change; other codes are ignored.
        if (aCode == 1)
            notifyListeners();
    }

	@Override
	public void onTransferQueued(SyncState aItem) {
		notifyListeners();
	}

	@Override
	public void onTransferCompleted(SyncState aItem) {
		notifyListeners();
	}
	
	private void notifyListeners() {
		for (ErrorListener l : listeners) {
			l.onSyncErrorsChanged();
		}
	}

    @Override
    public void onQueueComplete(Vector items, Vector syncItems, Vector mediaItems)
    {
        // Logs analytics code 4 on each queue completion before notifying the listeners.
        Analytics.logCodeWithText(4, null);
        notifyListeners();
    }

    @Override
    public void onQueueMessage(String message)
    {
        // The fragment is not shown here; MessageHub decides when to call its show method.
        SyncErrorFragment dialog = SyncErrorFragment.newInstance(message);
        MessageHub.getInstance().addListener(dialog);
    }

	
	public void addListener(ErrorListener aListener){
		// Duplicates are ignored, so each listener gets one callback per event.
		if (!listeners.contains(aListener))
			listeners.add(aListener);
	}
	
	public void removeListener(ErrorListener aListener){
		if (true == listeners.contains(aListener))
			listeners.remove(aListener);
		// Emptying the set ends this instance; a caller wanting events afterwards must register
		// through a new getInstance.
		if (listeners.size() == 0){ 
			release();
		}
	}
	
	public interface ErrorListener {
		public void onSyncErrorsChanged();
	}
	
    static public class SyncErrorFragment extends DialogFragment implements MessageHub.MessageListener, DialogInterface.OnClickListener
    {
        public static SyncErrorFragment newInstance(String message)
        {
            SyncErrorFragment fragment = new SyncErrorFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args );
            return fragment;
        }
        
        
        @Override
        public void show(Activity aActivity)
        {
            // A non-fragment activity shows nothing. If the dialog already on screen holds a
            // single message, this one is marked multiple and replaces it; if the one on screen is
            // already multiple, the new message shows nothing further.
            if (aActivity instanceof FragmentActivity) {
                FragmentManager fm = ((FragmentActivity)aActivity).getSupportFragmentManager();
                Fragment existing = fm.findFragmentByTag("SyncErrorFragment");
                if (existing == null)
                    show(fm, "SyncErrorFragment");
                else {
                    Bundle args = existing.getArguments();
                    if (args.getBoolean("multiple", false) == false) {
                        getArguments().putBoolean("multiple", true);
                        // replace the shown dialog so it switches to the combined message
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(existing);
                        ft.commit();
                        show(fm, "SyncErrorFragment");
                    }
                }
            }
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Bundle args = getArguments();
            String message = args.getString("message");
            boolean multiple = args.getBoolean("multiple", false);
            // A combined dialog shows the generic multi-error text instead of its own message.
            if (multiple)
                message = AndroidApp.getString(R.string.SyncManager_multi_sync_error);
            
            builder.setMessage(message)
                    .setPositiveButton(R.string.JavaApp_ok, this);
            
            return builder.create();
        }


        @Override
        public void onClick(DialogInterface aArg0, int aArg1)
        {
        }
    }
}
