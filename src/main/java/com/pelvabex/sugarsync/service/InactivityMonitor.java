/*
 * Pauses the connection after five minutes without activity, but only when the app is in the
 * background and sync is not started, and unpauses it on the next activity. execute() is the
 * activity callback: it stamps the time and, if no alarm is pending, sets a wake-up alarm for the
 * limit. When the alarm broadcast arrives, onReceive checks the idle time and either pauses or
 * re-arms for the remaining time. attachTo starts monitoring, and stopMonitoring cancels the alarm
 * and clears the flags. The constructor registers the receiver with the application context.
 */
package com.pelvabex.sugarsync.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.net.session.Callback;
import app.net.session.ConnectionManager;
import app.net.session.UserAccount;
import app.mobile.sync.SyncRegistry;
import app.log.Logger;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

public class InactivityMonitor extends BroadcastReceiver implements Callback {

    /**
     * 300000 ms is five minutes.
     */
    private static final long INACTIVITY_LIMIT_MS = 300000L;

    private static final String ACTION_INACTIVITY_CHECK =
            "com.pelvabex.sugarsync.service.ConnectionStateController.inactivity";

    private ServiceRegistry services = getServiceLocator();
    private volatile long lastActivityMillis;
    /**
     * True while an alarm is set, so further activity only updates the timestamp instead of
     * rescheduling. Re-arming keeps it true, and pausing or stopping clears it.
     */
    private volatile boolean alarmPending = false;
    private volatile boolean pausedByPolicy = false;
    /**
     * Starts true, so activity and alarms are ignored until attachTo runs.
     */
    private volatile boolean monitoringStopped = true;

    public InactivityMonitor() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INACTIVITY_CHECK);
        AndroidApp.getContext().registerReceiver(this, filter);
    }

    private void cancelAlarm(String action) {
        Context ctx = AndroidApp.getContext();
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(ctx, 0, new Intent(action), 0);
        alarmManager.cancel(pendingIntent);
    }

    private void checkInactivity() {
        if (monitoringStopped) {
            alarmPending = false;
            return;
        }

        long nowMillis = System.currentTimeMillis();
        long idleTime = nowMillis - lastActivityMillis;

        if (idleTime >= INACTIVITY_LIMIT_MS) {
            onInactivityExpired();
        } else {
            // Example: the last activity was 120000 ms ago, so the next check comes in 180000 ms,
            // exactly when the five minutes run out.
            long nextCheckDelay = INACTIVITY_LIMIT_MS - idleTime;
            scheduleAlarm(nextCheckDelay, ACTION_INACTIVITY_CHECK);
        }
    }

    private boolean isNetworkBlocked() {
        return !SyncRegistry.getInstance().isStarted();
    }

    private void setPausedAsync(final boolean pause) {
        Thread bgThread = new Thread() {
            @Override
            public void run() {
                ConnectionManager conn = ConnectionManager.getInstance();
                conn.setPaused(pause);
            }
        };
        bgThread.start();
    }

    private void onInactivityExpired() {
        // Pause only if the app is not in the foreground and the sync registry reports not
        // started. Otherwise check again after a full limit.
        boolean shouldPause = !services.getConnectionService().isAppInForeground();
        if (shouldPause) {
            shouldPause = isNetworkBlocked();
        }

        if (shouldPause) {
            Logger.getInstance().warn("CONNECTION SHOULD BE PAUSED");
            pausedByPolicy = true;
            alarmPending = false;
            setPausedAsync(true);
        } else {
            scheduleAlarm(INACTIVITY_LIMIT_MS, ACTION_INACTIVITY_CHECK);
        }
    }

    private void scheduleAlarm(long scheduledRealTimeMs, String action) {
        Context ctx = AndroidApp.getContext();
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(ctx, 0, new Intent(action), 0);

        // RTC_WAKEUP uses wall-clock time and wakes the device. Setting the same pending intent
        // again replaces the earlier alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + scheduledRealTimeMs, pendingIntent);
    }

    @Override
    public void execute() {
        if (monitoringStopped) {
            return;
        }

        // After a policy pause, the flag is cleared first, so the recursive execute takes the else
        // branch, stamping the time and arming an alarm. The unpause then runs on a background
        // thread.
        if (pausedByPolicy) {
            Logger.getInstance().warn("CONNECTION SHOULD BE RESTARTED");
            pausedByPolicy = false;
            execute();
            setPausedAsync(false);
        } else {
            lastActivityMillis = System.currentTimeMillis();
            if (!alarmPending) {
                alarmPending = true;
                scheduleAlarm(INACTIVITY_LIMIT_MS, ACTION_INACTIVITY_CHECK);
            }
        }
    }

    synchronized public void attachTo(UserAccount connection) {
        monitoringStopped = false;
        connection.addActivityListener(this);
    }

    protected ServiceRegistry getServiceLocator() {
        return ServiceRegistry.instance;
    }

    synchronized public void stopMonitoring() {
        monitoringStopped = true;
        pausedByPolicy = false;
        cancelAlarm(ACTION_INACTIVITY_CHECK);
        alarmPending = false;
    }

    @Override
    synchronized public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (ACTION_INACTIVITY_CHECK.equals(action)) {
            checkInactivity();
        }
    }
}
