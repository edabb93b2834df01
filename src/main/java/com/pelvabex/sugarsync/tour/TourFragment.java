/*
 * Runs a first-use guided tour in a popup window over the activity, one step at a time. The steps
 * come from the "configuration" argument: 1 is a single welcome step, 2 is four navigation steps,
 * and 3 is a custom list from "ids_of_pages", in which only page 4 (protected folders) is
 * recognised. Before anything is shown, advanceIfDone checks each step's isReady. Steps that must
 * scroll or wait for layout return false and resume the scan later from a posted Runnable. Once
 * every step has been checked, the current step is shown. Stepping past either end finishes the
 * tour: the result goes to FragmentCallbackController, completion may be recorded per user, and
 * the fragment removes itself.
 */
package com.pelvabex.sugarsync.tour;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FragmentCallbackController;

import java.text.MessageFormat;
import java.util.ArrayList;

public class TourFragment extends androidx.fragment.app.Fragment {

	/**
	 * Tour configurations; buildSteps switches on the literal values 1, 2 and 3, which match
	 * these.
	 */
	private static int CONFIGURATION_DEFAULT = 1;
	private static int CONFIGURATION_SHORT = 2;
	private static int CONFIGURATION_CUSTOM = 3;
	private static int TOUR_PAGE_NUMBER_PROTECTED_FOLDERS = 4;

	private static String FRAGMENT_TAG = "TourManagerFragment";
	private static String FINISHED_ACTION = "TourManagerFragment_finish";
	/**
	 * The current user id is appended to both setting keys, so completion is tracked per account.
	 */
	private static String SETTING_COMPLETED_DATE = "tour_panel_completed_date";
	private static String SETTING_TOUR_PANEL_PF_SHOWED = "tour_panel_pf_showed";

	private PopupWindow popup;
	private TourOverlay overlay;
	private ArrayList<TourStep> steps;
	/**
	 * Index of the next step whose isReady has not yet passed; the step is shown only once it
	 * reaches steps.size().
	 */
	private int scanIndex;
	private int currentStep;
	private int configuration;
	/**
	 * Subtracted from on-screen y positions in positionPointer.
	 */
	private int statusBarHeight;

	/**
	 * The new configuration is written into the arguments so that buildSteps and a later onCreate
	 * see it. With inverse, the tour starts at the last step: back from ContentStep calls
	 * restart(1, true), which rebuilds [Welcome] and sets currentStep = 0.
	 */
	private void restart(int configuration, boolean inverse) {
		getArguments().putInt("configuration", configuration);
		steps.clear();
		buildSteps();
		currentStep = inverse ? steps.size() - 1 : 0;
		scanIndex = 0;
		advanceIfDone();
	}

	private void finishTour() {
		dismissTour(FINISHED_ACTION);
		removeFragment();
	}

	private void removeFragment() {
		// commitAllowingStateLoss lets the removal go through even if the activity state is
		// already saved.
		FragmentTransaction t = getFragmentManager().beginTransaction();
		t.remove(this);
		t.commitAllowingStateLoss();
	}

	private void buildSteps() {
		// Appends to steps, so callers must clear the list first. An unknown configuration, or a
		// custom list without page 4, gives no steps. It also refreshes the configuration field
		// that dismissTour checks.
		configuration = getArguments().getInt("configuration");
		switch (configuration) {
		case 1:
			steps.add(new WelcomeStep());
			break;
		case 2:
			steps.add(new ContentStep());
			steps.add(new SyncedStep());
			steps.add(new PublicLinksStep());
			steps.add(new ProtectedFoldersStep());
			break;
		case 3:
			ArrayList<Integer> pageIds = getArguments().getIntegerArrayList("ids_of_pages");
			for (Integer pid : pageIds) {
				if (pid == TOUR_PAGE_NUMBER_PROTECTED_FOLDERS) {
					steps.add(new ProtectedFoldersStep());
				}
			}
			break;
		}
	}

	private int getCurrentIndex() {
		return currentStep;
	}

	private int getStepCount() {
		return steps.size();
	}

