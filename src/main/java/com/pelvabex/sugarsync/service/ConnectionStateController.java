/*
 * Pauses idle sessions and keeps an hourly ping going, using AlarmManager broadcasts that this
 * receiver registers for itself. attachToConnection clears stopped, arms the ping and subscribes
 * to the session, and stop cancels both alarms. Each onActivity stamps lastActiveTime and arms a
 * 300000 ms inactivity alarm if none is running. When that alarm fires, the controller either
 * re-arms for the remaining time or, when the app's task is not on top and no transfers run, marks
 * itself paused and kills connections. The next activity clears the pause and kills connections
 * again with sessionOnly false.
 */
package com.pelvabex.sugarsync.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.log.Logger;
import com.pelvabex.net.ConnectionManager;
import com.pelvabex.net.ConnectionStateListener;
import com.pelvabex.net.Session;
import com.pelvabex.sugarsync.KontagentLifecycle;
import com.pelvabex.sugarsync.single.Single;

public class ConnectionStateController extends BroadcastReceiver 
                                implements ConnectionStateListener {

    private static final String PING_MESSAGE = "com.pelvabex.sugarsync.service.ConnectionStateController.ping";
    private static final String INACTIVITY_MESSAGE = "com.pelvabex.sugarsync.service.ConnectionStateController.inactivity";

    private static final long PING_INTERVAL = AlarmManager.INTERVAL_HOUR;
    private static final long INACTIVITY_INTERVAL = 300000L;

    private Single root;
    /**
     * Wall-clock time of the latest onActivity call, measured against INACTIVITY_INTERVAL.
     */
    private volatile long lastActiveTime;
    /**
     * True while an inactivity alarm chain is armed. It keeps repeated onActivity calls from
     * scheduling more alarms.
     */
    private volatile boolean started;
    private volatile boolean paused;
    /**
     * Starts true, so onActivity does nothing until attachToConnection runs.
     */
    private volatile boolean stopped;

    protected Single getRoot() {
        return Single.single;
    }

    public ConnectionStateController() {
        // getRoot is overridable and is called from the constructor, so an override runs before
        // any subclass fields are initialised.
        this.root = getRoot();
        this.started = false;
        this.paused = false;
        this.stopped = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(INACTIVITY_MESSAGE);
        filter.addAction(PING_MESSAGE);
        AndroidApp.getApplicationContext().registerReceiver(this, filter);
    }
    
    public synchronized void stop() {
        stopped = true;
        paused = false;
        started = false;
        // Cancelling works because cancel builds a PendingIntent identical to the one
        // sheduleDelayed built for that action.
        cancel(INACTIVITY_MESSAGE);
        cancel(PING_MESSAGE);
    }
    
    public synchronized void attachToConnection(Session s) {
        stopped = false;
        // Only the ping is armed here. The inactivity alarm starts on the first onActivity.
        sheduleDelayed(PING_INTERVAL, PING_MESSAGE);
        s.setConnectionListener(this);
    }
    
    private void performCheck() {
        // Pausing needs both conditions. If either fails, the check simply re-runs after another
        // full interval.
        boolean needExit = !root.getResumeWatcher().isOurTaskOnTop();
        needExit = needExit && isNoActivity();
        if (needExit) {
            Logger.getInstance().warn("CONNECTION SHOULD BE PAUSED");
            paused = true;
            started = false;
            KontagentLifecycle.stopSession();
            killConnections(true);
        } else {
            sheduleDelayed(INACTIVITY_INTERVAL, INACTIVITY_MESSAGE);
        }
    }

    private boolean isNoActivity() {
        DownloadQueueManager dqm = DownloadQueueManager.getInstance();
        return !dqm.hasTransfers();
    }

    @Override
    public void onActivity() {
        if (stopped) return;
        if (paused) {
            Logger.getInstance().warn("CONNECTION SHOULD BE RESTARTED");
            paused = false;
            // With paused now false, this call takes the else branch. It stamps lastActiveTime
            // and, because performCheck cleared started, re-arms the inactivity alarm.
            onActivity();
            killConnections(false);
        } else {
            lastActiveTime = System.currentTimeMillis();
            if (!started) {
                started = true;
                sheduleDelayed(INACTIVITY_INTERVAL, INACTIVITY_MESSAGE);
            }
        }
    }

    @Override
    synchronized public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (PING_MESSAGE.equals(action)) {
            handlePing();
        } else if (INACTIVITY_MESSAGE.equals(action)) {
            handleInactivity();
        }
    }
    
    private void handlePing() {
        SharedPreferences p = 
                AndroidApp.getInstance().getUserSharedPreferences();
        // When this preference is on, each ping counts as activity, which also resumes a paused
        // connection. Null preferences skip the step.
        if (p != null && p.getBoolean("shared_folder_notification", false)) {
            onActivity();
        }
        Intent i = new Intent("local.action.ping");
        i.putExtra("local.param.user_id", AndroidApp.getUserId());
        AndroidApp.getLocalBroadcast().sendBroadcast(i);
        // The ping re-arms itself, so it repeats hourly until stop cancels it.
        sheduleDelayed(PING_INTERVAL, PING_MESSAGE);
    }
    
    private void handleInactivity() {
        if (stopped) {
            // When stopped, this only clears started and does not re-arm.
            started = false;
        } else {
            long current = System.currentTimeMillis();
            if (current - lastActiveTime >= INACTIVITY_INTERVAL) {
                performCheck();
            } else {
                // Example: last active at 1000, alarm fires at 200000. The elapsed 199000 is below
                // 300000, so period = 300000 - 200000 + 1000 = 101000, which fires at 301000,
                // exactly one interval after the last activity.
                long period = (INACTIVITY_INTERVAL - current) + lastActiveTime;
                sheduleDelayed(period, INACTIVITY_MESSAGE);
            }
        }
    }
    
    private void sheduleDelayed(long interval, String message) {
        Context context = AndroidApp.getApplicationContext();
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and an equal Intent yield a matching PendingIntent, so set replaces any
        // pending alarm for this action instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(message), 0);
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pi);
    }

    private void cancel(String message) {
        Context context = AndroidApp.getApplicationContext();
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, 
                                                new Intent(message), 0);
        alarm.cancel(pi);
    }
    
    private void killConnections(final boolean sessionOnly) {
        // Runs on a new thread so that killing connections does not block the receiver or the
        // session's listener callback.
        new Thread() {
                    @Override
                    public void run() {
                        ConnectionManager connMgr = ConnectionManager.getInstance();
                        connMgr.killAllConnections(sessionOnly);
                    }
                }.start();
    }    
}
