/*
 * Shows the device's photos or videos from MediaStore in a grid, lets the user multi-select them,
 * and uploads the chosen items with the action handler made with code 440. A managed cursor,
 * replaced whenever the media type changes, feeds GalleryAdapter, which turns each row id into a
 * content URI that serves as the selection key. Thumbnails come from a ThumbnailCache held by a
 * retained fragment, so it survives rotation. The cache is rebound to the current resolver and
 * adapter on each new activity, and tells the adapter to redraw when a thumbnail decodes.
 * initContent needs its order: restore the type flags, create the adapter, load the cursor, build
 * the views, then restore the selection.
 */
package com.pelvabex.sugarsync.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.media.ThumbnailCacheBase;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.handlers.MultiSelect;
import com.pelvabex.sugarsync.handlers.UploadSelectionHandler;
import com.pelvabex.sugarsync.view.BallonPopup;
import com.pelvabex.sugarsync.view.BottomMenu;

import java.util.ArrayList;

/**
 * Photo gallery selector based on internal Media Gallery content provider.
 */
public class PhotoGallerySelector extends BaseActivity implements MenuItem2.MenuCallbacks, BottomMenu.BottomMenuHandler
{
    /**
     * Keys thumbnails by MediaStore row id, with a Boolean option that is true for video.
     */
    private static class ThumbnailCache extends ThumbnailCacheBase<Long, Boolean>
    {
        private BaseAdapter adapter;
        private ContentResolver resolver;

        /**
         * Synchronized because a new activity replaces both references each time the retained
         * fragment is attached.
         */
        private synchronized void bind(ContentResolver resolver, BaseAdapter adapter)
        {
            this.resolver = resolver;
            this.adapter = adapter;
        }

        @Override
        protected int capacity()
        {
            // 2 screens
            Display diplay = AndroidApp.getDefaultDisplay();
            int size = AndroidApp.getDimensionPixelSize(R.dimen.photo_gallery_size);
            // Sizes the cache to two screens of grid cells, evaluated left to right in integer
            // math. For a 480x800 display with a 100 px cell: 480/100=4, 4*800=3200, 3200/100=32,
            // then 32*2=64 entries.
            return diplay.getWidth() / size * diplay.getHeight() / size * 2;
        }

        @Override
        protected void decode(Object thumbnail)
        {
            // Reads the adapter into a local once, so the null check and the call use the same
            // reference even if bind runs in between.
            BaseAdapter a = adapter;
            if (a != null)
            {
                a.notifyDataSetChanged();
            }
        }

        @Override
        protected String keyOf(Long id, Boolean isVideo)
        {
            // Prefixes the id with the media kind so that a photo and a video with the same id
            // stay apart: id 42 gives "p42" or "v42".
            return (isVideo ? "v" : "p") + id;
        }

