/*
 * Drives the main activity's navigation bar. It maps nav constants to item view IDs, handles taps
 * and long taps, moves the selected highlight, and asks the activity's view stacks to switch. Two
 * values are kept: welcome or connected state, and the current nav. store and restore save them in
 * a Bundle. A local broadcast receiver shows or hides the music player and file transfer entries
 * as playback and transfers start and stop. The constructor registers it, and handleDestroy
 * unregisters it.
 */
package com.pelvabex.sugarsync.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.streaming.StreamingAudioManager;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.FileTransferTab;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.activity.SugarSyncMediaPlayer;
import com.pelvabex.sugarsync.activity.SystemPreferences;
import com.pelvabex.sugarsync.single.Single;

import java.util.Hashtable;

public class TabManager implements View.OnClickListener, View.OnLongClickListener
{
  /**
   * Passed as the old nav to switchToNav when there is no previous highlight to clear.
   */
  public static final int FAKE_NAV = -2;
  public static final int PREV_NAV = -1;
  public static final int CONTENT_NAV = 1;
  public static final int PHOTOS_NAV = 2;
  public static final int SHORTCUTS_NAV = 3;
  public static final int SYNCED_NAV = 4;
  public static final int PUBLIC_LINKS_NAV = 5;
  public static final int SHARED_BY_ME_NAV = 6;
  public static final int CONTACTS_NAV = 7;
  public static final int ACTIVITY_NAV = 8;
  public static final int SEARCH_NAV = 9;
  
  /**
   * Layout states applied by updateLayout: welcome hides navigation and content, connected shows
   * them.
   */
  public static final int WELCOME_STATE = 0;
  public static final int CONNECTED_STATE = 1;

  private static final String STATE_KEY = "TabController.CurrentState";
  private static final String NAV_KEY = "TabController.CurrentNav";
  
  /**
   * SEARCH_NAV and CONTACTS_NAV have no entry, so configureNavHighlight does nothing for them.
   */
  private Hashtable<Integer, Integer> navigationInfo;

  private MainActivity parent;
  private Single root;
  private int curState, curNav;

  /**
   * The parent's layout must already contain the nav views, since configureControls calls
   * findViewById on each one and uses the result directly.
   */
  public TabManager(MainActivity parent)
  {
    root = Single.getSingleForCurrentContext();
    this.parent = parent;
    curState = WELCOME_STATE;
    curNav = CONTENT_NAV;
    setupNavigationInfo();
    configureControls();
    root.localBroadcastManager.registerReceiver(mMessageReceiver,new IntentFilter("StreamAudioManager_startPlay"));
    root.localBroadcastManager.registerReceiver(mMessageReceiver,new IntentFilter("StreamAudioManager_stopPlay"));
    root.localBroadcastManager.registerReceiver(mMessageReceiver,new IntentFilter("DownloadQueueManager.start_transfers"));
    root.localBroadcastManager.registerReceiver(mMessageReceiver,new IntentFilter("DownloadQueueManager.stop_transfes"));
  }
  
  /**
   * Acts only on a real change; update false leaves view visibility alone. Entering
   * CONNECTED_STATE re-applies the current nav with FAKE_NAV, so only the new highlight is set.
   */
  public void setState(int newState, boolean update)
  {
    if (newState != curState)
    {
      curState = newState;
      if (update) updateLayout();
      if (curState == CONNECTED_STATE) switchToNav(curNav, FAKE_NAV);
    }
  }
  
  public int getState()
  {
    return curState;
  }
  
  public void updateLayout()
  {
    switch (curState)
    {
      case WELCOME_STATE:
        configureWelcomeState();
        break;
      case CONNECTED_STATE:
        configureConnectedState();
        break;
        
    }
  }
  
  public void store(Bundle b)
  {
    b.putInt(STATE_KEY, curState);
    b.putInt(NAV_KEY, curNav);
  }
  
