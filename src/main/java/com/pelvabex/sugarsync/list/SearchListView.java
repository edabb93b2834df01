/*
 * Provides a search section that switches between two modes: in search mode the list holds up to
 * ten stored previous terms, and in results mode a SearchHandler query for the trimmed box text
 * fills the list. setMode drives every switch: it records the mode, closes or starts the query,
 * clears the adapter and then refills it with previous terms or stores the new term. The inner
 * SearchAdapter sorts records by a numeric category and keeps one counted header row per category
 * as records arrive or leave. The views found in setupContainer are held only until detach, which
 * saves the typed text in term and drops them.
 */
package com.pelvabex.sugarsync.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.handler.PagedAdapter;
import com.pelvabex.app.android.handler.PagedAdapterListener;
import com.pelvabex.app.android.handler.SearchHandler;
import com.pelvabex.app.android.util.AndroidExtensionUtil;
import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.ViewStacks;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class SearchListView extends SugarSyncListView implements TextView.OnEditorActionListener, ViewStacks.BackHandler
{
	/**
	 * Header IDs are spaced by ten so that a record's category, its header ID plus
	 * NON_HEADER_OFFSET (5), never equals a header ID; documents, for example, get 25, between
	 * header 20 and header 30.
	 */
	private static final int HEADER_FOLDERS_ID = 10;
	private static final int HEADER_DOCUMENTS_ID = 20;
	private static final int HEADER_PHOTOS_ID = 30;
	private static final int HEADER_MUSIC_ID = 40;
	private static final int HEADER_VIDEOS_ID = 50;
	private static final int HEADER_OTHER_FILES_ID = 60;
	private static final int HEADER_DELETED_FILES_ID = 70;
	
	/**
	 * Previous terms are stored under SEARCH_DB_KEY followed by 0 to 9, oldest in slot 0, and no
	 * more than this many are kept.
	 */
	private static final int MAX_PREV_COUNT=10;
	private static final String SEARCH_DB_KEY="Search_Prev_Term_";
	
	/**
	 * ID of previous-term records; makeSelection, getViewForOneRow and isEnabled use it to tell
	 * them apart from header records.
	 */
	private static final int PREV_TERM_ID=1;
	
	private static final int SEARCH_MODE = 0;
	private static final int RESULTS_MODE = 1;
	
	/**
	 * Text of the search box saved by detach and put back by setupContainer; canDismiss resets it
	 * to an empty string.
	 */
	private String term;
	private int mode;
	
	private EditText searchText;
	private ProgressBar progressBar;
	/**
	 * Focus target that takes focus away from searchText in results mode, so a later focus on
	 * searchText can trigger the switch back to search mode.
	 */
	private View fakeTouch;
	
	/**
	 * searchText is still null here, so setMode skips the focus and keyboard steps and only resets
	 * the query state and fills the list with previous terms.
	 */
	public SearchListView()
	{
		super((BBRecord)null);
		setMode(SEARCH_MODE);
		canEditContent=true;
	}
	
	@Override
	protected boolean supportMultiSelection()
	{
		return false;
	}	
	
	@Override
	public void attach( MainActivity mainActivity, DataSetObserver observer )
	{	
		super.attach( mainActivity, observer );
		// The first header stays hidden while search is shown; detach turns it back on.
		super.stacksManager.setFirstHeaderVisible(false);		
	}
	
	@Override
	public boolean isUpdating()
	{
		// Busy only while a results-mode query is open and not yet complete; search mode never
		// counts as updating.
		return (mode==RESULTS_MODE) && (handler!=null) && !queryCompleteFlag;
	}
	
	@Override
	protected void showProgress(final boolean show)
	{
		if (progressBar!=null)
		{
			// Posts to the UI thread only when the visibility would change; the field is checked
			// again inside because detach may null it before the runnable runs.
			if ((progressBar.getVisibility()==View.VISIBLE) != show)
			{
				AndroidApp.runOnUi(new Runnable()
				{
					public void run()
					{
						if (progressBar!=null)
							progressBar.setVisibility(show?View.VISIBLE:View.GONE);
					};
				});
			}
		}
	}
	
	@Override
	protected PagedAdapter createPagedAdapter()
	{
		return new SearchAdapter(this);
	}
	
	@Override
	public void detach( DataSetObserver observer, boolean pushDialog )
	{
		// Store what's in the text here, and put it back when the section is opened again
		term=searchText.getEditableText().toString();
		stacksManager.setFirstHeaderVisible(true );		
		// Dropping the views makes later callbacks, such as the delayed keyboard runnable and
		// showProgress, find null and do nothing.
		searchText=null;
		progressBar=null;
		fakeTouch=null;
		super.detach( observer, pushDialog );
	}

	@Override
	protected String getEmptyListString()
	{
		return AndroidApp.getString( R.string.Search_no_results_found );
	}
	
	protected boolean canEditContent(BBRecord rec)
	{
	    // Records in the session's working directory are editable; others only if the search
	    // handler reports them shared with edit permission. The cast relies on handler being the
	    // SearchHandler that setMode installs.
	    return SessionManager.getWorkingDirectory().equals( rec.getUserDirectory() ) ? true : ((SearchHandler)handler).isSharedWithEditPermission( rec );
	}
	
	@Override
	protected void makeSelection( BBRecord selected )
	{
		// Picking a previous-term row only copies its text into the box; it does not start a
		// search.
		if ((selected instanceof BBCustomNonDSRecord) && (((BBCustomNonDSRecord)selected).getID()==PREV_TERM_ID))
		{
			// previous term selected, restore it to search;
			searchText.setText(selected.toString());
		}
		else
		{
			ElementHandlerFactory.ElementHandler elementHandler;
			if (selected.isFolder())
			{
				// Folders get handler 380 when they are in the working directory and 390
				// otherwise; on success the callback queues the back handler from
				// createSpecialBackKeyHandler on the current main activity.
				final int handlerId=SessionManager.getWorkingDirectory().equals( selected.getUserDirectory() ) ? 380 : 390;
				elementHandler=ElementHandlerFactory.createImpl(parentActivity, handlerId);
				elementHandler.addExtra("success_callback" , new Runnable()
				{
					public void run()
					{
						MainActivity act=SugarSyncDataExchange.getInstance().getMainActivity();
						if (act!=null)
							act.getViewStacks().setPendingHandler( createSpecialBackKeyHandler() );
					};
				} );
			}
			else
			{
				// Files use the normal open action, routed through this class's obtainHandler
				// override.
				elementHandler=obtainHandler(SUGAR_OPEN_ID,selected);
			}
			elementHandler.addElement(selected);
			elementHandler.execute();
		}
	}
	
	/**
	 * The returned handler navigates the menu holder to entry 9 and the view stacks' menu, and
	 * reports Back as handled only when a main activity exists.
	 */
	private ViewStacks.BackHandler createSpecialBackKeyHandler()
	{
		return new ViewStacks.BackHandler()
		{
			@Override
			public boolean canDismiss()
			{
				boolean handled=false;
				MainActivity act=SugarSyncDataExchange.getInstance().getMainActivity();
				if (act!=null)
				{
					act.getMenuHolder().navigateTo(9);
					act.getViewStacks().navigateMenu(false, false, false);
					
					handled=true;
				}
				return handled;
			}
		};
	}
	
	@Override
	protected void setupBottomMenu(BottomMenu menu)
	{
	}

	protected ElementHandlerFactory.ElementHandler obtainHandler(int id, BBRecord rec)
	{
		ElementHandlerFactory.ElementHandler handler=super.obtainHandler(id, rec);
		// The share handler (SUGAR_SHARE_ID) opened from search also gets the "update_content" flag.
		if ( id == SUGAR_SHARE_ID && handler != null )
			handler.addExtra( "update_content", true );
		return handler;
	}
	
	@Override
	protected void setupContainer()
	{
		// Builds the section from its layout, adds a fresh list view filling it, wires the close
		// button and the edit box, then swaps it in as the stack content.
		ViewGroup searchView=(ViewGroup)parentActivity.getLayoutInflater().inflate(R.layout.search_section, null);
		
		container=stacksManager.createListView(false);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(params);
		searchView.addView(container);
       
		searchView.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				handleClose(v);
			}
		});
		
		fakeTouch=searchView.findViewById(R.id.view_fake);
        searchText=(EditText)searchView.findViewById(R.id.text_search);
        // Puts back the text saved by detach or cleared by canDismiss.
        searchText.setText(term);
        searchText.setOnEditorActionListener(this);
        // In search mode the box keeps focus and the keyboard is shown. In results mode focus is
        // moved to fakeTouch after layout, and the searchText listener is installed only once
        // fakeTouch has gained focus.
        if (mode==SEARCH_MODE)
        {
        	safeShowSoftKeyboard();
        	setSearchFocusListener();
        }
        else
        {
        	fakeTouch.post(new Runnable()
			{
				public void run()
				{
					fakeTouch.requestFocus();
				};
			});
        	fakeTouch.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
						setSearchFocusListener();
				}
			});
        }
        progressBar=(ProgressBar)searchView.findViewById(R.id.progress_text);
        stacksManager.replaceContent(searchView);
	}
	
	private void setSearchFocusListener()
	{
		// Any focus gained by searchText while results are shown switches to search mode, which
		// closes the query and lists previous terms.
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
            	if ((mode==RESULTS_MODE) && hasFocus)
            		setMode(SEARCH_MODE);
            }
        });
	}
	
	@Override
	public boolean canDismiss()
	{
		// Back always leaves results mode, moves the menu holder to entry -1, clears the saved
		// term and reports the key handled.
		if (mode!=SEARCH_MODE)
			setMode(SEARCH_MODE);
        parentActivity.getMenuHolder().navigateTo(-1);
        term="";
        return true;
	}
	
	private void safeShowSoftKeyboard()
	{
		// The keyboard is shown 100 ms later; the null checks are inside the runnable because
		// detach may run before it.
		PlatformUtilFactory.getPlatformUtil().invokeLater(new Runnable()
		{	
			@Override
			public void run()
			{
				if((parentActivity!=null) && (searchText!=null))
				{
					InputMethodManager imm=(InputMethodManager)parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);		
				}
			}
		}, 100);

	}
	
	private void handleClose(View v)
	{
		// In search mode, a tap clears non-empty text, and a tap on an empty box hides the
		// keyboard and leaves through navigateTo(-1). In results mode, a tap while a query runs
		// cancels it and keeps the rows shown so far; once no query is running, a tap clears the
		// text and returns to search mode.
		if (mode==SEARCH_MODE)
		{
			String text=searchText.getEditableText().toString();
			if (text.length()>0)
			{
				searchText.setText("");
			}
			else
			{
				hideSoftKeyBoard(v);
				parentActivity.getMenuHolder().navigateTo(-1);
			}
		}
		else if (mode==RESULTS_MODE)
		{
			if ((handler!=null) && !queryCompleteFlag)
			{
				handler.closeQuery();
				queryCompleteFlag=false;
				handler=null;
				updateProgressIfNeeded();
			}
			else
			{
				searchText.setText("");
				setMode(SEARCH_MODE);
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean ret=false;
		// Accepts the keyboard Search action and IME_NULL, sent for instance for the Enter key;
		// the event is consumed even when the text is blank, but only a non-empty trimmed term
		// starts a search.
		if ((actionId==EditorInfo.IME_NULL) || ( actionId==EditorInfo.IME_ACTION_SEARCH) )
		{
			ret=true;
			String term=getSearchTerm();
			if ((term!=null) && (term.length()!=0))
			{
				TestBridge.onFlurryEvent( "SearchExecute" );
				hideSoftKeyBoard(v);
				setMode(RESULTS_MODE);
			}
		}
		return ret;
	}
	
	private void hideSoftKeyBoard(View v)
	{
		InputMethodManager imm=(InputMethodManager)parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);		
	}
	
	private void setMode(int mode)
	{
		// The mode is stored first so that the searchText focus listener, fired by requestFocus
		// below, already sees SEARCH_MODE and does not call setMode again.
		this.mode=mode;
		if (mode==SEARCH_MODE)
		{
			if (searchText!=null)
			{
				searchText.requestFocus();
				safeShowSoftKeyboard();		
			}
			// Any running query is closed and dropped before the list is refilled. insertSorted
			// places previous terms by the adapter's comparison, not by their age.
			queryCompleteFlag=false;
			if (handler!=null)
			{
				handler.closeQuery();
				handler=null;
				updateProgressIfNeeded();
			}
			filesAdapter.clearAll();
			ArrayList<String> previous=getPreviousTerms();
            for (String term: previous)
            {
            	BBCustomNonDSRecord rc=new BBCustomNonDSRecord(term, true, PREV_TERM_ID);
            	insertSorted(rc);
            }
		}
		else if (mode==RESULTS_MODE)
		{
			String term=getSearchTerm();
			// fakeTouch must already exist, so this branch needs setupContainer to have run;
			// taking focus here keeps searchText unfocused while results are shown.
			fakeTouch.requestFocus();
			// add new term to the end of previous,
			filesAdapter.clearAll();
			// The term is saved before the query starts, so it is listed next time even if the
			// query is cancelled.
			addNewTermToPrevious(term);
			// create new SearchHandler and start it;
			handler=new SearchHandler(term);
			startQuery();
			updateProgressIfNeeded();
		}
	}

	private String getSearchTerm()
	{
		// Trimming makes a box of only spaces an empty term, which onEditorAction ignores.
		return searchText.getEditableText().toString().trim();
	}

	@Override
	public View getViewForOneRow(int position, View cv, ViewGroup parent)
	{
		BBRecord rec=filesAdapter.getItem(position);
		View v;

		// Custom records are drawn here without reusing cv: previous terms as a plain black row of
		// panel height, and headers from the label layout with their counted title. Any other
		// record, including a custom one with an unlisted ID, falls through to the base row view.
		if (rec instanceof BBCustomNonDSRecord)
		{
			BBCustomNonDSRecord custom=(BBCustomNonDSRecord)rec;
			switch (custom.getID())
			{
				case PREV_TERM_ID:
				{
					TextView view=new TextView(parentActivity);
					v=view;
					AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AndroidApp.getDimensionPixelSize(R.dimen.panel_height));
					view.setLayoutParams(params);
					view.setGravity(Gravity.CENTER_VERTICAL);
					view.setPadding( AndroidApp.getDimensionPixelSize( R.dimen.general_offset ), 0, 0, 0);
					view.setTextColor( Color.BLACK );
					view.setText(custom.toString());					
					return v;
				}
				case HEADER_DELETED_FILES_ID:
				case HEADER_DOCUMENTS_ID:
				case HEADER_FOLDERS_ID:
				case HEADER_MUSIC_ID:
				case HEADER_OTHER_FILES_ID:
				case HEADER_PHOTOS_ID:
				case HEADER_VIDEOS_ID:
				{
					v=parentActivity.getLayoutInflater().inflate(R.layout.label_list_element, parent, false );
					TextView tvView=(TextView)v.findViewById(R.id.text_main);
					tvView.setText(((SearchAdapter)filesAdapter).getHeaderTitle(custom.getID()));
					return v;
				}
			}
		}

		v=super.getViewForOneRow(position, cv, parent);
		return v;
	}
	
	private ArrayList<String> getPreviousTerms()
	{
		ArrayList<String> result=new ArrayList<String>();
		DBManager db=DBManager.getInstance();
		// Slots are read in order 0 to 9 and missing or empty ones are skipped, so the result is
		// oldest first and may hold fewer than ten terms.
		for (int i=0; i<MAX_PREV_COUNT; i++)
		{
			String res=db.getSetting(SEARCH_DB_KEY+i);
			if (res!=null && res.length()>0)
				result.add(res);
		}
		return result;
	}
	
	private void addNewTermToPrevious(String term)
	{
		// A repeated term is moved to the end rather than stored twice: stored [a, b, c] with new
		// term b becomes [a, c, b]. With ten stored terms and a new one, the oldest at index 0 is
		// dropped. All slots are rewritten, and slots past the end get empty strings, which
		// getPreviousTerms skips.
		ArrayList<String> terms=getPreviousTerms();
		// Walking backwards keeps the indexes still to be checked valid after a removal.
		for (int i=terms.size()-1; i>=0; i--)
		{
			if (terms.get(i).equals(term))
				terms.remove(i);
		}
		terms.add(term);
		if (terms.size()>MAX_PREV_COUNT)
			terms.remove(0);
		DBManager db=DBManager.getInstance();
		for (int i=0; i<terms.size(); i++)
		{
			db.setSetting(SEARCH_DB_KEY+i, terms.get(i));
		}
		for (int i=terms.size(); i<MAX_PREV_COUNT; i++)
		{
			db.setSetting(SEARCH_DB_KEY+i, "");
		}
	}
	
	/**
	 * headers maps each category's header ID to the count of non-custom records in it;
	 * onElementAdded and onElementRemoved keep that map and the header rows in step, and clearAll
	 * resets both.
	 */
	class SearchAdapter extends PagedAdapter
	{
		/**
		 * Header rows get paths such as header:20, which removeSortedInternal uses to find them.
		 */
		private static final String HEADER_PATH="header:";
		
		// a record's category is its header id plus this offset
		private static final int NON_HEADER_OFFSET = 5;
		
		private Hashtable<Integer, Integer> headers;
		
		public SearchAdapter(PagedAdapterListener listener)
		{
			super(listener);
			headers=new Hashtable<Integer, Integer>();
		}

		/**
		 * Returns null when the category has no records or the ID is not a header ID; otherwise it
		 * formats the matching string with the current count as argument 0.
		 */
		public String getHeaderTitle(int headerId)
		{
			Integer counter=headers.get(headerId);
			if (counter!=null)
			{
				int templateId=-1;
				switch (headerId)
				{
					case HEADER_FOLDERS_ID:
						templateId=R.string.Search_folders;
						break;
					case HEADER_DOCUMENTS_ID:
						templateId=R.string.Search_documents;
						break;
					case HEADER_PHOTOS_ID:
						templateId=R.string.Search_photos;
						break;
					case HEADER_MUSIC_ID:
						templateId=R.string.Search_music;
						break;
					case HEADER_VIDEOS_ID:
						templateId=R.string.Search_videos;
						break;
					case HEADER_OTHER_FILES_ID:
						templateId=R.string.Search_other_files;
						break;
					case HEADER_DELETED_FILES_ID:
						templateId=R.string.Search_deleted_files;
						break;
				}
				if (templateId!=-1)
				{
					String template=AndroidApp.getString( templateId );
					return MessageFormat.format(template, counter.intValue());
				}
			}
			return null;
		};
		
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}
		
		@Override
		public boolean isEnabled(int pos)
		{
			BBRecord rc=getItem(pos);
			// Real records and previous terms can be tapped, but header rows cannot, which is why
			// areAllItemsEnabled returns false.
			return !(rc instanceof BBCustomNonDSRecord) || ((BBCustomNonDSRecord)rc).getID()==PREV_TERM_ID;
		}
		
		/**
		 * A custom record that reports isFolder uses its own ID, so a header with ID 20 sorts just
		 * before documents at 25. Other folders get 15. Files are tested in order: music type,
		 * image by name, video, document by name, else other files. The first match wins, so a
		 * music-type record is never counted as a photo.
		 */
		public int getCategory(BBRecord rc)
		{
			AndroidExtensionUtil exUtil = AndroidExtensionUtil.getInstance();
			if(rc.isFolder())
			{
				if(rc instanceof BBCustomNonDSRecord)
					return ((BBCustomNonDSRecord)rc).getID();
				else
					return HEADER_FOLDERS_ID+NON_HEADER_OFFSET;
			}
			else
			{
				if(rc.getRec().getType().contains( "ScMusic.ScFileGroup.ScDatastoreObject"))//$NON-NLS-1$
					return HEADER_MUSIC_ID+NON_HEADER_OFFSET;
				else if(exUtil.isImage(rc.toString()))
					return HEADER_PHOTOS_ID+NON_HEADER_OFFSET;
				else if(rc.isVideo() )
					return HEADER_VIDEOS_ID+NON_HEADER_OFFSET;
				else if(exUtil.isDocument(rc.toString()))
					return HEADER_DOCUMENTS_ID+NON_HEADER_OFFSET;
				else return HEADER_OTHER_FILES_ID+NON_HEADER_OFFSET;
			}
		}
		
		@Override
		protected void onElementAdded(BBRecord rec, boolean filtered, int pos)
		{
			if (!(rec instanceof BBCustomNonDSRecord))
			{
				// element added.
				int category=getCategory(rec)-NON_HEADER_OFFSET;
				Integer counter=headers.get(category);
				// The first record of a category also inserts that category's header row, with
				// path header:<id>, and starts its count at 1.
				if (counter==null)
				{
					counter=new Integer(1);
					BBCustomNonDSRecord header=new BBCustomNonDSRecord("", true, category);
					header.setPath(HEADER_PATH+category);					
					insertSortedInternal(header, true);
				}
				else
				{
					counter=new Integer(counter+1);
				}
				headers.put(category, counter);
			}
			
		}
		
		@Override
		protected void onElementRemoved(BBRecord old)
		{
			if (!(old instanceof BBCustomNonDSRecord))
			{
				// non-header element removed;
				int category=getCategory(old)-NON_HEADER_OFFSET;
				Integer counter=headers.get(category);
				if (counter!=null)
				{
					// When the last record of a category leaves, its count entry and its header
					// row, found by path, go together.
					if (counter.intValue()==1)
					{
						// last element of that category, remove category record
						headers.remove(category);
						removeSortedInternal(HEADER_PATH+category);
					}
					else
					{
						counter=new Integer(counter-1);
						headers.put(category, counter);
					}
				}
			}
		}
		
		public void clearAll()
		{
			super.clearAll();
			// Counts are cleared with the list so the next records create their headers again.
			headers.clear();
		}
		
		 /**
		  * Sorts by category first and then by name, ignoring case: a folder (15) always precedes
		  * a document (25), and two documents are ordered by name.
		  */
		 public int compare(BBRecord l, BBRecord r)
		 {
			 int category1=getCategory(l);
			 int category2=getCategory(r);
			 return (category1!=category2) ? category1 - category2 :
			 	l.toString().compareToIgnoreCase(r.toString());
		 }
	}
}
