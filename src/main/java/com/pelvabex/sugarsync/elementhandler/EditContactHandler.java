/*
 * Creates or edits a contact from a first name, a last name and email entries, after checking that
 * no other contact already uses the primary address. Callers pass the names, an optional parent
 * contact and an optional success callback through addExtra, and the entries through addElement,
 * all before execute. execute validates the input and shows a progress dialog. It then queries the
 * session for a matching contact, and cursor and save callbacks later arrive through the listener
 * methods. Each outcome is stored in state and replayed by run on the UI thread. On success,
 * listeners registered for contact updates and the success callback receive the saved record.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.app.ProgressDialog;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.util.ShareUtil;
import com.pelvabex.datastore.recordwrapper.ContactRecord;
import com.pelvabex.datastore.recordwrapper.ThreadSafeRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.net.Session;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.sugarsync.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Vector;

class EditContactHandler extends BasicVolumeListener implements
		ElementHandlerFactory.ElementHandler, Runnable, CursorResultsListener {

	private ArrayList<ContactRecord.ContactEntry> entries;
	private String firstName, lastName;
	private BBContactRecord contact, result;
	private ProgressDialog pd;
	private Activity activity;

	private Cursor cursor;
	/**
	 * Set once a matching contact is reported, so later updatesAvailable calls do nothing.
	 */
	private boolean contactFounded;

	/**
	 * The outcome that run acts on. -1 matches no case, so run does nothing until handleState sets
	 * a real value.
	 */
	private int state;
	private ElementHandlerFactory.SuccessCallback successCall;

	private static final int ERROR_STATE = 1;
	private static final int CONTACT_FOUNDED_STATE = 2;
	private static final int EDIT_CONTACT_STATE = 3;
	private static final int SUCCESS_STATE = 4;
	private static final int EMPTY_INFO_STATE = 0;

	public EditContactHandler(Activity a) {
		activity = a;
		contact = null;
		lastName = null;
		firstName = null;
		state = -1;
		successCall = null;
		contactFounded = false;
		entries = new ArrayList<ContactRecord.ContactEntry>();
		pd = null;
	}

	@Override
	public void execute() {
		// Input that fails validation is reported before any progress dialog is created, so the
		// EMPTY_INFO branch of run has nothing to hide.
		if (validateIncorrect()) {
			handleState(EMPTY_INFO_STATE);
			return;
		} else {
			showProgress();
			if (entries.size() > 0) {
				checkEmail();
			} else {
				handleState(EDIT_CONTACT_STATE);
			}
		}
	}

	/**
	 * Returns true when input must be rejected: an empty or missing first name, no entries, or any
	 * entry whose address fails ShareUtil.emailMostlyValid.
	 */
	private boolean validateIncorrect() {
		boolean empty = (firstName == null || firstName.length() == 0)
				|| entries.size() == 0;
		if (!empty) {
			for (ContactRecord.ContactEntry entry: entries) {
				if (!ShareUtil.emailMostlyValid(entry.entry)) {
					return true;
				}
			}
		}
		return empty;
	}

	@Override
	public void addElement(Object element) {
		if (element instanceof ContactRecord.ContactEntry) {
			entries.add((ContactRecord.ContactEntry) element);
		} else {
			// Only ContactEntry elements are accepted, and any other type fails immediately.
			throw new RuntimeException("Unsupported type of elements");
		}
	}

	@Override
	public void addExtra(String name, Object extra) {
		// An unknown name, or a value of the wrong type, is silently ignored and leaves the
		// previous value in place.
		if (ElementHandlerFactory.SUCCESS_CALLBACK_EXTRA.equals(name)
				&& extra instanceof ElementHandlerFactory.SuccessCallback) {
			successCall = (ElementHandlerFactory.SuccessCallback) extra;
		} else if (ElementHandlerFactory.FIRST_NAME_EXTRA.equals(name)
				&& extra instanceof String) {
			firstName = (String) extra;
		} else if (ElementHandlerFactory.LAST_NAME_EXTRA.equals(name)
				&& extra instanceof String) {
			lastName = (String) extra;
		} else if (ElementHandlerFactory.PARENT_EXTRA.equals(name)
				&& extra instanceof BBContactRecord) {
			contact = (BBContactRecord) extra;
		}
	}

	@Override
	public void run() {

		// Runs on the UI thread through runOnUiThread, because every branch touches dialogs.
		switch (state) {
		case EMPTY_INFO_STATE:
			MiscUtil.showSimpleOKAlertDialog(
					activity,
					activity.getString(R.string.ContactInfo_InvalidContactTitle),
					activity.getString(R.string.ContactInfo_InvalidContactMessage));
			break;
		case CONTACT_FOUNDED_STATE:
			showContactMessageAlert();
			break;
		case EDIT_CONTACT_STATE:
			// Without a parent contact a new one is built; otherwise the parent's contact object
			// is edited in place.
			if (contact == null) {
				createNewContact();
			} else {
				editContact(contact.getContactObject());
			}
			break;
		case ERROR_STATE:
			hideProgress();
			MiscUtil.showSimpleOKAlertDialog(activity,
					activity.getString(R.string.fatal_query_error));
			break;
		case SUCCESS_STATE:
			hideProgress();
			// 501 is passed unchanged as the listenerType to every acceptor registered under
			// CONTACT_UPDATE_LISTENER.
			ElementHandlerFactory.notifyListeners(ElementHandlerFactory.CONTACT_UPDATE_LISTENER,
					result, 501);
			if (successCall != null) {
				successCall.onHandlerSuccess(result);
			}
			break;
		}
	}

	private void showContactMessageAlert() {
		hideProgress();
		String template = activity
				.getString(R.string.ContactInfo_ContactFoundedMessage);
		MiscUtil.showSimpleOKAlertDialog(activity,
				MessageFormat.format(template, findPrimaryEmail()));
	}

	/**
	 * state is a single field, so a second call made before the posted run executes replaces the
	 * first outcome.
	 */
	private void handleState(int inputState) {
		state = inputState;
		activity.runOnUiThread(this);
	}

	/**
	 * Registering this handler as the results listener routes query results to updatesAvailable
	 * and failures to error.
	 */
	private void checkEmail() {
		Record query = createQuery(findPrimaryEmail());
		if (query != null) {
			cursor = SessionManager.getInstance().getSession()
					.executeQuery("", query);
			cursor.setResultsListener(this);
		}
	}

	/**
	 * Returns the first entry with entry_type 1 that is marked primary. If there is none, it marks
	 * the first entry primary as a side effect, so the saved contact gets a primary address.
	 * entries must not be empty here.
	 */
	private String findPrimaryEmail() {

		for (ContactRecord.ContactEntry entry : entries) {
			if (entry.entry_type == 1
					&& entry.primary) {
				return entry.entry;
			}
		}
		entries.get(0).primary = true;
		return entries.get(0).entry;
	}

	private Record createQuery(String email) {
		String spec[] = new String[1];
		Session session = SessionManager.getInstance().getSession();
		String oldEmail = null;
		// an address containing a quote can't be parsed in the query text,
		// so a placeholder is parsed and replaced in the built record
		if (email.contains("'")) {
			oldEmail = email;
			email = "wrap987654321";
		}
		spec[0] = "ScContact.ScDatastoreObject"
				+ (contact != null ? " [p != '" + contact.getPath() + "'p]" : "")
				+ "[email_addr == '" + email + "']";
		QueryParser parser = new QueryParser();
		try {
			Record query = parser.createQuery(spec, spec.length,
					new UnsignedLong(1L),
					session.getWorkingDirectory());
			if (oldEmail != null) {
				email = oldEmail;
				// The placeholder is expected at this fixed path of the parsed record. If it is
				// missing or holds another value, null is returned and no query is run.
				Record vi = ThreadSafeRecord.getDeepRecord(query, new String[] {
						"test_specs", "0000000000", "testop", "op_left" });
				if (vi != null) {
					String value = vi.getStringValue("value");
					if (value == null || !value.equals("wrap987654321")) {
						return null;
					}
					vi.setValue("value", email);
				} else {
					return null;
				}
			}

			return query;
		} catch (RecordException re) {
			Logger.getInstance().error(
					"EditContactHandler exception, Failed to create query:", re);
		}
		return null;
	}

	@Override
	public boolean acceptCursorEntry(Record entry) {
		return true;
	}

	@Override
	public void updatesAvailable() {
		if (contactFounded) {
			return;
		}
		// Drains the records available now, and the first record of type 1 ends the search.
		while (cursor.hasMoreRecords()) {
			Cursor.CursorEntry entry = cursor.getNextRecord();
			if (entry.type == 1) {
				contactFounded = true;
				cursor.close();
				handleState(CONTACT_FOUNDED_STATE);
				return;
			}
		}
		// Moves on to saving only once the cursor reports it is complete and empty. Otherwise it
		// waits for the next updatesAvailable call.
		if (cursor.updatesComplete() && !cursor.hasMoreRecords()) {
			cursor.close();
			handleState(EDIT_CONTACT_STATE);
		}
	}

	@Override
	public void error() {
		cursor.close();
		handleState(ERROR_STATE);
	}

	private void createNewContact() {
		try {
			ContactRecord c = new ContactRecord();
			c.buildObject(SessionManager.getInstance().getSession());
			editContact(c);
		} catch (RecordException e) {
			Logger.getInstance().error("EditContactHandler exception:", e);
			handleState(ERROR_STATE);
		}
	}

	/**
	 * Null names are saved as empty strings. The result arrives later through
	 * sendSaveObjectResponse or sendError.
	 */
	private void editContact(ContactRecord c) {

		try {
			if (firstName != null) {
				c.setFirstName(firstName);
			} else {
				c.setFirstName("");
			}
			if (lastName != null) {
				c.setLastName(lastName);
			} else {
				c.setLastName("");
			}
			// fillEmailEntries takes a Vector, so the entries are copied into one.
			Vector<ContactRecord.ContactEntry> vec = new Vector<ContactRecord.ContactEntry>();
			for (ContactRecord.ContactEntry entry : entries) {
				vec.add(entry);
			}

			c.fillEmailEntries(vec);
			SessionManager.getInstance().getSession().saveObject(c, this);
		} catch (RecordException e) {
			Logger.getInstance().error("EditContactHandler exception:", e);
			handleState(ERROR_STATE);
		}
	}

	@Override
	public void sendError(long errorCode) {
		Logger.getInstance().error(
				"EditContactHandler fail to save changed contact object, error = "
						+ errorCode);
		handleState(ERROR_STATE);
	}

	@Override
	public void sendSaveObjectResponse(Record rec) {
		// Wrapped here so that the SUCCESS_STATE branch of run can pass it to listeners and the
		// callback.
		result = new BBContactRecord(rec);
		handleState(SUCCESS_STATE);
	}

	private void showProgress() {
		pd = new ProgressDialog(activity);
		pd.setIndeterminate(true);
		pd.setMessage(activity.getString(R.string.Handlers_Execute));
		pd.show();
	}

	/**
	 * Clearing pd turns repeated calls, such as one from a second error, into no-ops.
	 */
	private void hideProgress() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

}
