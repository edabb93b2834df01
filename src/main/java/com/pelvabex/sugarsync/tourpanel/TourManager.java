/*
 * Shows a guided tour as a popup over the activity, using either a one-page welcome set or a
 * three-page brief set chosen by an int argument. startFirstTourIfNeeded adds this headless
 * fragment only when no completion value is stored for the current user. After the activity
 * exists, a temporary TrackView is attached so that each page's prepareConfiguration runs. A page
 * may defer by posting to the navigation scroll view, and once all pages report ready the current
 * page is drawn into a shared container. Taps and back keys move curPage. Closing stores the
 * finish time, unlocks orientation, dispatches FINISH_ACTION through FragmentCallbackController
 * and removes the fragment.
 */
package com.pelvabex.sugarsync.tourpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FragmentCallbackController;

import java.text.MessageFormat;
import java.util.ArrayList;

public class TourManager extends Fragment {
	/**
	 * Stored under CONFIGURATION_ARG. fillConfiguration, handleOrientation and invokeAction switch
	 * on these, and any other value yields no pages.
	 */
	static final int WELCOME_CONFIGURATION = 1;
	static final int BRIEF_CONFIGURATION = 2;
	
	public static final String FINISH_ACTION = "TourManagerFragment_finish";
	
	private static final String NAME = "TourManagerFragment";
	private static final String CUR_PAGE_PAM = "current_page";
	private static final String CONFIGURATION_ARG = "configuration";
	private static final String TOUR_PANEL_COMPLETED_DATE_KEY = "tour_panel_completed_date";
	
	
	private ArrayList<Page> pages;
	
	/**
	 * curPage indexes pages. curPrepareIndex is how far the ready-check chain in
	 * prepareConfiguration has got.
	 */
	private int curPage, configuration, curPrepareIndex;
	private PopupWindow mPopup;
	private TourPanelContainer container;
	
	/**
	 * Returns true when a tour is already running or has just been added, and false only when a
	 * completion value exists. The key carries the user id, so each user gets the welcome tour
	 * once.
	 */
	public static boolean startFirstTourIfNeeded(FragmentManager manager) {
		boolean result = true;
		if (!isRunning(manager)) {
			String val = DBManager.getInstance()
					.getSetting(TOUR_PANEL_COMPLETED_DATE_KEY + AndroidApp.getUserId());
			if (val == null) {
				startConfiguration(manager, WELCOME_CONFIGURATION);
			} else {
				result = false;
			}
		}
		return result;
	}
	
	public static boolean isRunning(FragmentManager manager) {
		return manager.findFragmentByTag(NAME) != null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pages = new ArrayList<Page>();
		fillConfiguration();
		if (savedInstanceState != null) {
			curPage = savedInstanceState.getInt(CUR_PAGE_PAM, 0);
		} else {
			curPage = 0;
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CUR_PAGE_PAM, curPage);
	}
	
	/**
	 * setUpPopupWindow must run before any showCurrentPage call, which uses mPopup. Drawing waits
	 * for TrackView to attach.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handleOrientation();
		setUpPopupWindow();
		showCurrentPagePostponed();
	}
	
	public void onDestroy() {
		mPopup.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Takes the shorter display side. For example, on a 1280x720 display h is 720, and if that is
	 * under tour_required_height the activity is locked to portrait until invokeAction unlocks it.
	 */
	private void handleOrientation() {
		Bundle args = getArguments();
		configuration = args.getInt(CONFIGURATION_ARG);
		switch (configuration) {
		case WELCOME_CONFIGURATION:
		case BRIEF_CONFIGURATION:
			Display d = AndroidApp.getDisplay();
			int h = d.getHeight();
			if (h > d.getWidth()) {
				h = d.getWidth();
			}
			if (h < AndroidApp.getDimensionPixelSize(R.dimen.tour_required_height)) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		}
	}
	
	/**
	 * Being focusable lets the popup receive key events, which TourPanelContainer turns into back
	 * navigation.
	 */
	private void setUpPopupWindow() {
		mPopup = new PopupWindow(getActivity());
		mPopup.setTouchable(true);
		mPopup.setFocusable(true);
		mPopup.setOutsideTouchable(true);
		mPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setBackgroundDrawable(null);
	}
	
