/*
 * Drives two periodic jobs, auto-sync at index 0 and ping at index 1, from one repeating RTC alarm
 * whose period is the shortest enabled task period. Static entry points create the single instance
 * lazily from per-user preferences and do nothing while those preferences are unavailable. On each
 * alarm tick, onTimerTick runs every enabled task whose last run time, stored under
 * "last_timer_task:" plus its index, is at least one period old, and marks the rest pending. Once
 * every enabled task is pending, the service's auto-sync is released. Preference changes reach
 * each task, and auto-sync reschedules the alarm when its interval or enabled state changes;
 * shutdown cancels the alarm and drops the instance.
 */
package com.pelvabex.sugarsync.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.collection.LongSparseArray;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.sync.PrefsHelper;
import com.pelvabex.sugarsync.PreferenceManager;
import app.config.AppSession;
import app.net.session.UserAccount;
import app.log.Logger;

/**
 * Timer task manager manages timer tasks. Task timers are based on alarm with no wake up flag.
 * 
 * Timer task manager sets a repeating alarm for the shortest period of the enabled tasks. Service is stopped when all
 * enabled timer tasks are in pending state.
 */
public class TimerTaskManager implements PreferenceManager.PreferenceChangeListener {

	private static final String PELVABEX_ACTION_AUTOSYNC = "com.sugarsync.sugarsync.broadcast.SUGARSYNC_AUTOSYNC";
	private static final String PREF_AUTOSYNC_LAST_TS = "last_autosync_ts";
	private static final String TIMER_TASK_PREF_PREFIX = "last_timer_task:";
	private static final long HOURS_TO_MS = 60 * 60 * 1000L;
	private static final long PING_PERIOD = HOURS_TO_MS;

