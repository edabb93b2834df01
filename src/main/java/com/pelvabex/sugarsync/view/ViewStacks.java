/*
 * Keeps one stack of view entries per navigation-menu key and shows the top entry of the current
 * stack in the main layout. Menu, context-menu, back and URL callbacks go to that entry.
 * switchToStack picks a stack, or builds one through the StackFactory. pushView and popView change
 * the stack's top, and setCurrentView detaches the old entry, resets the shared TitleState, then
 * attaches and populates the new one. The stacks live in a static table, so they outlive a
 * recreated activity until clearStackCache empties it. The navigation panel is run by one of two
 * modes, chosen in the constructor: a swipe panel driven by gestures, or a panel with a menu
 * toggle.
 */
package com.pelvabex.sugarsync.view;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.MenuItem2.MenuCallbacks;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SyncErrorManager.ErrorListener;
import com.pelvabex.sugarsync.activity.FragmentContainerActivity;
import com.pelvabex.sugarsync.activity.FragmentContainerDialog;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.activity.SystemPreferencesFragment;
import com.pelvabex.sugarsync.folders.SugarSyncListView;
import com.pelvabex.sugarsync.handlers.MultiSelect;
import com.pelvabex.sugarsync.handlers.ShareButtonController;

import app.config.records.ChangeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Acts as the menu callback target and the sync-error listener for the screen. Most callbacks go
 * to currentListener, the current entry when it implements MenuCallbacks.
 */
