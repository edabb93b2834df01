/*
 * Shows a two-page share screen for the items pending in SessionState: page 0 holds public links
 * and page 1 private sharing. When the view is created, the host is closed if nothing is pending;
 * otherwise the fragment works out whether the items count as multiple shares, builds the tab bar
 * and a pager that cannot be swiped, and asks for the contacts permission once. The flag that
 * records that request survives through the saved state. When the items count as multiple shares,
 * the adapter reports a single page and removes the private page. The tab bar and the pager each
 * update currentTab so the two stay in step. Dialog results either close the host or retry the
 * permission request.
 */
package com.pelvabex.sugarsync.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.ImageUtil;
import com.pelvabex.sugarsync.view.PrivateShareFragment;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;
import com.pelvabex.sugarsync.view.PublicLinkFragment;
import com.pelvabex.sugarsync.view.SyncBaseFragment;
import com.pelvabex.sugarsync.view.ViewStacks;

import app.config.AppSession;
import app.config.records.ChangeEvent;

import java.util.Objects;
import java.util.Vector;

/**
 * @description Sharing tabs
 */
public class ShareTabsFragment extends SyncBaseFragment implements ImageUtil.OnTabSelectedListener, ViewPager.OnPageChangeListener, FragmentCallbackController.FragmentCallback {

	private static final String CURRENT_TAB_KEY = "share.tabs.cur.tab.key";
	
	private ImageUtil.TabBar tabsView;
	
	private LockableViewPager pager;
	
	private int currentTab;
	
	private PrivateShareFragment itemsFragment;
	
	private boolean hasMultipleShares;
	
	// New share session
	private SessionState shareManager;
	
	private boolean permissionRequested;
	
	private static final String SHARE_PERM_KEY = "share.tabs.perm.key";
	
	@Override
	protected String getSessionKey() {
		return "NewShare";
	}
	
	@Override
	public String getUploadPath() {
		// One pending item gives the singular template, filled with that item. Any other count,
		// including zero, gives the plural template with the count.
		Vector<ChangeEvent> pendingItems = SessionState.getInstance().getPendingItems();
		if (pendingItems.size() == 1)
			return AndroidApp.getFormattedString(R.string.shareTabs_item_template, pendingItems.elementAt(0));
		else
			return AndroidApp.getFormattedString(R.string.shareTabs_items_template, pendingItems.size());
	}	
	
	public static void show(FragmentActivity parent) {
		new ViewStacks.NativeFragmentEntry(ShareTabsFragment.class, null).launch(parent);
	}
	
	private void showItemsTab() {
		tabsView.selectTab(1);
	}

