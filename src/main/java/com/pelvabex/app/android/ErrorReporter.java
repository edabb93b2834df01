/*
 * Receives error codes and dialog or view requests from Analytics; logError's text and extra
 * arrive null when the caller supplied none.
 */
package com.pelvabex.app.android;

import android.content.DialogInterface;
import android.view.View;

public interface ErrorReporter {
	void logError(int errCode, String str, Object extra);
	void showDialog(DialogInterface.OnClickListener positiveButtonCallback, DialogInterface.OnClickListener neutralButtonCallback, DialogInterface.OnClickListener negativeButtonCallback);
	void showView(View view);
	void dismissDialog(DialogInterface dlg);
}
