/*
 * Lists the contacts who share folders with the user, with pending share requests grouped above
 * them. The handler reports per-contact folder counts through onCounterUpdate into counters, and
 * updateAvailable inserts a contact only once its count is known and positive. SharedWithAdapter
 * orders a header label first, then share requests, then contacts, and adds or drops that label as
 * requests come and go. Counter changes reach the screen through one coalesced UI-thread refresh.
 * The listeners registered in the constructor are removed again in destroy.
 */
package com.pelvabex.sugarsync.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.handler.ContactWithSharedFolderListViewHandler;
import com.pelvabex.app.android.handler.PagedAdapter;
import com.pelvabex.app.android.handler.PagedAdapterListener;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.recordwrapper.BBShareRequest;
import com.pelvabex.net.Cursor;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.SortSelector;

import java.util.ArrayList;
import java.util.Hashtable;

public class ContactWithSharedFolderListView extends SugarSyncListView implements ContactWithSharedFolderListViewHandler.CounterListener
{
	/**
	 * This is true while a refresh runnable is queued, so further counter updates do not post more
	 * until it runs.
	 */
	private boolean notifyCounterUpdate = false;
	/**
	 * Holds the running folder count per contact, keyed by the user id string. A missing key shows
	 * as 0 and keeps that contact out of the list in updateAvailable.
	 */
	private Hashtable<String, Integer> counters;

	public ContactWithSharedFolderListView(BBRecord rec) 
	{
		super(rec);
		counters = new Hashtable<String, Integer>();
		ContactWithSharedFolderListViewHandler h = new ContactWithSharedFolderListViewHandler(rec);
		h.setCounterListener(this);
		this.handler = h;
		this.thumbSize = AndroidApp.getDimensionPixelSize(R.dimen.thumb_size);
		// Both registrations are undone in destroy with the same arguments and false, so the two
		// places must be changed together.
		ElementHandlerFactory.manageListener(ElementHandlerFactory.CONTACT_UPDATE_LISTENER, this, null, true);
		ElementHandlerFactory.manageListener(4, this, null, true);
	}
	
	@Override
	public int getIconResID(BBRecord rec) 
	{
		return R.drawable.ic_contact;
	}
	
	@Override
	protected PagedAdapter createPagedAdapter() 
	{
		return new SharedWithAdapter(this);
	}
	
	@Override
	protected boolean supportMultiSelection()
	{
		return false;
	}

	@Override
	protected String getEmptyListString()
	{
		return AndroidApp.getString(R.string.EmptyState_shared_with_me);
	}
	
	@Override
	public boolean hasQuickActions() 
	{
		return false;
	}

	@Override
	public void destroy(boolean recreate) 
	{
		// Both listeners are unregistered before the superclass teardown, so no listener callbacks
		// reach this view during or after it.
		ElementHandlerFactory.manageListener(ElementHandlerFactory.CONTACT_UPDATE_LISTENER, this, null, false);
		ElementHandlerFactory.manageListener(4, this, null, false);
		super.destroy(recreate);
	}

	@Override
	protected void makeSelection(BBRecord selectedItem)
	{
		ForeignShareFolderListView sflv = 
				new ForeignShareFolderListView(selectedItem, (ContactWithSharedFolderListViewHandler)this.handler);
		// The path holds the numeric user id; for example, id 42 gives "/sc/42".
		sflv.setUserPath("/sc/" + ((BBContactRecord)selectedItem).getUserID().longValue()); //use user id only
		stacksManager.pushView(sflv);
		TestBridge.onFlurryEvent("OpenSharedWithMe");
	} 
	
	//open the shared folders of the given contact and continue the transition along path
	public void acquireTransition(ArrayList<BBRecord> path, String userId, String contactName) 
	{
		// A null or empty name falls back to the name DBManager gives for this user id.
		if (contactName == null || contactName.length() == 0) 
		{
			contactName = DBManager.getInstance().getUnknownContactName(userId);
		}
		BBCustomNonDSRecord custom = new BBCustomNonDSRecord(contactName, true);
		ForeignShareFolderListView sflv = 
				new ForeignShareFolderListView(custom, (ContactWithSharedFolderListViewHandler)this.handler);
		sflv.setUserPath("/sc/" + userId); //use user id only
		stacksManager.pushView(sflv);
		// The transition is handed on only after the new view has been pushed onto the stack.
		sflv.acquireTransition(path);
	}
	
	@Override
	protected BBRecord getExpectedRecord(Cursor.CursorEntry entry)
	{
		BBContactRecord result = new BBContactRecord(entry.record);
		// Each contact built from a cursor entry is also cached in DBManager under its user id
		// string.
		DBManager.getInstance().setContactRecord(result.getUserID().toString(), result);
		return result;
	}

