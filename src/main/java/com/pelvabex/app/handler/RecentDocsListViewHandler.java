package com.pelvabex.app.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Date;

/**
 * A ListViewHandler implementation to query recent documents. Queries files
 * whose last_modified attribute lies within the configured interval (in
 * seconds) before the current time, newest first.
 */
public class RecentDocsListViewHandler extends SugarSyncListViewHandler {
	
	/**
	 * Time period constants
	 */
	public static final int SECONDS_IN_ONE_DAY = 60 * 60 * 24;
	public static final int SECONDS_IN_HOUR = 60 * 60;
	public static final int SECONDS_IN_FOUR_HOURS = 4 * SECONDS_IN_HOUR;
	public static final int SECONDS_IN_WEEK = 7 * SECONDS_IN_ONE_DAY;
	
	/**
	 * Two days
	 */
	public static final int SECONDS_IN_TWO_DAYS = 2 * SECONDS_IN_ONE_DAY;
	
	/**	
	 * Number of seconds records should be limited by
	 */
	private int interval = SECONDS_IN_TWO_DAYS;

	public RecentDocsListViewHandler(BBRecord rec) {
		super(rec);
	}
	
	/**
	 * Set the interval to limit records by. interval should be a time measured in seconds.
	 * @param interval
	 */
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	@Override
	protected boolean shouldCacheQuery() {
		return false;
	}
	
	/**
	 * Copies the interval so the clone queries the same time window.
	 */
	public SugarSyncListViewHandler clone() {
		RecentDocsListViewHandler res = new RecentDocsListViewHandler(rec);
		res.setInterval(interval);
		return res;
	}

	@Override
	protected String getQueryName() {
		String username = SessionManager.getInstance().getSession().getUsername();
		return "recentdocs" + username;
	}

	@Override
	protected Record getCachedQueryRecord() throws RecordException {
		return getQueryRecord();
	}

	@Override
	protected Record getQueryRecord() throws RecordException{
		QueryParser queryParser = new QueryParser();
		
		// Epoch seconds. With the default two-day interval, a current time of 1000000 gives a
		// lower bound of 1000000 - 172800 = 827200.
		long curTime = new Date().getTime()/1000;
		
		long recentPeriod = curTime - interval;
		
		String[] specs = new String[1];
        // Newest changes come first, capped at 3500 results, a larger cap than the 2500 used
        // elsewhere.
        specs[0] = "ScFileGroup.ScDatastoreObject" + 
        			" [global_map{last_key}#" + 
        			"[last_modified > " + recentPeriod + "]" +
        			"[present_on_server : true]]" +
			"&orderby=" + "last_modified" + 
			"&" + "ascending" + "=" + false + 
			"&max-results=" + 3500;
 
		return queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()), SessionManager.getInstance().getSession().getWorkingDirectory());
	}
	
}
