/*
 * Supplies the main activity's options-menu entries to OptionsMenuManager, which calls its four
 * methods. The manager routes a click to the first provider whose isOwner accepts the id and calls
 * handleMenuItem. On each menu preparation it asks isValid whether the entry shows. setupMenuItems
 * adds entries to the list the manager passes in, but only for the primary tier.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.content.Intent;

import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.streaming.StreamingAudioManager;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.FileTransferTab;
import com.pelvabex.sugarsync.activity.HelpActivity;
import com.pelvabex.sugarsync.activity.LaunchActivity;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.activity.SugarSyncMediaPlayer;

import java.util.ArrayList;

/**
 * The provider of Menu entrys for the MainActivity.
 *
 */
public class MainOptionsProvider implements OptionsMenuManager.OptionsMenuProvider
{
    /**
     * With MENU_MAX_ID, this bounds isOwner to ids 0 through 11 inclusive. Ids in that range
     * without a case here are claimed but do nothing when clicked and report invalid.
     */
    private final static int MENU_MIN_ID = 0;
    public final static int MENU_ACTION_MEDIA_PLAYER = 7;
    public final static int MENU_ACTION_QUIT = 6;
    public final static int MENU_ACTION_FILE_TRANSFER = 8;
    public final static int MENU_ACTION_HELP = 9;
    public final static int MENU_ACTION_TAKE_PIC = 11;
    private final static int MENU_MAX_ID = 11;
    private MainActivity parent;

    public MainOptionsProvider(MainActivity parent)
    {
        this.parent = parent;
    }

    public void handleMenuItem(int actionId)
    {
        switch (actionId)
        {
            case MENU_ACTION_QUIT:
                // Quitting closes the parent activity with code 4.
                parent.closeActivity(4);
                break;
            case MENU_ACTION_MEDIA_PLAYER:
                showPlayer();
                break;
            case MENU_ACTION_FILE_TRANSFER:
                parent.startActivity(new Intent(parent,
                        FileTransferTab.class));
                break;
            case MENU_ACTION_HELP:
                parent.startActivity(new Intent(parent, HelpActivity.class));
                break;
            case MENU_ACTION_TAKE_PIC:
                parent.startActivity(new Intent(parent, LaunchActivity.class));
                break;
        }
    }


    public boolean isOwner(int actionId)
    {
        return (actionId >= MENU_MIN_ID) && (actionId <= MENU_MAX_ID);
    }

    public boolean isValid(int actionId)
    {
        boolean isValid = false;
        // Read for every id but used only for the TAKE_PIC case.
        boolean loggedIn = SugarSyncDataExchange.getInstance().getUserLoggedIn();
        switch (actionId)
        {
            case MENU_ACTION_FILE_TRANSFER:
                // The transfer-status entry shows only while the download queue reports transfers.
                isValid = DownloadQueueManager.getInstance().hasTransfers();
                break;
            case MENU_ACTION_MEDIA_PLAYER:
                // The media player entry follows the streaming manager's playlist flag.
                isValid = StreamingAudioManager.getInstance().getInPlaylist();
                break;
            case MENU_ACTION_QUIT:
            case MENU_ACTION_HELP:
                // Quit and help are always available, whatever the login or transfer state.
                isValid = true;
                break;
            case MENU_ACTION_TAKE_PIC:
            {
                isValid = loggedIn;
                break;
            }
        }
        return isValid;
    }

    public void setupMenuItems(ArrayList<OptionsMenuManager.Action> array, int type)
    {
        // Only PRIMARY_TYPE adds entries. For secondary, other and popup calls, the given list is
        // left unchanged.
        switch (type)
        {
            case OptionsMenuManager.PRIMARY_TYPE:
                array.add(new OptionsMenuManager.Action(MENU_ACTION_MEDIA_PLAYER,
                        R.string.menu_media_player,
                        android.R.drawable.ic_media_play));
                array.add(new OptionsMenuManager.Action(MENU_ACTION_FILE_TRANSFER,
                        R.string.menu_transfer_status,
                        R.drawable.menu_file_transfer));
                array.add(new OptionsMenuManager.Action(MENU_ACTION_QUIT,
                                     R.string.menu_quit,
                                     android.R.drawable.ic_menu_close_clear_cancel));
                array.add(new OptionsMenuManager.Action(MENU_ACTION_HELP,
                        R.string.menu_help,
                        android.R.drawable.ic_menu_help));

                break;
        }
    }

    /**
     * Show the AudioPlayer page when the Audio Playlist has something in it
     */
    private void showPlayer()
    {
        Intent i = new Intent(parent, SugarSyncMediaPlayer.class);
        // The shared record is cleared before the player activity starts.
        SugarSyncDataExchange.getInstance().setRecord(null);
        parent.startActivity(i);
    }


}