	/**
	 * From the last step, next ends the tour; previousStep does the same from the first step.
	 */
	private void nextStep() {
		if (currentStep < steps.size() - 1) {
			currentStep++;
			showCurrentStep();
		} else {
			finishTour();
		}
	}

	public void previousStep() {
		if (currentStep > 0) {
			currentStep--;
			showCurrentStep();
		} else {
			finishTour();
		}
	}

	/**
	 * Compares the shorter display side with the required height. For example, on a 1080x720
	 * display with a required height of 800, height becomes 720, which is less than 800, so the
	 * activity is locked to portrait until dismissTour unlocks it.
	 */
	private void lockOrientation() {
		configuration = getArguments().getInt("configuration");
		Display d = AndroidApp.getDisplay();
		int height = d.getHeight();
		if (height > d.getWidth()) {
			height = d.getWidth();
		}
		if (height < AndroidApp.getDimensionPixelSize( R.dimen.tour_required_height)) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private void dismissTour(String action) {
		// Only the default and short tours record completion. A custom tour relies on
		// ProtectedFoldersStep.show to set its own flag.
		if ((configuration == CONFIGURATION_DEFAULT || configuration == CONFIGURATION_SHORT) && FINISHED_ACTION.equals(action)) {
			markCompleted();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		if (FINISHED_ACTION.equals(action)) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		FragmentCallbackController.getOrCreate(getFragmentManager()).dispatchResult(action);
	}

	public static boolean isShown(androidx.fragment.app.FragmentManager fm) {
		return (fm.findFragmentByTag(FRAGMENT_TAG) != null);
	}

	/**
	 * Recursion moves past ready steps one by one. A step that is not ready stops the scan, and
	 * its posted Runnable calls back later. For configuration 2: ContentStep posts and its run
	 * moves scanIndex to 1; SyncedStep is ready (2); PublicLinksStep is ready once its offset is
	 * nonzero (3); ProtectedFoldersStep posts and its run moves scanIndex to 4, which shows the
	 * step. The early return stops callbacks that arrive after the fragment is detached.
	 */
	private void advanceIfDone() {
		if(getActivity() == null) return;
		if (scanIndex < steps.size()) {
			if (steps.get(scanIndex).isReady()) {
				scanIndex++;
				advanceIfDone();
			}
		} else {
			showCurrentStep();
		}
	}

	/**
	 * Also sets the protected-folders flag, so showIfNeeded will not offer the custom tour after
	 * the basic one.
	 */
	private void markCompleted() {
		OfflineDatabase.getInstance().putSetting(SETTING_COMPLETED_DATE + AndroidApp.getUserId(),
				Long.toString(System.currentTimeMillis()));
		OfflineDatabase.getInstance().putSetting(SETTING_TOUR_PANEL_PF_SHOWED + AndroidApp.getUserId(), "true");
	}

	/**
	 * The popup is focusable so that key events, including back, reach the overlay.
	 */
	private void createPopup() {
		popup = new PopupWindow(getActivity());
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setBackgroundDrawable(null);
	}

	/**
	 * The first call creates the overlay and shows the popup at 0,0. Later calls reuse the overlay
	 * and only replace its children with the new step's views.
	 */
	private void showCurrentStep() {
		boolean needShow;
		if (overlay == null) {
			overlay = new TourOverlay(getActivity());
			needShow = true;
			popup.setContentView(overlay);
		} else {
			overlay.removeAllViews();
			needShow = false;
		}
		TourStep step = steps.get(currentStep);
		step.show(overlay);
		if (needShow) {
			popup.showAtLocation(overlay, Gravity.NO_GRAVITY, 0, 0);
		}
	}

	/**
	 * Content view of the popup; it routes the back key to the current step and consumes outside
	 * touches.
	 */
	private class TourOverlay extends FrameLayout {

		public TourOverlay(Context context) {
			super(context);
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi" )
		@Override
		public boolean dispatchKeyEvent(final KeyEvent event) {
			// On SDKs before ECLAIR, back acts on key up and every back event is consumed.
			// Otherwise the anonymous Runnable serves as the tracking target and is run inline. A
			// first key down starts tracking, and onBack runs only for a tracked, uncancelled key
			// up. Repeated key downs are not handled.
			if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
				return super.dispatchKeyEvent(event);
			}
			boolean handled = false;
			int ver = Integer.parseInt(Build.VERSION.SDK);
			if (ver < Build.VERSION_CODES.ECLAIR) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					steps.get(currentStep).onBack();
				}
				return true;
			}
			else {
				// track the back key so that only a completed press goes back
				new Runnable() {

					@Override
					public void run() {
						int act = event.getAction();
						if (act == KeyEvent.ACTION_DOWN || act == KeyEvent.ACTION_UP) {
							KeyEvent.DispatcherState state = getKeyDispatcherState();
							if (state != null) {
								if (act == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
									state.startTracking(event, this);
								} else if (act == KeyEvent.ACTION_UP) {
									state.handleUpEvent(event);
									if (event.isTracking()	&& !event.isCanceled()) {
										steps.get(currentStep).onBack();
									}
								}
							}
						}
					}

				}.run();
				handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
						|| event.getAction() == KeyEvent.ACTION_UP) {
					handled = true;
				}
			}
			return handled;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touches outside the popup arrive as ACTION_OUTSIDE and are consumed here.
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				return true;
			}
			return super.onTouchEvent(event);
		}

	}

	/**
	 * If isReady returns false, the step must itself cause advanceIfDone to run again later, or
	 * the tour never appears.
	 */
	interface TourStep {
		void show(ViewGroup parent);

		void onBack();

		boolean isReady();
	}

	/**
	 * Its run repeats the readiness check without moving scanIndex, so a step stays pending until
	 * its isReady returns true.
	 */
	private abstract class BaseTourStep implements TourStep, View.OnClickListener,
			Runnable {

		@Override
		public void onBack() {
			previousStep();
		}

		/**
		 * Returns the item's on-screen y minus the scroll view's y. For example, 650 - 200 = 450.
		 * A result of 0 is treated as not laid out yet, so a retry is posted.
		 */
		int findTargetY(int id) {
			ScrollView scroll = (ScrollView) getActivity().findViewById(R.id.scrollNavigation);
			int[] scrollPos = new int[2];
			scroll.getLocationOnScreen(scrollPos);
			View nav = getActivity().findViewById(id);
			int[] navPos = new int[2];
			nav.getLocationOnScreen(navPos);
			int result = navPos[1] - scrollPos[1];
			if (result == 0) {
				scroll.post(this);
			}
			return result;
		}

		/**
		 * Sizes the step to the full display, makes a tap on its content go to the next step, and
		 * fills in the position label.
		 */
		ViewGroup inflateStep(ViewGroup parent, int layout) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup result = (ViewGroup) inflater.inflate(layout, null);
			Display d = AndroidApp.getDisplay();
			result.setLayoutParams(new ViewGroup.LayoutParams(d.getWidth(), d
					.getHeight()));
			result.findViewById(R.id.content).setOnClickListener(this);
			setPositionText((TextView) result.findViewById(R.id.text_position));
			parent.addView(result);
			return result;
		}

		/**
		 * Places the pointer over the anchor's on-screen position at the anchor's width. Its
		 * height comes from the pointer's own layout params if it has any, otherwise from the
		 * anchor. inNavigation picks RelativeLayout params, otherwise LinearLayout params. If the
		 * anchor is not found, the pointer is left unchanged.
		 */
		void positionPointer(View pointer, int anchor, boolean inNavigation) {
			View navContent = getActivity().findViewById(anchor);
			if (navContent != null) {
				int[] navPos = new int[2];
				navContent.getLocationOnScreen(navPos);
				int height = navContent.getHeight();
				ViewGroup.LayoutParams lp = pointer.getLayoutParams();
				if (lp != null) {
					height = lp.height;
				}
				if (inNavigation) {
					RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(
							navContent.getWidth(), height);
					plp.setMargins(navPos[0], navPos[1] - statusBarHeight, 0, 0);
					pointer.setLayoutParams(plp);
				} else {
					LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
							navContent.getWidth(), height);
					plp.setMargins(navPos[0], navPos[1] - statusBarHeight, 0, 0);
					pointer.setLayoutParams(plp);
				}
			}
		}

		void setPositionText(TextView tv) {
			// For the second of four steps the template receives 2 and 4; tours with one step hide
			// the label.
			if (getStepCount() > 1) {
				String template = getString(R.string.FTUE_tour_position_template);
				tv.setText(MessageFormat.format(template, getCurrentIndex() + 1, getStepCount()));
			} else {
				tv.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.content) {
				nextStep();
			}
		}

		@Override
		public void run() {
			advanceIfDone();
		}

		@Override
		public boolean isReady() {
			return true;
		}

	}

	/**
	 * Back or cancel ends the tour; a tap on the content switches to the short four-step
	 * configuration.
	 */
	private class WelcomeStep implements TourStep, View.OnClickListener {

		@Override
		public void show(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup result = (ViewGroup) inflater.inflate(R.layout.ftue_tour_1, null);
			Display d = AndroidApp.getDisplay();
			result.setLayoutParams(new ViewGroup.LayoutParams(d.getWidth(), d
					.getHeight()));	

			View next = result.findViewById(R.id.content);
			next.setOnClickListener(this);

			View cancel = result.findViewById(R.id.btn_cancel);
			cancel.setOnClickListener(this);

			parent.addView(result);
		}

		@Override
		public void onBack() {
			finishTour();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_cancel:
				finishTour();
				break;
			case R.id.content:
				restart(2, false);
				break;
			}
		}

		@Override
		public boolean isReady() {
			return true;
		}

	}

	private class ContentStep extends BaseTourStep implements Runnable {

		@Override
		public boolean isReady() {
			// Scrolls to the top and defers the scan; run then advances scanIndex once the scroll
			// has been processed.
			ScrollView scroll = (ScrollView) getActivity().findViewById(
					R.id.scrollNavigation);
			scroll.scrollTo(0, 0);
			scroll.post(this);
			return false;
		}

		@Override
		public void onBack() {
			restart(1, true);
		}

		@Override
		public void show(ViewGroup parent) {
			ScrollView scroll = (ScrollView) getActivity().findViewById(
					R.id.scrollNavigation);
			scroll.scrollTo(0, 0);
			View holder = inflateStep(parent, R.layout.ftue_tour_2);
			View pointer = holder.findViewById(R.id.pointed);
			positionPointer(pointer, R.id.nav_content, false);
		}

		@Override
		public void run() {
			scanIndex++;
			advanceIfDone();
		}

	}

	private class SyncedStep extends BaseTourStep {

		@Override
		public void show(ViewGroup parent) {
			View holder = inflateStep(parent, R.layout.ftue_tour_3);
			View pointer = holder.findViewById(R.id.pointed);
			positionPointer(pointer, R.id.nav_synced, false);
		}

	}

	private class PublicLinksStep extends BaseTourStep {

		/**
		 * Set by isReady and used by show, so isReady must pass before show runs.
		 */
		private int targetY;

		@Override
		public boolean isReady() {
			targetY = findTargetY(R.id.nav_public_links);
			return (targetY != 0);
		}

		@Override
		public void show(ViewGroup parent) {
			ScrollView scroll = (ScrollView) getActivity().findViewById(R.id.scrollNavigation);
			scroll.scrollTo(0, targetY);
			View holder = inflateStep(parent, R.layout.ftue_tour_4);
			View pointer = holder.findViewById( R.id.pointed);
			positionPointer(pointer, R.id.nav_public_links, false);
		}

	}

	private class ProtectedFoldersStep extends BaseTourStep {

		int scrollY;

		@Override
		public boolean isReady() {
			ScrollView scroll = (ScrollView) getActivity().findViewById(R.id.scrollNavigation);
			scroll.scrollTo(0, 0);
			scroll.post(this);
			return false;
		}

		@Override
		public void show(ViewGroup parent) {

			// Written as soon as the step is displayed, so a custom tour that only holds this page
			// is not offered again.
			OfflineDatabase.getInstance().putSetting(
					SETTING_TOUR_PANEL_PF_SHOWED + AndroidApp.getUserId(), "true");

			ScrollView scroll = (ScrollView) getActivity().findViewById(R.id.scrollNavigation);
			scroll.scrollTo(0, scrollY);
			View holder = inflateStep(parent, R.layout.ftue_tour_5);
			View pointer = holder.findViewById(R.id.pointed);
			positionPointer(pointer, R.id.nav_protected_folders, true);
		}

		@Override
		public void run() {
			scanIndex++;
			advanceIfDone();
		}
	}

	/**
	 * A throwaway view added to the activity. Attaching it to the window starts the readiness
	 * scan, and the view then removes itself.
	 */
	private class StatusBarSpacer extends View {
		public StatusBarSpacer() {
			super(getActivity());
		}

		private void detach() {
			ViewParent parent = this.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(StatusBarSpacer.this);
			}
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			scanIndex = 0;
			advanceIfDone();
			detach();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		lockOrientation();
		createPopup();
		addSpacer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Steps are rebuilt from the arguments, which restart keeps current, and the saved page is
		// restored.
		steps = new ArrayList<TourStep>();
		statusBarHeight = getStatusBarHeight();
		buildSteps();
		if (savedInstanceState != null) {
			currentStep = savedInstanceState.getInt("current_page", 0);
		} else {
			currentStep = 0;
		}
	}

	@Override
	public void onDestroy() {
		// Dismisses the popup, which is created in onActivityCreated.
		popup.dismiss();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current_page", currentStep);
	}

	public int getStatusBarHeight() {
		// Returns 0 before LOLLIPOP. On later versions it uses the system status_bar_height
		// dimension, or 24 dp if that is missing; for example, 72 px at density 3.
		int result = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int defaultHeight = (int) (24 * getResources().getDisplayMetrics().density);
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			} else {
				result = defaultHeight;
			}
		}
		return result;
	}

	private void addSpacer() {
		getActivity().addContentView(new StatusBarSpacer(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private static void showFullTour(androidx.fragment.app.FragmentManager fm, ArrayList<Integer> ids) {
		androidx.fragment.app.Fragment tourFragment = new TourFragment();
		Bundle args = new Bundle();
		args.putInt("configuration", 3);
		args.putIntegerArrayList("ids_of_pages", ids);
		tourFragment.setArguments(args);
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(tourFragment, FRAGMENT_TAG);
		ft.commitAllowingStateLoss();
	}

	public static boolean showIfNeeded(androidx.fragment.app.FragmentManager fm) {
		// Returns true if a tour is already shown or one is started now. If no completion date is
		// stored, the basic tour starts; if a date is stored but the protected-folders flag is
		// missing, the custom tour starts with page 4; otherwise it returns false.
		boolean result = false;
		if (isShown(fm)) {
			result = true;
		} else {
			String settingCompletedKey = SETTING_COMPLETED_DATE
					+ AndroidApp.getUserId();
			String completed = OfflineDatabase.getInstance().getSetting(
					settingCompletedKey);
			if (completed == null) {
				showBasicTour(fm);
				result = true;
			} else {
				ArrayList<Integer> ids = new ArrayList<Integer>();

				String settingsTour = SETTING_TOUR_PANEL_PF_SHOWED + AndroidApp.getUserId();
				String needShow = OfflineDatabase.getInstance().getSetting(settingsTour);
				if (needShow == null) {
					ids.add(TOUR_PAGE_NUMBER_PROTECTED_FOLDERS);
				}
				if (ids.size() > 0) {
					showFullTour(fm, ids);
					result = true;
				}
			}
		}
		return result;
	}

	private static void showBasicTour(androidx.fragment.app.FragmentManager fm) {
		androidx.fragment.app.Fragment tourFragment = new TourFragment();
		Bundle args = new Bundle();
		args.putInt("configuration", CONFIGURATION_DEFAULT);
		tourFragment.setArguments(args);
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(tourFragment, FRAGMENT_TAG);
		ft.commitAllowingStateLoss();
	}

}
