/*
 * Finds views by their exact text, searching the shown dialogs from the last one back and then the
 * top activity, and acts on them. tap climbs from the text to the first list row or clickable
 * ancestor, inRow returns a view with an id inside the row holding the text, and arrives polls the
 * server store for a file name. Every search skips views that are not VISIBLE together with
 * everything inside them. tap settles the phone after acting so that the app's queued work runs
 * before the next check.
 */
package com.pelvabex.sugarsync.activity;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.pelvabex.record.Record;

import java.util.List;
import com.pelvabex.sugarsync.tools.Phone;

import org.robolectric.shadows.ShadowDialog;

import stubs.server.CloudServer;

/**
 * Test tooling: taps what a finger would tap to reach a text on the screen - a list row, or the
 * nearest clickable view around it; the dialogs on top first.
 */
class Rows
{
	static void tap(Phone phone, String shown)
	{
		View view = find(phone, shown);
		if (view == null)
			throw new IllegalArgumentException("not on screen: " + shown);
		// Climbs the parents from the text view itself and stops at the first match; if nothing
		// matches, nothing is clicked but the phone still settles.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
		{
			// A view whose parent is an AbsListView is a list row, so it is clicked through the
			// list and the list's item-click listener fires as for a real tap.
			if (v.getParent() instanceof AbsListView)
			{
				AbsListView list = (AbsListView) v.getParent();
				// The position is asked of the list, since the same row view can show different
				// positions.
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

	/** Whether a file of this name reaches the server's folder while the phone works on. */
	static boolean arrives(Phone phone, CloudServer server, String folder, String name) throws Exception
	{
		// Example: 61 checks with 60 settles between them; the last check has no settle after it,
		// as nothing follows.
		for (int i = 0; i <= 60; i++)
		{
			for (Record r : server.store.children(folder))
				if (name.equals(r.getStringValue("dn")))
					return true;
			if (i < 60)
				phone.settle();
		}
		return false;
	}

	/** The view with this id inside the row that shows the text. */
	static View inRow(Phone phone, String shown, int id)
	{
		// Climbs from the text view, and the first ancestor holding the id gives the view, so the
		// nearest enclosing row wins; from a list, findViewById would return the first row's view
		// instead.
		for (View v = find(phone, shown); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v.findViewById(id) != null)
				return v.findViewById(id);
		throw new IllegalArgumentException("no such row: " + shown);
	}

	/** The shown view with that text, in the topmost dialog that has it, else in the top screen. */
	static View find(Phone phone, String shown)
	{
		// Walks from the end of the list and skips dialogs that are no longer showing.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
		{
			View found = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), shown) : null;
			if (found != null)
				return found;
		}
		return find(phone.top().getWindow().getDecorView(), shown);
	}

	private static View find(View view, String shown)
	{
		// A view that is not VISIBLE hides its children, so its whole subtree is skipped.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// contentEquals compares with any CharSequence, including styled text.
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
