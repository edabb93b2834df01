/*
 * Full-screen viewer that pages through the session's pending items and shows each one as a
 * downscaled bitmap, with a title bar and a bottom action menu on top. The activity sets the
 * window up and adds a retained, view-less ViewerManager fragment under the tag "manager". That
 * fragment builds a ViewPager whose adapter creates one ImageFragment per position, and it
 * recomputes the menu whenever the page changes or the sync queue reports something. Each
 * ImageFragment finds the manager by that tag to look up its item by index. It decodes a local
 * file when one is known, and otherwise downloads through a FileTransferFragment tagged with its
 * index, filling the page once the path or an error arrives. The pending item list and current
 * item come from SessionState and are shared by all pages.
 */
package com.pelvabex.sugarsync.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.media.MimeTypeResolver;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.ShortcutsDatabase;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.folders.SugarSyncListView;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.FileTransferFragment;
import com.pelvabex.sugarsync.view.ViewStacks;
import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.config.records.FileVersionRecord;
import app.log.Logger;
import app.mobile.sync.QueueListener;
import app.mobile.sync.QueueListenerAdapter;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.SyncState;

import java.text.MessageFormat;
import java.util.Vector;

/**
 * Hosts the viewer; all paging, menu and download logic lives in the nested fragments.
 */
public class SugarSyncImageView extends BaseActivity {

