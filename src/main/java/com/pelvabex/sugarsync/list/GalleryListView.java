/*
 * Shows albums as a list and fills in each folder's cover image as it downloads. After every
 * update pass, each folder record in the adapter is queued with CoverImageDownloadUtil. When a
 * cover arrives, the next download starts and the list is redrawn on the UI thread, but only if
 * that folder's position needs updating. Choosing an album pushes a PhotoGridView for it onto the
 * view stack, and cleanup clears the download listener.
 */
package com.pelvabex.sugarsync.list;

import android.content.Context;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.handler.ContactWithSharedFolderListViewHandler;
import com.pelvabex.app.android.util.ListThumbnailDownloadUtil;
import com.pelvabex.app.handler.GalleryListViewHandler;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.util.CoverImageDownloadListener;
import com.pelvabex.app.util.CoverImageDownloadUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.BottomMenu;

/**
 * Album list view
 */
public class GalleryListView extends SugarSyncListView implements CoverImageDownloadListener {

	/**
	 * Created in setup rather than in the constructor, so cleanup relies on setup having run.
	 */
	private CoverImageDownloadUtil coverImgDownloader;

	/**
	 *
	 * Constructor ...
	 *
	 * @param context android context
	 * @param rec root folder record
	 * @param shareInfoHandler contact handler with shared folder info, null if not foreign parent
	 */
	public GalleryListView(Context context, BBRecord rec, ContactWithSharedFolderListViewHandler shareInfoHandler) {
		super(rec);
		// A null handler means the albums are not under a foreign parent.
		if(shareInfoHandler == null)
			handler = new GalleryListViewHandler(rec);
		else
			handler = new GalleryListViewHandler(rec, shareInfoHandler);
		canEditContent = true;
	}

	@Override
	protected void setup(BBRecord rec) {
		super.setup(rec);
		coverImgDownloader = new CoverImageDownloadUtil(this);
		coverImgDownloader.setThumbDownloader(new ListThumbnailDownloadUtil(coverImgDownloader));
		coverImgDownloader.setThumbSize(AndroidApp.getDimensionPixelSize(R.dimen.thumb_size));
		titleResId = R.string.GalleryListView_my_albums;
		// For a contact's albums the title comes from the contact record's text rather than from
		// the my-albums resource.
		if (rec instanceof BBContactRecord) {
			title = rec.toString();
		}
	}

	@Override
	public void cleanup() {
		super.cleanup();
		coverImgDownloader.clearListener();
	}

	@Override
	protected void handleUpdatesComplete() {
		super.handleUpdatesComplete();
		// Every folder in the adapter is queued again after each completed update, and non-folder
		// records are skipped.
		for (int i = 0; i < filesAdapter.getCount(); ++i) {
			BBRecord bbr = filesAdapter.getItem(i);
			if(bbr instanceof BBFolderRecord) {
				coverImgDownloader.addFolder((BBFolderRecord)bbr);
			}
		}
	}

	@Override
	protected boolean supportMultiSelection() {
		return false;
	}

	@Override
	public boolean hasQuickActions() {
		return false;
	}

	@Override
	protected void makeSelection(BBRecord selected) {
        // The grid inherits this view's foreign state and user path so that it keeps the same
        // context.
        PhotoGridView fragment = new PhotoGridView(selected, isForegn());
        fragment.setUserPath(userPath);
		stacksManager.pushView(fragment);
	}

	@Override
	protected int getDefaultFolderIcon() {
		return R.drawable.album_loading;
	}

	/**
	 * Left empty without calling the base method, so the album list shows no bottom actions.
	 */
	@Override
	protected void setupBottomMenu(BottomMenu menu) {
	}

	// cover image available and cached, request redraw of view for possibly affected record
	@Override
	public void coverImageAvailable(final BBFolderRecord rec) {
		// Each cover that arrives triggers the next download before the redraw is scheduled.
		coverImgDownloader.startDownload();
		AndroidApp.runOnUi(new Runnable() {
			@Override
			public void run() {
				// The lookup and the notify both run on the UI thread, where the adapter is used.
				int position = filesAdapter.getItemPagePosition(rec);
				if (shouldUpdateViewForPosition(position)) {
					filesAdapter.notifyDataSetChanged();
				}
			}});
	}

	@Override
	public void coverImageError(BBFolderRecord rec) {
	}

}
