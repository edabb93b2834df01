/*
 * Sends analytics events to Firebase and forwards error codes and dialog or view requests to an
 * ErrorReporter delegate, all through static methods. The two paths exclude each other. Events go
 * out only while no delegate is set and a Firebase instance has been supplied. Error and UI calls
 * reach only the delegate and are dropped without one.
 */
package com.pelvabex.app.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.log.Logger;

/**
 * Provides analytics logging and forwards error reports to the delegate
 */
public class Analytics {

	/**
	 * While non-null, this also stops every Firebase event call.
	 */
	private static ErrorReporter delegate;

	/**
	 * Stays null until setFirebaseAnalytics runs, so earlier events are dropped.
	 */
	private static FirebaseAnalytics firebaseAnalytics = null;

	public static void logEvent(String event) {
		if (delegate==null && firebaseAnalytics!=null) {
			Logger.getInstance().info("Send analytics event:" + event);
			firebaseAnalytics.logEvent(event, null);
		}
	}
	
	public static void logEventWithParams(String event, Bundle params) {
		if (delegate==null && firebaseAnalytics!=null) {
			Logger.getInstance().info("Send analytics event:" + event + " with parameters:" + params);
			firebaseAnalytics.logEvent(event, params);
		}
	}
	
	/**
	 * Text and detail reach the delegate as null.
	 */
	public static void logCode(int errorCode) {
		if (delegate!=null)
			delegate.logError(errorCode, null, null);
	}

	public static void logCodeWithText(int errorCode, String str) {
		if (delegate!=null)
			delegate.logError(errorCode, str, null);
	}
	
	public static void logCodeWithDetail(int errorCode, String str, Object detail) {
		if (delegate!=null)
			delegate.logError(errorCode, str, detail);
	}

	public static void setFirebaseAnalytics(FirebaseAnalytics baseAnalytics) {
		 firebaseAnalytics=baseAnalytics;
	}

	public static void showDialog(DialogInterface.OnClickListener positiveButtonCallback, DialogInterface.OnClickListener neutralButtonCallback, DialogInterface.OnClickListener negativeButtonCallback) {
		
		// Without a delegate no dialog appears and no callback runs.
		if (delegate!=null)
			delegate.showDialog(positiveButtonCallback, neutralButtonCallback, negativeButtonCallback);
	}	
	
	public static void showView(View view) {
		
		if (delegate!=null)
			delegate.showView(view);
	}
	
	public static void dismissDialog(DialogInterface dialog) {
		
		if (delegate!=null)
			delegate.dismissDialog(dialog);
	}	
}
