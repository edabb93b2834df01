/*
 * Plays the phone's system for the app under Robolectric. A Phone keeps its own back stack of
 * activity controllers and a map of created service controllers. Every user action (tap, type,
 * swipe, back, sharing, camera) ends in settle(), which idles the main looper and keeps draining
 * the activities and services the app asked to start, plus the activities that finished, until
 * twenty quiet rounds pass. Views are found by id name, text or hint across roots() (the top
 * activity's window, shown dialogs and popups), which reachable() trims to what a finger can
 * touch. The constructor must run before launch(): it installs the nested apps, service binders,
 * providers and the media-store observer that starts jobs.
 */
package com.pelvabex.sugarsync.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.pelvabex.util.AppData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.media.MediaStoreStandIn;

/**
 * Test tooling, not part of the app: under Robolectric it plays the phone's system for the app.
 * It starts the launcher activity of the manifest, runs the activities and services the app
 * starts (with their results and bindings), and reads and drives what the screen shows.
 */
public class Phone
{
	/**
	 * One entry of the phone's back stack: the controller that drives the activity, the intent as
	 * sent, the request code (-1 when no result is wanted), and whether the phone has stopped it.
	 */
	private static class Screen
	{
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
		/**
		 * Set by start() when a new screen covers this one and by home(); start() and
		 * endActivities() check it so pause, stop and restart are only called in the matching
		 * state.
		 */
		boolean stopped;
	}

	/**
	 * settle() returns only after this many rounds in a row in which nothing started or ended;
	 * each quiet round sleeps 50 ms and advances the looper 50 ms, so an idle settle takes about
	 * one second.
	 */
	private static final int QUIET_ROUNDS = 20;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Bottom first; top() is the last entry. Only activities of the app or the nested classes
	 * below ever get an entry here.
	 */
	private final ArrayList<Screen> stack = new ArrayList<Screen>();
	/**
	 * Keyed by class name so every start, bind and job for one service class reaches the same
	 * instance, created once and not destroyed here.
	 */
	private final HashMap<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Start id handed to onStartCommand; it is pre-incremented, so the first start gets 1.
	 */
	private int startId;
	/**
	 * How many of the application's shown toasts news() has already reported; the list only grows,
	 * so this index walks forward.
	 */
	private int toastsShown;
	/**
	 * The clipboard text news() saw last, null when the clipboard was empty; the same text is not
	 * reported twice in a row.
	 */
	private String clipboardShown;
	/**
	 * The length news() last reported for each file the documents app made; a file is reported
	 * when first seen and whenever its length changes.
	 */
	private final HashMap<File, Long> documentSizes = new HashMap<File, Long>();

