/*
 * Builds a configurable alert dialog and reports button presses and cancellation as named actions
 * through a FragmentCallbackController. The setters store title, message, buttons and id in the
 * fragment's arguments Bundle, and onCreateDialog later reads that Bundle back into an
 * AlertDialog.Builder. Clicks and cancellation both go through executeCallback, which attaches the
 * id when one was set and dispatches POSITIVE_ACTION or NEGATIVE_ACTION. Subclasses can replace
 * the builder or add a custom view by overriding the protected hooks.
 */
package com.pelvabex.sugarsync.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.Html;
import android.view.View;

public class AlertDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener
{
	public static final String POSITIVE_ACTION = "GeneralDialogFragment.Positive_action";
	public static final String NEGATIVE_ACTION = "GeneralDialogFragment.Negative_action";
	
	public static final String ID_PARAM = "id";

	static private final String TITLE_ARG = "arg.title";
	static private final String MESSAGE_ARG = "arg.message";
	static private final String HTML_MESSAGE_ARG = "arg.html_message";
	static private final String POS_BUTTON_ARG = "arg.pos_button";
	static private final String NEG_BUTTON_ARG = "arg.neg_button";
	static private final String ID_ARG = "arg.id";
	
	/**
	 * Copied from ID_ARG in onCreateDialog, or -1 when no id was set; executeCallback reads it, so
	 * it only has a value once the dialog has been created.
	 */
	private int id;
	
	public void setTitle(String title)
	{
		Bundle args = obtainArguments();
		args.putString(TITLE_ARG, title);
	}

	public void setHtmlMessage(String mess)
	{
		Bundle args = obtainArguments();
		args.putString(HTML_MESSAGE_ARG, mess);
	}
	
	public void setMessage(String message)
	{
		Bundle args = obtainArguments();
		args.putString(MESSAGE_ARG, message);
	}
	
	
	public void setPositiveButton(int resId)
	{
		Bundle args = obtainArguments();
		args.putInt(POS_BUTTON_ARG, resId);
	}
	
	public void setNegativeButton(int resId)
	{
		Bundle args = obtainArguments();
		args.putInt(NEG_BUTTON_ARG, resId);
	}
	
	public void setId(int id)
	{
		Bundle args = obtainArguments();
		args.putInt(ID_ARG, id);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder bldr = getAlertBuilder();

		Bundle arg = obtainArguments();
		
		id = arg.getInt(ID_ARG, -1);
		
		String value = arg.getString(TITLE_ARG);
		if (value != null)
			bldr.setTitle(value);

		value = arg.getString(MESSAGE_ARG);
		if (value != null)
			bldr.setMessage(value);
		
		// Applied after the plain message, so when both are set the HTML text replaces it.
		value = arg.getString(HTML_MESSAGE_ARG);
		if (value != null)
			bldr.setMessage(Html.fromHtml(value));
		
		// getInt returns 0 for a missing key, so a button is added only when a nonzero resource id
		// was given.
		int btnRes = arg.getInt(POS_BUTTON_ARG);
		if (btnRes != 0)
			bldr.setPositiveButton(btnRes, this);

		btnRes = arg.getInt(NEG_BUTTON_ARG);
		if (btnRes != 0)
			bldr.setNegativeButton(btnRes, this);

		View custom = getCustomView();
		if (custom != null)
			bldr.setView(custom);
		
		return bldr.create();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling the dialog, for example with back, is reported the same way as the negative
		// button.
		executeCallback(NEGATIVE_ACTION);
		super.onCancel(dialog);
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Any other button value, such as the neutral button, dispatches nothing.
		switch (which)
		{
			case DialogInterface.BUTTON_NEGATIVE:
				executeCallback(NEGATIVE_ACTION);
				break;
			case DialogInterface.BUTTON_POSITIVE:
				executeCallback(POSITIVE_ACTION);
				break;
		}
	}

	/**
	 * Creates and attaches an empty Bundle on first use, so each setter works on a fresh instance
	 * that has no arguments yet.
	 */
	protected Bundle obtainArguments()
	{
		Bundle result = getArguments();
		if (result == null)
		{
			result = new Bundle();
			setArguments(result);
		}
		return result;
	}

	protected View getCustomView()
	{
		return null;
	}
	
	protected FragmentCallbackController getCallbackController()
	{
		return FragmentCallbackController.getOrCreate(getFragmentManager());
	}

	protected AlertDialog.Builder getAlertBuilder()
	{
		return new AlertDialog.Builder(getActivity());
	}
	
	private void executeCallback(String action)
	{
		FragmentCallbackController fcc = getCallbackController();
		// Only a non-negative id is put into the pending results before dispatchResult is called;
		// with the default -1 the action goes out without ID_PARAM.
		if (id >= 0)
		{
			Bundle bundle = fcc.getPendingResults();
			bundle.putInt(ID_PARAM, id);
		}
		fcc.dispatchResult(action);
	}
}
