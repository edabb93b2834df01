package com.pelvabex.sugarsync.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import b.h.a.d_2;
import b.h.a.i;
import b.h.a.p;

import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.SharePageFactory.SharePage;

import core.sync.api.model.ChangeEvent;

/**
 * The UI fragment is rebuilt on recreation. State lives in a retained, view-less work fragment
 * found by the tag "work".
 */
public class PrivateShareFragment extends d_2 {

  public static class PrivateShareWorkFragment extends d_2 {

    private SharePage sharePage;

    /**
     * Takes the first pending session item as the folder to share. The list must be non-empty and
     * its first item a FolderItem.
     */
    public PrivateShareWorkFragment() {
      super();
      ChangeEvent event = (ChangeEvent) SessionState.getInstance().getPendingItems().get(0);
      sharePage = SharePageFactory.createPage(SharePageFactory.SHARE_FOLDER, event);
    }
    
    @Override
    public void V0(Bundle savedState) {
      super.V0(savedState);
      f2(true);
    }

    public SharePage getSharePage() {
      return sharePage;
    }

    @Override
    public void a1() {
      // The suggester is reset only when the work fragment itself is destroyed, not on every view
      // teardown.
      sharePage.stop();
      super.a1();
    }
  }
  
  private PrivateShareWorkFragment workFragment;
  
  
  
	public PrivateShareFragment() {
		super();
	}
	
  @Override
  public void V0(Bundle savedState) {
    super.V0(savedState);
    
    i host = n0();
    // Reusing the existing "work" fragment keeps a send in progress and its page across
    // recreation.
    workFragment = (PrivateShareWorkFragment) host.c("work");
    if (workFragment == null) {
      workFragment = new PrivateShareWorkFragment();
      p transaction = host.a();
      transaction.d(workFragment, "work");
      transaction.f();
    }
  }

	@Override
	public View Z0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.private_share_fragment, container, false);
	}
	
  @Override
  public void P0(Bundle savedState) {
    super.P0(savedState);
    // Binding happens once the activity exists and the view is created. The page then resumes
    // whatever state it kept.
    workFragment.getSharePage().bindView(D0(), b0());
  }

  @Override
  public void d1() {
    super.d1();
    // Clears the activity reference so delayed callbacks leave a dead view alone.
    workFragment.getSharePage().detach();
  }

}
