package com.pelvabex.sugarsync.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import app.datastore.model.DatastoreObject;
import app.datastore.model.FileGroup;
import app.datastore.model.Folder;
import app.datastore.model.ObjectFactory;
import app.tables.StringValue;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.tools.Phone;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.CloudServer;

/**
 * The folder lists of the main screen, from the program's start, signed in to the stand-in server
 * that holds a few folders and files.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderListsTest
{
	private static final String USER = "browse@example.com";
	private static final String PASSWORD = "secret123";

	private CloudServer server;
	private Phone phone;
	private String root;
	private int counter;

	@Before
	public void logIn() throws Exception
	{
		server = CloudServer.startForTest(USER, PASSWORD);
		server.store.setSubscriptionStatus(USER, SubscriptionStatus.STATUS_ACCOUNT_OK);
		root = "/sc/" + server.userId();
		Phone.useServer(server.address());
		phone = new Phone();
		phone.launch();
		assertTrue(phone.waitFor(text(R.string.intro_login), 30));
		phone.tap("loginBtn");
		phone.type("EmailField", USER);
		phone.type("PasswordField", PASSWORD);
		phone.tap("LoginButton");
		assertTrue(phone.waitFor(text(R.string.Nav_content), 30));
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Puts an object on the server as the server itself would: open queries are told. */
	private String put(DatastoreObject obj) throws Exception
	{
		com.pelvabex.record.Record r = new com.pelvabex.record.Record();
		r.setByteArray(obj.getRecord().toBytes(), true);
		server.store.put(r);
		return obj.getPath().toString();
	}

	private String folder(String name, String parent) throws Exception
	{
		Folder f = new Folder();
		f.addFolder(name, parent, 900, ++counter);
		return put(f);
	}

	private String file(String name, String parent) throws Exception
	{
		FileGroup g = new FileGroup();
		g.addFile(name, parent, 10, 1700000000L + counter, 0);
		g.setPathValue(new StringValue(root + "/900_" + (++counter)));
		return put(g);
	}

	/** Taps the row or button that shows this text, as a finger on the screen would. */
	private void tap(String shown)
	{
		View view = find(shown);
		assertTrue("not on screen: " + shown, view != null);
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

	@Test
	public void mainScreenListsTheTopFolders()
	{
		assertTrue(phone.waitFor("Magic Briefcase", 30));
		assertTrue(phone.texts().contains("Web Archive"));
		assertTrue(phone.texts().contains("Mobile Photos"));
		assertFalse(phone.texts().contains("Deleted Files"));
	}

	@Test
	public void openedFolderListsItsChildrenInTheChosenSortOrder() throws Exception
	{
		String docs = folder("Docs", root + "/2");
		file("b.txt", docs);
		file("a.txt", docs);
		file("c.txt", docs);
		assertTrue(phone.waitFor("Magic Briefcase", 30));
		tap("Magic Briefcase");
		assertTrue(phone.waitFor("Docs", 30));
		tap("Docs");
		assertTrue(phone.waitFor("c.txt", 30));
		List<String> shown = phone.texts();
		assertTrue(shown.indexOf("a.txt") < shown.indexOf("b.txt") && shown.indexOf("b.txt") < shown.indexOf("c.txt"));

		tap(text(R.string.list_menu_sort_mode));
		tap(text(R.string.sortmode_by_name_z_a));
		shown = phone.texts();
		assertTrue(shown.indexOf("c.txt") < shown.indexOf("b.txt") && shown.indexOf("b.txt") < shown.indexOf("a.txt"));
	}

	@Test
	public void topFoldersCanBeFilteredToCloudOnlyFolders()
	{
		assertTrue(phone.waitFor("Magic Briefcase", 30));
		tap(text(R.string.option_filter));
		assertTrue(phone.texts().contains(text(R.string.DeviceFilter_CloudOnly) + " (3)"));
		tap(text(R.string.DeviceFilter_CloudOnly) + " (3)");
		assertTrue(phone.texts().contains(text(R.string.DeviceFilter_CloudOnly)));
		assertTrue(phone.texts().contains("Magic Briefcase"));
	}

	@Test
	public void fileAddedOnTheServerShowsUp() throws Exception
	{
		assertTrue(phone.waitFor("Magic Briefcase", 30));
		tap("Magic Briefcase");
		assertTrue(phone.waitFor(text(R.string.EmptyState_general), 30));
		file("new.txt", root + "/2");
		assertTrue(phone.waitFor("new.txt", 30));
	}

	@Test
	public void emptyFolderShowsItsEmptyState() throws Exception
	{
		folder("Empty", root + "/2");
		assertTrue(phone.waitFor("Magic Briefcase", 30));
		tap("Magic Briefcase");
		assertTrue(phone.waitFor("Empty", 30));
		tap("Empty");
		assertTrue(phone.waitFor(text(R.string.EmptyState_general), 30));
	}

	@Test
	public void searchFindsAFileByName() throws Exception
	{
		file("report-2024.txt", root + "/2");
		file("notes.txt", root + "/2");
		tap(text(R.string.Nav_search));
		EditText field = (EditText) phone.top().findViewById(R.id.text_search);
		field.setText("report");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(phone.waitFor("report-2024.txt", 30));
		assertFalse(phone.texts().contains("notes.txt"));
	}

	@Test
	public void shortcutAddedToAFolderIsListedUnderShortcuts() throws Exception
	{
		Folder f = new Folder();
		f.addFolder("Projects", root + "/2", 900, ++counter);
		f.addMembership(new StringValue(ObjectFactory.getShortcutsPath(server.userId())), "shortcut", false);
		put(f);
		tap(text(R.string.Nav_shortcuts));
		assertTrue(phone.waitFor("Projects", 30));
	}

	@Test
	public void photosViewListsTheImages() throws Exception
	{
		String photo = file("beach.jpg", root + "/3");
		String text = file("notes.txt", root + "/3");
		tap(text(R.string.Nav_photos));
		AlbumsFragment grid = (AlbumsFragment) ((MainActivity) phone.top()).getViewStacks().getCurrentView();
		for (int i = 0; i < 300 && !grid.containsPath(photo); i++)
			phone.settle();
		assertTrue(grid.containsPath(photo));
		assertFalse(grid.containsPath(text));
	}
}
