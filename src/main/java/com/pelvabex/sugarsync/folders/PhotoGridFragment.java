/*
 * Shows a folder's photos and videos as a grouped thumbnail grid, extending the album view.
 * getItemDate supplies the time used both for grouping and for the two taken-time sort modes, so
 * items that are not downloadable count as taken now. The inner PhotoGridLayout sizes cells from
 * the host panel, fitting three per screen height up to a maximum, then fills the width with as
 * many columns as fit. attach pushes quick actions onto the host adapter and detach restores the
 * previous items, so the two must stay paired.
 */
package com.pelvabex.sugarsync.folders;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Point;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.search.ListAdapter2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.SortModel;

import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.config.records.FileVersionRecord;

import java.util.Comparator;

public class PhotoGridFragment extends AlbumsFragment {

    /**
     * Sets the anchor time to zero and picks the taken-time variants of the this-month and
     * month-template header strings used by the inherited grouping.
     */
    public PhotoGridFragment(ChangeEvent root, boolean isRoot) {
        super(root, isRoot);
        anchorTime = 0L;
        thisMonthLabelRes = R.string.TimeHeaderTaken_ThisMonth;
        monthTemplateRes = R.string.TimeHeaderTaken_MonthTemplate;
    }

    @Override
    public void onBottomAction(int pos) {
        // Actions 201 and 202 each build a handler over the folder being shown and start it at
        // once; any other action falls through to the album behaviour.
        switch(pos) {
        case 201: { // upload files
            HandlerFactory.ActionHandler action = HandlerFactory.createHandler(activity, 250);
            action.addItem(folderLoader.getFolder());
            action.start();
            return;
        }
        case 202: { // take photos
            HandlerFactory.ActionHandler action = HandlerFactory.createHandler(activity, 145);
            action.addItem(folderLoader.getFolder());
            action.start();
            return;
        }
        default:
            super.onBottomAction(pos);
        }
    }

    @Override
    protected long getItemDate(ChangeEvent item) {
        // Items that are not downloadable, which include current uploads, take the current clock
        // time, so they fall into the newest group and lead the newest-first sort; others use the
        // last-modified value times 1000, on the same millisecond scale as that clock.
        if(!item.isDownloadable())  // current uploads
            return System.currentTimeMillis();
        else
            return ((FileItem)item).getLastModified() * 1000L;
    }

    @Override
    protected ListAdapter2 createAdapter() {
        return new PhotoGridLayout();
    }

    @Override
    protected SortModel createSortOptions(ChangeEvent item) {
        // Modes are added with indices 0 to 3 in the same order as their labels, and each
        // setComparator call below must use the matching index.
        SortModel m = new SortModel("photo_grid");
        int idx = 0;
        m.addMode(idx); m.setModeLabel(idx++, R.string.sortmode_by_name_a_z);
        m.addMode(idx); m.setModeLabel(idx++, R.string.sortmode_by_name_z_a);
        m.addMode(idx); m.setModeLabel(idx++, R.string.sortmode_by_take_time_newest);
        m.addMode(idx); m.setModeLabel(idx++, R.string.sortmode_by_take_time_oldest);
        // Names compare as in the folder lists; taken times by getItemDate, the date the grid
        // groups by.
        m.setComparator(0, new Comparator<ChangeEvent>() {
            @Override
            public int compare(ChangeEvent lhs, ChangeEvent rhs) {
                return lhs.compareByName(rhs);
            }
        });
        m.setComparator(1, new Comparator<ChangeEvent>() {
            @Override
            public int compare(ChangeEvent lhs, ChangeEvent rhs) {
                return rhs.compareByName(lhs);
            }
        });
        m.setComparator(2, new Comparator<ChangeEvent>() {
            @Override
            public int compare(ChangeEvent lhs, ChangeEvent rhs) {
                return Long.compare(getItemDate(rhs), getItemDate(lhs));
            }
        });
        m.setComparator(3, new Comparator<ChangeEvent>() {
            @Override
            public int compare(ChangeEvent lhs, ChangeEvent rhs) {
                return Long.compare(getItemDate(lhs), getItemDate(rhs));
            }
        });
        // Newest taken time first is the initial mode.
        m.setSelectedIndex(2);
        return m;
    }

