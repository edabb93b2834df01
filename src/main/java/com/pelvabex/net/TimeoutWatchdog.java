/*
 * Runs one background thread that wakes every 10 seconds and calls timedOut on each registered
 * client whose last check-in is older than its timeout period. A client keeps being called on each
 * wake until it checks in again or is removed. clearWatchdogClients interrupts the sleep so the
 * thread empties the client list on its next pass and returns to normal checking.
 */
package com.pelvabex.net;

import com.pelvabex.log.Logger;

import java.util.Date;
import java.util.Vector;

public class TimeoutWatchdog {
    
    public interface TimeoutClient {
        public long getLastCheckInTime();
        public long getTimeoutPeriod();
        public void timedOut();
    }
    
    private static TimeoutWatchdog instance = null;
    
    /**
     * Sleep between checks in milliseconds, so a timeout is noticed up to 10 seconds after it
     * passes.
     */
    private static final int TIMEOUT_SLEEP = 10000; // 10 second sleep time
    
    private static final int STATE_NORMAL = 0;
    private static final int STATE_CLEAR_CLIENTS = 1;
    
    private int state = STATE_NORMAL;
    
    private Vector timeoutClients = new Vector();
    
    private Thread watchdogThread = null;
    
    private TimeoutWatchdog() {
        watchdogThread = new Thread() {
            public void run() {
                Logger.getInstance().debug("TimeoutWatchdog - started at time " + new Date().getTime());
                // The loop never ends, so the thread stays alive once started; an interrupt only
                // cuts a sleep short.
                while (true) {
                    try {
                        sleep(TIMEOUT_SLEEP);
                    } catch (InterruptedException ex) {
                    }
                    handleWakeup();
                }
            }
        };
    } 
    
    public static TimeoutWatchdog getInstance() {
        if (instance == null)
            instance = new TimeoutWatchdog();

        return instance;
    }
    
    private void handleWakeup() {
        long curTime = new Date().getTime();
        
        switch (state) {
            case STATE_NORMAL:
                // timeout any clients that are expired
                for (int i=0;i<timeoutClients.size();i++) {
                    TimeoutClient tc = (TimeoutClient)timeoutClients.elementAt(i);
                    // The comparison is strict: with a 30000 ms period and a check-in at 100000, a
                    // wake at 131000 times out the client, but one at exactly 130000 does not.
                    if (curTime - tc.getLastCheckInTime() > tc.getTimeoutPeriod()) {
                        Logger.getInstance().error("TimeoutWatchdog - client " + tc + " timed out! Last check in " +
                                                            tc.getLastCheckInTime() + " time out period " +
                                                            tc.getTimeoutPeriod());
                        tc.timedOut();
                    }
                }
                break;
            case STATE_CLEAR_CLIENTS:
                Logger.getInstance().debug("TimeoutWatchdog - canceled at time " + curTime);
                timeoutClients.removeAllElements();
                state = STATE_NORMAL;
                break;
        }
    }
    
    /**
     * The interrupt makes the thread wake now, so clearing happens at once rather than after the
     * rest of the sleep.
     */
    public void clearWatchdogClients() {
        state = STATE_CLEAR_CLIENTS;
        watchdogThread.interrupt();
    }
    
    /**
     * A Thread can be started only once, and after the first start isAlive stays true, so later
     * calls do nothing.
     */
    public void startWatchdog() {
        if (watchdogThread != null && !watchdogThread.isAlive()) {
            state = STATE_NORMAL;
            watchdogThread.start();
        }
    }
    
    public void addTimeoutClient(TimeoutClient tc) {
        if (!timeoutClients.contains(tc))
            timeoutClients.addElement(tc);
    }
    
    public void removeTimeoutClient(TimeoutClient tc) {
        if (timeoutClients.contains(tc)) {
            timeoutClients.removeElement(tc);
        }
    }
    
}
