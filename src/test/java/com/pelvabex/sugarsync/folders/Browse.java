package com.pelvabex.sugarsync.folders;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.TextView;

import app.datastore.model.DatastoreObject;
import app.datastore.model.FileGroup;
import app.datastore.model.Folder;
import app.tables.StringValue;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.tools.Phone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.CloudServer;

/**
 * Test helper for the folder lists: a user signed in from the program's start and on the main
 * screen, objects put on the stand-in server as the server itself stores them, and taps on rows.
 */
class Browse
{
	static final String USER = "browse@example.com";

	final CloudServer server;
	final Phone phone;
	final String root;
	private int counter;

	Browse() throws Exception
	{
		server = CloudServer.startForTest(USER, "secret123");
		server.store.setSubscriptionStatus(USER, SubscriptionStatus.STATUS_ACCOUNT_OK);
		root = "/sc/" + server.userId();
		phone = Phone.atLogin(server.address());
		phone.logIn(USER, "secret123");
		assertTrue("not on the main screen: " + phone.top() + " " + phone.texts(), phone.waitFor(text(R.string.Nav_content), 30));
	}

	static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	MainActivity main()
	{
		return (MainActivity) phone.top();
	}

	/** Stores the object on the server as the server itself would (change time set): open queries are told. */
	String put(DatastoreObject obj) throws Exception
	{
		obj.getRecord().setLong("tc", System.currentTimeMillis() / 1000);
		com.pelvabex.record.Record r = new com.pelvabex.record.Record();
		r.setByteArray(obj.getRecord().toBytes(), true);
		server.store.put(r);
		return obj.getPath().toString();
	}

	Folder newFolder(String name, String parent)
	{
		Folder f = new Folder();
		f.addFolder(name, parent, 900, ++counter);
		return f;
	}

	String folder(String name, String parent) throws Exception
	{
		return put(newFolder(name, parent));
	}

	String file(String name, String parent) throws Exception
	{
		java.io.File local = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		java.nio.file.Files.write(local.toPath(), new byte[10]);
		FileGroup g = new FileGroup();
		g.addFile(local.getPath(), parent, 10, 1700000000L + counter, 0);
		g.getLastFile().setPresentOnServer(Boolean.TRUE);
		g.setPathValue(new StringValue(root + "/900_" + (++counter)));
		return put(g);
	}

	/** Taps the row or button that shows this text, as a finger on the screen would. */
	void tap(String shown)
	{
		View view = find(shown);
		assertTrue("not on screen: " + shown + " " + phone.texts(), view != null);
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
		{
			ViewParent parent = v.getParent();
			if (parent instanceof AbsListView)
			{
				AbsListView list = (AbsListView) parent;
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

	private View find(String shown)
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