    @Override
    public void detach(DataSetObserver obs, boolean replacement) {
        // Undoes the pushItems done in attach before the inherited detach runs.
        host.getAdapter().restorePrevious();
        super.detach(obs, replacement);
    }

    @Override
    public void attach(MainActivity activity, DataSetObserver obs) {
        super.attach(activity, obs);

        // Pushed after the inherited attach; detach removes these items again with
        // restorePrevious.
        host.getAdapter().pushItems(SugarSyncListView.buildQuickActions());
    }

    @Override
    protected void initState(ChangeEvent item) {
        super.initState(item);
    }

    @Override
    protected void populateMenuBar(BottomMenu menu) {
        // Upload is always offered; action 202 is kept only on devices with a camera and removed
        // otherwise.
        applyMenuOptions(menu);
        menu.setActionIcon(201, R.drawable.option_bt_upload);
        AndroidApp app = AndroidApp.getInstance();
        if (app.hasCamera()) {
            menu.setActionIcon(202, R.drawable.option_bt_add);
        } else {
            menu.removeAction(202);
        }
    }

    @Override
    protected boolean isAvailable(ChangeEvent item) {
        // Only downloadable items that are FileVersionRecord instances or videos are shown, so
        // items still uploading are left out even though getItemDate handles them.
        return  (item instanceof FileVersionRecord || item.isVideo()) && item.isDownloadable();
    }

    @Override
    protected void findListView() {
        super.findListView();
        if (listView != null) {
            listView.setBackgroundColor(AndroidApp.getColor(R.color.app_background));
        }
    }

    private class PhotoGridLayout extends GridLayout {

        {
            // Thumbnails sit on black with one pixel of padding and no captions; side padding and
            // margin come from dimension resources, and edgePadding and spacing copy them when the
            // layout is built.
            backgroundColor = AndroidApp.getColor(R.color.app_background);
            iconBackground = Color.BLACK;
            iconPadding = 1;
            showText = false;
            sidePadding = AndroidApp.getDimensionPixelSize(R.dimen.photo_grid_padding);
            rightMargin = AndroidApp.getDimensionPixelSize(R.dimen.photo_grid_spacing);
            edgePadding = sidePadding;
            spacing = rightMargin;
            itemLayoutRes = R.layout.grid_element;
        }

        @Override
        protected boolean shouldGroup() {
            return true;
        }

        @Override
        protected int computeCellSize() {
            // The cell size is computed even when the fragment has no host yet, in which case the
            // view stacks are fetched from the session's main activity.
            if (PhotoGridFragment.this.host == null) {
                SessionState state = SessionState.getInstance();
                MainActivity activity2 = state.getMainActivity();
                PhotoGridFragment.this.host = activity2.getViewStacks();
            }
            Point size = PhotoGridFragment.this.host.getPanelSize();
            int width = size.x;
            int columns = 3;
            // three cells fit into the screen height
            int imgWidth = (size.y -2 * sidePadding - rightMargin * 2) / columns;
            int maxImgWidth = AndroidApp.getDimensionPixelSize(R.dimen.photo_max_size);
            if (imgWidth > maxImgWidth) {
                imgWidth = maxImgWidth;
            }
            // Example with a 1080 by 1920 panel, sidePadding 8, rightMargin 8 and a 400 pixel
            // maximum: (1920-16-16)/3 = 629 is capped to 400, then (1080-16)/400 gives 2 columns
            // and the margin becomes (1064-800)/1 = 264.
            columns = (width - 2 * sidePadding) / imgWidth;
            // Leftover width is spread as spacing between columns: (1048-900)/2 = 74. A single
            // column has no gaps between columns, so the spacing is kept as it is.
            if (columns > 1) {
                rightMargin = (width - 2 * sidePadding - columns * imgWidth) / (columns - 1);
            }
            // The thumbnail size stored on the fragment is two pixels less than the cell.
            PhotoGridFragment.this.thumbSize = imgWidth - 2;
            return imgWidth;
        }
    }

	@Override
	public boolean hasQuickActions() {
		return false;
	}
}
