package com.pelvabex.sugarsync.activity;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.pelvabex.sugarsync.tools.Phone;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test tooling: taps what a finger would tap to reach a text on the screen - a list row, or the
 * nearest clickable view around it; the latest dialog first.
 */
class Rows
{
	static void tap(Phone phone, String shown)
	{
		View view = find(phone, shown);
		if (view == null)
			throw new IllegalArgumentException("not on screen: " + shown);
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
		{
			if (v.getParent() instanceof AbsListView)
			{
				AbsListView list = (AbsListView) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				break;
			}
			if (v.hasOnClickListeners())
			{
				v.performClick();
				break;
			}
		}
		phone.settle();
	}

	/** The view with this id name inside the row that shows the text. */
	static View inRow(Phone phone, String shown, int id)
	{
		for (View v = find(phone, shown); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v.findViewById(id) != null)
				return v.findViewById(id);
		throw new IllegalArgumentException("no such row: " + shown);
	}

	private static View find(Phone phone, String shown)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), shown) : null;
		return found != null ? found : find(phone.top().getWindow().getDecorView(), shown);
	}

	private static View find(View view, String shown)
	{
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && shown.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), shown);
				if (found != null)
					return found;
			}
		return null;
	}
}