	private static TimerTaskManager instance;
	/**
	 * The order matters: markAutoSyncPending uses index 0 and applyPingFlag casts index 1, and
	 * executeDueTasks builds the preference keys from these indexes.
	 */
	private BaseTimerTask[] timerTasks = new BaseTimerTask[2];
	
private TimerTaskManager(SharedPreferences prefs) {
	timerTasks[0] = new AutoSyncTimerTask(prefs);
	timerTasks[1] = new PingTimerTask();
	PreferenceManager.getInstance().addPreferenceChangeListener(this);
}

/**
 * Disabled tasks do not count, so the service is released as soon as every enabled task is
 * pending.
 */
private void stopServiceIfIdle(SugarSyncService service) {
	boolean idle = true;

	for (BaseTimerTask t: timerTasks) {
		if (t.enabled && !t.pending) {
			idle = false;
			break;
		}
	}
	
	// stop service if idle and we do not have anything to do right now
	if (idle) {
		service.releaseAutoSync();
	}
}

public static void markAutoSyncPending(SugarSyncService service) {
	TimerTaskManager tm = getInstance();
	if (tm != null) {
		tm.timerTasks[0].pending = true;
		tm.stopServiceIfIdle(service);
	}
}

/**
 * Returns null while getPreferences(false) yields null, which is why every static entry point
 * checks for null.
 */
private static TimerTaskManager getInstance() {
	
	if (instance == null) {
		SharedPreferences prefs = AndroidApp.getInstance().getPreferences(false);
		if (prefs != null) {
			instance = new TimerTaskManager(prefs);
		}
		else {
			Logger.getInstance().debug("Could not create timer task manager, user not logged in");
		}
	}
	
	return instance;
}

private void executeDueTasks(SugarSyncService service) {
	Logger.getInstance().info("Timer task manager: execute timer task");
	
	long now = System.currentTimeMillis();
	
	for (int i = 0; i < timerTasks.length; ++i) {
		BaseTimerTask t =  timerTasks[i];

		SharedPreferences prefs = AndroidApp.getInstance().getPreferences(false);

		if (t.enabled) {
			// A missing key reads as 0, so the task is due at once. With a one-hour period and a
			// last run 50 minutes ago, the task is only marked pending.
			if (now - prefs.getLong("last_timer_task:" + i, 0) >= t.getPeriod()) {
				// store the run time one minute back before running the task
				prefs.edit().putLong("last_timer_task:" + i, now - 60 * 1000).apply();
				t.run(service);
			}
			else {
				t.pending = true;
			}
		}
	}

	stopServiceIfIdle(service);
}

public static void onTimerTick(SugarSyncService service) {
	TimerTaskManager tm = getInstance();
	if (tm != null) {
		tm.executeDueTasks(service);
	}
}

private PendingIntent createAlarmIntent() {
	Context context = AndroidApp.getContext();
	Intent i = new Intent(PELVABEX_ACTION_AUTOSYNC);
	i.setPackage(context.getPackageName());

	// Request code 0 and the same action and package make cancelAlarm's freshly built
	// PendingIntent match the one passed to setRepeating.
	return PendingIntent.getBroadcast(context, 0, i, 0);
}

public static void setPingFlag(int flag, boolean value) {
	TimerTaskManager tm = getInstance();
	if (tm != null) {
		tm.applyPingFlag(flag, value);
	}
}

private void scheduleAlarm() {
	long period = Long.MAX_VALUE;

	for (BaseTimerTask t: timerTasks) {
		if (t.isEnabled() && t.getPeriod() < period) {
			period = t.getPeriod();
		}
	}

	SharedPreferences prefs = AndroidApp.getInstance().getPreferences(false);
	// On the first call the current time is stored, so the first delay is a full period.
	long lastTs = prefs.getLong(TimerTaskManager.PREF_AUTOSYNC_LAST_TS, -1);
	if (lastTs == -1) {
		lastTs = System.currentTimeMillis();
		prefs.edit().putLong(TimerTaskManager.PREF_AUTOSYNC_LAST_TS, lastTs).apply();
	}

	// With no stored run time for task 0, every task key is backdated by one period so the first
	// tick finds all tasks due.
	if (prefs.getLong(TimerTaskManager.TIMER_TASK_PREF_PREFIX + "0", -1) == -1) {
		long backdated = System.currentTimeMillis() - period;
		for (int i = 0; i < timerTasks.length; ++i) {
			prefs.edit().putLong(TimerTaskManager.TIMER_TASK_PREF_PREFIX + i, backdated).apply();
		}
	}

	// With a one-hour period and lastTs 20 minutes old, the delay is 40 minutes; if more than a
	// period has passed, it is clamped to 0 and the alarm fires at once.
	long delay = period - (System.currentTimeMillis() - lastTs);
	if (delay < 0) {
		delay = 0;
	}

	Logger.getInstance().info("Timer task manager: new timer started with period " + period);
	AlarmManager am = (AlarmManager)AndroidApp.getContext().getSystemService(Context.ALARM_SERVICE);
	if (am != null) {
		// The RTC type does not wake the device; setting an alarm with an equal PendingIntent
		// replaces the earlier one.
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay, period, createAlarmIntent());
	}

	Logger.getInstance().info("Timer task manager: restart alarm, delay = " + delay);
}

public static void restartTimers() {
	TimerTaskManager tm = getInstance();
	if (tm != null) {
		tm.scheduleAlarm();
	}
}

private void applyPingFlag(int flag, boolean value) {
	PingTimerTask t = (PingTimerTask)timerTasks[1];
	t.updatePingFlag(flag, value);
}

private void cancelAlarm() {
	AlarmManager am = (AlarmManager)AndroidApp.getContext().getSystemService(Context.ALARM_SERVICE);
	if (am != null) {
		am.cancel(createAlarmIntent());
	}
}

public static void shutdown() {
	TimerTaskManager tm = getInstance();
	if (tm != null) {
		tm.cancelAlarm();
		PreferenceManager.getInstance().removePreferenceChangeListener(tm);
	}
	
	// Cleared even when no instance existed, so the next call builds a fresh one from current
	// preferences.
	instance = null;
}

