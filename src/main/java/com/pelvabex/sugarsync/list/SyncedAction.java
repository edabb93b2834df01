/*
 * Builds one menu action for a synced item. The constructor uses the action id to choose the
 * flags, the icon and the title resources, and it picks the alternate icon of each pair when ms is
 * true. The rep string passed in is kept as given and can be read back later.
 */
package com.pelvabex.sugarsync.list;

import com.pelvabex.sugarsync.MenuContextAction;
import com.pelvabex.sugarsync.R;

class SyncedAction extends MenuContextAction {

    public static final int SHARE_ID = 0;
    public static final int SYNC_ID = 1;
    public static final int UNSYNC_ID = 2;
    public static final int STOP_SYNC_ID = 3;
    public static final int INFO_ID = 4;
    public static final int EXPORT_ID = 5;

    private String representation;
    
    /**
     * Delegates with ms set to false, so every action built this way gets the second icon of its
     * pair.
     */
    public SyncedAction(int id, String rep) {
        this(id, rep, false);
    }
        
    public SyncedAction(int id, String rep, boolean ms) {
        this.id = id;
        representation = rep;
        // An id outside SHARE_ID..EXPORT_ID matches no case, so this constructor sets neither
        // flags nor any resource id.
        switch (id) {
        case SHARE_ID :
            flags = 3;
            iconId = ms ? R.drawable.option_ms_share : R.drawable.option_bt_share;
            smallTitleId = R.string.menu_share_folder;
            break;
        case SYNC_ID :
            flags = 3;
            iconId = ms ? R.drawable.option_ms_sync : R.drawable.option_sync_white;
            smallTitleId = R.string.menu_small_resync;
            break;
        case UNSYNC_ID :
            flags = 3;
            iconId = ms ? R.drawable.option_ms_unsync : R.drawable.option_unsync;
            smallTitleId = R.string.menu_small_unsync;
            break;
        // Only this case sets resTitleId without also setting smallTitleId. With ms true it reuses
        // the same icon as SYNC_ID.
        case STOP_SYNC_ID :
            flags = 2;
            iconId = ms ? R.drawable.option_ms_sync : R.drawable.option_stop_sync;
            resTitleId = R.string.menu_small_stop_sync;
            break;
        // INFO_ID is the only case that sets both resTitleId and smallTitleId.
        case INFO_ID :
            flags = 2;
            resTitleId = R.string.menu_details;
            iconId = ms ? R.drawable.option_ms_info : R.drawable.ic_info_white;
            smallTitleId = R.string.option_info;
            break;
        case EXPORT_ID :
            flags = 2;
            iconId = ms ? R.drawable.option_ms_open_in : R.drawable.option_bt_open_in;
            smallTitleId = R.string.menu_export;
            break;
        }
    }

    /**
     * Returns the rep argument unchanged, including null.
     */
    public String getRepresentation() {
        return representation;
    }
    
}