public class ViewStacks implements MenuCallbacks, ErrorListener, View.OnClickListener, View.OnLongClickListener,
		FragmentCallbackController.FragmentCallback
{
	/**
	 * Fixed result key: dismissFragmentHost dispatches it and onDialogResult matches it to pop a
	 * native fragment entry.
	 */
	private static final String CLOSE_RESULT_KEY = "f38f3364-4516-40eb-9486-e615294338a2";

	/**
	 * Default navigation behaviour. init, updateIcon and setup throw, so each concrete mode must
	 * override them, while isNavigationOpen reports open unless overridden.
	 */
	private static class NavigationMode
	{	protected ImageView iconView;
		protected Point getPanelSize()
		{	Display display = AndroidApp.getDisplay();
			// The height is the shorter display side. For example, 1080x1920 gives (1080, 1080)
			// and 1920x1080 gives (1920, 1080).
			int hh = display.getWidth() > display.getHeight() ? display.getHeight() : display.getWidth();
			return new Point(display.getWidth(), hh);
		}
		protected void init(MainActivity activity, Bundle savedInstanceState) {throw new NullPointerException();}
		protected void saveState(Bundle bundle) {}
		protected void updateIcon(int mode) {throw new NullPointerException();}
		protected void setup() {throw new NullPointerException();}
		protected void attachTouchTo(View view) {}
		protected void animateOpen(boolean open, boolean animate, boolean auto, int offset) {}
		protected boolean isNavigationOpen() {return true;}
		protected void setOpenFlag(boolean open) {}
		protected boolean handleTouch(MotionEvent event) {return false;}
	}

	/**
	 * The panel opens with a left-to-right fling over the content. It closes by a tap on, or a
	 * drag of, a transparent swipe view laid over the content.
	 */
	private class GestureNavigation extends NavigationMode implements GestureDetector.OnGestureListener, View.OnTouchListener
	{
		// states
		private boolean navOpen = true;
		// swipe view
		private NavigationSwipeView swipeView;
		private GestureDetector gestureDetector;

		@Override
		protected void init(MainActivity activity, Bundle bundle)
		{
			// Replaces any detector made in setup, and adds the swipe view only if the restored
			// state is open.
			gestureDetector = new GestureDetector(activity, this); 
			attachSwipeView();
		}

		@Override
		protected boolean isNavigationOpen()
		{
			return navOpen;
		}

		@Override
		protected boolean handleTouch(MotionEvent event)
		{
			return gestureDetector.onTouchEvent(event);
		}

		@Override
		protected void updateIcon(int mode)
		{
			// Codes: 1 hides the icon, 2 shows the menu icon, 3 shows the back icon; any other
			// value leaves the icon as it is.
			switch (mode)
			{
			case 1: // blank
				iconView.setVisibility(View.INVISIBLE);
				break;
			case 2: // menu
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageResource(R.drawable.ic_menu);
				break;
			case 3: // back
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageResource(R.drawable.ic_title_back);
				break;
			}
		}

		@Override
		protected void setOpenFlag(boolean open)
		{
			navOpen = open;
		}

		@Override
		public void setup()
		{
			WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			// Without a window manager setup returns before iconView and panelWidth are set.
			if (wm == null)
				return;
			Display display = wm.getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			
			iconView = (ImageView)activity.findViewById(R.id.button_navigation);
			iconView.setOnClickListener(ViewStacks.this);

			// In landscape the height is the shorter side, so the panel width stays near a
			// portrait width. A right-panel reminder is taken off so part of the content stays
			// visible beside the panel.
			if (landscape)
				panelWidth = height - activity.getResources().getDimensionPixelSize(R.dimen.right_panel_reminder);
			else
				panelWidth = width - activity.getResources().getDimensionPixelSize(R.dimen.right_panel_reminder);
			
			// restrict the panel width on large screens
			if (AndroidApp.getInstance().isLargeScreen())
			{	int menuWidthRestriction = AndroidApp.getDimensionPixelSize(R.dimen.nav_max_width_for_large);
				// For example, a computed width of 1200 with a limit of 800 gives a panel 800
				// wide.
				if (panelWidth > menuWidthRestriction)
					panelWidth = menuWidthRestriction;
			}

			// resize navigation panel
			View navPanel = activity.findViewById(R.id.navigation);
			navPanel.setLayoutParams(new LinearLayout.LayoutParams(panelWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			
			// apply the current state without animation
			animateOpen(navOpen, false, false, Integer.MIN_VALUE);
			
			// The content gets getScreenWidth: MATCH_PARENT in landscape, the full display width
			// in portrait, so the open panel sits beside it instead of shrinking it.
			View content = activity.findViewById(R.id.content);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getScreenWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
			content.setLayoutParams(params);
			// setup runs from initViews before init, so the detector may not exist yet.
			if (gestureDetector == null)
				gestureDetector = new GestureDetector(activity, this);
			attachTouchTo(content);
		}
		
		@Override
		protected void attachTouchTo(View view)
		{
			// GestureContainer views use the detector themselves; other views send every touch to
			// onTouch.
			if (view instanceof GestureContainer)
				((GestureContainer)view).setGestureDetector(gestureDetector);
			else
				view.setOnTouchListener(this);
		}

		@Override
		protected void animateOpen(boolean open, boolean animate, boolean noFix, int offset)
		{
			// The requested state is stored first, so the fixed-panel rule below can still
			// override it.
			navOpen = open;

			// a fixed navigation panel in landscape stays visible
			if (!noFix && landscape &&
				AndroidApp.getInstance().getPreferences().getBoolean("advanced_fix_navigation", false))
			{
				activity.findViewById(R.id.navigation).setVisibility(View.VISIBLE);
				navOpen = true;
			}
			else
			{
				// The swipe view exists only while the panel is open, because its taps and drags
				// are what close it.
				if (navOpen)
					attachSwipeView();
				else
					detachSwipeView();

				if (!animate)
					activity.findViewById(R.id.navigation).setVisibility(navOpen ? View.VISIBLE : View.GONE);
				else
				{
					// When opening, the animator starts from panelWidth unless a drag offset is
					// given. When closing, swipeView has just been detached, so the animator gets
					// null.
					NavigationAnimator navAnimator = new NavigationAnimator(open, swipeView);
					if (offset != Integer.MIN_VALUE)
						navAnimator.setOffset(offset);
					navAnimator.start();
				}
			}
		}

// OnGestureListener API
		@Override public boolean onDown(MotionEvent e) {return false;}
		@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (e1 == null || e2 == null)
				return false;

			// Swipes drifting more than 60 px vertically are rejected as scrolls.
			if (Math.abs(e1.getY() - e2.getY()) > 60)
				return false;

			// check for left to right swipe
			if (!navOpen && !adapter.isMultiSelect() && e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 150)
			{
				animateOpen(true, true, false, Integer.MIN_VALUE);
				return true;
			}
			return false;
		}
		@Override public void onLongPress(MotionEvent e) {}
		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
		@Override public void onShowPress(MotionEvent e) {}
		@Override public boolean onSingleTapUp(MotionEvent e) {return false;}
// OnTouchListener API
		@Override public boolean onTouch(View v, MotionEvent event)
		{
			// Always consumes the touch, whether or not the detector recognised a gesture.
			gestureDetector.onTouchEvent(event);
			return true;
		}
// Helper methods
		private void attachSwipeView()
		{
			// The swipe view is added as the last child of root, so it is drawn above the content.
			if (swipeView == null && navOpen)
			{	swipeView = new NavigationSwipeView();
				ViewGroup root = (ViewGroup)activity.findViewById(R.id.root);
				root.addView(swipeView);
			}
		}
		private void detachSwipeView()
		{
			// Removes root's last child, which relies on the swipe view still being the last one
			// added.
			if (swipeView != null && !navOpen)
			{	swipeView = null;
				ViewGroup root = (ViewGroup)activity.findViewById(R.id.root);
				root.removeViewAt(root.getChildCount() - 1);
			}
		}
	} // GestureNavigation
	
	private MultiSelect adapter;
	private TextView sectionText;
	private TextView mainText;
	private ViewGroup listHeader;
	private ProgressBar progressBar;
	private RelativeLayout mainLayout;

	private ArrayList<MenuItem2> contextItems;
	private MenuCallbacks currentListener;
	private boolean landscape;
	private int panelWidth;
	private ViewEntry currentView;
	private ViewStack currentStack;

	/**
	 * 0 before any content, 1 while a MainListView from getListView is shown, 3 after
	 * replaceContent or removeContent.
	 */
	private int contentMode;
	private View contentView;

	private MainActivity activity;
	private TitleState titleState;
	private NavigationMode navMode;

	private BottomMenu contentPanel;

	private StackFactory stackFactory;
	
	/**
	 * Static, so it is shared by every instance and survives activity recreation. It is null until
	 * the first restoreState.
	 */
	private static Hashtable<Integer, ViewStack> stacksByKey;

	/**
	 * Static, and consulted once on the next back press. navigateBack, pushView and
	 * navigateMenu(true) clear it.
	 */
	private static BackHandler pendingHandler;

	/**
	 * Key and panel state of the last stack left for a different one. switchToStack(-1) returns to
	 * them.
	 */
	private int previousNavKey;
	private boolean previousNavState;

	/**
	 * showInfoBar increments it and decrementInfoBar decrements it. The bar is hidden only when
	 * the count reaches exactly 0.
	 */
	private int infoBarCount;
	
	private View emptyContainer;
	
	private DataSetObserver stackObserver;

	private int getScreenWidth()
	{
		// MATCH_PARENT in landscape. In portrait it is the display width in pixels, or 320 when no
		// window manager is available.
		if (landscape)
			return ViewGroup.LayoutParams.MATCH_PARENT;
		else
		{	WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			if (wm == null)
				return 320;
			Display display = wm.getDefaultDisplay();
			return display.getWidth();
		}
	}

	/**
	 * Called when multi-select ends. It restores the subtitle line and the icon (2 on a root
	 * entry, 3 deeper) that getSelectionHeader replaced.
	 */
	@Override
	public void onSelectionFinished()
	{
		mainText.setVisibility(titleState.subtitle == null ? View.GONE : View.VISIBLE);
		if (titleState.subtitle != null)
			mainText.setText(titleState.subtitle);
		navMode.updateIcon(titleState.isRoot ? 2 : 3);
	}

	@Override
	public void onSelect(MenuItem2 item)
	{
		if (currentListener != null)
			currentListener.onSelect(item);
	}

	@Override
	public boolean hasQuickActions()
	{	if (currentListener != null)
			return currentListener.hasQuickActions();
		return false;
	}

	public void decrementInfoBar()
	{
		infoBarCount--;
		// A decrement without a matching showInfoBar leaves the count negative, and the bar then
		// stays visible.
		activity.findViewById(R.id.group_infobar).setVisibility(infoBarCount == 0 ? View.GONE : View.VISIBLE);
	}

	public void clearListHeader()
	{
		if (listHeader != null )
			listHeader.removeAllViews();
	}

	public BottomMenu getContentView()
	{
		return contentPanel;
	}

	public Point getPanelSize()
	{
		return navMode.getPanelSize();
	}
	
	public ViewEntry getCurrentView()
	{
		return currentView;
	}

	public ViewStack getCurrentStack()
	{
		return currentStack;
	}

	@Override
	public boolean onDialogResult(String dialogKey, FragmentCallbackController controller)
	{
		// Acts only when a native fragment entry is on top, and returns true to mark the result as
		// consumed.
		if (CLOSE_RESULT_KEY.equals(dialogKey) && currentView instanceof NativeFragmentEntry)
		{
			popView();
			return true;
		}
		return false;
	}

	/**
	 * Contract for one screen in a stack. detach's pushDialog flag tells the entry whether it is
	 * being covered rather than replaced.
	 */
	public interface ViewEntry
	{
		void fillTitle(TitleState titleState);
		void attach(MainActivity activity, DataSetObserver observer);
		void destroy(boolean all);
		void populate(ShareButtonController pickDialog);
		void detach(DataSetObserver observer, boolean pushDialog);
		void onShow();
		String getContextKey(ContextMenu.ContextMenuInfo menuInfo);
		void refreshItems();
		void setPrevious(ViewEntry previous);
	}

	public ViewGroup getListHeader()
	{
		return listHeader;
	}

	public ListView getListView(boolean create)
	{
		// An existing list is reused only in mode 1 without create. Otherwise the old content is
		// removed and a fresh list is added at index 0.
		if (contentMode == 1 && ! create)
		{	((MainListView)contentView).configure();
			return (ListView)contentView;
		}
		else
		{	if (contentView != null)
				mainLayout.removeView(contentView);

			MainListView list = new MainListView(activity);
			showContent(list, 1);
			return list;
		}
	}

	public MultiSelect getAdapter()
	{
		return adapter;
	}

	public boolean isProgressVisible()
	{
		return progressBar.getVisibility() == View.VISIBLE;
	}

	public void popToRoot(int selectedKey)
	{
		// Acts only when the selected key's stack is the current one. A key with no stack gives
		// null, which never equals the current stack.
		ViewStack dolly = stacksByKey.get(selectedKey);
		if (currentStack.equals(dolly))
		{
			while (currentStack.size() > 1)
				popView();
		}
	}

	public void detachFromStack()
	{
		// The current entry is detached with pushDialog true, so a native fragment stays shown.
		// Listener and view are then cleared, but the stack keeps its entries.
		if (currentStack != null)
			currentStack.onAttach(this);
		if (currentView != null)
			currentView.detach(stackObserver, true);
		this.currentListener = null;
		this.currentView = null;
	}

	/**
	 * Order: leave multi-select (a button press stops there), then the pending handler, then pop,
	 * then a root BackHandler. For example, on a root entry with the panel closed, the first back
	 * opens the panel and the next exits the app.
	 */
	public void navigateBack(boolean fromButton)
	{
		if (adapter.isMultiSelect())
		{
			adapter.setMultiSelect(false, null);
			pendingHandler = null;
			if (fromButton)
				return;
		}

		if (pendingHandler != null)
		{	if (pendingHandler.canDismiss())
			{
				pendingHandler = null;
				return;
			}
			pendingHandler = null;
		}

		if (currentStack != null && currentStack.size() > 1)
		{
			popView();
		}
		else
		{
			if (currentView instanceof BackHandler && ((BackHandler)currentView).canDismiss())
				return;

			if (navMode.isNavigationOpen())
				SessionState.getInstance().getMainActivity().exitApp();
			else
				navigateMenu(true, true, false);
		}
	}

	public boolean isCurrentView(ViewEntry view)
	{
		return currentView == view;
	}

	public boolean isNavigationVisible()
	{
		return navMode.isNavigationOpen();
	}

	public boolean isMenuMode()
	{
		return navMode instanceof MenuToggleNavigation;
	}

	public boolean hasListHeader()
	{
		return listHeader != null;
	}

	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		if (currentListener != null && contextItems != null)
		{
			for (MenuItem2 mit : contextItems)
			{
				// Items are matched by id against those loaded by populateContextMenu. The list is
				// dropped after a match, so a second selection needs a new menu.
				if (mit.getId() == item.getItemId())
				{
					currentListener.onSelect(mit);
					contextItems = null;
					return true;
				}
			}
		}
		return false;
	}

	public void populateContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		// No context menu during multi-select.
		if (adapter.isMultiSelect())
			return;

		String key = null;
		if (currentView != null)
			key = currentView.getContextKey(menuInfo);
		if (key != null)
		{
			if (currentListener != null)
			{
				contextItems = currentListener.loadChildren(key);
				// Sorted by MenuItem2's natural order. A title of -1 means the item has no title
				// resource, so its subtitle is shown.
				Collections.sort(contextItems);
				for (MenuItem2 item : contextItems)
				{	if (item.getTitle() == -1)
						menu.add(0, item.getId(), 0, item.getSubtitle());
					else
						menu.add(0, item.getId(), 0, item.getTitle());
				}
			}
		}
	}

	public void pushView(ViewEntry view)
	{
		// Requires currentStack to be set. The new entry is linked to the previous top before it
		// becomes current.
		pendingHandler = null;
		ViewEntry previous = currentStack.size() == 0 ? null : currentStack.get(currentStack.size() - 1);
		view.setPrevious(previous);
		currentStack.push(view);
		setCurrentView(view);
	}

	@Override
	public void refreshItems()
	{
		currentView.refreshItems();
	}

	public View showInfoBar()
	{
		View bar = activity.findViewById(R.id.group_infobar);
		// Each call must be paired with decrementInfoBar, or the bar stays visible.
		infoBarCount ++;
		bar.setVisibility(View.VISIBLE);
		return bar;
	}

	public void clearStackCache()
	{
		// After the table is cleared it stays non-null, so restoreState takes the saved-stack path
		// and switchToStack rebuilds stacks through the factory.
		AndroidApp.runOnMainThread(new Runnable() 
			{	public void run()
				{
					// Each stack's entries are destroyed from the top down, as a back step does,
					// so their subscriptions of the closed session end.
					for (ViewStack stack : stacksByKey.values())
						for (int ii = stack.size() - 1; ii >= 0; ii--)
							stack.get(ii).destroy(false);
					stacksByKey.clear();
				}
			}
		);
	}

	/**
	 * List used as main content. The back key goes to the activity, and touches can go to the
	 * navigation mode first.
	 */
	private class MainListView extends ListView
	{	private MainActivity activity;
		private boolean interceptTouch;

		public MainListView(Context context)
		{
			super(context);
			activity = (MainActivity)context;
			configure();
			// Set after configure; createListView turns it off for lists that are not a root.
			this.interceptTouch = true;
		}
		public void configure()
		{
			setCacheColorHint(0);
			setId(R.id.list_main);
			setDivider(null);
			setDividerHeight(0);
			setFadingEdgeLength(0);
		}
		public void setInterceptTouch(boolean interceptTouch)
		{
			this.interceptTouch = interceptTouch;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
				return activity.onKeyDown(keyCode, event);
			return super.onKeyDown(keyCode, event);
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent ev)
		{
			// A touch the navigation mode uses, such as a fling that opens the panel, never
			// reaches the list.
			if (interceptTouch && navMode.handleTouch(ev))
				return true;
			return super.onTouchEvent(ev);
		}
	}

	public void restoreState(Bundle bundle)
	{
		// First call only: the table is created and a stack is selected. Key -2 means nothing was
		// chosen yet, so menu key 1 is selected.
		if (stacksByKey == null)
		{
			stacksByKey = new Hashtable<Integer, ViewStack>();
			int key = activity.getMenuHolder().getCurrentNav();
			// -2 means that no key was selected yet
			if (key == -2)
				activity.getMenuHolder().navigateTo(1);
			else
				switchToStack(key);
		}
		else
			restoreSavedStack();

		// Runs on both paths, after a stack is selected.
		adapter.restoreInstanceState(bundle, contentPanel);
	}

	public void replaceContent(ViewGroup contentView)
	{
		if (this.contentView != null)
			mainLayout.removeView(this.contentView);

		// Mode 3 marks the content as something other than the main list, so getListView builds a
		// new list next time.
		showContent(contentView, 3);
	}

	public void setFirstHeaderVisible(boolean visible)
	{	activity.findViewById(R.id.FirstHeader).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setProgressVisible(boolean visible)
	{	progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPendingHandler(BackHandler handler)
	{
		pendingHandler = handler;
	}

	public void attachTouchTo(View view)
	{
		navMode.attachTouchTo(view);
	}

	public void navigateMenu(boolean open, boolean animate, boolean noFix)
	{
		if (open)
			pendingHandler = null;
		// Integer.MIN_VALUE means no drag offset, so the animator uses its default start position.
		navMode.animateOpen(open, animate, noFix, Integer.MIN_VALUE);
	}

	@Override
	public void onPermissions(MenuItem2 item, String[] permissions)
	{
		if (currentListener != null)
			currentListener.onPermissions(item, permissions);
	}

	public void saveState(Bundle outState)
	{
		// The keys written here are read back in the constructor and, for the menu mode, in its
		// init.
		adapter.saveInstanceState(outState);

		navMode.saveState(outState);

		outState.putBoolean("view_stacks_navigation_visible", navMode.isNavigationOpen());
		outState.putInt("view_stacks_previous_nav_key", previousNavKey);
		outState.putBoolean("view_stacks_previous_nav_state", previousNavState);
	}

	public static void dismissFragmentHost(FragmentActivity host)
	{
		// Dispatches the close key through the host's callback controller. ViewStacks registers
		// with that controller in its constructor and handles the key in onDialogResult.
		if (host != null)
			FragmentCallbackController.getOrCreate(host.getSupportFragmentManager()).dispatchResult(CLOSE_RESULT_KEY);
	}

	private void initViews()
	{
		// landscape is computed only here, once per instance. Without a window manager the views
		// stay null.
		WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null)
			return;
		Display display = wm.getDefaultDisplay();
		landscape = display.getWidth() > display.getHeight();

		adapter = new MultiSelect(activity, this, SugarSyncListView.buildQuickActions(), 1);

		listHeader = (ViewGroup)activity.findViewById(R.id.group_listHeader);

		mainLayout = (RelativeLayout)activity.findViewById(R.id.MainLayout);

		emptyContainer = activity.findViewById(R.id.group_emptyContainer);
		emptyContainer.setVisibility(View.GONE);
		sectionText = (TextView)activity.findViewById(R.id.text_section);
		mainText = (TextView)activity.findViewById(R.id.text_main);
		progressBar = (ProgressBar)activity.findViewById(R.id.QueryProgressBar);

		activity.findViewById(R.id.FirstHeader).setOnLongClickListener(this);
		// Runs before contentPanel exists and before navMode.init, so setup must not rely on
		// either.
		navMode.setup();

		contentPanel = new BottomMenu(activity);
		adapter.attachHost(contentPanel);
	}

	void switchToStack(int key)
	{
		// Key -1 means go back: the panel state is restored and the previous key is reselected
		// through the menu holder.
		if (key == -1)
		{	navigateMenu(previousNavState, false, false); // restore navigation to the saved one
			activity.getMenuHolder().navigateTo(previousNavKey);
			return;
		}
		int prevKey = findCurrentKey();
		// For example, leaving stack 3 for stack 5 records 3 and the panel state. A later
		// switchToStack(-1) reselects 3.
		if (prevKey != key && prevKey != -1)
		{
			previousNavKey = prevKey;
			previousNavState = navMode.isNavigationOpen();
		}
		ViewStack newStack = stacksByKey.get(key);
		if (newStack == null)
		{
			newStack = stackFactory.createRoot(key);
			stacksByKey.put(key, newStack);
			// A factory root must hold at least one entry, since its top is shown below.
			if (newStack == null || newStack.size() == 0)
				throw new RuntimeException("ViewStacks, root view should not be null.");
			ViewEntry root = newStack.get(0);
			root.setPrevious(null);
		}
		stackFactory.releaseStack(key);

		if (currentStack != null)
		{
			currentStack.onAttach(ViewStacks.this);
			
			// leaving the previous stack truncates it
			if (prevKey != key)
				currentStack.truncate(key);
		}
		currentStack = newStack;
		// For a truncated LazyViewStack, size() is 0, so get(-1) creates and adds a fresh root
		// entry.
		setCurrentView(currentStack.get(currentStack.size() - 1));
		currentStack.onDetach(ViewStacks.this);
	}

	private void popView()
	{	if (currentView != null)
			currentView.destroy(false);
		currentStack.remove(currentView);
		if (currentStack.size() > 0)
			setCurrentView(currentStack.get(currentStack.size() - 1));
		else
			setCurrentView(null);
	}

	private void restoreSavedStack()
	{
		int key = activity.getMenuHolder().getCurrentNav();
		if (key == -2)
			key = 1;
		switchToStack(key);
	}

	/**
	 * Linear search of the table. Stacks built on ArrayList compare by contents under equals, and
	 * -1 means no match or no current stack.
	 */
	private int findCurrentKey()
	{
		if (currentStack == null)
			return -1;
		Enumeration<Integer> keys =  stacksByKey.keys();
		while (keys.hasMoreElements())
		{	Integer key = keys.nextElement();
			ViewStack stack = stacksByKey.get(key);
			if (stack.equals(currentStack))
				return key.intValue();
		}
		return -1;
	}

	private void showContent(View child, int mode)
	{	contentView = child;
		contentMode = mode;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
														ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		child.setLayoutParams(params);
		// Index 0 puts the content first among MainLayout's children, so views added later are
		// drawn above it.
		mainLayout.addView(child, 0);
		child.requestFocus();
	}

	private void setCurrentView(ViewEntry view)
	{	if (currentView != null)
			currentView.detach(stackObserver, false);
		currentListener = null;
		currentView = null;
		if (view == null)
			return;
		if (view instanceof MenuCallbacks)
			currentListener = (MenuCallbacks)view;
		currentView = view;
		// Title state is reset before the posted updateTitleFor runs, and a stack of one entry
		// counts as root for the icon.
		titleState.isRoot = currentStack.size() == 1;
		titleState.title = "";
		titleState.subtitle = null;
		updateTitleFor(currentView);
		emptyContainer.setVisibility(View.GONE);
		currentView.attach(activity, stackObserver);
		// onSyncErrorsChanged posts refreshItems to the UI thread, so it runs after populate below.
		onSyncErrorsChanged();
		currentView.populate(adapter.getController());
	}

	private void removeContent()
	{
		if (contentView != null)
			mainLayout.removeView(contentView);
		// The contentView reference is kept, so a later getListView or replaceContent removes it
		// again harmlessly.
		contentMode = 3;
	}

	/**
	 * Shows a fragment class as a stack entry embedded in MainLayout. launch can instead open it
	 * in a container dialog, another stack or a separate activity.
	 */
	public static final class NativeFragmentEntry implements ViewEntry, Truncatable
	{
		public void truncate(int size)
		{
			// Removing the fragment here makes the next attach create a new one.
			if (fragment != null)
			{
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.remove(fragment);
				ft.commit();
				fragment = null;
			}
		}

		private Class fragmentClass;
		private String title;
		private SyncBaseFragment fragment;
		private String pushTitle;
		private MainActivity activity;
		private boolean launched;
		private Bundle arguments;
		private Integer stackKey;

		public NativeFragmentEntry(Class theClass, String theTitle)
		{
			fragmentClass = theClass;
			title = theTitle;
		}

		private String tag()
		{
			// One tag per fragment class lets attach find a fragment the FragmentManager restored.
			// Two entries of the same class share it.
			return "NativeFragment:" + fragmentClass.getSimpleName();
		}

		public Bundle getArguments()
		{
			// Created on demand and reused, so arguments put before launch travel with the intent
			// or dialog.
			if (arguments == null)
				arguments = new Bundle();
			return arguments;
		}

		public void setPushTitle(String title)
		{
			this.pushTitle = title;
		}

		public void setStackKey(int key)
		{
			this.stackKey = key;
		}

		public void detach(DataSetObserver observer, boolean pushDialog)
		{
			// With pushDialog the fragment stays visible under what covers it; otherwise it is
			// hidden, not removed.
			if (fragment != null && ! pushDialog)
			{	FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.hide(fragment);
				ft.commit();
			}
		}

		public void launch(FragmentActivity host)
		{
			boolean shouldLaunch = true;
			// In menu mode on MainActivity the fragment stays in-app: as a dialog when a push
			// title is set, as its own stack when a key is set, else pushed on the current stack.
			// All other cases start the container activity.
			if (! launched && host instanceof MainActivity)
			{
				MainActivity activity = (MainActivity)host;
				if (activity.getViewStacks().isMenuMode())
				{
					shouldLaunch = false;
					// a push title opens the fragment in a container dialog
					if (pushTitle != null)
					{	FragmentContainerDialog dialog = FragmentContainerDialog.newInstance(fragmentClass, title);
						Bundle bundle = dialog.ensureArguments();
						Bundle args = getArguments();
						bundle.putAll(args);
						dialog.showFragmentOnce(host, pushTitle);
					}
					else if (stackKey != null)
					{	DefaultViewStack stack = new DefaultViewStack(NativeFragmentEntry.this);
						// The new single-entry stack is registered before navigating, so
						// switchToStack finds it instead of asking the factory.
						stacksByKey.put(stackKey, stack);
						setPrevious(null);
						activity.getMenuHolder().navigateTo(stackKey);
					}
					else
					{	activity.getViewStacks().pushView(NativeFragmentEntry.this);
					}
				}
			}
			if (shouldLaunch)
			{
				Intent intent = new Intent(host, FragmentContainerActivity.class);
				getArguments().putSerializable("activity_fragmentClass", fragmentClass);
				getArguments().putString("activity_title", title);
				intent.putExtras(getArguments());
				host.startActivity(intent);
			}
		}

		public void attach(MainActivity activity, DataSetObserver observer)
		{
			FragmentManager fm = activity.getSupportFragmentManager();
			// Looks for a fragment already attached under this tag, for example after recreation.
			fragment = (SyncBaseFragment)fm.findFragmentByTag(tag());
			this.activity = activity;
			// The main list is removed first, so the fragment is the only content in MainLayout.
			activity.getViewStacks().removeContent();
			if (fragment != null) // restoring created item
			{
				FragmentTransaction ft = fm.beginTransaction();
				ft.show(fragment);
				ft.commit();
			}
			else
			{	fragment = FragmentContainerActivity.createFragment(fragmentClass, arguments);
				if (fragment != null)
				{
					FragmentTransaction ft = fm.beginTransaction();
					ft.add(R.id.MainLayout, fragment, tag());
					ft.commit();
				}
				this.activity.getViewStacks().updateTitleFor(this);
			}
			// The bottom menu is reset and handed to the fragment, which then acts as its handler.
			BottomMenu panel = this.activity.getViewStacks().getContentView();
			panel.resetSet();
			fragment.onSelected(panel);
			panel.setHandler(fragment);
			panel.updateLayout();
		}

		public void populate(ShareButtonController pickDialog)
		{
			pickDialog.setSelection(null, true);
		}

		public void fillTitle(TitleState titleState)
		{
			String title;
			if (fragment == null)
				title = null;
			else
				title = fragment.getUploadPath();
			// The fragment's upload path takes precedence; the constructor title is used when
			// there is no fragment or no path.
			titleState.title = title == null ? NativeFragmentEntry.this.title : title;
		}

		public void destroy(boolean all)
		{
			if (fragment != null)
			{
				// The fragment is told of the change before removal. commitAllowingStateLoss lets
				// the removal run even after the activity saved its state, as clearStackCache may.
				fragment.onDataChanged();
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.remove(fragment);
				ft.commitAllowingStateLoss();
				fragment = null;
			}
		}

		public void onShow()
		{
		}

		public String getContextKey(ContextMenu.ContextMenuInfo menuInfo)
		{
			return null;
		}

		public void refreshItems()
		{
		}

		public void setPrevious(ViewEntry previous)
		{
		}
	}

	/**
	 * A stack of entries. onAttach and onDetach bracket the time it is current, and truncate runs
	 * when it is left for another key.
	 */
	public static interface ViewStack
	{
		public void clearAll();

		public void onAttach(ViewStacks container);

		public void onDetach(ViewStacks container);

		public ViewEntry get(int size);
		
		public boolean push(ViewEntry view);

		public int size();

		public boolean remove(Object view);

		public void truncate(int predecessorKey);
	}

	public static interface Truncatable
	{
		public void truncate(int predecessorKey);
	}

	public static interface BackHandler
	{
		public boolean canDismiss();
	}

	/**
	 * List-backed stack whose hooks do nothing. truncate passes only to the top entry, and only
	 * when it is Truncatable.
	 */
	public static class DefaultViewStack extends ArrayList<ViewEntry> implements ViewStack
	{
		protected DefaultViewStack()
		{
		}

		public DefaultViewStack(ViewEntry rootView)
		{
			this.add(rootView);
		}

		public void clearAll()
		{
		}

		public void onAttach(ViewStacks container)
		{
		}

		public void onDetach(ViewStacks container)
		{
		}

		public void truncate(int predecessorKey)
		{
			// On an empty stack this get(-1) throws.
			ViewEntry last = get(this.size() - 1);
			if (last instanceof Truncatable)
				((Truncatable)last).truncate(predecessorKey);
		}

		public boolean push(ViewEntry view)
		{
			return super.add(view);
		}
	}

	/**
	 * Stack whose entries are all dropped when it is left and rebuilt on demand. createView runs
	 * from this constructor, before any subclass field initialisers.
	 */
	public static abstract class LazyViewStack extends DefaultViewStack
	{
		public LazyViewStack()
		{
			add(createView());
		}

		@Override
		public void truncate(int size)
		{
			// Destroyed top-down, then emptied. The predecessor key is ignored.
			for (int ii = this.size() - 1; ii >= 0; ii--)
			{
				ViewEntry view = get(ii);
				view.destroy(false);
			}
			this.clear();
		}

		protected abstract ViewEntry createView();

		@Override
		public ViewEntry get(int location)
		{
			// A negative index, as from get(size() - 1) on an emptied stack, creates and appends a
			// fresh root.
			if (location < 0)
			{
				ViewEntry viewEntry = createView();
				viewEntry.setPrevious(null);
				add(viewEntry);
				return viewEntry;
			}
			return super.get(location);
		}
	}

	public static class EmptyState
	{
		public int iconRes;
		public String titleText;
		public String messageText;

		/**
		 * A resource id of 0 yields null text, which showEmptyState hides.
		 */
		public void configure(int iconRes, int titleRes, int messageRes)
		{
			this.iconRes = iconRes;
			this.titleText = titleRes == 0 ? null : AndroidApp.getString(titleRes);
			this.messageText = messageRes == 0 ? null : AndroidApp.getString(messageRes);
		}
	}

	/**
	 * Builds the root stack for a menu key. releaseStack is called on every switch, whether the
	 * stack was new or cached.
	 */
	public interface StackFactory
	{
		public ViewStack createRoot(int menuKey);

		public void releaseStack(int menuKey);
	}

	/**
	 * Filled by the current entry's fillTitle and read to set the section text, subtitle and icon
	 * mode.
	 */
	public static class TitleState
	{
		public boolean isRoot;
		public String title;
		public String subtitle;
	}

	public ViewStacks(MainActivity activity, StackFactory stackFactory, Bundle savedInstanceState)
	{
		this.activity = activity;
		this.stackFactory = stackFactory;
		this.currentView = null;
		previousNavKey = 0;
		previousNavState = true;

		titleState = new TitleState();

		// The layout decides the mode: a menu toggle button selects the toggle panel, otherwise
		// the gesture panel.
		if (activity.findViewById(R.id.button_menuToggle) != null)
			navMode = new MenuToggleNavigation();
		else
			navMode = new GestureNavigation();

		// Handed to each entry on attach and detach. A change closes the open menu popup.
		stackObserver = new DataSetObserver() // the menu popup dismiss
		{
			@Override
			public void onChanged()
			{
				if (adapter != null)
					adapter.dismissPopup();
			}
		};
		if (savedInstanceState != null)
		{
			// Restored before initViews, so setup's animateOpen applies the saved panel state.
			navMode.setOpenFlag(savedInstanceState.getBoolean("view_stacks_navigation_visible", true));
			previousNavKey = savedInstanceState.getInt("view_stacks_previous_nav_key", 0);
			previousNavState = savedInstanceState.getBoolean("view_stacks_previous_nav_state", true);
		}

		contentView = null;
		contentMode = 0;

		FragmentCallbackController manager = FragmentCallbackController.getOrCreate(activity.getSupportFragmentManager());
		manager.addCallback(this);

		// initViews runs navMode.setup first, then init completes the mode.
		initViews();
		navMode.init(activity, savedInstanceState);
	}

	public void updateTitleFor(final ViewEntry view)
	{
		// Calls for entries that are not current are ignored. The check is repeated inside the
		// posted task because the view may change before it runs.
		if (currentView == view)
		{
			AndroidApp.runOnMainThread(new Runnable()
			{
				public void run()
				{
					if (currentView == view && currentView != null)
					{
						currentView.fillTitle(titleState);
						sectionText.setText(titleState.title);
						navMode.updateIcon(titleState.isRoot ? 2 : 3);
						// During multi-select the subtitle line shows the selection, so it is left
						// alone.
						if (!adapter.isMultiSelect())
						{
							if (titleState.subtitle != null)
							{
								mainText.setVisibility(View.VISIBLE);
								mainText.setText(titleState.subtitle);
							}
							else
								mainText.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	/**
	 * Animates the panel by moving the shadow view's left margin one frame at a time, reposting
	 * itself to the shadow view. It requires a non-zero panelWidth.
	 */
	private class NavigationAnimator implements Runnable
	{	private NavigationSwipeView panel;
		private View navigationView;
		private View shadowView;
		private long startTime;
		private long duration;
		private boolean opening;
		private int distance;
		private int shadowSize;
		private int offset;

		private void finishAnimation()
		{
			navigationView.setVisibility(opening ? View.VISIBLE : View.GONE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(shadowSize, ViewGroup.LayoutParams.MATCH_PARENT);
			params.setMargins(-shadowSize, 0, 0, 0);
			shadowView.setLayoutParams(params);
			if (panel != null)
				panel.resetDrag(true);
		}
		private void setOffset(int offset)
		{
			this.offset = offset;
		}
		public void start()
		{
			// Full travel takes 300 ms when opening and 200 ms when closing, scaled by distance.
			// For example, with panelWidth 960, closing from a drag offset of 240 travels 720 in
			// 150 ms; opening from 240 travels 240 in 75 ms.
			this.distance = opening ? offset : panelWidth - offset;
			duration = (opening ? 300 : 200) * Math.abs(distance) / panelWidth;

			if (opening)
			{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(shadowSize, ViewGroup.LayoutParams.MATCH_PARENT);
				params.setMargins(-offset - shadowSize, 0, 0, 0);
				shadowView.setLayoutParams(params);
				navigationView.setVisibility(View.VISIBLE);
				// When opening, the panel is the freshly attached swipe view. Its dragging is
				// disabled until finishAnimation re-enables it.
				panel.resetDrag(false);
			}
			shadowView.post(this);
			startTime = System.currentTimeMillis();
		}

		@Override
		public void run()
		{   long time = System.currentTimeMillis() - startTime;
			// A zero duration finishes on the first frame, with no division.
			if (time >= duration)
				finishAnimation();
			else
			{	int traveled = (int)(time * distance / duration);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(shadowSize, ViewGroup.LayoutParams.MATCH_PARENT);
				// Opening moves the margin from -offset - shadowSize up to -shadowSize. Closing
				// moves it left by distance.
				params.setMargins((opening ? traveled : -traveled) - offset - shadowSize, 0, 0, 0);
				shadowView.setLayoutParams(params);
				shadowView.post(this);
			}
		}
		private NavigationAnimator(boolean open, NavigationSwipeView panel)
		{	this.panel = panel;
			opening = open;
			navigationView = activity.findViewById(R.id.navigation);

			shadowView = activity.findViewById(R.id.shadow);
			shadowSize = activity.getResources().getDimensionPixelSize(R.dimen.shadow_size);

			if (open)
				this.offset = panelWidth;
		}
	}

	/**
	 * Transparent overlay starting at panelWidth, so it covers the content beside the open panel.
	 * A tap closes the panel, and a drag moves the shadow.
	 */
	private class NavigationSwipeView extends View implements GestureDetector.OnGestureListener
	{
		private boolean dragging;
		private int dragOffset;
		private boolean dragEnabled;
		private GestureDetector detector;

		public NavigationSwipeView()
		{	super(activity);
			dragging = false;
			dragOffset = 0;
			dragEnabled = true;
			detector = new GestureDetector(activity, this);
			setBackgroundColor(0); // transparent
			
			// available space
			int width = getScreenWidth();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(panelWidth, 0, 0, 0);
			setLayoutParams(params);
		}
		private void updateShadow()
		{
        	// Only a leftward drag (a positive offset) moves the shadow.
        	if (dragOffset > 0)
        	{
	        	View shadow = activity.findViewById(R.id.shadow);
	        	int shadowSize = activity.getResources().getDimensionPixelSize(R.dimen.shadow_size);
	        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(shadowSize, ViewGroup.LayoutParams.MATCH_PARENT);
	        	params.setMargins(-dragOffset - shadowSize, 0, 0, 0);
	        	shadow.setLayoutParams(params);
        	}
		}
		public void resetDrag(boolean enabled)
		{
			dragEnabled = enabled;
			dragOffset = 0;
		}

// OnGestureListener
		@Override
		public boolean onDown(MotionEvent e)
		{
			if (dragEnabled)
				dragging = true;
			return true;
		}
		@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {return false;}
		@Override public void onLongPress(MotionEvent e) {}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// GestureDetector reports distanceX as the previous x minus the current x, so a
			// leftward drag increases the offset.
			dragOffset += distanceX;
			updateShadow();
			return true;
		}
		@Override public void onShowPress(MotionEvent e) {}
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// dragging is set in onDown only while dragging is enabled, so taps during an opening
			// animation do not close the panel.
			if (dragging)
			{
				dragging = false;
				navigateMenu(false, true, false);
			}
			return true;
		}

// View
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{	// animate state change
			if ((event.getAction() & MotionEvent.ACTION_UP) != 0 && dragging)
			{
				// The panel closes when the drag passes a quarter of its width. For example, with
				// panelWidth 960, a release at 300 closes it and a release at 200 springs it open.
				if (dragOffset > panelWidth >> 2)
				{
					navMode.animateOpen(false, true, false, dragOffset);
				}
				else
				{
					navMode.animateOpen(true, true, false, dragOffset);
				}
			}
			return detector.onTouchEvent(event);
		}
	}

	/**
	 * The panel is always present and toggles between open and closed widths. The navigation
	 * button acts as back and is disabled on a root entry.
	 */
	private class MenuToggleNavigation extends NavigationMode implements View.OnClickListener
	{
		// state animation
		private ImageView menuToggleView;
		private boolean menuOpen;

		private void updateMenu(boolean animate)
		{
			View panel = activity.findViewById(R.id.group_menuContainer);
			int finishWidth = AndroidApp.getDimensionPixelSize(menuOpen ? R.dimen.nav_menu_open_width :
																	R.dimen.nav_menu_closed_width);

			// When the width animation ends, the toggle icon and spacer follow menuOpen and the
			// current entry is told it is shown again.
			MenuAnimator animator = new MenuAnimator(panel, 0);
			animator.setEndAction(new Runnable() // shown/hided animation end runnable
				{	public void run()
					{
						menuToggleView.setImageResource(menuOpen ? R.drawable.ic_close_black : R.drawable.nav_menu_open);
						activity.findViewById(R.id.nav_space).setVisibility(menuOpen ? View.VISIBLE : View.INVISIBLE);
						if (currentView != null)
							currentView.onShow();
					}
				}
			);
			animator.animateTo(finishWidth, animate);
		}

		@Override
		protected Point getPanelSize()
		{
			Point panelSize = super.getPanelSize();
			// Height always loses the open width, and width loses the current one. For example,
			// 1920x1080 with an open width of 300 gives (1620, 780).
			panelSize.y -= AndroidApp.getDimensionPixelSize(R.dimen.nav_menu_open_width);
			panelSize.x -= AndroidApp.getDimensionPixelSize(!menuOpen ? R.dimen.nav_menu_closed_width :
																		R.dimen.nav_menu_open_width);
			return panelSize;
		}

		@Override
		protected void init(MainActivity activity, Bundle savedInstanceState)
		{
			// Saved state wins, then the preference. setup already ran with menuOpen false, so the
			// menu is laid out again here.
			menuOpen = true;
			if (savedInstanceState != null)
				menuOpen = savedInstanceState.getBoolean("view_stacks_menu_open");
			else
				menuOpen = SystemPreferencesFragment.shouldShowMenuAtStart();
			updateMenu(false); // show at restored state
		}

		@Override
		protected void saveState(Bundle savedInstanceState)
		{
			savedInstanceState.putBoolean("view_stacks_menu_open", menuOpen);
		}

		@Override
		protected void updateIcon(int mode)
		{
			// Mode 2 (root) disables the back button; modes 1 and 3 enable it.
			switch (mode)
			{
			case 1: // blank
			case 3: // back
				iconView.setEnabled(true);
				break;
			case 2: // menu
				iconView.setEnabled(false);
				break;
			}
		}

		@Override
		protected void setup()
		{
			menuToggleView = (ImageView)activity.findViewById(R.id.button_menuToggle);
			menuToggleView.setOnClickListener(this);

			iconView = (ImageView)activity.findViewById(R.id.button_navigation);
			iconView.setOnClickListener(this);
			updateMenu(false);
		}

		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.button_menuToggle)
			{
				menuOpen = !menuOpen;
				updateMenu(true);
			}
			else if (v.getId() == R.id.button_navigation)
				navigateBack(true);
		}
	} // MenuToggleNavigation

	public void closeFolder(ChangeEvent event)
	{
		if (currentView instanceof SugarSyncListView)
		{
			SugarSyncListView listView = (SugarSyncListView)currentView;
			// leave the folder when it is the one the event refers to
			if (listView.getCurrentItem() != null && listView.getCurrentItem().getPath().equals(event.getPath()))
				popView();
		}
	}

	@Override
	public void onSyncErrorsChanged()
	{
		if (currentView != null)
		{
			// Refresh is posted to the UI thread. currentView is checked again because it may have
			// changed by then.
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (currentView != null)
						currentView.refreshItems();
				}
			});
		}
	}

	@Override
	public View getSelectionHeader()
	{
		View header = activity.findViewById(R.id.FirstHeader);
		// The header now shows the selection, so the icon is blanked and the subtitle line is made
		// visible for it.
		navMode.updateIcon(1);
		mainText.setVisibility(View.VISIBLE);
		return header;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.button_navigation)
			navigateBack(false);
	}

	@Override
	public boolean onLongClick(View v)
	{
		if(v.getId() != R.id.FirstHeader)
			return false;
		// Long-pressing the first header calls clearAll on the current stack.
		currentStack.clearAll();
		return true;
	}

	@Override
	public boolean isActive()
	{
		return false;
	}

	@Override
	public boolean handleUrl(String url)
	{
		if (currentListener != null)
			return currentListener.handleUrl(url);
		return false;
	}

	public void showEmptyState(boolean show, EmptyState state)
	{
		emptyContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		// state is read only when show is true. The message is set even when null, and its
		// visibility is not changed.
		if (show)
		{
			ImageView imageView = (ImageView)emptyContainer.findViewById(R.id.image_emptyIcon);
			if (state.iconRes == 0)
				imageView.setVisibility(View.GONE);
			else
			{
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(state.iconRes);
			}
			TextView textView = (TextView)emptyContainer.findViewById(R.id.text_emptyTitle);
			if (state.titleText == null)
				textView.setVisibility(View.GONE);
			else
			{
				textView.setVisibility(View.VISIBLE);
				textView.setText(state.titleText);
			}

			textView = (TextView)emptyContainer.findViewById(R.id.text_emptyMessage);
			textView.setText(state.messageText);
		}
	}

	@Override
	public ArrayList<MenuItem2> loadChildren(String value)
	{
		if (currentListener != null)
			return currentListener.loadChildren(value);
		// Without a listener an empty list is returned, never null.
		return new ArrayList<MenuItem2>();
	}

	public ListView createListView(boolean isRoot)
	{
		// The list is not added to the layout. Only root lists let the navigation mode see their
		// touches first.
		MainListView list = new MainListView(activity);
		list.setInterceptTouch(isRoot);
		return list;
	}
}