private abstract class BaseTimerTask {
	protected boolean enabled;
	/**
	 * Set when a task is not due or has finished its work; stopServiceIfIdle reads it.
	 */
	public boolean pending;
	
	boolean isEnabled() {
		return enabled;
	}
	
	abstract void run(SugarSyncService service);
	abstract long getPeriod();
	abstract void onPreferenceChanged(String name, Object value);
}

private class PingTimerTask extends BaseTimerTask {

	/**
	 * Bit mask of outstanding ping conditions, and the task turns pending only when it reaches 0.
	 * run sets bit 1 and clears it 30 seconds later; setPingFlag can set or clear other bits.
	 */
	private int pingFlags;
	SugarSyncService service;

	PingTimerTask() {
		enabled = true;
	}

	@Override
	void run(SugarSyncService service) {
		this.service = service;
		pending = false;
		UserAccount session = AppSession.getInstance().getService();
		updatePingFlag(1, false);

		SharedPreferences pref = AndroidApp.getInstance().getPreferences();
		if (pref != null) {
			// The cache is reset only when the preference is on and a session exists.
			if (pref.getBoolean("shared_folder_notification", false)) {
				if (session != null) {
					service.resetCache();
				}
			}
		}

		Intent intent = new Intent("local.action.ping");
		intent.putExtra("local.param.user_id", AndroidApp.getUserId());
		AndroidApp.getLocalBroadcast().sendBroadcast(intent);

		AndroidApp.postDelayedOnMainThread(new Runnable() {
			@Override
			public void run() {
				updatePingFlag(1, true);
			}
		}, 30 * 1000);
	}

	/**
	 * true clears the given bits only if all of them are set, and false sets them: with flags 3,
	 * clearing 1 gives 2, and clearing 1 again leaves 2. When the mask reaches 0 after a run, the
	 * task turns pending, the idle check runs, and the service reference is dropped, so later
	 * updates do nothing until the next run.
	 */
	void updatePingFlag(int flag, boolean value) {
		if (value) {
			if ((pingFlags & flag) == flag) {
				pingFlags -= flag;
			}
		}

		if (!value) {
			pingFlags |= flag;
		}

		if (!pending && service != null) {
			pending = (pingFlags == 0);
			if (pending) {
				TimerTaskManager.this.stopServiceIfIdle(service);
				service = null;
			}
		}
	}

	@Override
	long getPeriod() {
		return PING_PERIOD;
	}

	@Override
	void onPreferenceChanged(String name, Object value) {
	}
}

private class AutoSyncTimerTask extends BaseTimerTask {
	
	/**
	 * Maps an interval in milliseconds to the analytics event name reported when that interval is
	 * chosen.
	 */
	private LongSparseArray<String> intervalNames = new LongSparseArray<>(6);
	private long intervalMs;

	AutoSyncTimerTask(SharedPreferences pref) {
		intervalNames.put(15 * 60 * 1000L, "Interval15Min");
		intervalNames.put(1 * HOURS_TO_MS, "Interval1");
		intervalNames.put(4 * HOURS_TO_MS, "Interval4");
		intervalNames.put(8 * HOURS_TO_MS, "Interval8");
		intervalNames.put(12 * HOURS_TO_MS, "Interval12");
		intervalNames.put(24 * HOURS_TO_MS, "Interval24");
		
		// The interval is stored as a string of milliseconds; if it is absent, the period is 0,
		// and an enabled task with period 0 is due on every tick.
		String interval = pref.getString("autosync_interval", null);
		
		if (interval == null) {
			intervalMs = 0;
		}
		else {
			intervalMs = Long.parseLong(interval);
		}
		
		boolean enabled = pref.getBoolean("autosync_folders", false);
		enabled |= pref.getBoolean("autosync_photos", false);
		enabled |= pref.getBoolean("autosync_videos", false);
		this.enabled = enabled;
	}
	
