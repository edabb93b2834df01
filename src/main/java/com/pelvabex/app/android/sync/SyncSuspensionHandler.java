/*
 * Keeps the latest pending file count reported by each SyncManager and suspends syncing when their
 * total exceeds the limit. The large-batch notice is raised at most once per suspension and
 * withdrawn when the last tracked manager completes; reset clears both.
 */
package com.pelvabex.app.android.sync;

import com.pelvabex.app.android.TestBridge;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.single.Single;

import java.util.HashMap;

class SyncSuspensionHandler implements SyncManager.OnFileCountSuspensionHandler
{

    private static final int SUSPEND_FILE_COUNT = 1000;

    private Single root = getRoot();
    /**
     * One entry per manager still syncing; a repeated report replaces that manager's earlier count
     * rather than adding to it.
     */
    private HashMap<SyncManager, Integer> countMap = new HashMap<SyncManager, Integer>();
    private boolean notified = false;

    @Override
    public synchronized void onCountUpdated(SyncManager manager, int count)
    {
        countMap.put(manager, Integer.valueOf(count));
    }

    @Override
    public synchronized void onSyncCompleted(SyncManager manager)
    {
        // Managers that never reported are ignored, and the notice is withdrawn only once no
        // tracked manager remains.
        if (countMap.remove(manager) != null && countMap.isEmpty()) {
            root.getNotificationController().notifySyncLargeButch(false);
            notified = false;
        }
    }

    @Override
    public synchronized boolean checkSuspend()
    {
        int sum = 0;
        for (Integer c : countMap.values()) {
            sum += c;
        }
        // Counts of 600 and 500 sum to 1100, over 1000, so sync suspends; a total of exactly 1000
        // does not.
        if (sum > SUSPEND_FILE_COUNT) {
            Logger.getInstance().debug(String.format("SyncUtil: suspending sync (%d >= %d)", sum, SUSPEND_FILE_COUNT));
            showTip();
            return true;
        }
        return false;
    }

    synchronized void reset()
    {
        notified = false;
        countMap.clear();
    }

    protected Single getRoot()
    {
        return Single.single;
    }

    private void showTip()
    {
        if (!notified) {
            TestBridge.onFlurryEvent("SyncLargeBatch");
            root.getNotificationController().notifySyncLargeButch(true);
            notified = true;
        }
    }

}
