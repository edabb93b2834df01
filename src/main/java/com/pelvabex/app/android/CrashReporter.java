package com.pelvabex.app.android;

import android.content.Context;
import android.content.Intent;

import app.log.Logger;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * 
 * Broadcasts uncaught exceptions to the netconfig service, then passes them on to the previous handler
 *  
 */
public class CrashReporter implements UncaughtExceptionHandler {

	private final Context context;	
    private final UncaughtExceptionHandler defaultHandler;
    
    /**
     * Keeps the earlier default handler so crashes still reach it after the broadcast.
     */
    private CrashReporter(Context context) {
    	this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A second install would chain this reporter to itself and report every crash twice, so it
        // fails instead.
        if (defaultHandler instanceof CrashReporter) {
            throw new RuntimeException("You should set uncaught exception handler via crash log manager only once!");
        } else {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }
    
	/***
	 * Installs the reporter as the default uncaught exception handler:
	 * <pre>
	 * CrashReporter.install(this);</pre>
	 * 
	 * @param context used to send the crash broadcast.
	 */
    public static void install(Context context) {
    	new CrashReporter(context);
    }

    /**
     * Sends the broadcast before logging and before the earlier handler runs, because that handler
     * may end the process.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
    	Intent crashReport = new Intent("com.pelvabex.netconfig.fatal_exception");
    	// The throwable goes into the intent as a Serializable extra.
    	crashReport.putExtra("exception", e);
    	crashReport.setPackage("com.pelvabex.netconfig");
    	context.sendBroadcast(crashReport);
    	Logger.getInstance().fatal("thread " + t.toString() + " died due to:", e);
    	// Perform default action 
    	if (defaultHandler != null)
    	{
    		defaultHandler.uncaughtException(t, e);
    	}    	
    }
}