	/**
	 * Yields null for a null, unparsable or unlisted value, in which case no event is logged.
	 */
	private String getIntervalName(String interval) {
		if (interval == null) {
			Logger.getInstance().warn("Timer task manager: interval == null");
			return null;
		}

		String result = null;

		try {
			long l = Long.parseLong(interval);
			result = intervalNames.get(l);
		} catch (NumberFormatException ex) {
			Logger.getInstance().error("Timer task manager: could not parse interval value: " + interval, ex);
		}

		return result;
	}

	private void reportSettingEvent(String name, Object value) {
		String analyticsEvent = null;

		if ("autosync_folders".equals(name)) {
			// These branches cast value to Boolean; the interval branch below casts it to String.
			analyticsEvent = (Boolean)value ? "AutoSyncFoldersOn" : "AutoSyncFoldersOff";
		}
		else if ("autosync_photos".equals(name)) {
			analyticsEvent = (Boolean)value ? "AutoSyncPhotosOn" : "AutoSyncPhotosOff";
		}
		else if ("autosync_videos".equals(name)) {
			analyticsEvent = (Boolean)value ? "AutoSyncVideosOn" : "AutoSyncVideosOff";
		}
		else if ("autosync_wifi".equals(name)) {
			analyticsEvent = (Boolean)value ? "WifiOnlyOn" : "WifiOnlyOff";
		}
		else if ("autosync_plugged_in".equals(name)) {
			analyticsEvent = (Boolean)value ? "ExternalPowerOn" : "ExternalPowerOff";
		}
		else if ("autosync_interval".equals(name)) {
			String sValue = (String)value;
			analyticsEvent = getIntervalName(sValue);
		}

		if (analyticsEvent != null) {
			Analytics.logEvent(analyticsEvent);
		}
	}

	@Override
	void run(SugarSyncService service) {
		// The non-short-circuit | checks all three settings; the task is pending when none is
		// enabled, and otherwise the auto-sync runs.
		pending = !(PrefsHelper.isEnabled(service, "autosync_folders") | PrefsHelper.isEnabled(service, "autosync_photos") | PrefsHelper.isEnabled(service, "autosync_videos"));
		if (!pending) {
			service.handleAutoSync();
		}
	}

	@Override
	long getPeriod() {
		return intervalMs;
	}

	@Override
	void onPreferenceChanged(String name, Object value) {
		boolean timerActionRequired = false;
		
		if (name.equals("autosync_interval")) {
			long tmp = Long.parseLong((String)value);
			
			// The alarm is rescheduled only when the parsed interval actually differs.
			if (intervalMs != tmp) {
				intervalMs = tmp;
				timerActionRequired = true;
			}
		}
		else if (PrefsHelper.isAutoSyncPref(name)) {
			SharedPreferences prefs = AndroidApp.getInstance().getPreferences();
			boolean autoSyncEnabled = prefs.getBoolean("autosync_folders", false) | prefs.getBoolean("autosync_photos", false) | prefs.getBoolean("autosync_videos", false);
			Logger.getInstance().info("Timer task manager: autosync enabled is " + autoSyncEnabled);
			if (enabled != autoSyncEnabled) {
				enabled = autoSyncEnabled;
				timerActionRequired = true;
			}
		}
		
		if (timerActionRequired) {
			// scheduleAlarm recomputes the shortest enabled period, so enabling, disabling or
			// changing the interval takes effect on the alarm.
			scheduleAlarm();
		}
		
		// Analytics are reported for every change, whether or not the alarm was rescheduled.
		reportSettingEvent(name, value);
	}
}

@Override
public void onPreferenceChange(String name, Object value) {
	// Every task sees every change; the ping task ignores them.
	for (BaseTimerTask t: timerTasks) {
		t.onPreferenceChanged(name, value);
	}
}
}