    /**
     * Builds the full-screen layout and makes sure exactly one manager fragment exists before any
     * page is created.
     */
    @Override
    protected void initContent(Bundle saveState) {
        Vector<ChangeEvent> pendingItems = SessionState.getInstance().getPendingItems();
        if (pendingItems == null) {
            // Without the pending item list there is nothing to show.
            finish();
            return;
        }

        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        
        setContentView(R.layout.image_viewer);

        setLoading(false);
                
        FragmentManager fmgr = getSupportFragmentManager();
        // The manager is retained across activity recreation, so after a rotation it is found here
        // by tag and reused instead of being added a second time.
        ViewerManager mng = (ViewerManager) fmgr.findFragmentByTag("manager");

        if (mng == null) {
            mng = new ViewerManager();
            // The read-only extra is only applied when a new manager is created; a reused manager
            // keeps whatever it had.
            if (getIntent().getBooleanExtra("sugarsyncimageview_read_only", false)) {
                mng.setReadOnly();
            }
            FragmentTransaction trans = fmgr.beginTransaction();
            trans.add(mng, "manager");
            trans.commit();
        }
        
        View btn = findViewById(R.id.button_navigation);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected String getSessionKey() {
        return "ImageView";
    }
    
    /**
     * Request code 1 with result code 10 closes the viewer without reaching the base class; every
     * other result is passed on to BaseActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == 10) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Headless, retained fragment that owns the pager, title view and bottom menu, and keeps
     * currentIndex and currentItem in step with the visible page. It also receives page changes,
     * slide animation events, bottom menu taps and sync queue callbacks.
     */
    public static class ViewerManager extends Fragment implements BottomMenu.BottomMenuHandler,
        Animation.AnimationListener, ViewPager.OnPageChangeListener {
        
        private ServiceRegistry services = ServiceRegistry.getInstance();
        private BottomMenu menu;
        private ViewPager pager;
        private View titleView;

        // Set while the pager is idle; only then touches are passed to the current image first.
        private boolean pagingEnabled = true;

        /**
         * Both values are read once when the fragment is constructed; the same vector backs the
         * adapter count, getItemAt and the next/previous bounds.
         */
        private Vector<ChangeEvent> items = SessionState.getInstance().getPendingItems();
        private ChangeEvent currentItem = SessionState.getInstance().getCurrentItem();
        private MainActivity mainActivity;
        /**
         * Makes the automatic hiding of the controls happen only on the first refreshMenu call; it
         * is saved and restored with the instance state.
         */
        private boolean firstStart = true;
        private boolean controlsVisible = true;
        /**
         * True from the start to the end of the title slide animation; while it is set,
         * setControlsVisible ignores new requests.
         */
        private boolean animating = false;
        private int currentIndex;
        /**
         * Registered in onCreate and removed in onDestroy, so it receives queue events for the
         * whole life of the retained instance.
         */
        private QueueListener queueListener = new SyncListener();
        
        /**
         * Finds the position of the current item by comparing dsids. With items a, b, c and a
         * current item whose dsid is b, currentIndex becomes 1; when nothing matches, it stays at
         * 0. Both session values must be non-null here.
         */
        public ViewerManager() {
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i).getDsid().equals(currentItem.getDsid())) {
                    currentIndex = i;
                    break;
                }
            }
            mainActivity = SessionState.getInstance().getMainActivity();
        }

        /**
         * Does nothing when the controls are already in the requested state or an animation is
         * running. Only the title animation gets this fragment as its listener, so
         * onAnimationStart and onAnimationEnd fire once per toggle. When titleView is still null,
         * only the flag changes, and onActivityCreated later applies it without animation.
         */
        private void setControlsVisible(boolean flag) {
            if (controlsVisible != flag && !animating ) {
                if (!flag) {
                    if (titleView != null) {
                        // When hiding, the title slides up and the menu slides down; the views are
                        // set to GONE in onAnimationEnd, not here, so the slide stays visible.
                        Animation animation = createSlideAnimation(true, true);
                        animation.setAnimationListener(this);
                        titleView.startAnimation(animation);
                        menu.startAnimation(createSlideAnimation(true, false));
                    }
                    controlsVisible = false;
                } else {
                    if (titleView != null) {
                        Animation animation = createSlideAnimation(false, true);
                        animation.setAnimationListener(this);
                        // When showing, the views must be VISIBLE before the animation starts,
                        // because hiding left them GONE.
                        titleView.setVisibility(View.VISIBLE);
                        titleView.startAnimation(animation);
                        menu.setVisibility(View.VISIBLE);
                        menu.startAnimation(createSlideAnimation(false, false));
                    }
                    controlsVisible = true;
                }
            }
        }

        /**
         * After a hide finishes, both panels are set to GONE so they are no longer drawn over the
         * image. After a show, they are already visible.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
            if (!controlsVisible && titleView != null) {
                titleView.setVisibility(View.GONE);
                menu.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            animating = true;
        }

        /**
         * Updates the title and the enabled state and labels of every action for currentItem. It
         * needs titleView, menu and pager to be set, so it only works between onActivityCreated
         * and onDetach.
         */
        private void refreshMenu() {
            if (firstStart) {
                firstStart = false;
                // Hide the controls shortly after the first start
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        pager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setControlsVisible(false);
                            }
                        }, 1500L);
                    }
                });
            }

            TextView txt = titleView.findViewById(R.id.text_title);
            txt.setText(currentItem.toString());

            boolean offline = !services.getAccount().isOnline();
            // Next and previous buttons
            menu.enableAction(10, currentIndex > 0);
            // Previous is enabled unless the first item is shown, and next unless the last one is.
            // With 3 items at index 2, action 10 is enabled and 30 is not.
            menu.enableAction(30, currentIndex < items.size() - 1);

            // Share and shortcut buttons, only for items of the current user
            boolean flag = currentItem.getOwnerId().equals(Long.toString(AppSession.getUserId()));
            menu.enableAction(15, flag && !offline);
            // Unlike sharing, the shortcut action does not depend on being online; it is disabled
            // when the shortcut database already has an entry for the item.
            menu.enableAction(25, flag && !ShortcutsDatabase.getInstance().hasShortcutForItem(currentItem));
            
            // Sync menu label and state
            ViewStacks.ViewEntry entry = mainActivity.getViewStacks().getCurrentView();
            int reason = -1;
            if (entry instanceof SugarSyncListView) {
                SugarSyncListView listView = (SugarSyncListView) entry;
                reason = SugarSyncListView.syncBlockReason(currentItem, listView);
            }
            boolean enableSyncMenu = false, entryExists = false;
            if (reason != -1) {
                enableSyncMenu = (reason == 0 || reason == -7);
                entryExists = (reason == -7);
            } else {
                // Fallback rule: sync is allowed when online and no transfer for the item is
                // registered, and the entry exists when the offline database has a path for its
                // dsid. A database error is logged and leaves entryExists false.
                enableSyncMenu = (!offline && SyncRegistry.getInstance().findTransferByItem(currentItem) == null);
                try {
                    entryExists = OfflineDatabase.getInstance().getFilePathByDsid(currentItem.getDsid()) != null;
                } catch (DatabaseException e) {
                    Logger.getInstance().exception("SugarSyncImageView exception", e);
                }
            }
            // With reason -6 the label is left as it was; otherwise an existing entry gets the
            // resync label.
            if (reason != -6) {
                menu.setActionLabel(20, (entryExists ? R.string.menu_small_resync : R.string.menu_small_sync));
            }
            // Being offline disables sync whatever branch was taken above.
            enableSyncMenu = enableSyncMenu && !offline;
            menu.enableAction(20, enableSyncMenu);

            menu.updateLayout();
        }

        /**
         * Runs for every new activity, because the retained fragment outlives it. The menu and
         * title are rebuilt against the new views, and the saved visibility is applied before
         * refreshMenu. The pager must exist before refreshMenu, because refreshMenu posts the
         * auto-hide onto it.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Activity activity = getActivity();
            menu = new BottomMenu(activity);
            menu.setHandler(this);
            menu.setTheme(2);
            menu.addAction(15, R.string.share, R.drawable.option_ms_share);
            menu.addAction(20, R.string.menu_small_sync, R.drawable.option_ms_sync);
            menu.addAction(25, R.string.menu_small_shortcut, R.drawable.option_ms_shortcut);
            menu.addAction(27, R.string.menu_export, R.drawable.option_ms_open_in);
            menu.updateLayout();
            titleView = activity.findViewById(R.id.title);
            createPager(activity);
            if (!controlsVisible) {
                titleView.setVisibility(View.GONE);
            }
            if (!controlsVisible) {
                menu.setVisibility(View.GONE);
            }
            refreshMenu();
        }

        // For GestureDetector
        @SuppressLint("ClickableViewAccessibility")
        private void createPager(Activity activity) {

            this.pager = new ViewPager(activity) {
                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    if (pagingEnabled) {
                        // Let the current image handle the touch first
                        ImageView iv = getCurrentImageView();
                        // A touch consumed by the image, for example while it is zoomed, is not
                        // used for paging.
                        if (iv != null && iv.onTouchEvent(ev)) {
                            return true;
                        }
                    }
                    return super.onTouchEvent(ev);
                }
                
                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    // Always intercept so the pager receives every touch.
                    return true;
                }
            };
            // The fragment pager adapter places page fragments into their container by view id, so
            // the pager needs an id.
            this.pager.setId(R.id.intro_pager);
            this.pager.setPageMargin(20);
            this.pager.setAdapter(new ImagePagerAdapter(getActivity().getSupportFragmentManager()));
            this.pager.setCurrentItem(currentIndex);
            this.pager.addOnPageChangeListener(this);
            this.pager.setBackgroundColor(AndroidApp.getColor(R.color.bottom_menu_dark));
            // For video mark handling
            GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
                // A single tap always toggles the controls. For a video page, the tap is also
                // tested against a square of list_row_height2 pixels centred on the display. For
                // example, on a 1080x1920 display with size 200, the square starts at (440, 860),
                // so a tap at (500, 900) gives x=60 and y=40, which falls inside and triggers
                // action 28. The test uses display coordinates, which match the pager's only
                // because the window is full screen and the pager fills the root.
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    toggleControls();
                    // Check if it's video and tap on mark
                    ImageView markView = getCurrentVideoMark();
                    if (markView != null) {
                        Display display = AndroidApp.getDefaultDisplay();
                        int size = AndroidApp.getDimensionPixelSize(R.dimen.list_row_height2);
                        float x = e.getX() - ((display.getWidth() - size) >> 1);
                        float y = e.getY() - ((display.getHeight() - size) >> 1);
                        if (x >= 0 && x <= size && y >= 0 && y <= size) {
                            // A tap on the video mark plays the video
                            ViewerManager manager = (ViewerManager) getFragmentManager().findFragmentByTag("manager");
                            if (manager != null) {
                                manager.onBottomAction(28);
                                return true;
                            }
                        }
                    }
                    return true;
                }
            };
            final GestureDetector detector = new GestureDetector(activity, listener);
            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // Returning false lets the pager's own onTouchEvent still run after the
                    // detector has seen the event.
                    detector.onTouchEvent(e);      
                    return false;
                }
            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            pager.setLayoutParams(params);
            ViewGroup root = (ViewGroup) activity.findViewById(R.id.root);
            // Inserted at index 0 so the pager is drawn beneath the title and the menu declared in
            // the layout.
            root.addView(pager, 0);
        }
        
        /**
         * Slides a panel vertically by panel_height over 300 ms. When hiding, it moves from 0 to
         * -offset (toTop) or +offset; when showing, it moves from that offset back to 0. With an
         * offset of 48, hiding the title moves it from 0 to -48.
         */
        private Animation createSlideAnimation(boolean disappear, boolean toTop) {
            float offset = getResources().getDimensionPixelSize(R.dimen.panel_height);
            
            Animation animation;
            if (disappear) {
                animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, toTop ? -offset : offset);
            } else {
                animation = new TranslateAnimation(0.0F, 0.0F, toTop ? -offset : offset, 0.0F);
            }
            animation.setDuration(300);
            return animation;
        }

        /**
         * Used by each ImageFragment in onCreateView to resolve its index into an item.
         */
        public ChangeEvent getItemAt(int position) {
            return items.get(position);
        }

        /**
         * True when a position is more than one page from the current one. With currentIndex 5,
         * positions 3 and 7 are far, while 4 and 6 are not. ImageFragment.onDestroy uses it to
         * drop the downloads of distant pages only.
         */
        public boolean isFarFromCurrent(int position) {
            return ((position < currentIndex - 1) || (position > currentIndex + 1));
        }

        public void toggleControls() {
            setControlsVisible(!controlsVisible);
        }

        /**
         * Actions 15, 20, 25, 27 and 28 each create a HandlerFactory handler with their own type
         * code and run it on the current item. Actions 10 and 30 move one page with smooth
         * scrolling; onPageSelected then updates the index and the menu. Unknown targets are
         * ignored.
         */
        @Override
        public void onBottomAction(int target) {
            switch (target) {
                case 15:
                    HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(getActivity(), 10);
                    handler.addItem(currentItem);
                    handler.start();
                    break;
                case 10:
                    pager.setCurrentItem(currentIndex - 1, true);
                    break;
                case 30:
                    pager.setCurrentItem(currentIndex + 1, true);
                    break;
                case 25:
                    // handler was declared in the case 15 branch; switch cases share one scope, so
                    // the later branches only assign it.
                    handler = HandlerFactory.createHandler(getActivity(), 301);
                    handler.addItem(currentItem);
                    handler.start();
                    // Only the shortcut action re-evaluates the menu right away; for the others, a
                    // refresh comes from page or queue events.
                    refreshMenu();
                    break;
                case 20:
                    handler = HandlerFactory.createHandler(getActivity(), 60);
                    handler.addItem(currentItem);
                    handler.start();
                    break;
                case 27:
                    handler = HandlerFactory.createHandler(getActivity(), 430);
                    handler.addItem(currentItem);
                    handler.start();
                    break;
                case 28:
                    handler = HandlerFactory.createHandler(getActivity(), 370);
                    handler.addItem(currentItem);
                    handler.start();
                    break;
                default:
                    return;
            }
        }
        
        /**
         * setRetainInstance keeps this instance across configuration changes, so the saved bundle
         * is only seen when the fragment is created again from saved state. currentItem is then
         * taken from items at the saved index. A missing first_start or control_visible key
         * defaults to false.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (savedInstanceState != null) {
                currentIndex = savedInstanceState.getInt("cur_index", 0);
                currentItem = items.get(currentIndex);
                firstStart = savedInstanceState.getBoolean("first_start", false);
                controlsVisible = savedInstanceState.getBoolean("control_visible", false);
            }
            SyncRegistry.getInstance().addListener(queueListener);
        }
        
        @Override
        public void onDestroy() {
            super.onDestroy();
            SyncRegistry.getInstance().removeListener(queueListener);
        }

        @Override
        public void onSaveInstanceState(Bundle state) {
            state.putInt("cur_index", currentIndex);
            state.putBoolean("first_start", firstStart);
            state.putBoolean("control_visible", controlsVisible);
            super.onSaveInstanceState(state);
        }
        
        /**
         * Drops the view references so the retained instance does not hold on to views of a
         * destroyed activity. SyncListener.run checks titleView and menu for null, so queue events
         * that arrive while detached do nothing.
         */
        @Override
        public void onDetach() {
            menu = null;
            titleView = null;
            pager = null;
            super.onDetach();
        }
        
        // ViewPager.OnPageChangeListener
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * The single place where a page change updates currentIndex and currentItem; swipes and
         * the next/previous actions both end up here.
         */
        @Override
        public void onPageSelected(int position) {
            currentIndex = position;
            currentItem = items.get(currentIndex);
            refreshMenu();
        }

        /**
         * State 0 is idle; dragging and settling disable the image-first touch routing until the
         * swipe ends.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            // State 0 means idle.
            pagingEnabled = (state == 0);
        }
        
        public void setReadOnly() {}

        /**
         * instantiateItem returns the fragment already attached at that position, or creates one
         * through getItem. imageView is null until the page's bitmap has been decoded.
         */
        public ImageView getCurrentImageView() {
            ImageFragment fragment = (ImageFragment) pager.getAdapter().instantiateItem(pager, currentIndex);
            if (fragment != null) {
                return fragment.getImageView();
            }
            return null;
        }

        /**
         * Same lookup as above; the mark is null for non-video pages and before the page has been
         * populated.
         */
        public ImageView getCurrentVideoMark() {
            ImageFragment fragment = (ImageFragment) pager.getAdapter().instantiateItem(pager, currentIndex);
            if (fragment != null) {
                return fragment.getVideoMark();
            }
            return null;
        }

        /**
         * Creates pages on demand and keeps their saved state when they leave the pager. The count
         * follows the current size of the items vector.
         */
        private class ImagePagerAdapter extends FragmentStatePagerAdapter {
            
            private ImagePagerAdapter(FragmentManager fManager) {
                super(fManager);
            }
            
            @Override
            public int getCount() {
                return items.size();
            }
            
            @Override 
            public void restoreState(Parcelable state, ClassLoader loader) {
                // Failures while restoring the saved pager state are only logged.
                try {
                    super.restoreState(state, loader);
                } catch (Exception e) {
                    Logger.getInstance().exception("ImageAdapter exception:", e);
                }
            }
            
            /**
             * A new page only gets its index here; it resolves its item through the manager when
             * its view is created. resetView(true) has no effect on a fresh fragment.
             */
            @Override
            public Fragment getItem(int index) {
                ImageFragment fragment = new ImageFragment();
                fragment.setIndex(index);
                fragment.resetView(true);
                return fragment;
            }
        }
        
        /**
         * Queue callbacks are routed to the main thread through run, which refreshes the menu only
         * while the views are attached. Errors and queued transfers only refresh for the current
         * item, while messages and completed transfers always refresh.
         */
        private class SyncListener extends QueueListenerAdapter implements Runnable {

            @Override
            public void run() {
                if (titleView != null && menu != null) {
                    refreshMenu();
                }
            }
            
            @Override
            public void onQueueMessage(String message) {
                Logger.getInstance().error("Sync Error: " + message);
                AndroidApp.runOnMainThread(this);
            }
            
            @Override
            public void onQueueError(int code, String target) {
                // Refresh the menu when the error concerns the current item
                if (1 == code && currentItem.getDsid().equals(target)) {
                    AndroidApp.runOnMainThread(this);
                }
            }
            
            @Override
            public void onTransferQueued(SyncState state) {
                // Refresh the menu when the current item is queued
                if (currentItem == state.getRemoteItem()) {
                    AndroidApp.runOnMainThread(this);
                }
            }
            
            @Override
            public void onTransferCompleted(SyncState state) {
                // Refresh the menu for any completed transfer
                AndroidApp.runOnMainThread(this);
            }
        }
    }

    /**
     * One page of the pager. It learns its index from setIndex or its saved state and its item
     * from the manager. It either decodes a known local file or downloads the item through a
     * FileTransferFragment, which calls back onPathReady or onBytesReceived.
     */
    public static class ImageFragment extends Fragment 
       implements FileTransferFragment.TransferListener, View.OnClickListener  {
        
        private int index = -1;
        private ChangeEvent item;
        /**
         * A non-zero value makes populateView show the failure text instead of an image.
         */
        private long downloadError = 0;
        /**
         * The local file to decode; it is saved as "file_name" so a recreated page can show it
         * without downloading again.
         */
        private String localPath = null;
        private Bitmap bitmap = null;
        private ImageView imageView = null;
        private ImageView videoMark;

        public ImageView getImageView() {
            return imageView;
        }

        public ImageView getVideoMark() {
            return videoMark;
        }

        /**
         * Shows the download error if one is set. Otherwise it decodes localPath at a power-of-two
         * sample size that keeps both sides at or below 2048 pixels. Only an OutOfMemoryError is
         * followed by a second attempt, after a garbage collection hint. Video items get a play
         * mark added over the image.
         */
        private void populateView(View view) {
            if (downloadError != 0) {
                view.findViewById(R.id.ProgressBar01).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.StatusText)).setText(MessageFormat
                        .format(getString(R.string.FileView_download_failed),
                                item.toString(), downloadError));
                return;
            }

            bitmap = null;
            for (int i = 0; i < 2; i++) {
                if (bitmap != null || localPath == null) {
                    break;
                }
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, only the dimensions are read into o; no pixels
                    // are allocated.
                    BitmapFactory.decodeFile(localPath, o);
                    int scale = 1;
                    // The scale doubles until both sides fit. For 5000x3000: at 1 and at 2 the
                    // width is still over 2048 (5000, 2500), and at 4 it is 1250x750, so
                    // inSampleSize is 4.
                    while ((o.outHeight / scale) > 2048
                            || (o.outWidth / scale) > 2048) {
                        scale *= 2;
                    }
                    BitmapFactory.Options opt3 = new BitmapFactory.Options();
                    opt3.inSampleSize = scale;
                    bitmap = BitmapFactory.decodeFile(localPath, opt3);
                } catch (OutOfMemoryError ex) {
                    Logger.getInstance().error(
                            "SugarSyncImageView out of memory exception while " +
                            "decoding of " + item);
                    System.gc();
                }
            }

            if (bitmap != null) {
                imageView = createImageView();
                imageView.setImageBitmap(bitmap);
                ViewGroup group = view.findViewById(R.id.image_container);
                group.addView(imageView);
                view.findViewById(R.id.LinearLayout01).setVisibility(View.GONE);
            } else if (localPath != null) {
                view.findViewById(R.id.ProgressBar01).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.StatusText)).setText(MessageFormat
                        .format(getString(R.string.Decode_fail_message), 
                        item.toString()));
            }
            
            // The mark is added even when no bitmap was decoded, and it hides the progress layout.
            // For other items, videoMark is reset to null so the tap test in the manager finds no
            // mark.
            if (item.isVideo()) {
                videoMark = createVideoMark();
                ViewGroup group = view.findViewById(R.id.image_container);
                group.addView(videoMark);
                view.findViewById(R.id.LinearLayout01).setVisibility(View.GONE);
            } else {
                videoMark = null;
            }
        }

        /**
         * Only FileItem items are downloaded; for any other item nothing happens. An existing
         * transfer fragment with this page's tag is reused, so a page recreated at the same index
         * continues the same transfer. The listener and target are bound again each time.
         */
        private void startTransfer(FragmentManager fm) {
            if (item instanceof FileItem) {
                FileTransferFragment fragment = (FileTransferFragment) 
                    fm.findFragmentByTag(getTransferTag());
                if (fragment == null) {
                    fragment = new FileTransferFragment();
                    FragmentTransaction trans = fm.beginTransaction();
                    trans.add(fragment, getTransferTag());
                    trans.commit();
                }
                fragment.setListener(this);
                fragment.setTargetFragment(this, 0);
                fragment.enableLocalCheck();
                fragment.startDownload((FileItem) item, buildImageParams());
            }
        }
        
        private ImageView createImageView() {
            ImageView image;
            // Build.VERSION.SDK is a string and is parsed here; SDK 8 and above get the zoomable
            // view.
            int sdkVersion = Integer.valueOf(Build.VERSION.SDK).intValue();
            if (sdkVersion >= 8) {
                image = new ZoomImageView(getActivity());
            } else {
                image = new ImageView(getActivity());
            }

            image.setId(1);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            image.setLayoutParams(relativeLayoutParams);
            return image;
        }
        
        private ImageView createVideoMark() {
            ImageView image = new ImageView(getActivity());
            image.setId(5);
            image.setScaleType(ImageView.ScaleType.CENTER);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            image.setLayoutParams(relativeLayoutParams);
            image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.video_preview_mark));
            return image;
        }
        
        /**
         * One transfer tag per page position, for example "load:3" for index 3.
         */
        private String getTransferTag() {
            return "load:" + this.index;
        }
        
        /**
         * Builds the request string for the download. The size limit is three times the longer
         * screen side, capped at 1600; 1080x1920 gives 1600, and 320x480 gives 1440. The string is
         * produced only for items with a MimeTypeResolver key or version records, for example
         * "image/jpeg; pxmax=1600;pymax=1600;". Version records append their size, and all other
         * items get null.
         */
        private String buildImageParams() {
            Display disp = AndroidApp.getDefaultDisplay();
            int sizeLimit = Math.min(Math.max(disp.getHeight(), disp.getWidth()) * 3, 1600);
            String params = null;
            if (MimeTypeResolver.getInstance().hasKey(item.toString()) || item instanceof FileVersionRecord) {
                params = "image/jpeg; pxmax=" + sizeLimit + ";pymax=" + sizeLimit + ";";
                if (item instanceof FileVersionRecord) {
                    params += "r=(" + ((FileVersionRecord) item).getSize() + ");";
                }
            }
            return params;
        }
        
        /**
         * Because && binds tighter than ||, this is false only when no path is known and the item
         * has a MimeTypeResolver key or is a version record. Those are exactly the items that get
         * request parameters, and only they trigger a download from onActivityCreated.
         */
        private boolean canShowLocal() {
            return localPath != null || !MimeTypeResolver.getInstance().hasKey(item.toString()) && !(item instanceof FileVersionRecord);
        }

        @Override
        public void onBytesSent(long total) {
        }
        
        /**
         * Called by the transfer fragment once the file is available; the page is filled right
         * away into its current view.
         */
        @Override
        public void onPathReady(String path) {
            localPath =path;
            populateView(getView());
        }

        /**
         * The value received is handled as an error code. It is logged and stored, the transfer
         * fragment is removed, and the page is redrawn with the failure text.
         * commitAllowingStateLoss lets the removal go through even if the callback arrives after
         * the state has been saved.
         */
        @Override
        public void onBytesReceived(long error) {
            Logger.getInstance().error("ImageViewer - obtain error while " +
                    "downloading " + item.toString() + ", error = " + error);
            downloadError = error;
            FragmentManager fm = getFragmentManager();
            FileTransferFragment fragment = (FileTransferFragment) 
                fm.findFragmentByTag(getTransferTag());
            if (fragment != null) {
                FragmentTransaction trans = fm.beginTransaction();
                trans.remove(fragment);
                trans.commitAllowingStateLoss();
            }
            populateView(getView());
        }
        
        @Override
        public void onComplete() {
        }

        @Override
        public void onFailed(String message) {
        }
        
        @Override
        public void onCancelled() {
        }
        
        /**
         * Runs after onCreateView, which has already set item, so canShowLocal can inspect it
         * here.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            FragmentManager fm = getFragmentManager();
            if (!canShowLocal()) {
                startTransfer(fm);
            }
        }
        
        /**
         * Pages restored by the pager adapter are not created through getItem, so their index and
         * any known path come only from this bundle.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                this.index = savedInstanceState.getInt("index");
                this.localPath = savedInstanceState.getString("file_name");
            }
        }

        /**
         * Needs the "manager" fragment to exist, which the activity makes sure of before the pager
         * is created. When the item can be shown without a download, the page is filled at once. A
         * tap on the page toggles the controls.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.download_image, container, false);
            ViewerManager mng = (ViewerManager) getFragmentManager().findFragmentByTag("manager");
            item = mng.getItemAt(index);
            if (canShowLocal()) {
                populateView(view);
            }
            view.setOnClickListener(this);
            return view;
        }

        /**
         * Unhooks the transfer so its callbacks no longer reach this destroyed page. The transfer
         * is removed only for pages more than one position from the current one, so the neighbours
         * keep their downloads for when they are recreated. The decoded bitmap is recycled.
         */
        @Override
        public void onDestroy() {
            FragmentManager fm = getFragmentManager();
            ViewerManager mng = (ViewerManager) fm.findFragmentByTag("manager");
            FileTransferFragment fragment = (FileTransferFragment) 
                fm.findFragmentByTag(getTransferTag());
            if (fragment != null) {
                fragment.setListener(null);
                fragment.setTargetFragment(null, 0);
                if (mng != null && mng.isFarFromCurrent(index)) {
                    FragmentTransaction trans = fm.beginTransaction();
                    trans.remove(fragment);
                    trans.commit();
                }
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
            super.onDestroy();
        }

        @Override
        public void onClick(View v) {
            ViewerManager mng = (ViewerManager) getFragmentManager().findFragmentByTag("manager");
            if (mng != null) {
                mng.toggleControls();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("index", index);
            if (localPath != null) {
                outState.putString("file_name", localPath);
            }
        }

        /**
         * With true, which is what the adapter passes, nothing happens. With false, the image is
         * removed, the progress view is shown at 0, any existing transfer for this index is
         * dropped, and a new one is started.
         */
        public void resetView(boolean retainState) {
            if (!retainState) {
                View view = getView();
                if (view != null) {
                    if (imageView != null) {
                        ViewGroup group = view.findViewById(R.id.image_container);
                        group.removeView(imageView);
                    }
                    view.findViewById(R.id.LinearLayout01).setVisibility(View.VISIBLE);
                    ProgressBar progress = view.findViewById(R.id.ProgressBar01);
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                }
                FragmentManager fm = getFragmentManager();
                FileTransferFragment fragment = (FileTransferFragment) fm.findFragmentByTag(getTransferTag());
                if (fragment != null) {
                    fragment.setListener(null);
                    fragment.setTargetFragment(null, 0);
                    FragmentTransaction trans = fm.beginTransaction();
                    trans.remove(fragment);
                    trans.commit();
                }
                startTransfer(fm);
            }
        }

        /**
         * Must be called before the view is created, because onCreateView resolves the item from
         * this index; the default is -1.
         */
        public void setIndex(int index) {
            this.index = index;
        }
    }
}
