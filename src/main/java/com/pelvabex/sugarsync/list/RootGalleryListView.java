/*
 * Builds the gallery root screen as a three-row list (mobile photos, own albums, contacts'
 * albums), each row holding a strip of thumbnails and a see-all button. Three query handlers fill
 * shared vectors through listeners whose work is posted with AndroidApp.runOnUi, then call
 * notifyDataSetChanged on one ArrayAdapter whose getView delegates to getViewForOneRow. Album
 * cover files come from a CoverImageDownloadUtil that calls back coverImageAvailable, which
 * triggers another refresh. setupEngine can instead take over the handlers, vectors and downloader
 * of an earlier instance by swapping listeners, and cleanup closes every query this view opened.
 */
package com.pelvabex.sugarsync.list;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.WorkspaceCache;
import com.pelvabex.app.android.handler.RecentContactsAlbumsHandler;
import com.pelvabex.app.android.util.AndroidExtensionUtil;
import com.pelvabex.app.android.util.ListThumbnailDownloadUtil;
import com.pelvabex.app.handler.CustomizableQueryHandler;
import com.pelvabex.app.handler.GalleryListViewHandler;
import com.pelvabex.app.handler.QueryResultListener;
import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.util.CoverImageDownloadListener;
import com.pelvabex.app.util.CoverImageDownloadUtil;
import com.pelvabex.net.Cursor;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.activity.SugarSyncImageView;
import com.pelvabex.sugarsync.view.BottomMenu;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class RootGalleryListView extends SugarSyncListView implements CoverImageDownloadListener
{
    /**
     * Row titles indexed by adapter position: index 0 is mobile photos, 1 is own albums, 2 is
     * contacts' albums, matching the switch in getViewForOneRow.
     */
    private static final int[] titles = new int[] {R.string.mobile_photos, R.string.GalleryListView_my_albums, R.string.RootGalleryListView_contacts_albums};
    /**
     * Row descriptions, kept parallel to titles so the same position picks both strings.
     */
    private static final int[] desc = new int[] {R.string.RootGalleryListView_rec_mobile_photos, R.string.RootGalleryListView_rec_photo_albums, R.string.RootGalleryListView_rec_contacts_albums};

    public RootGalleryListView()
    {
        super((BBRecord)null);
        handler = null;
        // Passing null makes setupEngine create a fresh downloader, vectors and handlers and start
        // their queries.
        setupEngine(null);
        title = AndroidApp.getString(R.string.MainTab_gallery);
    }

    /**
     * Limit passed to setMaxResults on the own-albums and mobile-photos handlers; the contacts
     * handler gets no such limit here.
     */
    public static final int MAX_IMAGES = 14;

    public void cleanup()
    {
        super.cleanup();
        // the mobile photos handler only exists when a mobile photos folder was known at setup
        if(mobilePhotosHandler != null)
            mobilePhotosHandler.closeQuery();
        // Unlike the mobile photos handler, these two are created on every setupEngine path, so
        // they are closed unconditionally.
        myRecentAlbumsHandler.closeQuery();
        contactsRecentAlbumsHandler.closeQuery();
        // Detaches this view from the downloader so later cover callbacks no longer reach it.
        albumThumbDownloader.clearListener();
    }

    protected void setup(BBRecord rec)
    {
        super.setup(rec);
        // These sizes feed both the thumbnail layout and the per-row count of how many thumbnails
        // fit.
        photoIconSize = AndroidApp.getDimensionPixelSize(R.dimen.gallery_photo_size);
        albumIconSize = AndroidApp.getDimensionPixelSize(R.dimen.gallery_album_size);
        space = AndroidApp.getDimensionPixelSize(R.dimen.workspace_grid_space);
    }

    /**
     * Left empty because the data comes from the three handlers started in setupEngine, not from a
     * query of this view's own.
     */
    public void startQuery()
    {
    }

    public void closeQuery()
    {
    }

    /**
     * Does nothing: rows are not selectable items, and taps are handled by listeners on thumbnails
     * and buttons.
     */
    public void makeSelection(int position)
    {
    }

    protected boolean supportMultiSelection()
    {
        return false;
    }

    /**
     * When old is given, the running downloader, handlers and result vectors are reused and only
     * the listeners change, so no query is restarted.
     */
    private void setupEngine(RootGalleryListView old)
    {
        if(old == null)
        {
            albumThumbDownloader = new CoverImageDownloadUtil(this);
            albumThumbDownloader.setThumbDownloader(new ListThumbnailDownloadUtil(albumThumbDownloader));
            albumThumbDownloader.setThumbSize(albumIconSize);
        } else
        {
            albumThumbDownloader = old.albumThumbDownloader;
            // Redirects cover-image callbacks from the old instance to this one.
            albumThumbDownloader.changeListener(this);
        }
        setupMobilePhotosHandler(old);
        setupMyAlbumsHandler(old);
        setupContactsAlbumsHandler(old);
        // getView is overridden so each of the adapter's string entries only serves as a row
        // position; the strings are never shown through simple_list_item_1.
        rootGalleryAdapter = new ArrayAdapter<String>(AndroidApp.getApplicationContext(), android.R.layout.simple_list_item_1) {

            public View getView(int position, View convertView, ViewGroup parent)
            {
                return getViewForOneRow(position, convertView);
            }
        };
        // Adds exactly titles.length entries, so positions passed to getViewForOneRow stay within
        // 0 to 2.
        for(int i = 0; i < titles.length; i++)
            rootGalleryAdapter.add(AndroidApp.getString(titles[i]));

    }

    protected void setupBottomMenu(BottomMenu menu)
    {
    }

    /**
     * Calls startDownload again and then posts a full adapter refresh so the rows are rebuilt and
     * read the new cover file names.
     */
    public void coverImageAvailable(BBFolderRecord rec)
    {
        albumThumbDownloader.startDownload();
        AndroidApp.runOnUi(new Runnable() {

            public void run()
            {
                rootGalleryAdapter.notifyDataSetChanged();
            }
        }
);
    }

    /**
     * Errors are ignored; the album keeps showing its loading image.
     */
    public void coverImageError(BBFolderRecord rec)
    {
    }

    public void attach(MainActivity mainActivity, DataSetObserver observer)
    {
        super.attach(mainActivity, observer);
        // The adapter must be set on the container after super.attach, since that call sets up the
        // views this screen uses.
        AndroidApp.correctSetAdapter(container, rootGalleryAdapter);
    }

    private void setupContactsAlbumsHandler(RootGalleryListView old)
    {
        contactsRecentAlbumsListener = new QueryResultListener() {

            // Each update carries a folder and a deleted flag: any copy with the same path is
            // removed first, and it is re-added at the end only when not deleted and really a
            // folder, so paths never repeat.
            public void updateAvailable(Vector updates)
            {
                AndroidApp.runOnUi(new Runnable() {

                    public void run()
                    {
                        for(int i = 0; i < updates.size(); i++)
                        {
                            RecentContactsAlbumsHandler.UpdateInfo updateInfo = (RecentContactsAlbumsHandler.UpdateInfo)updates.get(i);
                            deleteRecFromVector(contactsRecentAlbums, updateInfo.updatedFolder);
                            if(updateInfo.deleted || !(updateInfo.updatedFolder instanceof BBFolderRecord))
                                continue;
                            contactsRecentAlbums.add((BBFolderRecord)updateInfo.updatedFolder);
                        }

                    }
                }
);
            }

            public void updatesComplete()
            {
                AndroidApp.runOnUi(new Runnable() {

                    public void run()
                    {
                        // Sorts newest first by shared receive time: with times 100 and 200,
                        // compare returns a positive value for (100, 200), so the 200 album comes
                        // first.
                        Collections.sort(contactsRecentAlbums, new Comparator<BBFolderRecord>() {

                            public int compare(BBFolderRecord object1, BBFolderRecord object2)
                            {
                                Long recv1 = object1.getSharedReceiveTime();
                                Long recv2 = object2.getSharedReceiveTime();
                                return recv2.compareTo(recv1);
                            }
                        }
);
                        // Queues every album in the list for a cover download, even those that
                        // will not fit on screen.
                        getCoverImgs(contactsRecentAlbums);
                        rootGalleryAdapter.notifyDataSetChanged();
                    }
                }
);
            }

            public void queryError()
            {
            }

        }
;
        // Fresh setup creates the vector and the handler and starts the query; the listener is
        // registered before startQuery so no result is missed.
        if(old == null)
        {
            contactsRecentAlbums = new Vector<BBFolderRecord>();
            contactsRecentAlbumsHandler = new RecentContactsAlbumsHandler(null);
            contactsRecentAlbumsHandler.addQueryListener(contactsRecentAlbumsListener);
            contactsRecentAlbumsHandler.startQuery();
        } else
        {
            contactsRecentAlbums = old.contactsRecentAlbums;
            contactsRecentAlbumsHandler = old.contactsRecentAlbumsHandler;
            // Adding the new listener before removing the old one keeps one of them registered on
            // the handler at all times.
            contactsRecentAlbumsHandler.addQueryListener(contactsRecentAlbumsListener);
            contactsRecentAlbumsHandler.removeQueryListener(old.contactsRecentAlbumsListener);
        }
    }

    private void setupMyAlbumsHandler(RootGalleryListView old)
    {
        myRecentAlbumsListener = new QueryResultListener() {

            // Entries are raw cursor records wrapped as BBRecord; any existing album with the same
            // path is removed, and only entries of type 1 that wrap a folder are put back, at
            // index 0, so the most recently applied update comes first.
            public void updateAvailable(Vector updates)
            {
                AndroidApp.runOnUi(new Runnable() {

                    public void run()
                    {
                        for(int i = 0; i < updates.size(); i++)
                        {
                            Cursor.CursorEntry ce = (Cursor.CursorEntry)updates.get(i);
                            BBRecord bbr = BBRecord.getWrapperForRecord(ce.record);
                            deleteRecFromVector(myRecentAlbums, bbr);
                            if(ce.type != 1 || !(bbr instanceof BBFolderRecord))
                                continue;
                            myRecentAlbums.insertElementAt((BBFolderRecord)bbr, 0);
                        }

                    }
                }
);
            }

            public void updatesComplete()
            {
                AndroidApp.runOnUi(new Runnable() {

                    public void run()
                    {
                        // Unlike the contacts list, this one is not sorted; order comes from the
                        // insert-at-front rule above.
                        getCoverImgs(myRecentAlbums);
                        rootGalleryAdapter.notifyDataSetChanged();
                    }
                }
);
            }

            public void queryError()
            {
            }

        }
;
        if(old == null)
        {
            myRecentAlbums = new Vector<BBFolderRecord>();
            // Caching is off and results are capped at MAX_IMAGES, so only a short recent list is
            // kept.
            myRecentAlbumsHandler = new GalleryListViewHandler(null);
            myRecentAlbumsHandler.setMaxResults(MAX_IMAGES);
            myRecentAlbumsHandler.setCacheQuery(false);
            myRecentAlbumsHandler.addQueryListener(myRecentAlbumsListener);
            myRecentAlbumsHandler.startQuery();
        } else
        {
            myRecentAlbums = old.myRecentAlbums;
            myRecentAlbumsHandler = old.myRecentAlbumsHandler;
            myRecentAlbumsHandler.addQueryListener(myRecentAlbumsListener);
            myRecentAlbumsHandler.removeQueryListener(old.myRecentAlbumsListener);
        }
    }

    /**
     * Adds every folder to the downloader's list and then starts it; duplicates across calls are
     * left to CoverImageDownloadUtil.
     */
    private void getCoverImgs(Vector<BBFolderRecord> folders)
    {
        for(BBFolderRecord fr : folders)
            albumThumbDownloader.addFolder(fr);

        albumThumbDownloader.startDownload();
    }

    /**
     * Removes only the first record whose path equals the target's path; an empty vector or no
     * match leaves it unchanged. Breaking right after v.remove means the iterator is never
     * advanced after the vector changed.
     */
    private void deleteRecFromVector(Vector<? extends BBRecord> v, BBRecord target)
    {
        Iterator<? extends BBRecord> iterator = v.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            BBRecord bbr = iterator.next();
            if(!bbr.getPath().equals(target.getPath()))
                continue;
            v.remove(bbr);
            break;
        } while(true);
    }

    private void setupMobilePhotosHandler(RootGalleryListView old)
    {
        mobilePhotosListener = new QueryResultListener() {

            // Single updates are ignored; the list is rebuilt from the handler's full result set
            // once updates complete.
            public void updateAvailable(Vector updates)
            {
            }

            public void updatesComplete()
            {
                AndroidApp.runOnUi(new Runnable() {

                    public void run()
                    {
                        // Clearing first and rebuilding from getResultRecords avoids duplicates
                        // across repeated completions.
                        recentMobilePhotos.removeAllElements();
                        Vector updates = mobilePhotosHandler.getResultRecords();
                        for(int i = 0; i < updates.size(); i++)
                        {
                            BBRecord bbr = (BBRecord)updates.get(i);
                            // Only image records whose string form is judged JPEG by
                            // AndroidExtensionUtil are kept; other files in the folder are
                            // skipped.
                            if((bbr instanceof BBImageFileRecord) && AndroidExtensionUtil.getInstance().isJPEG(bbr.toString()))
                            {
                                // Inserting at index 0 reverses the order in which
                                // getResultRecords returned the records.
                                recentMobilePhotos.insertElementAt((BBImageFileRecord)bbr, 0);
                                // Asks for each bitmap at once, passing the adapter, so
                                // setupMobilePhotos later finds it through the same call.
                                AndroidApp.getInstance().getBitmap((BBImageFileRecord)bbr, photoIconSize, rootGalleryAdapter);
                            }
                        }

                        rootGalleryAdapter.notifyDataSetChanged();
                    }
                }
);
            }

            public void queryError()
            {
            }

        }
;
        if(old == null)
        {
            recentMobilePhotos = new Vector<BBRecord>();
            // Without a known mobile photos folder no handler is created, recentMobilePhotos stays
            // empty and the row shows no thumbnails.
            if(WorkspaceCache.getMobilePhotos() != null)
            {
                mobilePhotosHandler = new CustomizableQueryHandler(WorkspaceCache.getMobilePhotos(), true);
                mobilePhotosHandler.setCacheQuery(false);
                mobilePhotosHandler.setMaxResults(MAX_IMAGES);
                mobilePhotosHandler.setOrderByAsc(false);
                // Ordered by last_modified descending and capped at MAX_IMAGES, so the query asks
                // for the most recently modified photos.
                mobilePhotosHandler.setOrderByField("last_modified");
                mobilePhotosHandler.addQueryListener(mobilePhotosListener);
                mobilePhotosHandler.startQuery();
            }
        } else
        {
            recentMobilePhotos = old.recentMobilePhotos;
            mobilePhotosHandler = old.mobilePhotosHandler;
            mobilePhotosHandler.addQueryListener(mobilePhotosListener);
            mobilePhotosHandler.removeQueryListener(old.mobilePhotosListener);
        }
    }

    private void setupMobilePhotos(ViewGroup gr, View button)
    {
        // Number of thumbnails that fit, clamped to the list size. Example: availableWidth 400,
        // space 8, photoIconSize 72 gives 400 / 80 = 5; with only 3 photos, 3 are shown.
        int len = availableWidth / (space + photoIconSize);
        if(len > recentMobilePhotos.size())
            len = recentMobilePhotos.size();
        for(int i = 0; i < len; i++)
        {
            final BBImageFileRecord ifr = (BBImageFileRecord)recentMobilePhotos.get(i);
            ImageView iv = createImage(photoIconSize, space);
            // Falls back to the loading image while getBitmap has nothing yet.
            Bitmap bmp = AndroidApp.getInstance().getBitmap(ifr, photoIconSize, rootGalleryAdapter);
            if(bmp != null)
                iv.setImageBitmap(bmp);
            else
                iv.setImageResource(R.drawable.images_loading);
            iv.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View v)
                {
                    Intent intent = new Intent(parentActivity, SugarSyncImageView.class);
                    // The tapped photo and the whole recent list are handed over through the
                    // shared data-exchange object before the image activity starts.
                    SugarSyncDataExchange.getInstance().setRecord(ifr);
                    SugarSyncDataExchange.getInstance().setRecordList(recentMobilePhotos);
                    parentActivity.startActivity(intent);
                }
            }
);
            gr.addView(iv);
        }

        button.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                // See-all opens a grid of the whole mobile photos folder, not just the recent
                // ones.
                stacksManager.pushView(new PhotoGridView(WorkspaceCache.getMobilePhotos(), false));
            }
        }
);
    }

    private void setupMyAlbums(ViewGroup group, View button)
    {
        // Same fit rule as for photos but with albumIconSize, so album rows usually hold fewer
        // items.
        int len = availableWidth / (space + albumIconSize);
        if(len > myRecentAlbums.size())
            len = myRecentAlbums.size();
        for(int i = 0; i < len; i++)
        {
            final BBFolderRecord fr = myRecentAlbums.get(i);
            ImageView iv = createImage(albumIconSize, space);
            // A cover is shown only once the downloader has set a file name for the album; until
            // then the album loading image stays.
            if(fr.getCoverImgFilename() != null)
                iv.setImageBitmap(BitmapFactory.decodeFile(fr.getCoverImgFilename()));
            else
                iv.setImageResource(R.drawable.album_loading);
            iv.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View v)
                {
                    PhotoGridView pList = new PhotoGridView(fr, false);
                    // Own albums inherit this view's userPath.
                    pList.setUserPath(userPath);
                    stacksManager.pushView(pList);
                }
            }
);
            group.addView(iv);
        }

        button.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                // See-all opens the full album list rooted at a custom record with an empty name.
                stacksManager.pushView(new GalleryListView(parentActivity, new BBCustomNonDSRecord("", true), null));
            }
        }
);
    }

    private void setupContactAlbums(ViewGroup group, View button)
    {
        int len = availableWidth / (space + albumIconSize);
        if(len > contactsRecentAlbums.size())
            len = contactsRecentAlbums.size();
        for(int i = 0; i < len; i++)
        {
            final BBFolderRecord fr = contactsRecentAlbums.get(i);
            ImageView iv = createImage(albumIconSize, space);
            if(fr.getCoverImgFilename() != null)
                iv.setImageBitmap(BitmapFactory.decodeFile(fr.getCoverImgFilename()));
            else
                iv.setImageResource(R.drawable.album_loading);
            iv.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View v)
                {
                    PhotoGridView pList = new PhotoGridView(fr, true);
                    // The user path is the album path up to its last slash: "/a/b/album" gives
                    // "/a/b".
                    pList.setUserPath(fr.getPath().substring(0, fr.getPath().lastIndexOf('/')));
                    stacksManager.pushView(pList);
                }
            }
);
            group.addView(iv);
        }

        button.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                // See-all opens the contacts list rooted at a custom record named
                // SHARED_ALBUM_ITEM_NAME.
                stacksManager.pushView(new ContactWithSharedAlbumListView(new BBCustomNonDSRecord(SHARED_ALBUM_ITEM_NAME, true)));
            }
        }
);
    }

    /**
     * Builds a square thumbnail of the given size with a 2-pixel padding frame and a left margin
     * of space, so each image takes size plus space pixels of width, as the fit counts assume.
     */
    private ImageView createImage(int size, int space)
    {
        ImageView iv = new ImageView(parentActivity);
        iv.setBackgroundColor(-16777216);
        iv.setPadding(2, 2, 2, 2);
        LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(size, size);
        rlParams.gravity = 80;
        rlParams.setMargins(space, 0, 0, 0);
        iv.setLayoutParams(rlParams);
        return iv;
    }

    /**
     * Reuses convertView when given, but always clears the image strip because a recycled row may
     * still hold another section's thumbnails.
     */
    public View getViewForOneRow(int position, View convertView)
    {
        ViewGroup gr;
        if(convertView == null)
            gr = (ViewGroup)parentActivity.getLayoutInflater().inflate(R.layout.gallery_section, null);
        else
            gr = (ViewGroup)convertView;
        ((TextView)gr.findViewById(R.id.text)).setText(titles[position]);
        ((TextView)gr.findViewById(R.id.description)).setText(desc[position]);
        ViewGroup group = (ViewGroup)gr.findViewById(R.id.imageLayout);
        group.removeAllViews();
        // The photo row reserves photoIconSize in height, album rows albumIconSize, so a row keeps
        // its height while empty.
        group.setMinimumHeight(position != 0 ? albumIconSize : photoIconSize);
        View button = gr.findViewById(R.id.buttonSeeAll);
        button.measure(-2, -2);
        Display d = AndroidApp.getDisplay();
        // availableWidth is shared state read by the setup methods below, so it must be computed
        // before the switch. Example: display 480, button 72, space 8 gives 400.
        availableWidth = d.getWidth() - button.getMeasuredWidth() - space;
        switch(position)
        {
        case 0:
            setupMobilePhotos(group, button);
            break;

        case 1:
            setupMyAlbums(group, button);
            break;

        case 2:
            setupContactAlbums(group, button);
            break;
        }
        return gr;
    }

    /**
     * Read from the application context when the class is initialized.
     */
    public static final String SHARED_ALBUM_ITEM_NAME = AndroidApp.getApplicationContext().getString(R.string.GalleryListView_contact_albums);
    private ArrayAdapter<String> rootGalleryAdapter;
    private GalleryListViewHandler myRecentAlbumsHandler;
    private QueryResultListener myRecentAlbumsListener;
    private CustomizableQueryHandler mobilePhotosHandler;
    private QueryResultListener mobilePhotosListener;
    private RecentContactsAlbumsHandler contactsRecentAlbumsHandler;
    private QueryResultListener contactsRecentAlbumsListener;
    /**
     * Recomputed on each row build; only meaningful during getViewForOneRow.
     */
    private int availableWidth;
    private int photoIconSize;
    private int albumIconSize;
    private int space;
    /**
     * Holds BBImageFileRecord entries only, since the mobile photos listener adds nothing else,
     * which is why setupMobilePhotos can cast them.
     */
    private Vector<BBRecord> recentMobilePhotos;
    private Vector<BBFolderRecord> myRecentAlbums;
    private Vector<BBFolderRecord> contactsRecentAlbums;
    private CoverImageDownloadUtil albumThumbDownloader;
}
