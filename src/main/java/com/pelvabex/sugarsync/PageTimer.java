/*
 * Measures how long a named page stays visible and reports it as an analytics event. show records
 * a start time unless one is already set, and hide logs "time_spent_<page>" with the elapsed
 * seconds, then clears the start time. setPage closes the current page's timing before starting
 * the next one.
 */
package com.pelvabex.sugarsync;

import android.os.Bundle;

import com.pelvabex.app.android.Analytics;

import app.log.Logger;

public class PageTimer {
    private String pageName;
    private long startTime;

    public PageTimer(String pageName)
    {
        this.startTime = -1L;
        this.pageName = pageName;
    }

    public void hide()
    {
        if (this.startTime != -1L) {
            long now = System.currentTimeMillis();
            String eventName = "time_spent_" + this.pageName;
            // For example, shown at 10000 ms and hidden at 12500 ms gives 2500 ms, reported as 2.5
            // seconds.
            double elapsed = now - this.startTime;
            double seconds = elapsed * 0.001;
            Bundle params = new Bundle();
            params.putDouble("value", seconds);
            Analytics.logEventWithParams(eventName, params);
            Logger.getInstance().logInfo("Hide page: " + this.pageName + ", visible time = " + seconds);
        }
        this.startTime = -1L;
    }

    public void show()
    {
        if (this.startTime == -1L) {
            this.startTime = System.currentTimeMillis();
            Logger.getInstance().logInfo("Show page: " + this.pageName);
        }
    }

    public void setPage(String page)
    {
        // The same page again changes nothing, a new page stops the old timing and starts a new
        // one, and null stops timing and clears the name.
        if (page != null && !page.equals(this.pageName)) {
            if (this.pageName != null) {
                this.hide();
            }
            this.pageName = page;
            this.show();
        } else if (page == null && this.pageName != null) {
            this.hide();
            this.pageName = null;
        }
    }
}