        @Override
        protected void loadThumbnail(final ThumbnailCacheBase<Long, Boolean>.Entry entry)
        {
            // The bitmap stays null on SDK levels below 5. The Runnable is called with run()
            // directly, so the MICRO_KIND query happens on the calling thread.
            entry.bitmap = null;

            if (AndroidApp.getSdkVersion() >= 5)
            {
                (new Runnable()
                {
                    @SuppressLint("NewApi")
                    public void run()
                    {
                        if (entry.option)
                        {
                            entry.bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, entry.key,
                                    MediaStore.Video.Thumbnails.MICRO_KIND, null);
                        }
                        else
                        {
                            entry.bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, entry.key,
                                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        }
                    }
                }).run();
            }
        }
    }

    /**
     * Manages cursor for adapter.
     */
    private class GalleryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        /**
         * Holds the row last positioned by moveTo; getView and onItemClick each call moveTo before
         * reading these fields.
         */
        private long itemId;
        private boolean isVideo;
        private String itemUri;
        private int columnIndex;

        @Override
        public int getCount()
        {
            return cursor.getCount();
        }

        @Override
        public Object getItem(int pos)
        {
            // Items are not exposed as objects, and rows are identified by position alone.
            return null;
        }

        @Override
        public long getItemId(int pos)
        {
            return pos;
        }

        /**
         * Must follow every cursor replacement, because the id column index and the video flag
         * depend on the current query; reloadCursor calls it last.
         */
        private void refreshCursorInfo()
        {
            if (mediaType == 1)
            {
                columnIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                isVideo = true;
            }
            else
            {
                columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                isVideo = false;
            }
        }

        private void moveTo(int pos)
        {
            cursor.moveToPosition(pos);
            itemId = cursor.getLong(columnIndex);
            // Builds the selection key by appending the row id to the external content URI of the
            // current media kind; id 42 for a photo gives the images URI ending in "/42".
            Uri itemAbsUri = ContentUris.withAppendedId(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, itemId);
            itemUri = itemAbsUri.toString();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = ((convertView != null) && (convertView.getId() == R.id.photo_gallery_selector_element) ? convertView
                    : getLayoutInflater().inflate(R.layout.photo_gallery_selector_element, parent, false));
            ImageView imageView = (ImageView) view.findViewById(R.id.image);

            moveTo(position);
            // Shows a stub while the thumbnail is not cached; when the cache decodes one, it
            // notifies the adapter, and the redraw picks up the bitmap.
            Bitmap bmp = workFragment.thumbnailCache.get(itemId, isVideo);
            if (bmp != null)
            {
                imageView.setImageBitmap(bmp);
            }
            else
            {
                imageView.setImageResource(R.drawable.ic_image_stub);
            }

            ImageView imageMark = (ImageView) view.findViewById(R.id.image_mark);
            selectionManager.bindItem(imageMark, itemUri);
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            moveTo(position);
            // When toggleItem returns false, the URI goes to the upload queue's applySelection
            // instead.
            if (!selectionManager.toggleItem(itemUri))
            {
                uploadQueue.applySelection(itemUri);
            }
        }
    }

    /** 
     * Maintains workers cache and survive on screen rotations. 
     */
    public static class GalleryRetainFragment extends Fragment
    {
        /**
         * Created once in onCreate; because the instance is retained, the same cache outlives
         * activity recreation.
         */
        ThumbnailCache thumbnailCache;

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            PhotoGallerySelector act = (PhotoGallerySelector) getActivity();
            // Runs for each activity the retained fragment attaches to. initContent creates the
            // adapter before setupViews adds the fragment, so the adapter is set by the time this
            // runs.
            thumbnailCache.bind(act.getContentResolver(), act.adapter);
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            thumbnailCache = new ThumbnailCache();
        }

        @Override
        public void onDestroy()
        {
            // Empties the pending load queue only when the fragment is really destroyed, not on
            // rotation.
            thumbnailCache.clearQueue();
            super.onDestroy();
        }
    }

    private GalleryRetainFragment workFragment;
    private GalleryAdapter adapter;
    private Cursor cursor;

    private BottomMenu sourceSelector;
    private MultiSelect selectionManager;
    private UploadSelectionHandler uploadQueue;
    private boolean showAllImages;
    /**
     * 0 selects photos and 1 selects videos in reloadCursor and showSourceMenu; it is saved across
     * recreation.
     */
    private int mediaType;

    private boolean setMediaType(int newType)
    {
        // Reloads only on a real change, and the return value tells showSourceMenu whether to
        // dismiss the balloon.
        if (mediaType != newType)
        {
            mediaType = newType;
            reloadCursor();
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    private void setupViews()
    {
        this.sourceSelector = new BottomMenu(this);
        sourceSelector.setHandler(this);
        // Action id 0 is the one onBottomAction handles to turn multi-select on.
        sourceSelector.addAction(0, R.string.option_select, R.drawable.option_bt_select);

        uploadQueue = new UploadSelectionHandler(this);
        // Uploads go to the backup destination folder from the system preferences.
        uploadQueue.setPath(SystemPreferencesFragment.getBackupDestinationPath());

        selectionManager = new MultiSelect(this, this, null, 2);
        selectionManager.setNothingSelectedRes(R.string.PhotoGallerySelector_NothingLabel);
        selectionManager.attachHost(sourceSelector);
        // Selection changes are reported to the upload queue, which also supplies the destination
        // folder in onPermissions.
        selectionManager.setCallback(uploadQueue);
        selectionManager.setIcons(R.drawable.mark_selection_enabled, R.drawable.mark_selection_disabled);

        findViewById(R.id.image_select_source).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showSourceMenu();
            }
        });

        findViewById(R.id.button_navigation).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        GridView grid = (GridView) findViewById(R.id.grid_internal);
        int interval = getResources().getDimensionPixelSize(R.dimen.photo_gallery_interval);
        // Fits as many cells as the width allows, each cell plus one interval, after reserving one
        // interval of margin: a 480 px width, 4 px interval and 100 px cell give 476/104 = 4
        // columns.
        grid.setNumColumns((getWindowManager().getDefaultDisplay().getWidth() - interval)
                / (getResources().getDimensionPixelSize(R.dimen.photo_gallery_size) + interval));

        FragmentManager fm = getSupportFragmentManager();
        workFragment = (GalleryRetainFragment) fm.findFragmentByTag("work");
        // Reuses the retained fragment after rotation so that thumbnails already loaded are kept.
        if (workFragment == null)
        {
            workFragment = new GalleryRetainFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(workFragment, "work");
            ft.commit();
        }

        grid.setAdapter(adapter);
        // The adapter also handles item clicks, so taps use the same moveTo state as drawing does.
        grid.setOnItemClickListener(adapter);
    }

    private void reloadCursor()
    {
        TextView label = (TextView) findViewById(R.id.text_content_type);

        // close stale cursor
        if (cursor != null)
        {
            // Stops the activity from managing the old cursor before closing it, so only the new
            // cursor stays under activity management.
            this.stopManagingCursor(cursor);
            cursor.close();
            cursor = null;
        }

        String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED };
        String filter;
        String[] args;

        // By default only JPEG photos are listed; showAllImages adds PNG through a two-value IN
        // filter.
        if (showAllImages)
        {
            args = new String[] { "image/jpeg", "image/png" };
            filter = "mime_type IN (?,?)";
        }
        else
        {
            args = new String[] { "image/jpeg" };
            filter = "mime_type=?";
        }

        String[] videoColumns = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_MODIFIED };

        switch (mediaType)
        {
        case 0:
            label.setText(R.string.MainTab_gallery);
            cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, filter, args,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            break;
        case 1:
            label.setText(R.string.UploadHandler_Videos);
            // Videos are queried without a MIME filter. Both queries sort newest modified first.
            cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null,
                    MediaStore.Video.Media.DATE_MODIFIED + " DESC");
            break;
        }
        adapter.refreshCursorInfo();
    }

    private void showSourceMenu()
    {
        final BallonPopup balloon = new BallonPopup(this);
        final View view = getLayoutInflater().inflate(R.layout.photo_gallery_selector_choice, null);

        View.OnClickListener selected = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int newType;

                // The video radio button selects type 1, and any other view selects photos.
                switch (v.getId())
                {
                case R.id.radio_videos:
                    newType = 1;
                    break;
                default:
                    newType = 0;
                    break;
                }

                if (setMediaType(newType))
                {
                    // The dismissal is posted so that it runs after the click finishes. Tapping
                    // the type already shown leaves the balloon open.
                    v.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            balloon.dismiss();
                        }
                    });
                }
            }
        };

        RadioButton radio = (RadioButton) view.findViewById(R.id.radio_photos);
        radio.setChecked(mediaType == 0);
        radio.setOnClickListener(selected);

        radio = (RadioButton) view.findViewById(R.id.radio_videos);
        radio.setChecked(mediaType == 1);
        radio.setOnClickListener(selected);

        balloon.show(findViewById(R.id.image_select_source), view);
    }

    @Override
    public void onPermissions(MenuItem2 item, String[] permission)
    {
        // Reacts only to the menu item with id 1000 and ignores every other item.
        if (item.getId() == 1000)
        {
            HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(this, 440);
            // upload into parent folder
            handler.setParameter("parent", uploadQueue.getDestFolder());
            handler.setParameter("success_callback", new Runnable()
            {
                @Override
                public void run()
                {
                    Analytics.logEvent("UploadPhotosandVideos");
                    finish();
                }
            });
            // Each string in the array is parsed as a Uri and queued; on success the event is
            // logged and the activity finishes.
            for (String uri : permission)
            {
                handler.addItem(Uri.parse(uri));
            }
            handler.start();
        }
    }

    @Override
    public void onBottomAction(int action)
    {
        switch (action)
        {
        case 0:
            selectionManager.setMultiSelect(true, sourceSelector);
            break;
        default:
            break;
        }
    }

    @Override
    public void refreshItems()
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean hasQuickActions()
    {
        return false;
    }

    @Override
    public void onSelectionFinished()
    {
    }

    @Override
    public void onSelect(MenuItem2 item)
    {
        // do nothing
    }

    @Override
    public ArrayList<MenuItem2> loadChildren(String parent)
    {
        return null;
    }

    @Override
    public View getSelectionHeader()
    {
        return findViewById(R.id.SecondHeader);
    }

    @Override
    public boolean handleUrl(String url)
    {
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses the selection session together with the activity and resumes it in onResume.
        selectionManager.pauseSession();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        selectionManager.resumeSession();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys match the ones initContent reads back on recreation.
        outState.putInt("cursor.type.extra", mediaType);
        outState.putBoolean("show_all_images", showAllImages);
        selectionManager.saveInstanceState(outState);
    }

    @Override
    protected String getSessionKey()
    {
        return "MediaGallery";
    }

    @Override
    protected void initContent(Bundle savedInstanceState)
    {
        setContentView(R.layout.photo_gallery_selector);
        // A saved state wins. On a first launch the media type starts as photos, and the show-all
        // flag comes from the launching intent.
        if (savedInstanceState != null)
        {
            mediaType = savedInstanceState.getInt("cursor.type.extra", 0);
            showAllImages = savedInstanceState.getBoolean("show_all_images", false);
        }
        else
        {
            mediaType = 0;
            showAllImages = getIntent().getBooleanExtra("show_all_images", false);
        }

        adapter = new GalleryAdapter();
        // The cursor is loaded only after the adapter exists, because reloadCursor ends by calling
        // refreshCursorInfo on it.
        reloadCursor();
        setupViews();

        // Runs after setupViews, which creates the selection manager, and leaves multi-select
        // turned on in every case.
        selectionManager.restoreInstanceState(savedInstanceState, sourceSelector);
        selectionManager.setMultiSelect(true, sourceSelector);
    }
}