  /**
   * With a null bundle the current fields are kept; either way only visibility is refreshed here,
   * with no stack switch.
   */
  public void restore(Bundle b)
  {
    if (b != null)
    {
      curState = b.getInt(STATE_KEY);
      curNav = b.getInt(NAV_KEY);
    }
    updateLayout();
  }
  
  /**
   * Tapping the already current nav does nothing; otherwise the old highlight is cleared before
   * the new stack is shown.
   */
  public void setNav(int newTab)
  {
    if (curNav != newTab)
    {
      int oldNav = curNav;
      curNav = newTab;
      switchToNav(newTab, oldNav);
    }
  }
  
  private void setupNavigationInfo()
  {
    navigationInfo = new Hashtable<Integer, Integer>();
    navigationInfo.put(CONTENT_NAV, R.id.nav_content);
    navigationInfo.put(PHOTOS_NAV, R.id.nav_photos);
    navigationInfo.put(SHORTCUTS_NAV, R.id.nav_shortcuts);
    navigationInfo.put(SYNCED_NAV, R.id.nav_synced);
    navigationInfo.put(PUBLIC_LINKS_NAV, R.id.nav_public_links);
    navigationInfo.put(SHARED_BY_ME_NAV, R.id.nav_shared_by_me);
    navigationInfo.put(ACTIVITY_NAV, R.id.nav_activity);
  }
  
  private void configureControls()
  {
    // Settings, music player and file transfers are included so onClick can launch their
    // activities.
    int[] controls = {
        R.id.nav_activity, R.id.nav_shortcuts, R.id.nav_content, R.id.nav_photos, R.id.nav_synced,R.id.nav_settings_extra, 
        R.id.nav_public_links, 
        R.id.nav_search,
        R.id.nav_shared_by_me,
        R.id.nav_music_player, 
        R.id.nav_file_transfers, 
        };
    for (int controlId : controls) parent.findViewById(controlId).setOnClickListener(this);
    // Only the content entry reacts to long presses.
    parent.findViewById(R.id.nav_content).setOnLongClickListener(this);
	View musicPlayer = parent.findViewById(R.id.nav_music_player);
	// Initial visibility comes from the current playback and transfer state; later changes arrive
	// through mMessageReceiver.
	musicPlayer.setVisibility(StreamingAudioManager.getInstance().getInPlaylist() ? View.VISIBLE : View.GONE);
	
	
	View transfersView = parent.findViewById(R.id.nav_file_transfers);
	transfersView.setVisibility(!DownloadQueueManager.getInstance().hasTransfers() ? View.GONE : View.VISIBLE);
  }
  
  private void configureWelcomeState()
  {
    parent.findViewById(R.id.text_welcome).setVisibility(View.VISIBLE);
    parent.findViewById(R.id.navigation).setVisibility(View.INVISIBLE);
    parent.findViewById(R.id.shadow).setVisibility(View.INVISIBLE);    
    parent.findViewById(R.id.content).setVisibility(View.INVISIBLE);
  }
  
  private void configureConnectedState()
  {
    parent.findViewById(R.id.text_welcome).setVisibility(View.GONE);
    parent.findViewById(R.id.navigation).setVisibility(View.VISIBLE);
    parent.findViewById(R.id.shadow).setVisibility(View.VISIBLE);    
    parent.findViewById(R.id.content).setVisibility(View.VISIBLE);
  } 
  