	private static void startConfiguration(FragmentManager fManager, int configuration) {
		TourManager manager = new TourManager();
		Bundle args = new Bundle();
		args.putInt(CONFIGURATION_ARG, configuration);
		manager.setArguments(args);
		
		// commitAllowingStateLoss lets the tour start even after the activity has saved its state.
		fManager.beginTransaction().add(manager, NAME).commitAllowingStateLoss();
	}
	
	private void fillConfiguration() {
		Bundle args = getArguments();
		configuration = args.getInt(CONFIGURATION_ARG);
		switch (configuration) {
		case WELCOME_CONFIGURATION:
			pages.add(new FirstWelcomePage());
			break;
		case BRIEF_CONFIGURATION:
			pages.add(new FirstBriefPage());
			pages.add(new SecondBriefPage());
			pages.add(new ThirdBriefPage());
			break;
		}
	}
	
	/**
	 * On the first page, going back ends the whole tour rather than stopping.
	 */
	public void goToPreviousPage() {
		if (curPage > 0) {
			--curPage;
			showCurrentPage();
		} else {
			close();
		}
	}
	
	private void goToNextPage() {
		if (curPage < pages.size()-1) {
			++curPage;
			showCurrentPage();
		} else {
			close();
		}
	}
	
	private void close() {
		invokeAction(FINISH_ACTION);
		closeSelf();
	}
	
	/**
	 * With last true the new set opens on its final page. For the one-page welcome set that is
	 * index 0. The prepare index is reset so every new page is checked again before drawing.
	 */
	private void changeConfiguration(int newConfiguration, boolean last) {
		getArguments().putInt(CONFIGURATION_ARG, newConfiguration);
		pages.clear();
		fillConfiguration();
		curPage = last ? (pages.size()-1) : 0;
		curPrepareIndex = 0;
		prepareConfiguration();
	}
	
	private int getCurrentPage() {
		return curPage;
	}
	
	private int getPageCount() {
		return pages.size();
	}
	
	/**
	 * Recursive walk: each page returning true advances the index. A page returning false halts
	 * the walk and must re-enter later via a posted Runnable. Once the index reaches the page
	 * count, the current page is shown.
	 */
	private void prepareConfiguration() {
		if (curPrepareIndex < pages.size()) {
			if (pages.get(curPrepareIndex).prepareConfiguration()) {
				curPrepareIndex++;
				prepareConfiguration();
			}
		} else {
			showCurrentPage();
		}
	}

	/**
	 * For both known sets, finishing records completion and releases any portrait lock. The action
	 * is dispatched to the callback controller in every case.
	 */
	private void invokeAction(String action) {
		switch (configuration) {
		case WELCOME_CONFIGURATION:
		case BRIEF_CONFIGURATION:
			if (FINISH_ACTION.equals(action)) {
				saveFinishOfWelcomeTour();
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			break;
		}
		FragmentCallbackController controller = FragmentCallbackController.getOrCreate(getFragmentManager());
		controller.dispatchResult(action);
	}

	private void saveFinishOfWelcomeTour() {
		DBManager.getInstance().setSetting(TOUR_PANEL_COMPLETED_DATE_KEY + AndroidApp.getUserId(),
				Long.toString(System.currentTimeMillis()));
	}
	
	private void closeSelf() {
		getFragmentManager().beginTransaction().remove(TourManager.this).commitAllowingStateLoss();
	}

	/**
	 * The first call creates the container and shows the popup at the screen origin. Later calls
	 * only swap its contents while the popup stays open.
	 */
	private void showCurrentPage() {
		boolean first = true;
		if (container == null) {
			container = new TourPanelContainer(getActivity());
			mPopup.setContentView(container);
		} else {
			container.removeAllViews();
			first = false;
		}
		pages.get(curPage).prepareView(container);
		if (first) {
			mPopup.showAtLocation(container, 0, 0, 0);
		}
	}
	
	/**
	 * Adding this zero-content view defers preparation until it is attached to the window.
	 */
	private void showCurrentPagePostponed() {
		getActivity().addContentView(new TrackView(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	@SuppressLint("NewApi")
	private class TourPanelContainer extends FrameLayout {

		public TourPanelContainer(Context context) {
			super(context);
		}
		
		@Override
		public boolean dispatchKeyEvent(final KeyEvent event) {
			boolean v = false;
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// The Runnable runs immediately. It serves as the tracking target passed to
				// startTracking. Below SDK 5, any back ACTION_UP triggers onBackKey.
				if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
					Runnable worker = new Runnable() {
						@Override
						public void run() {
							int action = event.getAction();
							if (action == KeyEvent.ACTION_DOWN ||
									action == KeyEvent.ACTION_UP) {
								KeyEvent.DispatcherState state = getKeyDispatcherState();
								if (state != null) {
									if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
										state.startTracking(event, this);
									} else if (action == KeyEvent.ACTION_UP) {
										state.handleUpEvent(event);
										if (event.isTracking() && !event.isCanceled()) {
											pages.get(curPage).onBackKey();
										}
									}
								}
							}
						}
					};
					worker.run();
					v = (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) ||
							(event.getAction() == KeyEvent.ACTION_UP);
				} else {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						pages.get(curPage).onBackKey();
					}
					v = true;
				}
			} else {
				v = super.dispatchKeyEvent(event);
			}
			return v;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Outside touches are consumed so they do nothing to the tour.
			return event.getAction() == MotionEvent.ACTION_OUTSIDE ? true : super.onTouchEvent(event);
		}
	}
	
