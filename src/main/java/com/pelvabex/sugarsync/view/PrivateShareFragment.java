/*
 * Shows the folder-sharing screen and keeps its share page alive across activity recreation. The
 * visible fragment finds or adds a headless work fragment tagged "work". That work fragment builds
 * a folder share page from the first pending session item. The visible fragment binds the page to
 * its view once the activity exists and detaches it in onDetach. The work fragment stops the page
 * only when it is itself destroyed.
 */
package com.pelvabex.sugarsync.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.SharePageFactory.SharePage;

import app.config.records.ChangeEvent;

public class PrivateShareFragment extends Fragment {

  public static class PrivateShareWorkFragment extends Fragment {

    private SharePage sharePage;

    public PrivateShareWorkFragment() {
      super();
      // The pending item is read at construction, so the pending list must not be empty when this
      // fragment is first created; an empty list makes get(0) throw.
      ChangeEvent event = SessionState.getInstance().getPendingItems().get(0);
      sharePage = SharePageFactory.createPage(SharePageFactory.SHARE_FOLDER, event);
    }
    
    @Override
    public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      // The retained instance keeps the same share page, and any send it started, when the
      // activity is recreated.
      setRetainInstance(true);
    }

    public SharePage getSharePage() {
      return sharePage;
    }

    @Override
    public void onDestroy() {
      sharePage.stop();
      super.onDestroy();
    }
  }
  
  private PrivateShareWorkFragment workFragment;
  
  
  
	public PrivateShareFragment() {
		super();
	}
	
  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    
    FragmentManager host = getFragmentManager();
    // After recreation the retained fragment is found by its tag and reused, so no second share
    // page is built.
    workFragment = (PrivateShareWorkFragment) host.findFragmentByTag("work");
    if (workFragment == null) {
      workFragment = new PrivateShareWorkFragment();
      FragmentTransaction transaction = host.beginTransaction();
      transaction.add(workFragment, "work");
      transaction.commit();
    }
  }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.private_share_fragment, container, false);
	}
	
  @Override
  public void onActivityCreated(Bundle savedState) {
    super.onActivityCreated(savedState);
    // Binding waits until both the inflated view and the activity are available.
    workFragment.getSharePage().bindView(getView(), getActivity());
  }

  @Override
  public void onDetach() {
    super.onDetach();
    workFragment.getSharePage().detach();
  }

}