	@Override
	protected void updateAvailable(BBRecord newRec, int type)
	{
		// Any earlier copy is removed first, so a re-delivered record is not listed twice; if the
		// checks below fail, it stays removed.
		this.clearExisting(newRec);
		//contacts are shown only once their counter is known and positive
		Integer sharedFolders = newRec.isSpecial() ? Integer.valueOf(1) : counters.get(((BBContactRecord)newRec).getUserID().toString());

		// For example, a contact with count 3 and type 1 is inserted, while a count of 0 or null,
		// or any other type, leaves it out. A special record counts as 1, so type 1 alone is
		// enough for it.
		if (type == 1 && sharedFolders != null
				&& sharedFolders.intValue() > 0) {
			insertSorted(newRec);
			if (newRec instanceof BBContactRecord)
			{
				// The picture is requested only for contacts, not for share requests, at
				// thumbSize.
				AndroidApp.getInstance().getExtraBitmap(newRec, thumbSize, this.filesAdapter);
			}
		}
	}
	
	@Override
	protected void setupBottomMenu(BottomMenu menu)
	{
		super.setupBottomMenu(menu);
		menu.removeAction(NEW_BOTTOM_ID);
		menu.removeAction(UPLOAD_BOTTOM_ID);
	}
	
	@Override
	protected SortSelector createSortSelector(BBRecord rec)
	{
		SortSelector s = new SortSelector("Shares");
		s.setupSortModesForContacts();
		return s;
	}
	
	@Override
	protected void setupContainer()
	{
		super.setupContainer();
		//notify to update if possible
		root.getNotificationController().updatesComplete();
	}

	@Override
	public View getViewForOneRow(int position, View convertView, ViewGroup parent) 
	{
		this.updateProgressIfNeeded();
		ViewGroup newView; 
		// A recycled row is reused only when it holds the shared-folders element, since other row
		// layouts can come back as convertView.
		if (convertView == null || convertView.findViewById(R.id.shared_folders_list_element) == null) 
		{
			newView = (ViewGroup) this.parentActivity.getLayoutInflater().inflate(
				  R.layout.shared_folders_list_element, parent, false);
		} 
		else
		{
			newView = (ViewGroup)convertView;
		}
		BBRecord oneRec = this.filesAdapter.getItem(position);
	    ImageView mainIcon = (ImageView) newView.findViewById(R.id.icon_main);
	    mainIcon.setImageResource(getIconResID(oneRec));
	    mainIcon.setBackgroundColor(0);
	    mainIcon.setPadding(0, 0, 0, 0);
	    TextView tvMain = (TextView) newView.findViewById(R.id.text_main);
	    tvMain.setText(oneRec.toString());
	    TextView tvCounter = (TextView) newView.findViewById(R.id.text_counter);
		
	    //get counter for contact
		Integer value = counters.get(((BBContactRecord)oneRec).getUserID().toString());
		//set bitmap if exists
		decodeBitmap(oneRec, mainIcon);
		
		// A contact with no count yet is shown as 0.
		if (value != null)
		{
			tvCounter.setText(value.toString());
		}
		else
		{
			tvCounter.setText("0");
		}
		
		return newView;
	}

	//update counter for contact with this id
	@Override
	public void onCounterUpdate(String userId, int add)
	{
		// The first update stores the delta itself, and later ones add to it; for example, +2 then
		// -1 leaves 1.
		Integer value = counters.get(userId);
		if (value == null)
		{
			value = new Integer(add);
		}
		else
		{
			value += add;
		}
		counters.put(userId, value);
		// The refresh is posted rather than run here, and notifyUpdate merges bursts of calls.
		this.notifyUpdate();//notify to update UI
	}

	private class SharedWithAdapter extends PagedAdapter implements View.OnClickListener
	{
		/**
		 * Counts the special records in the adapter; it decides when the header label is added or
		 * removed and sets its plural text.
		 */
		private int shareRequestCount = 0;

		public SharedWithAdapter(PagedAdapterListener listener) {
			super(listener);
		}

		@Override
		public String getId(BBRecord oneRec) {
			return oneRec instanceof BBContactRecord ? ((BBContactRecord)oneRec).getUserID()
					.toString() : super.getId(oneRec);
		}

		@Override
		protected void onElementAdded(BBRecord rec, boolean filtered, int pos)
		{
			// Only special records affect the header label.
			if (!rec.isSpecial()) 
			{
				return;
			}
			shareRequestCount++;
			if (shareRequestCount == 1)
			{
				//add pending requests custom item first
				BBCustomNonDSRecord label = new BBCustomNonDSRecord("", false);
				label.setIsLabel(true);
				// The label goes straight to index 0, and compare also puts labels first, so it
				// stays on top.
				records.add(0, label);
			}
		}

