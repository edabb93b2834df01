/*
 * Drives the app's navigation bar. Clicks on its views select a numbered tab, mark that tab's view
 * as selected and switch the activity's view stack, while a few entries open a fragment or menu
 * instead. A local broadcast receiver shows or hides the music player and file transfer entries as
 * playback and transfers start and stop. The current tab number is the only navigation state;
 * saveState and restoreState keep it across recreation, and -2 means no tab has been chosen yet.
 * unregisterReceiver undoes the receiver registrations made by the constructor.
 */
package com.pelvabex.sugarsync.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.FileTransferTabsFragment;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.activity.MusicPlayerFragment;
import com.pelvabex.sugarsync.activity.SystemPreferencesFragment;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.app.android.audio.AudioPlayer;
import app.mobile.sync.SyncRegistry;

import java.util.Hashtable;

public class NavController implements  View.OnClickListener, View.OnLongClickListener {
    private int currentNav;
    private MainActivity activity;
    private Hashtable<Integer, Integer> tabMap;
    private ServiceRegistry services;
    private BroadcastReceiver navReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            // Actions other than the four below leave command at -1, which matches no case, so
            // such broadcasts change nothing.
            int command = -1;
            final int MUSIC_PLAY_START = 0;
            final int MUSIC_PLAY_STOP = 1;
            final int TRANSFERS_START = 2;
            final int TRANSFERS_STOP = 3;

            View musicPlayer = activity.findViewById(R.id.nav_music_player);
            View transfersPlayer = activity.findViewById(R.id.nav_file_transfers);