	private class ThirdBriefPage extends GeneralPage {
		
		/**
		 * Offset of the public-links entry inside the scroll view. It is found during preparation
		 * and applied when the page is shown.
		 */
		private int yPos;
		
		@Override
		public void prepareView(ViewGroup container) {
			ScrollView sV = (ScrollView)getActivity().findViewById(R.id.scrollNavigation);
			sV.scrollTo(0, yPos);
			View decorator = configureDecorator(container, R.layout.ftue_tour_4);
			configurePointed(decorator.findViewById(R.id.pointed), R.id.nav_public_links);
		}

		@Override
		public boolean prepareConfiguration() {
			yPos = computeScroll(R.id.nav_public_links);			
			// Zero means layout is not ready. computeScroll has already posted a retry, and false
			// halts the chain until it runs.
			return yPos != 0;
		}
	}
	
	private class SecondBriefPage extends GeneralPage {
		
		@Override
		public void prepareView(ViewGroup container) {
			configurePointed(configureDecorator(container, R.layout.ftue_tour_3).findViewById(R.id.pointed),
					R.id.nav_synced);
		}
	}
	
	private class FirstBriefPage extends GeneralPage implements Runnable {
		
		public void prepareView(ViewGroup container) {
			ScrollView sV = (ScrollView)getActivity().findViewById(R.id.scrollNavigation);
			sV.scrollTo(0, 0);
			configurePointed(configureDecorator(container, R.layout.ftue_tour_2).findViewById(R.id.pointed),
					R.id.nav_content);
		}
		
		/**
		 * Backing out of the brief set returns to the welcome set, opened on its last page.
		 */
		public void onBackKey() {
			changeConfiguration(WELCOME_CONFIGURATION, true);
		}

		@Override
		public boolean prepareConfiguration() {
			ScrollView sV = (ScrollView)getActivity().findViewById(R.id.scrollNavigation);
			sV.scrollTo(0, 0);
			sV.post(this);
			return false;
		}

		@Override
		public void run() {
			curPrepareIndex++;
			TourManager.this.prepareConfiguration();
		}
	}
	
	/**
	 * Gives shared page behaviour. The default prepareConfiguration reports ready at once, and the
	 * default back key goes one page back.
	 */
	private abstract class GeneralPage implements Page, View.OnClickListener, Runnable {
		public void onBackKey() {
			goToPreviousPage();
		}
		
