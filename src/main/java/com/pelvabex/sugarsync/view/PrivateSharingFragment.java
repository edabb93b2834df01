/*
 * Hosts the folder-sharing screen while keeping its share logic in a retained, view-less fragment
 * tagged "work", so a send in progress outlives activity recreation. Each time the activity is
 * created, the fresh view is bound again to the same logic through initLayout.
 */
package com.pelvabex.sugarsync.view;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.sugarsync.R;

public class PrivateSharingFragment extends Fragment {
	public static class RetainedFragment extends Fragment {
		/**
		 * Built when the fragment is instantiated, from the first record of the shared record
		 * list, which must not be empty.
		 */
		private PrivateShareFactory.PrivateShare shareInterface = 
				PrivateShareFactory.createImpl (PrivateShareFactory.SHARE_FOLDER, 
						SugarSyncDataExchange.getInstance().getRecordList().get(0));
		
		@Override
		public void onCreate (Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
		
		public PrivateShareFactory.PrivateShare getInterface () { return shareInterface; }
		
		@Override
		public void onDestroy () {
			// Releases the contacts engine only when the retained fragment is really destroyed.
			shareInterface.finish();
			super.onDestroy();
		}
	}

	private RetainedFragment retained;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getFragmentManager();
		// After recreation the existing retained fragment is found by its tag and reused.
		retained = (RetainedFragment) fm.findFragmentByTag ("work");
		if (retained == null) {
			retained = new RetainedFragment();
			fm.beginTransaction().add(retained, "work").commit();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView is available here because onCreateView has already run.
		retained.getInterface().initLayout(getView(), getActivity());
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.private_share_fragment, container, false);
    }
    
    public boolean canGoBack () {
    	return retained.shareInterface.canGoBack();
    }
}