	/**
	 * The order of the setup steps below matters little, but all of it must be done before the app
	 * starts, since bindings, filters and providers are looked up when the app runs.
	 */
	public Phone()
	{
		// a phone's shared storage is there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a built app initializes Firebase from its google-services values, which are not in the
		// tree: stand-in options
		if (FirebaseApp.getApps(app).isEmpty())
			FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
				.setApplicationId("1:1:android:1").setProjectId("test").setApiKey("test").build());
		// Each manifest service whose class lies in the app's package gets a proxy binder from
		// bindTo, so the app's bindService calls connect before any service has been created.
		try
		{
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
			if (info.services != null)
				for (ServiceInfo service : info.services)
					if (service.name.startsWith(app.getPackageName()))
						bindTo(Class.forName(service.name, false, app.getClassLoader()).asSubclass(Service.class));
		}
		catch (PackageManager.NameNotFoundException | ClassNotFoundException e)
		{
			// A missing package or a manifest service class not on the classpath leaves the phone
			// unusable, so construction fails at once.
			throw new IllegalStateException(e);
		}
		// the phone's other apps: a viewer / share target, a camera, a documents app and a mail app
		install(OtherApp.class, "Other app", filter(Intent.ACTION_VIEW, "*/*"), filter(Intent.ACTION_SEND, "*/*"),
			filter(Intent.ACTION_SEND_MULTIPLE, "*/*"), filter(Intent.ACTION_VIEW, null, "http", "https"));
		// This filter has no data type, so only a capture intent without a type resolves to the
		// camera.
		install(Camera.class, "Camera", filter(MediaStore.ACTION_IMAGE_CAPTURE, null));
		// An intent matches only when all its categories are in the filter, so CREATE_DOCUMENT
		// with CATEGORY_OPENABLE needs it here besides DEFAULT.
		IntentFilter create = filter(Intent.ACTION_CREATE_DOCUMENT, "*/*");
		create.addCategory(Intent.CATEGORY_OPENABLE);
		install(Documents.class, "Documents", create);
		install(Mail.class, "Mail", filter(Intent.ACTION_SENDTO, null, "mailto"), filter(Intent.ACTION_SEND, "*/*"),
			filter(Intent.ACTION_SEND_MULTIPLE, "*/*"));
		// Called again here so the features are also present when a test builds the Phone without
		// calling hardware() first.
		hardware();
		// the host's media player has no codecs: every source plays for a minute
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Any contacts query gets an empty cursor with the asked columns, so contact lookups find
		// nothing.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// the phone's media store: Robolectric's own throws where a phone's deletes nothing
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// Watches the whole media-store tree (descendants included) on the main looper, so
		// onChange runs when settle() idles it; each change, such as toMediaStore's insert, goes
		// to startJobs.
		app.getContentResolver().registerContentObserver(MediaStore.AUTHORITY_URI, true, new ContentObserver(new Handler(Looper.getMainLooper()))
		{
			@Override
			public void onChange(boolean self, Uri uri)
			{
				startJobs(uri);
			}
		});
	}

	/**
	 * The phone has a camera. The app reads this once as it starts: a run calls this before.
	 */
	public static void hardware()
	{
		// Both CAMERA and CAMERA_ANY are set, so a check for either kind of camera feature finds
		// one.
		PackageManager pm = ((Context) ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext()).getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
	}

	/**
	 * CATEGORY_DEFAULT is added because startActivity and MATCH_DEFAULT_ONLY queries only match
	 * filters that have it; a null type leaves the filter typeless and schemes limit it to uris of
	 * those schemes, e.g. VIEW with "http" and "https" takes a web link but not a typed file.
	 */
	private static IntentFilter filter(String action, String type, String... schemes)
	{
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String scheme : schemes)
			filter.addDataScheme(scheme);
		try
		{
			if (type != null)
				filter.addDataType(type);
		}
		catch (IntentFilter.MalformedMimeTypeException e)
		{
			// Only a malformed MIME literal in one of this file's own calls ends up here.
			throw new IllegalArgumentException(e);
		}
		return filter;
	}

	/**
	 * Installs one of the stand-in apps below as an app of its own that takes these intents.
	 */
	private void install(Class<? extends Activity> cls, String label, IntentFilter... filters)
	{
		PackageInfo pkg = new PackageInfo();
		// The package comes from the simple class name, e.g. Camera becomes org.example.camera; it
		// differs from the app's package, which is how start()'s chooser and share() tell these
		// apps from the app's own activities.
		pkg.packageName = "org.example." + cls.getSimpleName().toLowerCase();
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg.packageName;
		activity.name = cls.getName();
		activity.nonLocalizedLabel = label;
		// Exported so the app, another package, may start it.
		activity.exported = true;
		// The package is installed first, then its activity and the filters keyed by that
		// component; ourClass later accepts the component only because its class name starts with
		// Phone$.
		shadowOf(app.getPackageManager()).installPackage(pkg);
		shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
		for (IntentFilter filter : filters)
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg.packageName, activity.name), filter);
	}

	/**
	 * Stores the stand-in server's address ("host:port") in the app's settings.
	 */
	public static void useServer(String address)
	{
		AppData settings = AppData.getInstance();
		settings.setProperty("session.url", address);
		settings.setProperty("server.web", address);
		settings.setProperty("server.public", address);
		settings.setProperty("server.api", "https://" + address);
		settings.setProperty("server.services", "https://" + address);
		settings.setProperty("server.provisioning", "https://" + address + "/provisioning");
		settings.save();
	}

	/**
	 * A new user's phone at the login screen: the app started from its launcher with the server
	 * in its settings, the intro's login button tapped.
	 */
	public static Phone atLogin(String serverAddress)
	{
		// Settings are written before the Phone is built and the app launched, so they are in
		// place when the launcher activity starts.
		useServer(serverAddress);
		Phone phone = new Phone();
		phone.launch();
		// Waits up to 30 seconds of wall clock; on a timeout the exception lists the texts on
		// screen, showing where the app stopped.
		if (!phone.waitFor(phone.app.getString(com.pelvabex.sugarsync.R.string.intro_login), 30))
			throw new IllegalStateException("no intro screen: " + phone.texts());
		// Found by id name; tap settles afterwards, so the login screen has started when atLogin
		// returns.
		phone.tap("loginBtn");
		return phone;
	}

	/**
	 * The user's phone on the main screen: logged in from the login screen.
	 */
	public static Phone loggedIn(String serverAddress, String user, String password)
	{
		// The main screen is recognised only by the Nav_content string appearing within 30
		// seconds.
		Phone phone = atLogin(serverAddress);
		phone.logIn(user, password);
		if (!phone.waitFor(phone.app.getString(com.pelvabex.sugarsync.R.string.Nav_content), 30))
			throw new AssertionError("not on the main screen: " + phone.texts());
		return phone;
	}

	/**
	 * Types the user name and password into the login screen and taps its login button.
	 */
	public void logIn(String user, String password)
	{
		// Fields are matched by id name or hint, and each type() settles before the next step.
		type("EmailField", user);
		type("PasswordField", password);
		tap("LoginButton");
	}

	/**
	 * Starts the activity the manifest names for the launcher, as tapping the app's icon does.
	 */
	public void launch()
	{
		// getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity; request code
		// -1 means no result is delivered when it finishes.
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		settle();
	}

	public Activity top()
	{
		// Null on an empty stack; roots() and back() check for that, while menu() and allow() use
		// the activity directly.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/**
	 * The texts the screen shows: the top activity, then the dialogs over it.
	 */
	public List<String> texts()
	{
		// Texts as drawn (hints for empty fields, dots for passwords), window by window in roots()
		// order and depth first inside each; hidden views and everything under them are skipped.
		ArrayList<String> texts = new ArrayList<String>();
		for (View root : roots())
			collect(root, texts, true);
		return texts;
	}

	/**
	 * Whether the screen shows this text (as written, or as drawn).
	 */
	public boolean shows(String text)
	{
		// Raw getText values are tried first, then the drawn forms, so text typed into a password
		// field is found though texts() shows it as dots.
		ArrayList<String> written = new ArrayList<String>();
		for (View root : roots())
			collect(root, written, false);
		return written.contains(text) || texts().contains(text);
	}

	/**
	 * Taps the view with this id name or this text, the topmost first.
	 */
	public void tap(String what)
	{
		// reach() may scroll lists to find the view; click() then picks between a listener, a list
		// item click and a plain touch.
		click(reach(what, "nothing to tap: "));
		settle();
	}

	/**
	 * The view with this id name or text; a list shows the row with that text first. "ROWTEXT/ID"
	 * is the view with that id name (or text) in the row that shows ROWTEXT.
	 */
	private View reach(String what, String none)
	{
		// Three tries in order: a direct search of the reachable windows, topmost first; then
		// scrolling the lists of each window from the topmost down; then, for "ROWTEXT/ID",
		// finding the row by ROWTEXT and climbing from it until some ancestor contains ID. E.g.
		// "Report.pdf/menuButton" finds the text Report.pdf, then searches that view, its row
		// layout and so on for a view named menuButton.
		View view = find(what, false);
		List<View> roots = reachable();
		for (int i = roots.size() - 1; i >= 0 && view == null; i--)
			view = scrollTo(roots.get(i), what);
		// lastIndexOf keeps any earlier slashes in the row text; slash > 0 treats a leading slash
		// as plain text.
		int slash = what.lastIndexOf('/');
		if (view == null && slash > 0)
			for (View row = reach(what.substring(0, slash), none); view == null && row != null && !(row instanceof AdapterView); )
			{
				// The climb stops below the AdapterView, so the id is only taken from the row that
				// shows ROWTEXT and never from a neighbouring row.
				view = find(row, what.substring(slash + 1), false);
				row = row.getParent() instanceof View ? (View) row.getParent() : null;
			}
		// none is the message prefix the caller chose (tap, hold or slide).
		if (view == null)
			throw new IllegalArgumentException(none + what);
		return view;
	}

	/**
	 * Scrolls the lists in this view a screen at a time from their top until one shows the text.
	 */
	private View scrollTo(View view, String what)
	{
		// Only visible groups can hold a list; leaf views and hidden subtrees end the search at
		// once.
		if (view.getVisibility() != View.VISIBLE || !(view instanceof ViewGroup))
			return null;
		if (view instanceof AbsListView)
		{
			// a finger scrolls it up to its top (setSelection would skip rows that can't be selected)
			AbsListView list = (AbsListView) view;
			// Scrolls up one list height per step, bounded by the item count so the loop ends even
			// if the list keeps reporting it can scroll; settle lets the list lay out the new rows
			// before the next check.
			for (int i = 0; i < list.getCount() && list.canScrollList(-1); i++)
			{
				list.scrollListBy(-list.getHeight());
				settle();
			}
			// Then pages down a height at a time, searching after each step; it returns null once
			// the list cannot scroll further. If the count+1 steps run out first, the list's
			// children are searched below like any group.
			for (int i = 0; i <= list.getCount(); i++)
			{
				View found = find(list, what, false);
				if (found != null || !list.canScrollList(1))
					return found;
				list.scrollListBy(list.getHeight());
				settle();
			}
		}
		// Plain groups, and lists whose pages had no match, recurse into their children in order;
		// the first hit wins.
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View found = scrollTo(group.getChildAt(i), what);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Types the text into the field with this id name or this hint.
	 */
	public void type(String field, String text)
	{
		// With field true, find() compares hints, not texts, so a field that already holds text is
		// still found by its hint; setText replaces the whole contents.
		View view = find(field, true);
		if (!(view instanceof EditText))
			throw new IllegalArgumentException("no field: " + field);
		((EditText) view).setText(text);
		settle();
	}

	/**
	 * Holds a finger on the view with this id name or text (a long press).
	 */
	public void hold(String what)
	{
		// Twice the long-press timeout guarantees that the long-press callback, posted for that
		// timeout, has run when press() advances the looper.
		press(reach(what, "nothing to hold: "), 2 * ViewConfiguration.getLongPressTimeout());
		settle();
	}

	/**
	 * Drags the thumb of the slider (a SeekBar) with this id name to where it stands for this value.
	 */
	public void slide(String what, int value)
	{
		// Down at the thumb's current place, one move to the value's place and up there, 50 ms
		// apart in event time, so the bar's own drag handling sets the progress from x. The events
		// go straight to the bar, so y is its middle in its own coordinates.
		View view = reach(what, "nothing to slide: ");
		if (!(view instanceof AbsSeekBar))
			throw new IllegalArgumentException("no slider: " + what);
		AbsSeekBar bar = (AbsSeekBar) view;
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, place(bar, bar.getProgress()), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, place(bar, value), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, place(bar, value), y, 0));
		settle();
	}

	/** Where on the slider this value stands. */
	private static float place(AbsSeekBar bar, int value)
	{
		// Maps value linearly over the track between the paddings; e.g. width 220, paddings 10,
		// min 0, max 100 and value 25 give 10 + 200 * 25 / 100 = 60. The float divisor keeps the
		// division from truncating.
		return bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
			* (value - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
	}

	/**
	 * A finger on the middle of what the window shows of the view (or of the row around it) for
	 * these milliseconds.
	 */
	private static void press(View view, long millis)
	{
		// getGlobalVisibleRect returns false when no part of a view is on screen, so the loop
		// climbs to the nearest ancestor that shows something and touches the middle of that area.
		Rect shown = new Rect();
		for (View v = view; !v.getGlobalVisibleRect(shown) && v.getParent() instanceof View; )
			v = (View) v.getParent();
		float x = shown.exactCenterX(), y = shown.exactCenterY();
		long t = SystemClock.uptimeMillis();
		// The events go to the root view, so they pass through the whole hierarchy and reach
		// whatever lies at that point, as a real touch would.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper by millis between down and up runs what the finger's duration
		// allows, e.g. a long press; click()'s 50 ms stays well below the long-press timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Opens the top activity's options menu and picks the item with this title.
	 */
	public void menu(String title)
	{
		final Activity activity = top();
		// The menu is built as the system builds the options panel: onCreatePanelMenu, then
		// onPreparePanel on a fresh MenuBuilder; performItemAction routes through the callback to
		// the activity's onMenuItemSelected.
		MenuBuilder menu = new MenuBuilder(activity);
		menu.setCallback(new MenuBuilder.Callback()
		{
			public boolean onMenuItemSelected(MenuBuilder m, MenuItem item)
			{
				return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			public void onMenuModeChange(MenuBuilder m)
			{
			}
		});
		ArrayList<String> titles = new ArrayList<String>();
		// Only visible items are compared, by exact title; when nothing matches, the message lists
		// every visible title seen.
		if (activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu) && activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu))
			for (MenuItem item : menu.getVisibleItems())
			{
				if (title.contentEquals(item.getTitle()))
				{
					menu.performItemAction(item, 0);
					settle();
					return;
				}
				titles.add(String.valueOf(item.getTitle()));
			}
		throw new IllegalArgumentException("no menu item: " + title + " (menu: " + titles + ")");
	}

	/**
	 * Presses the keyboard's action key (search, go, done, ...) for the field with this id name or hint.
	 */
	public void enter(String field)
	{
		View view = find(field, true);
		if (!(view instanceof EditText))
			throw new IllegalArgumentException("no field: " + field);
		EditorInfo info = new EditorInfo();
		// onCreateInputConnection fills EditorInfo with the field's imeOptions as a keyboard reads
		// them; the mask keeps only the action, e.g. IME_ACTION_SEARCH, which onEditorAction
		// passes to the field's editor-action listener.
		view.onCreateInputConnection(info);
		((EditText) view).onEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
		settle();
	}

	/**
	 * Swipes a finger across the topmost view that can scroll that way (a pager): "left" brings
	 * the next page, "right" the previous one.
	 */
	public void swipe(String way)
	{
		// Any word other than "left" or "right" gives 0, the search loop never runs, and the
		// method throws.
		int direction = "left".equals(way) ? 1 : "right".equals(way) ? -1 : 0;
		View pager = null;
		List<View> roots = reachable();
		for (int i = roots.size() - 1; i >= 0 && pager == null && direction != 0; i--)
			pager = sideways(roots.get(i), direction);
		if (pager == null)
			throw new IllegalArgumentException("nothing to swipe " + way);
		Rect shown = new Rect();
		pager.getGlobalVisibleRect(shown);
		// The finger starts at 90% of the width for the next page (10% for the previous) and moves
		// 15% of the width per step over five moves; e.g. width 1000 goes from 900 to 150. Five
		// moves in 120 ms make a fast swipe.
		float y = shown.exactCenterY(), from = shown.left + shown.width() * (direction > 0 ? 0.9f : 0.1f);
		float step = -direction * shown.width() * 0.15f;
		long t = SystemClock.uptimeMillis();
		View window = pager.getRootView();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 5; i++)
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + step * i, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, from + step * 5, y, 0));
		settle();
	}

	/**
	 * Depth first: the first visible view that can scroll that way wins, so a scrolling parent is
	 * taken before its children.
	 */
	private static View sideways(View view, int direction)
	{
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view.canScrollHorizontally(direction))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = sideways(((ViewGroup) view).getChildAt(i), direction);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The notifications the app has posted, "title | text" each (the title alone when there is no text).
	 */
	public List<String> notifications()
	{
		// E.g. title "Upload" and text "2 files" give "Upload | 2 files"; a missing title prints
		// as "null" through string concatenation.
		ArrayList<String> shown = new ArrayList<String>();
		for (StatusBarNotification posted : notificationManager().getActiveNotifications())
		{
			CharSequence text = posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
			shown.add(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + (text != null ? " | " + text : ""));
		}
		return shown;
	}

	/**
	 * What else the phone shows: the page of each web view on the screen ("web page: ADDRESS"),
	 * then what came since the last call: toasts ("toast: TEXT"), a new clipboard ("clipboard:
	 * TEXT") and the documents app's files that changed ("document: PATH (N bytes)").
	 */
	public List<String> news()
	{
		// Web pages are listed on every call; toasts, the clipboard and documents only once each,
		// tracked by toastsShown, clipboardShown and documentSizes.
		ArrayList<String> news = new ArrayList<String>();
		ArrayList<WebView> pages = new ArrayList<WebView>();
		for (View root : roots())
			webViews(root, pages);
		for (WebView page : pages)
			news.add("web page: " + shadowOf(page).getLastLoadedUrl());
		// A toast with a custom view is described by that view's drawn texts joined with spaces;
		// otherwise by the text its shadow holds, read by reflection.
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++)
		{
			Toast toast = toasts.get(toastsShown);
			ArrayList<String> texts = new ArrayList<String>();
			if (toast.getView() != null)
				collect(toast.getView(), texts, true);
			news.add("toast: " + (texts.isEmpty() ? ReflectionHelpers.getField(shadowOf(toast), "text") : String.join(" ", texts)));
		}
		ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		// Only the first clip item is read, coerced to text; an empty clip resets clipboardShown,
		// so copying the same text again after a clear is reported again.
		String clipboard = clip == null || clip.getItemCount() == 0 ? null : String.valueOf(clip.getItemAt(0).coerceToText(app));
		if (clipboard != null && !clipboard.equals(clipboardShown))
			news.add("clipboard: " + clipboard);
		clipboardShown = clipboard;
		// put returns the previous length, or null for a new file, so a new file or a changed
		// length never equals the current one and is reported; e.g. "Download/report.csv (120
		// bytes)".
		for (File document : Documents.made)
			if (!Long.valueOf(document.length()).equals(documentSizes.put(document, document.length())))
				news.add("document: " + Environment.getExternalStorageDirectory().toPath().relativize(document.toPath())
					+ " (" + document.length() + " bytes)");
		return news;
	}

	/**
	 * Only visible WebViews are collected; a WebView's own children are not searched.
	 */
	private static void webViews(View view, List<WebView> found)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView)
			found.add((WebView) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				webViews(((ViewGroup) view).getChildAt(i), found);
	}

	/**
	 * Taps the posted notification with this title or text.
	 */
	public void notification(String text)
	{
		// The first active notification whose title or text matches exactly wins; String.valueOf
		// turns a missing extra into "null".
		for (StatusBarNotification posted : notificationManager().getActiveNotifications())
		{
			Notification n = posted.getNotification();
			if (text.contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
				|| text.contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
			{
				// An auto-cancel notification is removed before its content intent is sent, as a
				// tap on a phone does; one without a content intent is just removed and the phone
				// settles.
				if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
					notificationManager().cancel(posted.getTag(), posted.getId());
				try
				{
					if (n.contentIntent != null)
						n.contentIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// A cancelled content intent cannot be sent, so the tap fails the test.
					throw new IllegalStateException(e);
				}
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("no notification: " + text);
	}

	private NotificationManager notificationManager()
	{
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Writes a file with this text into the phone's shared storage (the name may hold folders); a
	 * content uri is written through its provider, as another app edits a file the app opened in it.
	 */
	public File put(String name, String text) throws IOException
	{
		// A content uri is written through the resolver and null comes back; that path skips the
		// media scan and settle().
		if (name.startsWith("content:"))
		{
			try (OutputStream out = app.getContentResolver().openOutputStream(Uri.parse(name)))
			{
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			return null;
		}
		// Relative names go under shared storage and absolute paths stay as they are; missing
		// folders are made.
		File file = shared(name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// the media scanner puts an image of the camera or pictures folder into the media store
		if ((name.startsWith(Environment.DIRECTORY_DCIM + "/") || name.startsWith(Environment.DIRECTORY_PICTURES + "/"))
			&& type(file).startsWith("image/"))
			toMediaStore(app, file);
		settle();
		return file;
	}

	private static String type(File file)
	{
		// The type is guessed from the file name's extension by URLConnection's table; an unknown
		// extension gives application/octet-stream.
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type != null ? type : "application/octet-stream";
	}

	/**
	 * Puts this image file into the phone's media store, as the camera and the media scanner do.
	 */
	private static void toMediaStore(Context context, File file)
	{
		// DATE_MODIFIED is stored in seconds, hence lastModified() / 1000.
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		row.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
		row.put(MediaStore.Images.Media.MIME_TYPE, type(file));
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
	}

	/**
	 * The phone's job scheduler: a change of a content uri starts the scheduled jobs that wait
	 * for it.
	 */
	private void startJobs(Uri changed)
	{
		JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		for (JobInfo job : scheduler.getAllPendingJobs())
			for (JobInfo.TriggerContentUri trigger : job.getTriggerContentUris() != null ? job.getTriggerContentUris() : new JobInfo.TriggerContentUri[0])
				if (changed.equals(trigger.getUri()) || (trigger.getFlags() & JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS) != 0
					&& changed.toString().startsWith(trigger.getUri() + "/"))
				{
					Class<? extends Service> cls = ourClass(new Intent().setComponent(job.getService()), Service.class);
					((JobService) service(cls, new Intent().setComponent(job.getService())).get()).onStartJob(new JobParameters(null, null, job.getId(),
						job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, new Uri[] { changed }, new String[] { changed.getAuthority() }, null));
					break;
				}
	}

	/** A path under the phone's shared storage, or an absolute path. */
	private static File shared(String path)
	{
		return path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
	}

	/**
	 * Another app shares this phone file (a path under the shared storage) with this app.
	 */
	public void send(String path)
	{
		File file = shared(path);
		share(new Intent(Intent.ACTION_SEND).setType(type(file)).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
	}

	/**
	 * Another app shares this text with this app.
	 */
	public void sendText(String text)
	{
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
	}

	/**
	 * Another app shares these phone files with this app at once (their type, or any type when
	 * they differ).
	 */
	public void sendFiles(String... paths)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		String type = type(shared(paths[0]));
		for (String path : paths)
		{
			uris.add(Uri.fromFile(shared(path)));
			if (!type.equals(type(shared(path))))
				type = "*/*";
		}
		share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
	}

	/** Hands what another app shares to the activity of this app that takes it. */
	private void share(Intent send)
	{
		// Among the activities that take the intent with the default category, the last one in
		// this app's package is named explicitly, passing over the nested apps that take SEND too;
		// if none is the app's, start() resolves the intent as it stands.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(send, PackageManager.MATCH_DEFAULT_ONLY))
			if (app.getPackageName().equals(info.activityInfo.packageName))
				send.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		start(send, -1);
		settle();
	}

	/**
	 * The user takes a picture with the phone's camera app.
	 */
	public void camera()
	{
		// Opened directly by class, like the user opening the camera app; with no EXTRA_OUTPUT the
		// picture goes to DCIM/Camera and the media store, and request code -1 drops its result.
		start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setClass(app, Camera.class), -1);
		settle();
	}

	/**
	 * Another app asks this app for a file (GET_CONTENT) and shows what comes back.
	 */
	public void getContent()
	{
		// OtherApp starts the inner intent for a result; settle() hands that to the app's
		// GET_CONTENT activity, and its result comes back to OtherApp's onActivityResult.
		start(new Intent(app, OtherApp.class).putExtra(Intent.EXTRA_INTENT,
			new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)), -1);
		settle();
	}

	public void back()
	{
		// Back goes to the topmost window first: a popup gets the key events, else the top showing
		// dialog's onBackPressed, else the top activity.
		List<View> roots = roots();
		View window = roots.isEmpty() ? null : roots.get(roots.size() - 1);
		Dialog dialog = topDialog();
		if (window != null && popup(window))
		{
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		else if (dialog != null)
			dialog.onBackPressed();
		else if (top() != null)
		{
			Activity activity = top();
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			// When the activity takes the down event, the matching up completes the key press,
			// since an activity's back handling acts on the release; when it doesn't,
			// onBackPressed is called directly.
			if (!activity.dispatchKeyEvent(down))
				activity.onBackPressed();
			else
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle();
	}

	/**
	 * The user leaves the app with Home and comes back to it from the recent apps: the top screen
	 * is paused and stopped, then restarted and resumed.
	 */
	public void home()
	{
		// Needs a non-empty stack; stopped is set during the settle so that activities started
		// while the app is away are handled like ones covering a stopped screen.
		Screen screen = stack.get(stack.size() - 1);
		screen.controller.pause().stop();
		screen.stopped = true;
		// Settling between stop and restart lets work posted by onPause and onStop run while the
		// app is in the background.
		settle();
		screen.controller.restart().resume();
		screen.stopped = false;
		settle();
	}

	/**
	 * Lets the app run until the screen shows this text, at most the given seconds.
	 */
	public boolean waitFor(String text, int seconds)
	{
		// The deadline is wall clock; seconds * 1000L avoids int overflow. A text already shown
		// returns true at once without settling.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!shows(text))
		{
			if (System.currentTimeMillis() > end)
				return false;
			settle();
		}
		return true;
	}

	/**
	 * Runs the main thread, the started services and activities, and the finished activities'
	 * results, until nothing has happened for a while.
	 */
	public void settle()
	{
		// Each round idles the main looper, then drains started services, started activities and
		// finished activities. The single | makes all three run every round even when an earlier
		// one did something. A busy round resets the count; a quiet one sleeps so background
		// threads progress, then advances the looper clock so delayed posts fire.
		int quiet = 0;
		while (quiet < QUIET_ROUNDS)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (startServices() | startActivities() | endActivities())
				quiet = 0;
			else
			{
				quiet++;
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					// The interrupt flag is restored and settle returns early, without its quiet
					// rounds.
					Thread.currentThread().interrupt();
					return;
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
		}
	}

	private boolean startServices()
	{
		boolean started = false;
		Intent intent;
		// Drains every intent the app passed to startService; intents that don't resolve to a
		// class of the app or of Phone are dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Class<? extends Service> cls = ourClass(intent, Service.class);
			// Robolectric lists the binds here too: a bare intent is a bind, not a start
			if (cls == null || intent.getAction() == null && intent.getData() == null && intent.getExtras() == null)
				continue;
			// Each start reaches the one instance of its class with the next start id.
			service(cls, intent).withIntent(intent).startCommand(0, ++startId);
			started = true;
		}
		return started;
	}

	/**
	 * The running service of this class; the first start or use creates it.
	 */
	private ServiceController<? extends Service> service(Class<? extends Service> cls, Intent intent)
	{
		// A service is created on first use with the intent of that first use; later intents only
		// reach it through withIntent and onStartCommand.
		ServiceController<? extends Service> controller = services.get(cls.getName());
		if (controller == null)
		{
			controller = Robolectric.buildService(cls, intent);
			services.put(cls.getName(), controller);
			controller.create();
		}
		return controller;
	}

	/**
	 * A connection to one of the app's services gets a binder that passes every call on to the
	 * service's own binder, creating the service first when it does not run yet (the service's
	 * binder is one of its nested classes).
	 */
	private void bindTo(final Class<? extends Service> cls)
	{
		// The proxy implements IBinder plus every interface of the service's nested binder classes
		// and their superclasses, so the app can cast the bound binder to those interfaces.
		final Intent intent = new Intent(app, cls);
		LinkedHashSet<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		interfaces.add(IBinder.class);
		for (Class<?> inner : cls.getDeclaredClasses())
			if (IBinder.class.isAssignableFrom(inner))
				for (Class<?> c = inner; c != null; c = c.getSuperclass())
					for (Class<?> i : c.getInterfaces())
						interfaces.add(i);
		IBinder binder = (IBinder) Proxy.newProxyInstance(cls.getClassLoader(),
			interfaces.toArray(new Class<?>[0]), (proxy, method, args) -> {
				try
				{
					// Every call asks service() for the instance, creating it at first use, takes
					// its binder from onBind and invokes the method on it; unwrapping
					// InvocationTargetException lets the caller see the service's own exception.
					return method.invoke(service(cls, intent).get().onBind(intent), args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			});
		// From now on, binding with this intent hands the proxy to the connection, with the
		// service's component name.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
	}

	/**
	 * Drains every activity start the app made; permission requests are answered here, all other
	 * intents go to start().
	 */
	private boolean startActivities()
	{
		boolean started = false;
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(app).getNextStartedActivityForResult()) != null)
		{
			// requestPermissions shows up as an activity start with this action, carrying the
			// permission names as an extra.
			if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()))
				allow(next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"), next.requestCode);
			else
				start(next.intent, next.requestCode);
			started = true;
		}
		return started;
	}

	/**
	 * The system's permission dialog: the user allows all.
	 */
	private void allow(String[] permissions, int requestCode)
	{
		// Grants come first so permission checks agree; new int[n] is all zeros, which is
		// PERMISSION_GRANTED, so the top activity hears every permission as granted.
		shadowOf(app).grantPermissions(permissions);
		top().onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);
	}

	private void start(Intent intent, int requestCode)
	{
		// the phone's chooser: the user picks another app than this one
		Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
		if (target != intent)
			for (ResolveInfo info : app.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY))
				if (target.getComponent() == null && !app.getPackageName().equals(info.activityInfo.packageName))
					target = new Intent(target).setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// Only activities of the app or Phone's nested classes get a screen; an intent that
		// resolves elsewhere, or not at all, is dropped.
		Class<? extends Activity> cls = ourClass(target, Activity.class);
		if (cls == null)
			return;
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// a singleTop activity on top takes the intent itself, as a phone hands it on
		if (below != null && !below.stopped && below.controller.get().getClass() == cls
			&& !below.controller.get().isFinishing() && singleTop(target))
		{
			// The top activity is paused, receives a copy of the intent through onNewIntent and
			// resumes; no new screen is pushed.
			below.controller.pause().newIntent(new Intent(target)).resume();
			return;
		}
		// The one below is paused before the new activity is created and stopped only after the
		// new one is resumed and visible, the order Android uses when one activity covers another.
		if (below != null && !below.stopped)
			below.controller.pause();
		Screen screen = new Screen();
		screen.intent = intent;
		screen.requestCode = requestCode;
		// a copy: the build names the class in the intent, and the result goes back by the intent as sent
		screen.controller = Robolectric.buildActivity(cls, new Intent(target)).create();
		stack.add(screen);
		// An activity that finishes in onCreate, as Documents and Camera do, is not started or
		// resumed; endActivities() removes it in the next round.
		if (!screen.controller.get().isFinishing())
			screen.controller.start().postCreate(null).resume().visible();
		if (below != null && !below.stopped)
		{
			below.controller.stop();
			below.stopped = true;
		}
	}

	/** The intent asks for single top, or the manifest gives the activity that launch mode. */
	private boolean singleTop(Intent intent)
	{
		// A null resolve leaves only the intent flag to decide.
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
			|| info != null && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
	}

	/**
	 * Finished activities go; a result goes to the activity below, which comes back on top.
	 */
	private boolean endActivities()
	{
		// Walks from the top down, so removing entry i never shifts entries still to be visited.
		boolean ended = false;
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			Screen screen = stack.get(i);
			Activity activity = screen.controller.get();
			if (!activity.isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			// A finished top is paused, its result goes to the entry just below it, that entry is
			// restarted and resumed, and only then is the finished one stopped and destroyed, so
			// the one below resumes before the finished one stops.
			if (wasTop && !screen.stopped)
				screen.controller.pause();
			Screen below = i > 0 ? stack.get(i - 1) : null;
			// Request code -1 (launch, share, camera) sends no result; otherwise the below
			// activity's shadow gets the result for the intent as it was sent, e.g. a Documents
			// start with request code 5 reaches onActivityResult(5, RESULT_OK, data).
			if (below != null && screen.requestCode >= 0)
			{
				ShadowActivity finished = shadowOf(activity);
				shadowOf(below.controller.get()).receiveResult(screen.intent, finished.getResultCode(), finished.getResultIntent());
			}
			if (wasTop && below != null && below.stopped)
			{
				below.controller.restart().resume();
				below.stopped = false;
			}
			if (!screen.stopped)
				screen.controller.stop();
			screen.controller.destroy();
			ended = true;
		}
		return ended;
	}

	private <T> Class<? extends T> ourClass(Intent intent, Class<T> kind)
	{
		// An implicit intent is resolved as a service or an activity according to kind; a null
		// resolve means nothing takes it.
		ComponentName component = intent.getComponent();
		if (component == null)
		{
			PackageManager pm = app.getPackageManager();
			ResolveInfo info = Service.class.equals(kind) ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, 0);
			if (info == null)
				return null;
			component = Service.class.equals(kind)
				? new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)
				: new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		// Accepts components in the app's package or nested classes of Phone; anything else
		// returns null.
		if (!app.getPackageName().equals(component.getPackageName()) && !component.getClassName().startsWith(Phone.class.getName() + "$"))
			return null;
		try
		{
			// The class is loaded and initialized; asSubclass throws if it is not of the asked
			// kind.
			return Class.forName(component.getClassName(), true, app.getClassLoader()).asSubclass(kind);
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * A tap reaches the first view from this one up that takes clicks; in a list, the row; where
	 * none does and the view is not clickable, it is a touch there (an image viewer's gestures).
	 */
	private static void click(View view)
	{
		// Climbs from the view: the first ancestor with a click listener takes the tap. Listeners
		// are checked before the row test at each step, so a clickable child inside a list row
		// takes the tap itself, and the row only gets an item click when nothing below it listens.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
		{
			if (v.hasOnClickListeners())
			{
				// a finger on a disabled button does nothing
				if (v.isEnabled())
					v.performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView)
			{
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				// The step whose parent is the AdapterView is the row; its position and item id go
				// with the item click.
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		// Reached only when no ancestor listens and none is a list row; a clickable view performs
		// its click, anything else gets a 50 ms touch through normal dispatch so touch listeners
		// see it.
		if (view.isClickable())
			view.performClick();
		else
			press(view, 50);
	}

	private Dialog topDialog()
	{
		// The last dialog still showing in the order they were shown; dismissed ones are skipped.
		Dialog top = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				top = dialog;
		return top;
	}

	/**
	 * The top activity's window, then the shown dialogs and popup windows in the order they came.
	 */
	private List<View> roots()
	{
		// The activity's window always comes first; the window manager's view list gives the order
		// of the rest, of which only showing dialogs and popups are kept.
		ArrayList<View> roots = new ArrayList<View>();
		if (top() != null)
			roots.add(top().getWindow().getDecorView());
		ArrayList<View> dialogs = new ArrayList<View>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				dialogs.add(dialog.getWindow().getDecorView());
		for (View window : WindowManagerGlobal.getInstance().getWindowViews())
			if (dialogs.contains(window) || popup(window))
				roots.add(window);
		return roots;
	}

	/**
	 * The windows a finger reaches: from the topmost modal dialog up (a dialog's window takes the
	 * touches outside it too, unless it is FLAG_NOT_TOUCH_MODAL).
	 */
	private List<View> reachable()
	{
		// From index 1 on (the activity never counts), the last window that is not a popup and
		// lacks FLAG_NOT_TOUCH_MODAL sets the start; e.g. [activity, dialog, popup] gives [dialog,
		// popup]. The result is a view of a fresh list.
		List<View> roots = roots();
		int from = 0;
		for (int i = 1; i < roots.size(); i++)
			if (!popup(roots.get(i)) && (((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags
				& WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0)
				from = i;
		return roots.subList(from, roots.size());
	}

	private static boolean popup(View window)
	{
		// A popup's root is one of PopupWindow's nested classes, so the name prefix "PopupWindow$"
		// marks a popup window.
		return window.getClass().getName().startsWith(PopupWindow.class.getName() + "$");
	}

	private static void collect(View view, List<String> texts, boolean drawn)
	{
		// Buttons are TextViews, so their labels count too; empty texts are left out in both
		// modes, and hints only appear in drawn mode through shown().
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
		{
			CharSequence shown = drawn ? shown((TextView) view) : ((TextView) view).getText();
			if (shown != null && shown.length() != 0)
				texts.add(shown.toString());
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), texts, drawn);
		}
	}

	/**
	 * The text as drawn (a password as dots, a caps button in capitals), or the hint when empty.
	 */
	private static CharSequence shown(TextView text)
	{
		// The hint may be null, and callers skip null.
		if (text.getText().length() == 0)
			return text.getHint();
		if (text.getTransformationMethod() == null)
			return text.getText();
		// E.g. a password transformation turns "abc" into three dots, and a caps transformation
		// turns "Save" into "SAVE".
		return text.getTransformationMethod().getTransformation(text.getText(), text);
	}

	private View find(String what, boolean field)
	{
		// Windows are searched from the topmost down; the first match wins.
		List<View> roots = reachable();
		for (int i = roots.size() - 1; i >= 0; i--)
		{
			View found = find(roots.get(i), what, field);
			if (found != null)
				return found;
		}
		return null;
	}

	private View find(View view, String what, boolean field)
	{
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view.getId() != View.NO_ID && view.getId() > 0)
		{
			try
			{
				// The entry name has no package or type, e.g. "loginBtn" for R.id.loginBtn; an id
				// match is tried before the text.
				if (what.equals(view.getResources().getResourceEntryName(view.getId())))
					return view;
			}
			catch (android.content.res.Resources.NotFoundException e)
			{
				// an id made in code has no name
			}
		}
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			// Field mode compares hints only; otherwise both the raw text and its drawn form
			// count, so a caps button is found by its label either way.
			CharSequence label = field ? text.getHint() : text.getText();
			CharSequence drawn = field ? null : shown(text);
			if (label != null && what.contentEquals(label) || drawn != null && what.contentEquals(drawn))
				return view;
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				View found = find(group.getChildAt(i), what, field);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Stands in for the phone's other apps (a viewer, a mail app, a browser): shows what this app
	 * handed it (VIEW, SEND, SEND_MULTIPLE of any type) with the bytes it could read of each uri.
	 * Started with an EXTRA_INTENT it asks for that (GET_CONTENT) and shows what comes back.
	 */
	public static class OtherApp extends Activity
	{
		@Override
		protected void onCreate(Bundle saved)
		{
			super.onCreate(saved);
			// With EXTRA_INTENT it starts that intent for a result and first shows only its title
			// line; onActivityResult replaces the screen later. Without one it shows what it
			// received.
			Intent ask = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
			if (ask != null)
				startActivityForResult(ask, 1);
			show(name() + " received", ask != null ? null : getIntent());
		}

		/**
		 * Mail overrides this for its title line.
		 */
		protected String name()
		{
			return "Other app";
		}

		@Override
		protected void onActivityResult(int request, int result, Intent data)
		{
			// Any code other than RESULT_OK, cancel included, counts as nothing back; returned
			// data is still listed.
			show(result == RESULT_OK ? "Other app got back" : "Other app got nothing back", data);
		}

		private void show(String title, Intent intent)
		{
			// Each call replaces the whole screen with one TextView per line, which texts() then
			// reads.
			LinearLayout lines = new LinearLayout(this);
			lines.setOrientation(LinearLayout.VERTICAL);
			ArrayList<Object> shown = new ArrayList<Object>();
			shown.add(title);
			if (intent != null)
			{
				if (intent.getAction() != null)
					shown.add("action: " + intent.getAction());
				if (intent.getType() != null)
					shown.add("type: " + intent.getType());
				// EXTRA_STREAM is a single uri for SEND and a list for SEND_MULTIPLE, so both
				// shapes are handled; the data uri comes first.
				Object stream = intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_STREAM);
				ArrayList<Object> uris = new ArrayList<Object>();
				if (intent.getData() != null)
					uris.add(intent.getData());
				if (stream instanceof List)
					uris.addAll((List<?>) stream);
				else if (stream != null)
					uris.add(stream);
				for (Object uri : uris)
					shown.add("uri: " + uri + read((Uri) uri));
				if (intent.getStringExtra(Intent.EXTRA_SUBJECT) != null)
					shown.add("subject: " + intent.getStringExtra(Intent.EXTRA_SUBJECT));
				if (intent.getCharSequenceExtra(Intent.EXTRA_TEXT) != null)
					shown.add("text: " + intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
			}
			for (Object line : shown)
			{
				TextView text = new TextView(this);
				text.setText(line.toString());
				lines.addView(text);
			}
			setContentView(lines);
		}

		private String read(Uri uri)
		{
			// Only content and file uris are opened; others, e.g. mailto or http, get no suffix.
			if (!"content".equals(uri.getScheme()) && !"file".equals(uri.getScheme()))
				return "";
			try (InputStream in = getContentResolver().openInputStream(uri))
			{
				long count = 0;
				for (int n; (n = in.read(new byte[8192])) > 0; )
					count += n;
				// Counts bytes in 8192-byte reads, e.g. " (5 bytes read)"; any failure to open or
				// read is shown in the line instead of failing the activity.
				return " (" + count + " bytes read)";
			}
			catch (Exception e)
			{
				return " (not readable: " + e + ")";
			}
		}
	}

	/**
	 * Stands in for the phone's mail app: shows what it was given (a mailto: address, or what
	 * was shared with it) as the other app does.
	 */
	public static class Mail extends OtherApp
	{
		@Override
		protected String name()
		{
			return "Mail";
		}
	}

	/**
	 * Stands in for the phone's documents app: CREATE_DOCUMENT makes a file of the suggested
	 * name in the shared storage's Download folder and hands its uri back for the app to write.
	 */
	public static class Documents extends Activity
	{
		/**
		 * Static, so shared by every Phone in the same process and never emptied here; news()
		 * checks these files for size changes.
		 */
		static final ArrayList<File> made = new ArrayList<File>();

		@Override
		protected void onCreate(Bundle saved)
		{
			super.onCreate(saved);
			File file = shared(Environment.DIRECTORY_DOWNLOADS + "/" + getIntent().getStringExtra(Intent.EXTRA_TITLE));
			try
			{
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
			made.add(file);
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}

	/**
	 * Stands in for the phone's camera app: a picture taken is a small JPEG written to
	 * EXTRA_OUTPUT; when there is none it goes into the camera folder and the media store, and a
	 * thumbnail comes back. Each picture differs from the one before (a line taller), as a camera's do.
	 */
	public static class Camera extends Activity
	{
		/**
		 * Static and incremented per picture, so heights go 12, 13, 14 and successive pictures'
		 * bytes differ.
		 */
		private static int taken;

		@Override
		protected void onCreate(Bundle saved)
		{
			super.onCreate(saved);
			Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// With EXTRA_OUTPUT nothing goes to DCIM: the JPEG is written through the resolver to
			// that uri and the result carries no data.
			File picture = output != null ? null : shared(Environment.DIRECTORY_DCIM + "/Camera/IMG_" + System.currentTimeMillis() + ".jpg");
			if (picture != null)
				picture.getParentFile().mkdirs();
			try (OutputStream out = output != null ? getContentResolver().openOutputStream(output) : new FileOutputStream(picture))
			{
				// ImageIO encodes a blank image 16 pixels wide and 12 + taken high.
				ImageIO.write(new BufferedImage(16, 12 + taken++, BufferedImage.TYPE_INT_RGB), "jpg", out);
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
			if (picture != null)
				toMediaStore(this, picture);
			// The thumbnail is always 16 by 12, whatever the picture's height.
			setResult(RESULT_OK, output != null ? null : new Intent().putExtra("data", Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888)));
			finish();
		}
	}

	/**
	 * Stands in for the phone's contacts provider: it holds no contacts.
	 */
	public static class Contacts extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// No rows, with the asked columns, or only _id when none are asked.
			return new MatrixCursor(projection != null ? projection : new String[] { BaseColumns._ID });
		}

		@Override
		public String getType(Uri uri)
		{
			// No type, insert gives no uri, and delete and update touch no rows.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