		/**
		 * Only taps on the content view advance the tour.
		 */
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.content:
				goToNextPage();
				break;
			}
		}
		
		protected void configurePosition(TextView tv) {
			String template = getString(R.string.FTUE_tour_position_template);
			// Uses 1-based numbering. On the second of three brief pages the template receives 2
			// and 3.
			tv.setText(MessageFormat.format(template, getCurrentPage()+1, getPageCount()));
		}
		
		/**
		 * Overlays the popup's pointer view on an activity view by using its screen position as
		 * margins and copying its width. The height comes from the pointer's own layout params
		 * when present, else from the activity view. Nothing happens if the view is missing.
		 */
		protected void configurePointed(View viewInPopup, int activityView) {
			View vActivity = getActivity().findViewById(activityView);
			if (vActivity != null) {
				int[] location = new int[2];
				vActivity.getLocationOnScreen(location);
				int height = vActivity.getHeight();
				ViewGroup.LayoutParams p = viewInPopup.getLayoutParams();
				if (p != null) {
					height = p.height;
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(vActivity.getWidth(), height);
				params.setMargins(location[0], location[1], 0, 0);
				viewInPopup.setLayoutParams(params);
			}
		}
		
		protected ViewGroup configureDecorator(ViewGroup container, int decoratorId) {
			LayoutInflater inflater = (LayoutInflater)container.getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated without a parent and then sized to the full display, so it
			// covers the screen inside the container.
			ViewGroup decorator = (ViewGroup)inflater.inflate(decoratorId, null);
			Display d = AndroidApp.getDisplay();
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(d.getWidth(), d.getHeight());
			decorator.setLayoutParams(params);
			decorator.findViewById(R.id.content).setOnClickListener(this);
			configurePosition((TextView)decorator.findViewById(R.id.text_position));
			container.addView(decorator);
			return decorator;
		}
		
		/**
		 * Gives the target's vertical offset from the scroll view's top in the window. For
		 * example, a scroll view at y 100 and a target at y 460 gives 360. A zero offset posts
		 * run, which re-enters prepareConfiguration without advancing, so the same page is
		 * retried.
		 */
		protected int computeScroll(int viewResId) {
			ScrollView sV = (ScrollView)getActivity().findViewById(R.id.scrollNavigation);
			int[] location = new int[2];
			sV.getLocationInWindow(location);
			View v = getActivity().findViewById(viewResId);
			int[] location2 = new int[2];
			v.getLocationInWindow(location2);
			int y = location2[1] - location[1];
			// Layout not ready yet; retry once the scroll view has been laid out
			if (y == 0) {
				sV.post(this);
			}
			return y;
		}

		public void run() {
			TourManager.this.prepareConfiguration();
		}

		public boolean prepareConfiguration() {
			return true;
		}
	}
	
	/**
	 * A tap on content switches to the brief set from its first page. Cancel or back ends the
	 * tour.
	 */
	private class FirstWelcomePage implements Page, View.OnClickListener {
		
		public void prepareView(ViewGroup container) {
			LayoutInflater inflater = (LayoutInflater)container.getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup decorator = (ViewGroup)inflater.inflate(R.layout.ftue_tour_1, null);
			Display d = AndroidApp.getDisplay();
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(d.getWidth(), d.getHeight());
			decorator.setLayoutParams(params);
			decorator.findViewById(R.id.content).setOnClickListener(this);
			decorator.findViewById(R.id.btn_cancel).setOnClickListener(this);
			container.addView(decorator);
		}
		
		public void onBackKey() {
			close();
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.content:
				changeConfiguration(BRIEF_CONFIGURATION, false);
				break;
			case R.id.btn_cancel:
				close();
				break;
			}
		}

		@Override
		public boolean prepareConfiguration() {
			return true;
		}
	}
	
	/**
	 * Exists only to signal attachment. It removes itself right after starting preparation.
	 */
	private class TrackView extends View {

		public TrackView() {
			super(getActivity());
		}
		
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// Resetting here makes each attach re-check every page from the start.
			curPrepareIndex = 0;
			prepareConfiguration();
			autoRemove();
		}
		
		private void autoRemove() {
			ViewParent parent = getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup)parent).removeView(this);
			}
		}
	}
	
	/**
	 * prepareConfiguration returns true when the page is ready. False means the page itself
	 * arranges a later call to the fragment's prepareConfiguration.
	 */
	interface Page {
		void prepareView(ViewGroup container);
		void onBackKey();
		boolean prepareConfiguration();
	}
}
