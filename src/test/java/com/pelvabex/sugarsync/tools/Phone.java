package com.pelvabex.sugarsync.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.pelvabex.util.AppData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test tooling, not part of the app: under Robolectric it plays the phone's system for the app.
 * It starts the launcher activity of the manifest, runs the activities and services the app
 * starts (with their results and bindings), and reads and drives what the screen shows.
 */
public class Phone
{
	private static class Screen
	{
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
		boolean stopped;
	}

	private static final int QUIET_ROUNDS = 20;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ArrayList<Screen> stack = new ArrayList<Screen>();
	private final HashMap<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	public Phone()
	{
		// a phone's shared storage is there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a built app initializes Firebase from its google-services values, which are not in the
		// tree: stand-in options
		if (FirebaseApp.getApps(app).isEmpty())
			FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
				.setApplicationId("1:1:android:1").setProjectId("test").setApiKey("test").build());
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
			throw new IllegalStateException(e);
		}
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
		useServer(serverAddress);
		Phone phone = new Phone();
		phone.launch();
		if (!phone.waitFor(phone.app.getString(com.pelvabex.sugarsync.R.string.intro_login), 30))
			throw new IllegalStateException("no intro screen: " + phone.texts());
		phone.tap("loginBtn");
		return phone;
	}

	/**
	 * The user's phone on the main screen: logged in from the login screen.
	 */
	public static Phone loggedIn(String serverAddress, String user, String password)
	{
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
		type("EmailField", user);
		type("PasswordField", password);
		tap("LoginButton");
	}

	/**
	 * Starts the activity the manifest names for the launcher, as tapping the app's icon does.
	 */
	public void launch()
	{
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		settle();
	}

	public Activity top()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/**
	 * The texts the screen shows: the top activity, then the dialogs over it.
	 */
	public List<String> texts()
	{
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
		View view = find(what, false);
		if (view == null)
			throw new IllegalArgumentException("nothing to tap: " + what);
		click(view);
		settle();
	}

	/**
	 * Types the text into the field with this id name or this hint.
	 */
	public void type(String field, String text)
	{
		View view = find(field, true);
		if (!(view instanceof EditText))
			throw new IllegalArgumentException("no field: " + field);
		((EditText) view).setText(text);
		settle();
	}

	public void back()
	{
		Dialog dialog = topDialog();
		if (dialog != null)
			dialog.onBackPressed();
		else if (top() != null)
		{
			Activity activity = top();
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			if (!activity.dispatchKeyEvent(down))
				activity.onBackPressed();
			else
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle();
	}

	/**
	 * Lets the app run until the screen shows this text, at most the given seconds.
	 */
	public boolean waitFor(String text, int seconds)
	{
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
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Class<? extends Service> cls = ourClass(intent, Service.class);
			// Robolectric lists the binds here too: a bare intent is a bind, not a start
			if (cls == null || intent.getAction() == null && intent.getData() == null && intent.getExtras() == null)
				continue;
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
					return method.invoke(service(cls, intent).get().onBind(intent), args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			});
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
	}

	private boolean startActivities()
	{
		boolean started = false;
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(app).getNextStartedActivityForResult()) != null)
		{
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
		shadowOf(app).grantPermissions(permissions);
		top().onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);
	}

	private void start(Intent intent, int requestCode)
	{
		Class<? extends Activity> cls = ourClass(intent, Activity.class);
		if (cls == null)
			return;
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.stopped)
			below.controller.pause();
		Screen screen = new Screen();
		screen.intent = intent;
		screen.requestCode = requestCode;
		screen.controller = Robolectric.buildActivity(cls, intent).create();
		stack.add(screen);
		if (!screen.controller.get().isFinishing())
			screen.controller.start().postCreate(null).resume().visible();
		if (below != null && !below.stopped)
		{
			below.controller.stop();
			below.stopped = true;
		}
	}

	/**
	 * Finished activities go; a result goes to the activity below, which comes back on top.
	 */
	private boolean endActivities()
	{
		boolean ended = false;
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			Screen screen = stack.get(i);
			Activity activity = screen.controller.get();
			if (!activity.isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			if (wasTop && !screen.stopped)
				screen.controller.pause();
			Screen below = i > 0 ? stack.get(i - 1) : null;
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
		if (!app.getPackageName().equals(component.getPackageName()))
			return null;
		try
		{
			return Class.forName(component.getClassName(), true, app.getClassLoader()).asSubclass(kind);
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * A tap reaches the first view from this one up that takes clicks; in a list, the row.
	 */
	private static void click(View view)
	{
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
		{
			if (v.hasOnClickListeners())
			{
				v.performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView)
			{
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		view.performClick();
	}

	private Dialog topDialog()
	{
		Dialog top = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				top = dialog;
		return top;
	}

	private List<View> roots()
	{
		ArrayList<View> roots = new ArrayList<View>();
		if (top() != null)
			roots.add(top().getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				roots.add(dialog.getWindow().getDecorView());
		return roots;
	}

	private static void collect(View view, List<String> texts, boolean drawn)
	{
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
		if (text.getText().length() == 0)
			return text.getHint();
		if (text.getTransformationMethod() == null)
			return text.getText();
		return text.getTransformationMethod().getTransformation(text.getText(), text);
	}

	private View find(String what, boolean field)
	{
		List<View> roots = roots();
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
}
