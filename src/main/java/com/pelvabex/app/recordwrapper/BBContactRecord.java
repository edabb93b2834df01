/*
 * Wraps a contact record and works out a display name, name parts, email and user id once, at
 * construction. The name falls back in steps: full name, then email, then a phone entry, then an
 * empty string. An owner prefix, when set, marks the contact as owner and is appended to its
 * string form.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.app.SessionManager;
import com.pelvabex.datastore.recordwrapper.ContactRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Enumeration;
import java.util.Vector;

public class BBContactRecord extends BBRecord {
	private String ownerPrefix;
	private String photoFileName;
	private String first;
	private String last;
	private String email;
	private UnsignedLong userID;
	
	/**
	 * Display name order: first and last names trimmed; if shorter than 2 characters, the email;
	 * if still empty, the phone marked primary, else the first phone; finally "". For example,
	 * first "A" with no last name gives "A", which is too short, so the email is used.
	 */
	public BBContactRecord(Record rec) {
		super(rec);
		ownerPrefix = null;
		photoFileName = null;
		
		flags = 1;
		this.rec = rec;
	
		try {
			first = getContactObject().getFirstName();
			String firstName = (first == null) ? "" : first;
		
			last = getContactObject().getLastName();
			String lastName = (last == null) ? "" : last;
			
			displayName = (firstName+" "+lastName).trim();
			
			email = getContactObject().getEmailAddress();
			if (displayName.length() < 2) {				
				displayName = email;
			}
			
			// if still null lets go hunt for a contact
			if (displayName == null || displayName.length() == 0) {
				Vector ret = getContactObject().parsePhones();
				
				// get the number marked primary if it exists otherwise
				// the first one wins
				if (ret.size() > 0) {
					ContactRecord.ContactEntry primary = (ContactRecord.ContactEntry)ret.get(0);
					
					for (Enumeration e = ret.elements() ; e.hasMoreElements() ;) {
						ContactRecord.ContactEntry entry = (ContactRecord.ContactEntry)e.nextElement();
			
						if (entry.primary) {
							primary = entry;
							break;
						}
					}
					displayName = primary.entry;
				}
			}

			if (displayName == null) {	// last chance
				displayName = "";
			}
			userID = getContactObject().getUserId();
		} catch (RecordException e) {
			// A RecordException stops the steps at that point; the fields not yet filled stay
			// null.
			Logger.getInstance().error("BBContactRecord exception:" , e);
		}
	}
	
	public void setPhotoFileName(String photoFileName) {
		this.photoFileName = photoFileName;
	}
	
	public String getPhotoFileName() {
		return photoFileName;
	}
	
	public String getFirstName() {
		return first;
	}
	
	public String getLastName() {
		return last;
	}
	
	public final ContactRecord getContactObject() {
		return (ContactRecord) wRecord;
	}
	
	/**
	 * Builds a contact with no wrapped record for the current session user; its path is that user
	 * id written in decimal.
	 */
	public BBContactRecord(String name) {
		displayName = name;
		userID = new UnsignedLong(SessionManager.getUserId());
		path = "" + userID;
		ownerPrefix = null;
	}
	
	public void setIsOwner(String ownerPrefix) {
		this.ownerPrefix = ownerPrefix;
	}
	
	/**
	 * ownerPrefix is appended to the base string when set.
	 */
	public String toString() {
		String origin = super.toString();
		
		if (ownerPrefix != null)
			origin += ownerPrefix;
		
		return origin;
	} 
	
	public boolean isOwner() {
		return ((ownerPrefix != null)? true:false);
	}
	
	public String getEmail() {
		return email;
	}
	
	public UnsignedLong getUserID() {
		return userID;
	}
}