  @Override
  public void onClick(View v)
  {
    boolean postpone = false;
    switch (v.getId())
    {
      case R.id.nav_content:
    	TestBridge.onFlurryEvent("OpenContentTab");
        setNav(CONTENT_NAV);
        break;
      case R.id.nav_search:
    	TestBridge.onFlurryEvent("SearchFocusField");
        setNav(SEARCH_NAV);
        // Search is not in navigationInfo, so it gets no highlight, and it calls navigateMenu with
        // its own arguments before returning.
        parent.getViewStacks().navigateMenu(false, false, false);
        return;
      case R.id.nav_photos:
    	TestBridge.onFlurryEvent("OpenPhotosTab");  
        setNav(PHOTOS_NAV);
        break;
      case R.id.nav_shortcuts:
    	TestBridge.onFlurryEvent("OpenShortcutsTab");  
        setNav(SHORTCUTS_NAV);
        break;
      case R.id.nav_synced:
    	TestBridge.onFlurryEvent("OpenSyncedTab");  
        setNav(SYNCED_NAV);
        break;
      case R.id.nav_public_links:
    	TestBridge.onFlurryEvent("OpenSharedWithMeTab");  
        setNav(PUBLIC_LINKS_NAV);
        break;
      case R.id.nav_shared_by_me:
    	TestBridge.onFlurryEvent("OpenSharedByMeTab");  
        setNav(SHARED_BY_ME_NAV);
        break;
      case R.id.nav_activity:
        TestBridge.onFlurryEvent("OpenRecentActivityTab");
        setNav(ACTIVITY_NAV);
        break;
      case R.id.nav_settings_extra:
    	TestBridge.onFlurryEvent("OpenSettingsTab");   
        parent.startActivity(new Intent(parent, SystemPreferences.class));        
      	return;
      case R.id.nav_music_player:
      	Intent i = new Intent(parent, SugarSyncMediaPlayer.class);
      	SugarSyncDataExchange.getInstance().setRecord(null);
    	parent.startActivity(i);
        return;
      case R.id.nav_file_transfers:
        parent.startActivity(new Intent(parent, FileTransferTab.class));
        return;
    }  
    // Tab selections reach this point; search and the three activity launchers return earlier and
    // skip it.
    if (postpone) showPostponedNavigation();
    else parent.getViewStacks().navigateMenu(false, true, false);
  }
  
  /**
   * Both views are looked up on every broadcast; each action string must match one registered in
   * the constructor exactly, or it is ignored.
   */
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context c, Intent i) {
			View musicPlayer = parent.findViewById(R.id.nav_music_player);
			View transfersView = parent.findViewById(R.id.nav_file_transfers);
			String msg = i.getAction();
			if (msg.equals("StreamAudioManager_startPlay")) {
				musicPlayer.setVisibility(View.VISIBLE);
			}
			else if (msg.equals("StreamAudioManager_stopPlay")) {
				musicPlayer.setVisibility(View.GONE);
			}
			else if (msg.equals("DownloadQueueManager.start_transfers")) {
				transfersView.setVisibility(View.VISIBLE);
			}
			else if (msg.equals("DownloadQueueManager.stop_transfes")) {
				transfersView.setVisibility(View.GONE);
			}
		}
	};
		
@Override
public boolean onLongClick(View v)
{
switch (v.getId())
{
case R.id.nav_content:
  parent.showTab(CONTENT_NAV);
  break;
}
// Returning false reports the long press as not consumed, under the View.OnLongClickListener
// contract.
return false;
}

private void showPostponedNavigation()
{
  // Runs the navigateMenu call 500 ms later through the content view's message queue.
  parent.findViewById(R.id.content).postDelayed(new Runnable() {
    @Override public void run() { parent.getViewStacks().navigateMenu(false, false, false); }
  }, 500);
}

  /**
   * Clears the old highlight unless it is FAKE_NAV, sets the new one, then switches the stack
   * keyed by the same nav constant.
   */
  private void switchToNav(int tabId, int oldNav)
  {
    if (oldNav != FAKE_NAV) configureNavHighlight(oldNav, false);
    configureNavHighlight(tabId, true);
    parent.getViewStacks().switchToStack(tabId);
  }
  
  private void configureNavHighlight(int nav, boolean enable)
  {
    // Unmapped navs give null and are skipped, so no lookup of a missing view happens.
    Integer viewId = navigationInfo.get(nav);
    if (viewId != null)
    {
      View text = parent.findViewById(viewId);
      text.setSelected(enable);
    }
  }

  /**
   * Must be called once for the receiver registered in the constructor.
   */
  public void handleDestroy() {
		root.localBroadcastManager.unregisterReceiver(mMessageReceiver);
  }

public int getCurNav()
  {
    return curNav;
  }
}