            action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "StreamAudioManager_startPlay":
                        command = MUSIC_PLAY_START;
                        break;
                    case "StreamAudioManager_stopPlay":
                        command = MUSIC_PLAY_STOP;
                        break;
                    case "DownloadQueueManager.start_transfers":
                        command = TRANSFERS_START;
                        break;
                    case "DownloadQueueManager.stop_transfes":
                        command = TRANSFERS_STOP;
                        break;
                }

                switch (command) {
                    case TRANSFERS_START:
                        transfersPlayer.setVisibility(View.VISIBLE);
                        break;
                    case TRANSFERS_STOP:
                        transfersPlayer.setVisibility(View.GONE);
                        break;
                    case MUSIC_PLAY_START:
                        musicPlayer.setVisibility(View.VISIBLE);
                        break;
                    case MUSIC_PLAY_STOP:
                        musicPlayer.setVisibility(View.GONE);
                        break;
                }
            }

        }
    };
    public NavController(MainActivity activity) {
        this.activity = activity;
        // -2 is the no-tab marker that switchTab checks before it deselects the previous tab.
        this.currentNav = -2;
        services = ServiceRegistry.getInstance();
        initTabMap();
        bindNavClicks();
        // The same receiver is registered once per action, each time with its own single-action
        // filter.
        services.localBroadcast.registerReceiver(navReceiver,
                new IntentFilter("StreamAudioManager_startPlay"));
        services.localBroadcast.registerReceiver(navReceiver,
                new IntentFilter("StreamAudioManager_stopPlay"));
        services.localBroadcast.registerReceiver(navReceiver,
                new IntentFilter("DownloadQueueManager.start_transfers"));
        services.localBroadcast.registerReceiver(navReceiver,
                new IntentFilter("DownloadQueueManager.stop_transfes"));
    }

    private void bindNavClicks() {
        int[] navIds = {R.id.nav_activity, R.id.nav_shortcuts, R.id.nav_content,
                R.id.nav_photos, R.id.nav_synced, R.id.nav_settings_extra, R.id.nav_public_links, R.id.nav_search, R.id.nav_shared_by_me,
                R.id.nav_music_player, R.id.nav_file_transfers, R.id.nav_protected_folders};
        for (int navId : navIds) {
            // findViewById must find every id here, or setOnClickListener fails with a
            // NullPointerException, so the activity's content view has to be set before
            // construction.
            activity.findViewById(navId).setOnClickListener(this);
        }
        activity.findViewById(R.id.nav_content).setOnLongClickListener(this);

        // Initial visibility comes from the current player and sync state, because broadcasts sent
        // before this point were not received.
        activity.findViewById(R.id.nav_music_player).setVisibility(AudioPlayer.getInstance().isLoading()?View.VISIBLE:View.GONE);
        activity.findViewById(R.id.nav_file_transfers).setVisibility(SyncRegistry.getInstance().isStarted()?View.VISIBLE:View.GONE);
    }

    private void setNavSelected(int tab, boolean selected) {
        Integer resId;
        resId = tabMap.get(tab);
        // Tab numbers without a view, such as 9 for search or the restored default 0, change no
        // selection.
        if (resId != null) {
            activity.findViewById(resId).setSelected(selected);
        }
    }

    // maps tab numbers to their navigation views
    private void initTabMap() {
        tabMap = new Hashtable<>();
        tabMap.put(1, R.id.nav_content);
        tabMap.put(2, R.id.nav_photos);
        tabMap.put(3, R.id.nav_shortcuts);
        tabMap.put(4, R.id.nav_synced);
        tabMap.put(5, R.id.nav_public_links);
        tabMap.put(6, R.id.nav_shared_by_me);
        tabMap.put(8, R.id.nav_activity);
        tabMap.put(7, R.id.nav_protected_folders);
        tabMap.put(10, R.id.nav_settings_extra);
        tabMap.put(11, R.id.nav_music_player);
    }

    private void switchTab(int tab, int curTab) {
        // The old entry is deselected before the new one is selected. When curTab is -2 there is
        // nothing to clear.
        if (curTab != -2)
            setNavSelected(curTab, false);
        setNavSelected(tab, true);
        activity.getViewStacks().switchToStack(tab);
    }


    public int getCurrentNav() {
        return currentNav;
    }

    public void unregisterReceiver() {
        services.localBroadcast.unregisterReceiver(navReceiver);
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getInt yields 0 when the key is missing, and 0 maps to no view. Only the highlight
            // is restored here; the view stack is not switched.
            currentNav = savedInstanceState.getInt("TabController.CurrentNav");
            setNavSelected(currentNav, true);
        }
    }
    public void navigateTo(int navId) {
        int previousNav, nextNav;
        previousNav = currentNav;
        // Choosing the current tab again does nothing, so there is no stack switch and no
        // highlight change.
        if (previousNav != (nextNav = navId)) {
            currentNav = nextNav;
            switchTab(nextNav, previousNav);
        }

    }
    public void saveState(Bundle outState) {
        outState.putInt("TabController.CurrentNav", currentNav);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_activity:
                navigateTo(8);
                break;
            case R.id.nav_shortcuts:
                navigateTo(3);
                break;
            case R.id.nav_content:
                navigateTo(1);
                break;
            case R.id.nav_photos:
                navigateTo(2);
                break;
            case R.id.nav_synced:
                navigateTo(4);
                break;
            case R.id.nav_shared_by_me:
                navigateTo(6);
                break;
            case R.id.nav_public_links:
                navigateTo(5);
                break;
            case R.id.nav_protected_folders:
                navigateTo(7);
                break;
            // The music player, file transfers and settings entries open their own screens and
            // return early, so currentNav and the highlight stay on the previous tab.
            case R.id.nav_music_player:
                MusicPlayerFragment.show(activity);
                return;
            case R.id.nav_file_transfers:
                FileTransferTabsFragment.show(activity,null);
                return;
            case R.id.nav_search:
                // Search still becomes the current tab, 9, before making its own menu call.
                navigateTo(9);
                activity.getViewStacks().navigateMenu(false, false, false);
                return;
            case R.id.nav_settings_extra:
                SystemPreferencesFragment.addSettingsMenuEntry(activity);
                return;
        }
        // Only the tab entries that break out of the switch reach this line.
        activity.getViewStacks().navigateMenu(false, true, false);
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.nav_content:
                activity.showTab(1);
                break;
        }
        // Returning false leaves the long press unconsumed, so the view's click listener can still
        // fire on release and navigate to tab 1 as well.
        return false;
    }
}
