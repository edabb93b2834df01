/*
 * Saves a contact made of a first name, last name and ContactEntry addresses, unless one with the
 * chosen email already exists. Names, an optional parent contact and a success callback come
 * through setParameter before start, which validates input, shows a progress dialog and opens a
 * query cursor. Cursor callbacks and save replies call setStatus, which stores a code in status
 * and posts run to the UI thread. run then shows a message, creates or updates the contact, or
 * notifies listeners.
 */
package com.pelvabex.sugarsync.handlers;

import android.app.Activity;
import android.app.ProgressDialog;

import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.R;

import app.config.AppSession;
import app.config.records.Contact;
import app.storage.uri.NameValidator;
import app.log.Logger;
import app.datastore.model.ContactObject;
import app.datastore.model.ContactObject.ContactEntry;
import app.datastore.model.ObjectBase;
import app.net.session.NoOpResultListener;
import app.net.session.CursorListener;
import app.net.session.QueryCursor;
import app.net.session.UserAccount;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Vector;

class EditContactHandler extends NoOpResultListener implements
		HandlerFactory.ActionHandler, Runnable, CursorListener{

	private Activity activity;
	private Contact result;
	private String firstName;
	private String lastName;
	private ArrayList<ContactEntry> contacts;
	/**
	 * Holds one of the codes below between setStatus and run; the initial -1 makes run do nothing.
	 */
	private int status;
	private static final int INVALID_EMAIL = 0;
	private static final int FAILED_ACTION = 1;
	private static final int CONTACT_FOUND = 2;
	private static final int CONTACT_NOT_FOUND = 3;
	private static final int CONTACT_SAVED = 4;
	private ProgressDialog progressDialog;
	private Contact parent;
	private QueryCursor cursor;
	/**
	 * Set once a matching record is seen so later cursor updates are ignored.
	 */
	private boolean finished;
	private HandlerFactory.SuccessCallback successCallback;
	
	EditContactHandler(Activity activity) {
		this.activity = activity;
		parent = null;
		lastName = null;
		firstName = null;
		status = -1;
		successCallback = null;
		finished = false;
		contacts = new ArrayList<ContactEntry>();
		progressDialog = null;
	}

	@Override
	public void setActivity(androidx.fragment.app.FragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void addItem(Object item) {
		if(item instanceof ContactEntry)
			contacts.add((ContactEntry)item);
		else
			throw new RuntimeException("Unsupported type of elements");
	}

	@Override
	public void start() {
		if(isInvalidContact()){
			// The progress dialog is not shown yet on this path, which is why run's INVALID_EMAIL
			// case dismisses nothing.
			setStatus(INVALID_EMAIL);
			return;
		}
		showProgress();
		if(contacts.size() > 0)
			searchContact();
		else
			setStatus(CONTACT_NOT_FOUND);
	}
	
	private void showFoundMessage(){
		dismissProgress();
		String template = activity.getString(R.string.ContactInfo_ContactFoundedMessage);
		String message = MessageFormat.format(template, pickEmail());
		MiscUtil.showMessage(activity, message);
	}
	
	private void showProgress(){
		progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(activity.getString(R.string.Handlers_Execute));
		progressDialog.show();
	}

	private boolean isInvalidContact() {
		// A missing or empty first name also counts as invalid and is reported with the
		// invalid-contact dialog.
		if((firstName == null)||(firstName.length() == 0))
			return true;
		if(contacts.size() == 0)
			return true;
		
		for(ContactEntry entry : contacts ){
			if(NameValidator.isInvalidAddress(entry.address))
				return true;
		}
		return false;
	}

	private void searchContact() {
		Record record = findContact(pickEmail());
		// Results arrive through onUpdatesAvailable or onQueryError, since this handler is the
		// cursor's listener.
		if(record != null){
			UserAccount account = AppSession.getInstance().getService();
			cursor = account.openCursor("", record);
			cursor.setListener(this);
		}
	}

	private void createContact() {
		try {
			ContactObject contact = new ContactObject();
			contact.initForSession(AppSession.getInstance().getService());
			saveContact(contact);
		} catch (RecordException e) {
			Logger.getInstance().error("EditContactHandler exception:", e);
			setStatus(FAILED_ACTION);
		}
	}

	private Record findContact(String email) {
		String query[] = new String[1];
		UserAccount account = AppSession.getInstance().getService();
		// When a parent contact is given, records with its dsid are excluded so editing it does
		// not find itself.
		String id = "ScContact.ScDatastoreObject"
			+ ((parent != null) ? " [p != '" + parent.getDsid() + "'p]" : "")
			+ "[email_addr == '";
		String sample = null;
		// An email containing a quote would break the quoted literal, so a placeholder value is
		// built into the query and swapped for the real email in the built record afterwards.
		if(email.contains("'")){
			sample = email;
			email = "wrap987654321";
		}
		id += email + "']";
		query[0] = id;
		ByteTable table = new ByteTable();
		Record record;
		try {
			record = table.buildQuery(query, 1, new LongValue(1), account.getBaseUrl());
			if(sample != null){
				Record node = ObjectBase.getDeepRecord(record, new String[] { "test_specs", "0000000000", "testop", "op_left"  });
				// If the placeholder is not found at that node, null is returned and no search
				// runs.
				if(node != null){
					String val = node.getString("value");
					if((val != null)&&(val.equals("wrap987654321"))){
						node.setString("value", sample);
					} else
						return null;
				} else
					return null;
			}
			return record;
		} catch (RecordException e) {
			Logger.getInstance().error("EditContactHandler exception, Failed to create query:", e);
			return null;
		}
	}

	private void saveContact(ContactObject editor) {
		try {
			if(firstName != null)
				editor.setFirstName(firstName);
			else
				editor.setFirstName("");
			if(lastName != null)
				editor.setLastName(lastName);
			else
				editor.setLastName("");
			editor.saveContacts(new Vector<ContactEntry>(contacts));
			// The reply comes back through onObjectSaved or onFailure.
			AppSession.getInstance().getService().handleMessage(editor, this);
		} catch (RecordException e) {
			Logger.getInstance().error("EditContactHandler exception:", e);
			setStatus(FAILED_ACTION);
		}
	}

	private String pickEmail() {
		for(ContactEntry entry : contacts){
			// The first entry with type 1 marked primary wins; with two entries and neither
			// primary, the first is marked primary and its address returned. contacts.get(0) needs
			// a non-empty list, which start ensures through isInvalidContact.
			if((entry.type == 1) && entry.primary)
				return entry.address;
		}
		contacts.get(0).primary = true;
		return contacts.get(0).address;
	}

	@Override
	public void onFailure(long error) {
		Logger.getInstance().info("EditContactHandler fail to save changed contact object, error = " + error );
		setStatus(FAILED_ACTION);
	}

	@Override
	public void setParameter(String key, Object value) {
		if("success_callback".equals(key)){
			if(value instanceof HandlerFactory.SuccessCallback)
				successCallback = (HandlerFactory.SuccessCallback)value;
		} else if("first_name".equals(key)){
			if(value instanceof String)
				firstName = (String)value;
		} else if("last_name".equals(key)){
			if(value instanceof String)
				lastName = (String)value;
		} else if("parent".equals(key)){
			if(value instanceof Contact)
				parent = (Contact)value;
		}
	}

	@Override
	public boolean accepts(Record record) {
		return true;
	}

	@Override
	public void onUpdatesAvailable() {
		if(finished)
			return;
		// nextRecord() moves the cursor forward.
		while(cursor.hasNext()){
			// The first record of type 1 counts as a match and ends the search.
			if(cursor.nextRecord().type == 1){
				finished = true;
				cursor.close();
				setStatus(CONTACT_FOUND);
				return;
			}
		}
		// Without a match, not-found is reported only once the cursor has all updates and nothing
		// left; otherwise it waits for the next update.
		if(cursor.isUpdatesComplete()&&(!cursor.hasNext())){
			cursor.close();
			setStatus(CONTACT_NOT_FOUND);
		}
	}

	@Override
	public void onObjectSaved(Record record) {
		result = new Contact(record);
		setStatus(CONTACT_SAVED);
	}

	@Override
	public void onQueryError() {
		cursor.close();
		setStatus(FAILED_ACTION);
	}

	private void setStatus(int value) {
		status = value;
		activity.runOnUiThread(this);
	}

	@Override
	public void run() {
		switch (status) {
		case INVALID_EMAIL:
			MiscUtil.showSimpleDialog(activity, activity.getString(R.string.ContactInfo_InvalidContactTitle), activity.getString(R.string.ContactInfo_InvalidContactMessage));		
			return;
		case FAILED_ACTION:
			dismissProgress();
			MiscUtil.showMessage(activity, activity.getString(R.string.fatal_query_error));
			return;
		case CONTACT_FOUND:
			showFoundMessage();
			return;
		case CONTACT_NOT_FOUND:
			// Runs on the UI thread: with no parent a new contact is created, otherwise the
			// parent's contact is updated; either save failure sets FAILED_ACTION again.
			if(parent == null)
				createContact();
			else {
				ContactObject edit = parent.getContact();
				saveContact(edit);
			}
			return;
		case CONTACT_SAVED:
			dismissProgress();
			// Listeners registered through HandlerFactory.applyAction with command 3 are keyed by
			// 3, so they receive this result.
			HandlerFactory.notifyListeners(3, result, 501);
			if(successCallback != null)
				successCallback.onSuccess(result);
			return;
		default:
			return;
		}
	}
	
	private void dismissProgress(){
		// The null check makes repeated dismissals harmless, since several statuses dismiss.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
