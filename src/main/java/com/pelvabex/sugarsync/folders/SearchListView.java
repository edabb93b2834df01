/*
 * Runs a search panel: a text field above a list that is in one of two modes. Initial mode lists
 * up to ten recent queries saved per user in the offline settings. Results mode lists what a
 * SearchTask returns for the entered query. Submitting from the keyboard enters results mode,
 * which saves the query and starts the loader; the close button, or focusing the field again, goes
 * back to initial mode. The private adapter groups results by type and keeps a counted header row
 * before each group. VersionRecord rows with revision 1 are recent terms, and those with 10 to 70
 * are headers.
 */
package com.pelvabex.sugarsync.folders;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.ViewStacks.BackHandler;
import com.pelvabex.sugarsync.view.ViewStacks.EmptyState;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.VersionRecord;
import app.core.PlatformProvider;
import app.net.session.QueryCursor.ChangeEntry;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.media.MimeTypeResolver;
import com.pelvabex.app.android.search.ListAdapter2;
import com.pelvabex.app.android.search.ListAdapterObserver;
import com.pelvabex.app.android.search.SearchTask;
import com.pelvabex.sugarsync.handlers.HandlerFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class SearchListView extends SugarSyncListView implements TextView.OnEditorActionListener, BackHandler
{
	/**
	 * Set in findListView and nulled in detach. Delayed code must check it for null before use.
	 */
	private EditText searchEdit;
	private ProgressBar progressBar;
	/**
	 * Holds MODE_INITIAL or MODE_SEARCH_RESULTS. It drives the empty-state text, the loading
	 * indicator and what the close button does.
	 */
	private int searchMode;
	/**
	 * Takes focus in results mode so the field loses it. Focus coming back to the field is what
	 * sends the view back to initial mode.
	 */
	private View fakeFocusView;
	/**
	 * Keeps the field's text across detach and findListView. canDismiss empties it.
	 */
	private String savedQuery;

	/**
	 * setMode calls adapter.clearAll, so the adapter must already exist after super(null). If
	 * searchEdit is still null at this point, the focus and keyboard step is skipped.
	 */
	public SearchListView()
	{
		super(null);
		setMode(MODE_INITIAL);
		canEditContent = true;
	}

	private static final int MODE_INITIAL = 0;
	private static final int MODE_SEARCH_RESULTS = 1;

	/**
	 * Drops any earlier copies of the query, walking backward so that removals do not shift
	 * indexes not yet visited. It then appends the query as newest and drops index 0 when the list
	 * passes ten. All ten slots are rewritten, and unused ones get "" so loadRecentTerms skips
	 * them. Example: ten saved terms plus a new one makes eleven, the oldest is removed, and slots
	 * 0 to 9 hold the rest.
	 */
	private void saveRecentTerm(String query)
	{
		ArrayList<String> recentTerms = loadRecentTerms();
		for (int i = recentTerms.size() - 1; i >= 0; i--)
		{
			if (recentTerms.get(i).equals(query))
				recentTerms.remove(i);
		}
		recentTerms.add(query);
		if (recentTerms.size() > 10)
			recentTerms.remove(0);

		OfflineDatabase db = OfflineDatabase.getInstance();
		for (int i = 0; i < recentTerms.size(); i++)
			db.putSetting(recentTermKey(i), recentTerms.get(i));
		for (int i = recentTerms.size(); i < 10; i++)
			db.putSetting(recentTermKey(i), "");
	}

	/**
	 * The returned handler sends the menu holder to 9 and renavigates the view stacks' menu. It
	 * returns false only when there is no main activity.
	 */
	private BackHandler createBackHandler()
	{
		return new BackHandler()
		{
			@Override
			public boolean canDismiss()
			{
				MainActivity activity = SessionState.getInstance().getMainActivity();
				if (activity != null)
				{
					activity.getMenuHolder().navigateTo(9);
					activity.getViewStacks().navigateMenu(false, false, false);
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Reads slots 0 to 9 in order and skips null or empty values. The result is oldest to newest,
	 * with at most ten terms.
	 */
	private ArrayList<String> loadRecentTerms()
	{
		ArrayList<String> recentTerms = new ArrayList<String>();
		OfflineDatabase db = OfflineDatabase.getInstance();
		for (int i = 0; i < 10; i++)
		{
			String key = recentTermKey(i);
			String value = db.getSetting(key);
			if (value != null && value.length() > 0)
				recentTerms.add(value);
		}
		return recentTerms;
	}

	/**
	 * The key holds the user id and the slot index, so each account keeps its own ten slots.
	 */
	private String recentTermKey(int i)
	{
		return "Search_Prev_Term_" + AppSession.getUserId() + ":" + i;
	}

	private String currentQuery()
	{
		return searchEdit.getEditableText().toString().trim();
	}

	/**
	 * In initial mode, the first press clears any text; a press on an empty field hides the
	 * keyboard and sends the menu holder to -1. In results mode, a search still loading is
	 * cancelled and the view stays in results mode; otherwise the field is cleared and the view
	 * returns to initial mode.
	 */
	private void onCloseClicked(View view)
	{
		if (searchMode == MODE_INITIAL)
		{
			String query = searchEdit.getEditableText().toString();
			if (query.length() > 0)
				searchEdit.setText("");
			else
			{
				hideKeyboard(view);
				activity.getMenuHolder().navigateTo(-1);
			}
		}
		else if (searchMode == MODE_SEARCH_RESULTS)
		{
			// A loader that exists but has not set dataLoaded means a search is still running.
			if (folderLoader != null && !dataLoaded)
			{
				folderLoader.cancel();
				dataLoaded = false;
				folderLoader = null;
				refreshMode();
			}
			else
			{
				searchEdit.setText("");
				setMode(MODE_INITIAL);
			}
		}
	}

	private void hideKeyboard(View view)
	{
		InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr != null)
			mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * The keyboard request runs 100 ms later, so it checks activity and searchEdit again, because
	 * detach may have nulled the field in the meantime.
	 */
	private void showKeyboard()
	{
		PlatformProvider.getPlatform().postDelayed(new Runnable() {
			@Override
			public void run()
			{
				if (activity != null && searchEdit != null)
				{
					InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (mgr != null)
					{
						mgr.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
					}
				}
			}
		}, 100);
	}

	/**
	 * In initial mode it focuses the field, cancels any running loader and refills the list with
	 * recent terms as revision-1 rows. In results mode it moves focus away, clears the list, saves
	 * the query and starts a SearchTask on it.
	 */
	private void setMode(int newMode)
	{
		searchMode = newMode;
		if (searchMode == MODE_INITIAL)
		{
			if (searchEdit != null)
			{
				searchEdit.requestFocus();
				showKeyboard();
			}

			// dataLoaded is cleared first, so shouldShowLoading stays false once the loader is
			// gone.
			dataLoaded = false;
			if (folderLoader != null)
			{
				folderLoader.cancel();
				folderLoader = null;
				refreshMode();
			}

			adapter.clearAll();
			ArrayList<String> terms = loadRecentTerms();
			for (String term : terms)
			{
				ChangeEvent item = new VersionRecord(term, true, 1);
				insertSorted(item);
			}
			setListMode(1, true);
		}
		else if (searchMode == MODE_SEARCH_RESULTS)
		{
			final String query = currentQuery();
			// fakeFocusView is set only by findListView, so results mode needs the panel to exist.
			// The query is non-empty here because onEditorAction checks it first.
			fakeFocusView.requestFocus();
			adapter.clearAll();

			saveRecentTerm(query);
			folderLoader = new SearchTask(query);
			refreshLoader();
			refreshMode();
		}
	}

	/**
	 * The listener sends the view back to initial mode only when the field gains focus while
	 * results are shown.
	 */
	private void attachFocusListener()
	{
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b)
			{
				if (searchMode == MODE_SEARCH_RESULTS && b)
					setMode(MODE_INITIAL);
			}
		});
	}

	/**
	 * The root at the session's base URL is always editable. Other items are decided by the
	 * SearchTask that setMode put in folderLoader.
	 */
	@Override
	protected boolean isEditable(ChangeEvent file)
	{
		if (AppSession.getBaseUrl().equals(file.getPath()))
			return true;
		return ((SearchTask)folderLoader).isSharedDuplicate(file);
	}

	@Override
	protected void fillEmptyState(EmptyState empty)
	{
		if (searchMode == MODE_INITIAL)
			empty.configure(R.drawable.empty_search, R.string.Search_first_title, R.string.Search_first_message);
		else
			empty.configure(R.drawable.empty_search, 0, R.string.Search_no_results_found);
	}

	/**
	 * Starts paused. headerCounts maps each header id to the number of file rows in that group.
	 */
	private static class SearchAdapter extends ListAdapter2
	{
		private Hashtable<Integer,Integer> headerCounts = new Hashtable<Integer,Integer>();

		private SearchAdapter(ListAdapterObserver host)
		{
			super(host);
			pause();
		}

		/**
		 * A folder that is a VersionRecord sorts by its revision, other folders by 15, and files
		 * by 25 to 65. Each file key is its header id plus 5, so the header sorts just before its
		 * group. Example: a video gets 55, so header 50 sits right above it and below the group
		 * keyed 45.
		 */
		private int sortKeyOf(ChangeEvent file)
		{
			MimeTypeResolver checker = MimeTypeResolver.getInstance();
			if (file.isFolder())
			{
				if (file instanceof VersionRecord)
					return ((VersionRecord)file).getRevision();
				return 15;
			}
			if (file.getItem().getKind().contains("ScMusic.ScFileGroup.ScDatastoreObject"))
				return 45;
			if (checker.hasKey(file.toString()))
				return 35;
			if (file.isVideo())
				return 55;
			if (checker.isDocument(file.toString()))
				return 25;
			return 65;
		}

		/**
		 * Ties on the group key fall back to a case-insensitive name order within the group.
		 */
		@Override
		public int compare(ChangeEvent left, ChangeEvent right)
		{
			int leftKey = sortKeyOf(left);
			int rightKey = sortKeyOf(right);
			if (leftKey != rightKey)
				return leftKey - rightKey;
			return left.toString().compareToIgnoreCase(right.toString());
		}

		/**
		 * Returns null when the group has no count or the id has no string. Otherwise the count is
		 * formatted into the localized string as its first argument; for example, 3 in group 20
		 * fills the documents title with 3.
		 */
		private String headerTitle(int headerId)
		{
			Integer count = headerCounts.get(headerId);
			if (count != null)
			{
				String title = null;
				int resId = -1;
				switch (headerId)
				{
				case 10:
					resId = R.string.Search_folders;
					break;
				case 20:
					resId = R.string.Search_documents;
					break;
				case 30:
					resId = R.string.Search_photos;
					break;
				case 40:
					resId = R.string.Search_music;
					break;
				case 50:
					resId = R.string.Search_videos;
					break;
				case 60:
					resId = R.string.Search_other_files;
					break;
				case 70:
					resId = R.string.Search_deleted_files;
					break;
				}
				if (resId != -1)
				{
					MessageFormat form = new MessageFormat(AndroidApp.getString(resId));
					title = form.format(new Object[] { count });
				}
				return title;
			}
			return null;
		}

		/**
		 * The first file of a group inserts a header whose path is "header:" plus its id, so
		 * onItemRemoved can find it by that name. VersionRecord rows are not counted, so headers
		 * and recent terms never get headers of their own.
		 */
		@Override
		protected void onItemInserted(ChangeEvent file, boolean visible, int position)
		{
			if (!(file instanceof VersionRecord))
			{
				// a group header sits just before its group in sort order
				int headerId = sortKeyOf(file) - 5;
				Integer count = headerCounts.get(headerId);
				if (count == null)
				{
					count = 1;
					VersionRecord label = new VersionRecord("", true, headerId);
					label.setPath("header:" + headerId);
					insertItem(label, true);
				}
				else
					count++;
				headerCounts.put(headerId, count);
			}
		}

		/**
		 * When the last file of a group goes, its count entry and its header row are removed
		 * together.
		 */
		@Override
		protected void onItemRemoved(ChangeEvent file)
		{
			if (!(file instanceof VersionRecord))
			{
				int headerId = sortKeyOf(file) - 5;
				Integer count = headerCounts.get(headerId);
				if (count != null)
				{
					if (count == 1)
					{
						headerCounts.remove(headerId);
						removeByName("header:" + headerId);
					}
					else
					{
						count--;
						headerCounts.put(headerId, count);
					}
				}
			}
		}

		/**
		 * The counts are reset along with the rows, so the next insert into any group adds a new
		 * header.
		 */
		@Override
		public void clearAll()
		{
			super.clearAll();
			headerCounts.clear();
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Headers return false. Recent-term rows (revision 1) and files can be clicked.
		 * areAllItemsEnabled returns false so the list asks this method for each row.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			ChangeEvent item = getItem(position);
			if (item instanceof VersionRecord && ((VersionRecord)item).getRevision() != 1)
				return false;
			return true;
		}
	}

	@Override
	protected ListAdapter2 createAdapter()
	{
		return new SearchAdapter(this);
	}

	/**
	 * Stores the search hit's parent path as user data. createView and openItem read it as a
	 * location string that may have a colon-separated prefix.
	 */
	@Override
	protected ChangeEvent toItem(ChangeEntry entry)
	{
		ChangeEvent file = ChangeEvent.createRecord(entry.record);
		if (entry instanceof SearchTask.SearchItem)
			file.setUserData(((SearchTask.SearchItem)entry).getParentPath());
		return file;
	}

	/**
	 * convertView is reused only when it holds a list_element. Header and recent-term views are
	 * built separately and are never reused here.
	 */
	@Override
	protected ViewGroup inflateListElement(View convertView, ViewGroup parent)
	{
		ViewGroup layout;
		if (convertView instanceof RelativeLayout && convertView.findViewById(R.id.list_element) != null)
			layout = (RelativeLayout)convertView;
		else
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			layout = (ViewGroup)inflater.inflate(R.layout.search_list_element, parent, false);
		}
		return layout;
	}

	/**
	 * Recent-term rows are a plain TextView made on each call, and header rows are inflated with
	 * headerTitle as their text. For files, the location before the first colon picks the icon and
	 * default label, and the part after it, if non-empty, replaces that label. Example:
	 * "shared:Docs" gives the shared icon and "Docs"; "protected" alone gives the protected icon
	 * and label; any other prefix gives the content icon.
	 */
	@Override
	public View createView(int position, View convertView, ViewGroup parent)
	{
		ChangeEvent fileItem = adapter.getItem(position);
		if (fileItem instanceof VersionRecord)
		{
			VersionRecord labelItem = (VersionRecord)fileItem;
			switch(labelItem.getRevision())
			{
			case 1:
			{
				TextView lbl = new TextView(activity);
				lbl.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidApp.getDimensionPixelSize(R.dimen.panel_height)));
				lbl.setGravity(Gravity.CENTER_VERTICAL);
				lbl.setPadding(AndroidApp.getDimensionPixelSize(R.dimen.general_offset), 0, 0, 0);
				lbl.setTextColor(0xff000000); // opaque black
				lbl.setText(labelItem.toString());
				return lbl;
			}
			case 10:
			case 20:
			case 30:
			case 40:
			case 50:
			case 60:
			case 70:
				LayoutInflater inflater = activity.getLayoutInflater();
				View headerLayout = inflater.inflate(R.layout.label_list_element, parent, false);
				TextView textHeader = (TextView)headerLayout.findViewById(R.id.text_main);
				textHeader.setText(((SearchAdapter)adapter).headerTitle(labelItem.getRevision()));
				return headerLayout;
			}
		}
		View fileLayout = super.createView(position, convertView, parent);

		String location = (String)fileItem.getUserData();
		String[] loc = location.split(":");
		int iconId = R.drawable.nav_content;
		int strId = R.string.Nav_content;
		if ("shared".equals(loc[0]))
		{
			iconId = R.drawable.nav_shared_by_me;
			strId = R.string.shared_with_me;
		}
		else if ("protected".equals(loc[0]))
		{
			iconId = R.drawable.nav_protected_folder;
			strId = R.string.Nav_protected_folders;
		}
		TextView textHierarchy = (TextView)fileLayout.findViewById(R.id.text_hierarchy);
		if (loc.length > 1 && loc[1].length() > 0)
			textHierarchy.setText(loc[1]);
		else
			textHierarchy.setText(strId);
		ImageView imageHierarchy = (ImageView)fileLayout.findViewById(R.id.image_hierarchy);
		imageHierarchy.setImageResource(iconId);
		return fileLayout;
	}

	@Override
	protected boolean allowSelect()
	{
		return false;
	}

	@Override
	protected int getHeaderLayout()
	{
		return -1;
	}

	@Override
	protected void populateMenuBar(BottomMenu menu)
	{
	}

	/**
	 * True only in results mode, while a loader exists and has not finished.
	 */
	@Override
	public boolean shouldShowLoading()
	{
		return searchMode == MODE_SEARCH_RESULTS && folderLoader != null && !dataLoaded;
	}

	/**
	 * Back always returns to initial mode and sends the menu holder to -1. It also clears
	 * savedQuery, so the next panel opens empty.
	 */
	@Override
	public boolean canDismiss()
	{
		if (searchMode != MODE_INITIAL)
			setMode(MODE_INITIAL);
		activity.getMenuHolder().navigateTo(-1);
		savedQuery = "";
		return true;
	}

	/**
	 * The text is saved before the views are nulled so findListView can restore it. The first
	 * header is shown again, undoing attach.
	 */
	@Override
	public void detach(DataSetObserver finisher, boolean dismissMenu)
	{
		savedQuery = searchEdit.getEditableText().toString();
		host.setFirstHeaderVisible(true);
		searchEdit = null;
		progressBar = null;
		fakeFocusView = null;
		super.detach(finisher, dismissMenu);
	}

	/**
	 * A recent-term row only copies its text into the field and does not search. A folder opens
	 * through handler 380, 390 or 395, chosen by its location prefix, and on success it installs
	 * the back handler from createBackHandler. Any other item goes to action 100.
	 */
	@Override
	protected void openItem(ChangeEvent file)
	{
		if (file instanceof VersionRecord && ((VersionRecord)file).getRevision() == 1)
		{
			searchEdit.setText(file.toString());
			return;
		}
		HandlerFactory.ActionHandler handler;
		if (file.isFolder())
		{
			int fileId = 380;
			String key = (String)file.getUserData();
			if (key.startsWith("shared"))
				fileId = 390;
			else if (key.startsWith("protected"))
				fileId = 395;
			handler = HandlerFactory.createHandler(activity, fileId);
			handler.setParameter("success_callback", new Runnable() {
				@Override
				public void run()
				{
					MainActivity main = SessionState.getInstance().getMainActivity();
					if (main != null)
					{
						BackHandler delegate = createBackHandler();
						main.getViewStacks().setPendingHandler(delegate);
					}
				}
			});
		}
		else
			handler = createActionFor(100, file);

		handler.addItem(file);
		handler.start();
	}

	/**
	 * Only action 105 gets update_content set, and only when the superclass returned a handler.
	 */
	@Override
	protected HandlerFactory.ActionHandler createActionFor(int handlerId, ChangeEvent item)
	{
		HandlerFactory.ActionHandler handler = super.createActionFor(handlerId, item);
		if (handlerId == 105 && handler != null)
			handler.setParameter("update_content", true);
		return handler;
	}

	@Override
	public void attach(MainActivity activity, DataSetObserver finisher)
	{
		super.attach(activity, finisher);
		host.setFirstHeaderVisible(false);
	}

	/**
	 * Handles the search key and IME_NULL. An empty query is consumed without searching; any other
	 * action returns false and is left to the default handling.
	 */
	@Override
	public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
	{
		if (i == EditorInfo.IME_ACTION_SEARCH || i == EditorInfo.IME_NULL)
		{
			String s = currentQuery();
			if (s.length() != 0)
			{
				Analytics.logEvent("SearchExecute");
				hideKeyboard(textView);
				setMode(MODE_SEARCH_RESULTS);
			}
			return true;
		}
		return false;
	}

	/**
	 * Places the list inside the inflated search panel and restores the saved text. In initial
	 * mode the focus listener is attached at once. In results mode, focus is first posted to
	 * fakeFocusView, and the field's listener is attached only after that focus arrives, so the
	 * field's starting focus does not flip the view back to initial mode.
	 */
	@Override
	protected void findListView()
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewGroup searchPanel = (ViewGroup)inflater.inflate(R.layout.search_section, null);
		listView = host.createListView(false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(params);
		searchPanel.addView(listView);
		View closeBtn = searchPanel.findViewById(R.id.button_close);
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onCloseClicked(view);
			}
		});

		fakeFocusView = searchPanel.findViewById(R.id.view_fake);
		searchEdit = (EditText)searchPanel.findViewById(R.id.text_search);
		searchEdit.setText(savedQuery);
		searchEdit.setOnEditorActionListener(this);
		if (searchMode == MODE_INITIAL)
		{
			showKeyboard();
			attachFocusListener();
		}
		else
		{
			fakeFocusView.post(new Runnable()
			{
				@Override
				public void run()
				{
					fakeFocusView.requestFocus();
				}
			});

			fakeFocusView.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean b)
				{
					if (b)
						attachFocusListener();
				}
			});
		}

		progressBar = (ProgressBar)searchPanel.findViewById(R.id.progress_text);
		host.replaceContent(searchPanel);
	}

	/**
	 * Posts to the main thread only when the visibility must change. It checks for null again
	 * there because detach may clear progressBar first.
	 */
	@Override
	protected void updateHostMode(final boolean visibleProgressBar)
	{
		if (progressBar != null && ((progressBar.getVisibility() == View.VISIBLE) != visibleProgressBar))
		{
			AndroidApp.runOnMainThread(new Runnable() {
				@Override
				public void run()
				{
					if (progressBar != null)
						progressBar.setVisibility(visibleProgressBar ? View.VISIBLE : View.GONE);
				}
			});
		}
	}
}