		@Override
		protected void onElementRemoved(BBRecord old) 
		{
			if (!old.isSpecial()) 
			{
				return;
			}
			// The guard keeps the count from going below zero; when it reaches zero, remove(0)
			// drops the label, which sits at index 0.
			if (shareRequestCount > 0)
			{
				shareRequestCount--;
				if (shareRequestCount == 0)
				{
					this.records.remove(0);					
				}				
			}
		}
		
		@Override
		public int compare(BBRecord l, BBRecord r)
		{
			//show label first!
			if (l.isLabel() && !r.isLabel())
			{
				return -1;
			}
			else if (!l.isLabel() && r.isLabel())
			{
				return 1;
			}
			else if (l.isSpecial() && !r.isSpecial())
			{
				return -1;
			}
			else if (!l.isSpecial() && r.isSpecial())
			{
				return 1;
			}
			else if (!l.isSpecial() && !r.isSpecial())
			{
				return super.compare(l, r);
			}
			else
			{
				return l.toString().compareToIgnoreCase(r.toString());
			}
		}

		@Override
		public boolean areAllItemsEnabled()
		{
		    return false;
		}

		@Override
		public boolean isEnabled(int pos)
		{
			BBRecord rec = records.get(pos);
			// Label and request rows cannot be selected; requests are acted on only through their
			// buttons.
			return !rec.isLabel() && !rec.isSpecial();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			BBRecord rec = records.get(position);
			View view = null;
			
			if (rec.isLabel())
			{
				// The recycled view is checked for the label element because it may hold another
				// row type.
				if (convertView == null || !(convertView instanceof LinearLayout) ||
						convertView.findViewById(R.id.label_list_element) == null) 
				{
					view = (ViewGroup) parentActivity.getLayoutInflater().inflate(
						  R.layout.label_list_element, parent, false);
				} 
				else
				{
					view = (ViewGroup)convertView;
				}
			    TextView tvMain = (TextView) view.findViewById(R.id.text_main);
			    // The header text follows the current request count, using the plural form.
			    tvMain.setText(AndroidApp.getQuntityString(R.plurals.Shared_Requests, shareRequestCount));
			}
			else if (rec.isSpecial())
			{
				BBShareRequest request = (BBShareRequest) rec;
				if (convertView == null || !(convertView instanceof LinearLayout) ||
						convertView.findViewById(R.id.shared_request_element) == null) 
				{
					view = (ViewGroup) parentActivity.getLayoutInflater().inflate(
						  R.layout.shared_request_element, parent, false);
				} 
				else
				{
					view = (ViewGroup)convertView;
				}
			    TextView tv = (TextView) view.findViewById(R.id.text_main);
			    tv.setText(request.getFolderName());
			    TextView tv1 = (TextView) view.findViewById(R.id.text_contact);
			    tv1.setText(AndroidApp.getString(R.string.PendingShare_SharedBy, 
			    		request.getContactRepresentation()));
			    View button = view.findViewById(R.id.btn_ignore);
			    // Each button carries its request as a tag, so onClick knows which request to act
			    // on.
			    button.setTag(request);
			    button.setOnClickListener(this);
			    button = view.findViewById(R.id.btn_accept);
			    button.setTag(request);
			    button.setOnClickListener(this);
			}
			else
			{
				view = super.getView(position, convertView, parent);
			}
			return view;
		}

		@Override
		public void onClick(View v) 
		{
			Object tag = v.getTag();
			// Clicks on views without a request tag are ignored.
			if (tag == null || !(tag instanceof BBShareRequest) )
			{
				return;
			}
			ElementHandlerFactory.ElementHandler h = null;
			// The button id picks the accept or ignore handler; any other id leaves h null and
			// nothing runs.
			switch (v.getId()) 
			{
				case R.id.btn_accept:
					h = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.ACCEPT_PENDING_SHARE_CONTROL);
					break;
				case R.id.btn_ignore:
					h = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.IGNORE_PENDING_SHARE_CONTROL);
					break;
			}
			if (h != null)
			{
				h.addElement(tag);
				h.execute();
			}
		}

	}
	
	private void notifyUpdate()
	{
		// Many counter updates made before the runnable runs cause a single notifyDataSetChanged.
		if (!notifyCounterUpdate)
		{
			notifyCounterUpdate = true;
			AndroidApp.runOnUi(new Runnable() {
				@Override
				public void run() 
				{
					// The flag is cleared before notifying, so an update arriving during the
					// refresh queues a new one.
					notifyCounterUpdate = false;
					filesAdapter.notifyDataSetChanged();
				}
			});
		}
	}
}
