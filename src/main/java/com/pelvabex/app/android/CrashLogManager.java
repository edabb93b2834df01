/*
 * Manages one crash log file at a fixed absolute path: it checks whether the file exists, deletes
 * it, and hands it to an email app through a send intent. It also installs a process-wide uncaught
 * exception handler that logs the failure as fatal and then passes it to the handler that was
 * installed before. The single instance is created on the first getInstance call.
 */
package com.pelvabex.app.android;

import android.content.Intent;
import android.net.Uri;

import com.pelvabex.log.Logger;

import java.io.File;

public class CrashLogManager {

	private Thread.UncaughtExceptionHandler oldHandler = null;
	private static CrashLogManager instance = null;
	
	private static final String CRASH_LOG = "/logs/crash/sugarsync.log"; 

	
	private CrashLogManager(){	}
	
	public static CrashLogManager getInstance() {
		if (instance == null) {
			instance = new CrashLogManager();
		}
		return instance;
	}

	public boolean hasCrashLog() {
		File log = new File(CRASH_LOG);
		return log.exists();
	}

	public void deleteCrashLog() {
		File log = new File(CRASH_LOG);
		// The result of delete is ignored, so a missing file produces no error.
		log.delete();
	}
	
	public void emailCrashLog() {
		File log = new File(CRASH_LOG);
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
		// This flag is required because the activity is started from the application context
		// rather than from an activity.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.setType("message/rfc822"); 
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@crash-reports.example"});   
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "sugarsync android crash log");   
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(log));   
		 
		  
		AndroidApp.getApplicationContext().startActivity(emailIntent);
	}
	
	public void setUncaughtExceptionHandler() {		
		// The previous handler is captured only once. Otherwise a second call would record this
		// class's own handler as the previous one, and the handler would call itself forever.
		if(oldHandler == null) {
			oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				Logger.getInstance().fatal("thread " + t.toString() + " died due to:", e);
				if(oldHandler != null) {
					oldHandler.uncaughtException(t, e);
				}
			}
		});
	}
}