	/**
	 * The flag is set before anything else, so once saved it stops onViewCreated from asking
	 * again. Before Android M nothing is requested. If the permission is missing and no rationale
	 * is needed, the system request goes out at once. Otherwise an explanation dialog with id 1000
	 * is shown, and its positive answer reaches onDialogResult, which then makes the request.
	 */
	private void requestContactsPermission() {
		this.permissionRequested = true;
		boolean showDialog = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				if (!shouldShowRequestPermissionRationale( Manifest.permission.READ_CONTACTS)) {
					requestPermissions( new String[]{Manifest.permission.READ_CONTACTS}, 0);
				}
				else {
					showDialog = true;
				}
			}
			if (showDialog) {
		    	GeneralDialogFragment dlg = new GeneralDialogFragment();
				dlg.setDialogId(1000);
				dlg.setTitleRes(R.string.ShareFlow_permissionsDialog_title);
				dlg.setMessageRes(R.string.ShareFlow_permissionsDialog_message);
				dlg.setPosButton(R.string.ShareFlow_permissionsDialog_button);
				dlg.setNegButton(R.string.cancel);
				dlg.show(getFragmentManager(), "permission dialog");	
			}
		}
	}
	    
    private void updateHasMultipleShares() {
		Vector<ChangeEvent> items = shareManager.getPendingItems();
		// Several items, a file, or a single item the user does not own, count as multiple shares:
		// the private page shares one folder only.
		hasMultipleShares = items.size() > 1;
		// For example, a single folder whose owner id matches the signed-in user's id keeps two
		// tabs. A single file, or a folder owned by someone else, leaves only the public page.
		if (!hasMultipleShares && items.size() > 0)
			hasMultipleShares = !items.get(0).isFolder() || !Long.toString(AppSession.getUserId()).equals(items.get(0).getOwnerId());
    }

	private void setupPager() {
		ViewGroup content = (ViewGroup)getView().findViewById(R.id.content);
		int titles[] = new int[] { R.string.title_public_links, R.string.title_private_sharing };
		// The tab bar opens with the current tab already selected, so it matches the pager's first
		// page set just below.
		tabsView = ImageUtil.createTabBar(titles, this.currentTab);
		tabsView.setOnTabSelectedListener(this);
		content.addView(tabsView.getContainer());	
	
		// Create a content pager
		this.pager = new LockableViewPager(getContext());
		// A ViewPager that hosts fragments needs a view id so that its pages can be attached to
		// it.
		this.pager.setId(R.id.intro_pager);
		TabsPagerAdapter pagesAdapter = new TabsPagerAdapter(getChildFragmentManager()); 
		this.pager.setAdapter(pagesAdapter);
		this.pager.setCurrentItem(currentTab);
		
		// Setup listener to notify view when page changes
		this.pager.setOnPageChangeListener(this);
		
		// Disable horizontal scrolling
		this.pager.setPagingEnabled(false);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		pager.setLayoutParams(params);
		content.addView(pager);		
	}
	
	/**
	 * Only the share-complete result is reported as handled. The permission dialog's positive
	 * result repeats the request and still returns false.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onDialogResult(String id, FragmentCallbackController controller) {
		// Check if this dialog is handled
		if (Objects.equals("PublicLinkFragment.CompleteShare", id)) {
			ViewStacks.dismissFragmentHost(getActivity());
			return true;
		}
		else if (id.equals("GeneralDialogFragment.Positive_action") && GeneralDialogFragment.handleResult(controller, id, 1000)) {
			requestPermissions( new String[]{Manifest.permission.READ_CONTACTS}, 0);
		}

		return false;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets the per-instance state; the pending items are read later from the shared
		// SessionState.
		this.currentTab = 0;
		this.itemsFragment = null;
		this.shareManager = SessionState.getInstance();
	}

	/*
	 * Create the fragment view using an XML layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.share_tabs, container, false);
	}
	
	/**
	 * A ViewPager that ignores every touch while paging is disabled. The && skips the super call,
	 * so the pager neither intercepts nor handles swipes.
	 */
	public static class LockableViewPager extends ViewPager {
		private boolean pagingEnabled = true;
		
		public LockableViewPager(Context context) {
			super(context);
		}
		
	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent event) {
	        return pagingEnabled && super.onInterceptTouchEvent(event);
	    }

	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        return pagingEnabled && super.onTouchEvent(event);
	    }
		
		public void setPagingEnabled(boolean value) {
			this.pagingEnabled = value;
		}
	}
	
	/**
	 * Pager Adapter for creating pages of the pager
	 *
	 */
	public class TabsPagerAdapter extends FragmentStatePagerAdapter {
		TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the adapter drop the private page on the next
			// notifyDataSetChanged, as onResume does once the items count as multiple shares.
			if (hasMultipleShares && (object instanceof PrivateShareFragment)) {
				return POSITION_NONE;
			}
			else
				return POSITION_UNCHANGED;
		}
		
		@Override
		public Fragment getItem(int position) {
			// The private page is also kept in itemsFragment. Any position other than 0 or 1
			// returns null.
			if (position == 1) {
				itemsFragment = new PrivateShareFragment();
				return itemsFragment;
			}
			else if (position == 0) {
				return new PublicLinkFragment();
			}
			return null;
		}
		
		@Override
		public int getCount() {
			// With multiple shares only page 0, the public links page, is reachable.
			return hasMultipleShares ? 1 : 2;
		}

	}
	
	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void onTabSelected(int id) {
		// Selecting the tab already shown does nothing. Otherwise the page switches without
		// animation, and onPageSelected then syncs the tab bar.
		if (currentTab != id) {
			this.currentTab = id;
			this.pager.setCurrentItem(currentTab, false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The pending items may have changed while the fragment was paused, so the count is worked
		// out again before the pager is refreshed.
		updateHasMultipleShares();
		FragmentCallbackController.getOrCreate(getFragmentManager()).dispatchResult("30ea9683-8df6-45bd-9266-c15e17f387b9");
		// Update pager
		if (hasMultipleShares) {
			pager.getAdapter().notifyDataSetChanged();
			this.currentTab = 0;
			tabsView.selectTab(currentTab);
			tabsView.setTabEnabled(1, true);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the current tab and whether the permission has been asked for. Only the permission
		// flag is read back, in onViewCreated.
		savedInstanceState.putInt(CURRENT_TAB_KEY, currentTab);
		savedInstanceState.putBoolean(SHARE_PERM_KEY, permissionRequested);
	}
	
	/*
	 * ****************************************************************************************************************************
	 * Events callback
	 * ****************************************************************************************************************************
	 */
	@Override
	public void onPageScrollStateChanged(int status) {
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

	@Override
    public void onPageSelected(int position) {
		this.currentTab = position;
		
		// Hide or show keyboard
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != imm) {
			
			// The keyboard is hidden on the public links page and forced open on the private
			// sharing page.
			if (this.currentTab == 0) {
				// Hide keyboard
				imm.hideSoftInputFromWindow(pager.getApplicationWindowToken(), 0);
			}
			else if (this.currentTab == 1) {
				// Show keyboard
				imm.toggleSoftInputFromWindow(pager.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0);
			}
		}
		
		tabsView.selectTab(currentTab);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The callback is registered before the empty check, so dialog results can reach this
		// fragment even on the path that closes the host.
		FragmentCallbackController.getOrCreate(getFragmentManager()).addCallback(this);
		if (this.shareManager.getPendingItems() == null || shareManager.getPendingItems().size() == 0) 
			ViewStacks.dismissFragmentHost(getActivity());
		else {
			updateHasMultipleShares();
			setupPager();
			// Reading the flag from saved state keeps a recreated view, for example after
			// rotation, from asking again.
			if (null != savedInstanceState) {
				permissionRequested = savedInstanceState.getBoolean(SHARE_PERM_KEY);
			}
			if (!permissionRequested) 
				requestContactsPermission();
		}
	}
	
}
