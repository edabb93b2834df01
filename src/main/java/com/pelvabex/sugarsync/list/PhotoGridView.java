/*
 * Shows the photos and videos of one album as a grid of square thumbnails grouped into time
 * sections, building on AlbumsList. Only records with a JPEG poster or video are accepted. Each
 * record's time decides its section: the current time for uploads, otherwise its last-modified
 * time. PhotoGridAdapter sizes cells from the display so that three fit across the shorter side.
 * Attach pushes the default action list onto the shared adapter, and detach restores the previous
 * list, so the two calls stay paired.
 */
package com.pelvabex.sugarsync.list;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Display;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.handler.PagedAdapter;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.SortSelector;

/**
 * See comments to AlbumsList
 */
public class PhotoGridView extends AlbumsList {

    /**
     * Constructor ...
     *
     * @param rec root folder record
     * @param isForeign whether the folder is foreign
     */
    public PhotoGridView(BBRecord rec, boolean isForeign) {
        super(rec, isForeign);
        // The two resource IDs set here label the time sections, one for the current month and a
        // template for the others.
        requeryDelay = 0L;
        thisMountResId = R.string.TimeHeaderTaken_ThisMonth;
        mountTemplateResId = R.string.TimeHeaderTaken_MonthTemplate;
    }

    @Override
    protected void setup(BBRecord rec) {
        super.setup(rec);
    }

    @Override
    protected boolean acceptRecord(BBRecord newRec) {
        // Any record with neither a JPEG poster nor video is left out of the grid.
        return newRec.isHasJpgPoster() || newRec.isVideo();
    }

    @Override
    protected PagedAdapter createPagedAdapter() {
        return new PhotoGridAdapter();
    }

    @Override
    protected void setupBottomMenu(BottomMenu menu) {
        // The base menu is set up first so that the upload and new actions exist before their icons are
        // changed or one is removed.
        superSetupBottomMenu(menu);
        menu.setActionIcon(UPLOAD_BOTTOM_ID, R.drawable.option_bt_upload);
        // Without a camera the add-photo action is removed rather than shown with a new icon.
        if (AndroidApp.getInstance().hasCamera()) {
            menu.setActionIcon(NEW_BOTTOM_ID, R.drawable.option_bt_add_photo);
        } else {
            menu.removeAction(NEW_BOTTOM_ID);
        }
    }

    @Override
    protected SortSelector createSortSelector(BBRecord rec) {
        SortSelector sortSelector = new SortSelector("photo_grid");
        sortSelector.addMode(0);
        sortSelector.setModeName(0, R.string.sortmode_by_name_a_z);
        sortSelector.addMode(1);
        sortSelector.setModeName(1, R.string.sortmode_by_name_z_a);
        sortSelector.addMode(2);
        sortSelector.setModeName(2, R.string.sortmode_by_take_time_newest);
        sortSelector.addMode(3);
        sortSelector.setModeName(3, R.string.sortmode_by_take_time_oldest);
        // Sorting by taken time with the newest first is used until the user chooses another mode.
        sortSelector.setDefaultMode(2);
        return sortSelector;
    }

    @Override
    protected void setupContainer() {
        super.setupContainer();
        // The container can be null here, so the background is set only when it exists.
        if (container != null) {
            container.setBackgroundColor(AndroidApp.getColor(R.color.app_background));
        }
    }

    @Override
    public void attach(MainActivity mainActivity, DataSetObserver obs) {
        super.attach(mainActivity, obs);
        stacksManager.getAdapter().pushItems(SugarSyncListView.getDefaultActionList());
    }

    @Override
    public void detach(DataSetObserver obs, boolean pushDialog) {
        stacksManager.getAdapter().restorePrevious();
        super.detach(obs, pushDialog);
    }

    @Override
    public boolean hasQuickActions() {
        return false;
    }

    @Override
    protected long calculateNeededTime(BBRecord rec) {
        // An uploading record counts as taken now, so it lands in the current-month section;
        // otherwise the last-modified time is scaled by 1000, so 1000 becomes 1,000,000
        // milliseconds.
        return rec.isUploading() ? System.currentTimeMillis() : ((BBFileRecord)rec).getLastModTime() * 1000L;
    }

    @Override
    public void onBottomAction(int id) {
        switch(id) {
            case UPLOAD_BOTTOM_ID:
                ElementHandlerFactory.ElementHandler elementHandler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.UPLOAD_GALLERY_CONTROL);
                // Both bottom actions act on the album record that the handler holds.
                elementHandler.addElement(handler.getRec());
                elementHandler.execute();
                break;
            case NEW_BOTTOM_ID:
                elementHandler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.ADD_MEDIA_CONTROL);
                elementHandler.addElement(handler.getRec());
                elementHandler.execute();
                break;
            default:
                super.onBottomAction(id);
                break;
        }
    }

    /**
     * List adapter for grid of pictures with calculated thumb sizes
     */
    private class PhotoGridAdapter extends AlbumsAdapter {

        public PhotoGridAdapter() {
            super();
            elementBgColor = AndroidApp.getColor(R.color.app_background);
            imageBgColor = Color.BLACK;
            // A padding of 1 on each side is subtracted twice from the cell size to give thumbSize
            // in calculateItemSize.
            imagePadding = 1;
            showText = false;
            vertPadding = horPadding = AndroidApp.getDimensionPixelSize(R.dimen.photo_grid_padding);
            vertSpacing = horSpacing = AndroidApp.getDimensionPixelSize(R.dimen.photo_grid_spacing);
            elementLayout = R.layout.grid_element;
        }

        // calculate size for thumbnails according to display size
        // and setup paddings and interval
        @Override
        protected int calculateItemSize() {
            Display disp = AndroidApp.getDisplay();
            int displayWidth = disp.getWidth();
            int oneDimension = displayWidth;
            if(oneDimension > disp.getHeight())
                oneDimension = disp.getHeight();
            // Three cells fit across the shorter side; on a 720x1280 display with horPadding 4 and
            // horSpacing 2, this gives (720-8-4)/3 = 236, unless photo_max_size is smaller.
            int itemSize = (oneDimension - 2 * horPadding - 2 * horSpacing) / 3;
            int maxSize = AndroidApp.getDimensionPixelSize(R.dimen.photo_max_size);
            if(itemSize > maxSize)
                itemSize = maxSize;
            // Columns follow the actual width, so in landscape at 1280 wide, (1280-8)/236 gives 5
            // cells per row.
            int onRow = (displayWidth - 2 * horPadding) / itemSize;
            // spread the remaining width over the spacing between items
            horSpacing = (displayWidth - 2 * horPadding - onRow * itemSize) / (onRow - 1);
            // With an itemSize of 236 and imagePadding of 1, the thumbnail is 234 pixels.
            thumbSize = itemSize - 2 * imagePadding;
            return itemSize;
        }

        @Override
        protected boolean needTimeSections() {
            // Turns on the month sections that calculateNeededTime and the resource IDs set in the
            // constructor feed.
            return true;
        }
    }
}
