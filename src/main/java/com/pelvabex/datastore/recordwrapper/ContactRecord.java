/*
 * Wraps a generic Record as a contact datastore object, with typed get/set pairs that each read or
 * write one named field through the inherited getStringValue, getRecordValue and setValue helpers.
 * Email and phone lists are nested records whose record-typed fields each hold one entry.
 * parseEmails and parsePhones flatten these into ContactEntry lists with the primary entry first,
 * and fillEmailEntries writes such a list back. The primary_email and primary_phone fields hold
 * the name of the nested field chosen as primary, while email_addr keeps the primary address
 * itself. buildObject fills a new contact with its membership path and default values.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.net.Session;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.record.util.Iterator;

import java.util.Vector;

/**
 * Instances wrap either an existing Record or, through the no-argument constructor, a new empty
 * one that buildObject then fills.
 */
public class ContactRecord extends DatastoreObjectRecord {
    //- field names
  public static final String ORGS = "orgs";
  public static final String PHONETIC_FIRST_NAME = "phonetic_first_name";
  public static final String SC_DISPLAY = "sc_display";
  public static final String PHONETIC_LAST_NAME = "phonetic_last_name";
  public static final String PHONES = "phones";
  public static final String FIRST_NAME = "first_name";
  public static final String TITLE = "title";
  public static final String DATES = "dates";
  /**
   * Holds the name of a field inside the emails record, not an address: parseEmails marks the
   * entry whose field name equals this value as primary, and fillEmailEntries stores the field
   * name here.
   */
  public static final String PRIMARY_EMAIL = "primary_email";
  /**
   * Holds a field name within the phones record, which parsePhones compares against each field
   * name to pick the primary entry.
   */
  public static final String PRIMARY_PHONE = "primary_phone";
  public static final String USER_ID = "user_id";
  /**
   * The single primary address: parseEmails falls back to it when there is no emails record, and
   * fillEmailEntries copies the primary entry's address here.
   */
  public static final String EMAIL_ADDRESS = "email_addr";
  public static final String EMAILS = "emails";
  public static final String IM = "im";
  public static final String WEB_SITES = "websites";
  public static final String PHOTO = "photo";
  public static final String SUFFIX = "suffix";
  public static final String AUTORESOLVE = "autoresolve";
  public static final String SOURCE = "source";
  public static final String NAMES = "names";
  public static final String DOB = "dob";
  public static final String LAST_NAME = "last_name";
  public static final String NOTES = "notes";
  public static final String ADDRESSES = "addresses";
  public static final String RESOLVE_QUEUED = "resolve_queued";
  /**
   * Passed with the accepted_shares path to addMembership in buildObject.
   */
  public static final String VMNAME = "contacts";

    /**
	 * Constructor
	 * @param rec
	 */
	public ContactRecord(Record rec)
	{
		super(rec);
	}
	
	public ContactRecord()
	{
		// Wraps a fresh, empty Record; buildObject sets the default fields for a new contact.
		super(new Record());
	}

    public final Record getOrgs() throws RecordException
    {
        return getRecordValue(ORGS);
    }

    public final void setOrgs(Record orgs) throws RecordException
    {
        setValue(ORGS, orgs);
    }

    public final String getPhoneticFirstName() throws RecordException
    {
        return getStringValue(PHONETIC_FIRST_NAME);
    }

    public final void setPhoneticFirstName(String phonetic_first_name) throws RecordException
    {
        setValue(PHONETIC_FIRST_NAME, phonetic_first_name);
    }

    public final String getScDisplay() throws RecordException
    {
        return getStringValue(SC_DISPLAY);
    }

    public final void setScDisplay(String sc_display) throws RecordException
    {
        setValue(SC_DISPLAY, sc_display);
    }

    public final String getPhoneticLastName() throws RecordException
    {
        return getStringValue(PHONETIC_LAST_NAME);
    }

    public final void setPhoneticLastName(String phonetic_last_name) throws RecordException
    {
        setValue(PHONETIC_LAST_NAME, phonetic_last_name);
    }

    public final Record getPhones() throws RecordException
    {
        return getRecordValue(PHONES);
    }

    public final void setPhones(Record phones) throws RecordException
    {
        setValue(PHONES, phones);
    }

    public final String getFirstName() throws RecordException
    {
        return getStringValue(FIRST_NAME);
    }

    public final void setFirstName(String first_name) throws RecordException
    {
        setValue(FIRST_NAME, first_name);
    }

    public final String getTitle() throws RecordException
    {
        return getStringValue(TITLE);
    }

    public final void setTitle(String title) throws RecordException
    {
        setValue(TITLE, title);
    }

    public final Record getDates() throws RecordException
    {
        return getRecordValue(DATES);
    }

    public final void setDates(Record dates) throws RecordException
    {
        setValue(DATES, dates);
    }

    public final String getPrimaryEmail() throws RecordException
    {
        return getStringValue(PRIMARY_EMAIL);
    }

    public final void setPrimaryEmail(String primary_email) throws RecordException
    {
        setValue(PRIMARY_EMAIL, primary_email);
    }

    public final String getPrimaryPhone() throws RecordException
    {
        return getStringValue(PRIMARY_PHONE);
    }

    public final void setPrimaryPhone(String primary_phone) throws RecordException
    {
        setValue(PRIMARY_PHONE, primary_phone);
    }

    public final UnsignedLong getUserId() throws RecordException
    {
        return getUIntValue(USER_ID);
    }

    public final void setUserId(UnsignedLong user_id) throws RecordException
    {
        setValue(USER_ID, user_id);
    }

    public final String getEmailAddress() throws RecordException
    {
        return getStringValue(EMAIL_ADDRESS);
    }

    public final void setEmailAddress(String email_addr) throws RecordException
    {
        setValue(EMAIL_ADDRESS, email_addr);
    }

    public final Record getEmails() throws RecordException
    {
        return getRecordValue(EMAILS);
    }

    /**
     * Builds the email list from the emails record. Each record-typed field becomes one entry
     * whose address and type come from the nested EmailRecord, and the entry whose field name
     * equals primary_email is inserted at index 0. For example, fields home and work with
     * primary_email "work" give [work, home]. With no emails record, the email_addr value is
     * returned as a single primary HOME entry, or an empty list if it is null or empty. An
     * existing but empty emails record gives an empty list without that fallback.
     */
    public Vector<ContactEntry> parseEmails() throws RecordException
    {
        Vector<ContactEntry> ret = new Vector<ContactEntry> ();
        Record emails = getEmails();
        if (emails != null)
        {
            // A null primary matches no field name, because equals(null) is false, so no entry is
            // moved to the front.
            String primary = getPrimaryEmail();
            Iterator it = emails.iterator();
            while (it.hasNext()) 
            {
                Record.Field fld = (Record.Field)it.next();
                // only record-typed fields hold e-mail entries
                if (fld.getType() == Record.VALUE_TYPE_RECORD)
                {
                    String name = fld.getName();
                    EmailRecord emailRec = new EmailRecord(fld.getRecordValue());
                    ContactEntry addr = new ContactEntry();
                    addr.primary = name.equals(primary);
                    addr.entry = emailRec.getEmail();
                    addr.type = emailRec.getEntryType();
                    addr.entry_type = ContactEntry.EMAIL_ENTRY_TYPE;
                    // Putting the primary at index 0 keeps the other entries behind it in
                    // iteration order.
                    if (addr.primary)
                        ret.insertElementAt(addr, 0);
                    else
                        ret.add(addr);
                }
            }
        }
        else
        {
            // With no nested emails record, fall back to the flat email_addr field.
            String email = getEmailAddress();
            if ((email != null) && (email.length() != 0))
            {
                ContactEntry addr = new ContactEntry();
                addr.primary = true;
                addr.entry = email;
                addr.type = ContactEntry.HOME_TYPE;
                addr.entry_type = ContactEntry.EMAIL_ENTRY_TYPE;
                ret.add(addr);
            }
            
        }
        return ret;
    }
    
    /**
     * Flattens the phones record in the same way as parseEmails, using PhoneRecord and
     * primary_phone, but has no fallback: a missing phones record yields an empty list.
     */
    public Vector<ContactEntry> parsePhones() throws RecordException
    {
        Vector<ContactEntry> ret = new Vector<ContactEntry> ();
        Record phones = getPhones();
        if (phones != null)
        {
            String primary = getPrimaryPhone();
            Iterator it = phones.iterator();
            while (it.hasNext()) 
            {
                Record.Field fld = (Record.Field)it.next();
                // only record-typed fields hold phone entries
                if (fld.getType() == Record.VALUE_TYPE_RECORD)
                {
                    String name = fld.getName();
                    PhoneRecord phoneRec = new PhoneRecord(fld.getRecordValue());
                    ContactEntry addr = new ContactEntry();
                    addr.primary = name.equals(primary);
                    addr.entry = phoneRec.getPhone();
                    addr.type = phoneRec.getEntryType();
                    addr.entry_type = ContactEntry.PHONE_ENTRY_TYPE;
                    if (addr.primary)
                        ret.insertElementAt(addr, 0);
                    else
                        ret.add(addr);
                }
            }
        }
        return ret;
    }

    public final void setEmails(Record emails) throws RecordException
    {
        setValue(EMAILS, emails);
    }

    public final Record getIm() throws RecordException
    {
        return getRecordValue(IM);
    }

    public final void setIm(Record im) throws RecordException
    {
        setValue(IM, im);
    }

    public final Record getWebsites() throws RecordException
    {
        return getRecordValue(WEB_SITES);
    }

    public final void setWebsites(Record websites) throws RecordException
    {
        setValue(WEB_SITES, websites);
    }

    public final String getPhoto() throws RecordException
    {
        return getStringValue(PHOTO);
    }

    public final void setPhoto(String photo) throws RecordException
    {
        setValue(PHOTO, photo);
    }

    public final String getSuffix() throws RecordException
    {
        return getStringValue(SUFFIX);
    }

    public final void setSuffix(String suffix) throws RecordException
    {
        setValue(SUFFIX, suffix);
    }

    public final Boolean getAutoresolve() throws RecordException
    {
        return getBoolValue(AUTORESOLVE);
    }

    public final void setAutoresolve(Boolean autoresolve) throws RecordException
    {
        setValue(AUTORESOLVE, autoresolve);
    }

    public final String getSource() throws RecordException
    {
        return getStringValue(SOURCE);
    }

    public final void setSource(String source) throws RecordException
    {
        setValue(SOURCE, source);
    }

    public final Record getNames() throws RecordException
    {
        return getRecordValue(NAMES);
    }

    public final void setNames(Record names) throws RecordException
    {
        setValue(NAMES, names);
    }

    public final UnsignedLong getDob() throws RecordException
    {
        return getUIntValue(DOB);
    }

    public final void setDob(UnsignedLong dob) throws RecordException
    {
        setValue(DOB, dob);
    }

    public final String getLastName() throws RecordException
    {
        return getStringValue(LAST_NAME);
    }

    public final void setLastName(String last_name) throws RecordException
    {
        setValue(LAST_NAME, last_name);
    }

    public final Record getNotes() throws RecordException
    {
        return getRecordValue(NOTES);
    }

    public final void setNotes(Record notes) throws RecordException
    {
        setValue(NOTES, notes);
    }

    public final Record getAddresses() throws RecordException
    {
        return getRecordValue(ADDRESSES);
    }

    public final void setAddresses(Record addresses) throws RecordException
    {
        setValue(ADDRESSES, addresses);
    }

    public final Boolean getResolveQueued() throws RecordException
    {
        return getBoolValue(RESOLVE_QUEUED);
    }

    public final void setResolveQueued(Boolean resolve_queued) throws RecordException
    {
        setValue(RESOLVE_QUEUED, resolve_queued);
    }

    @Override
	protected String getValidType()
	{
		// Type name this wrapper reports through getValidType.
		return "ScContact.ScDatastoreObject";
	}

	@Override
	public DatastoreObjectRecord construct(Record rec)
	{
		// Returns a new ContactRecord around rec, so a caller of construct gets an instance of
		// this subclass.
		return new ContactRecord(rec);
	}

	/**
	 * Runs buildServiceObject with the session before adding the contact-specific membership and
	 * default fields.
	 */
	public void buildObject(Session ses) throws RecordException
	{
		// Application SPECIFIC setup
		buildServiceObject(ses);

        // Joins the object to the session user's accepted_shares path under the contacts name; for
        // user id 42 the path is /sc/42/accepted_shares.
        addMembership(new Path("/sc/"+ses.getUserId()+"/accepted_shares"), ContactRecord.VMNAME, false);

        // Seeds the display, name and address fields with empty strings and both resolve flags
        // with FALSE, so these fields are present on a new contact.
        setScDisplay("");
        setFirstName("");
        setLastName("");
        setEmailAddress("");
        setResolveQueued(Boolean.FALSE);
        setAutoresolve(Boolean.FALSE);
        // A fixed user id, not the session's.
        setUserId(new UnsignedLong(4294967295L));
	}

    /**
     * Writes the given entries into the emails record, first creating an empty one and storing it
     * if none exists. An empty list returns at once and leaves everything unchanged. Existing
     * fields are reused in iteration order, keeping their names but overwriting their contents.
     * Once those run out, new fields are named by getValidName. For example, with one field "a"
     * and entries [p@q, r@s], p@q goes into a and r@s into a new field named "r@s".
     */
    public void fillEmailEntries(Vector<ContactEntry> emails) throws RecordException
    {

        if (emails.size() == 0)
            return;
        Record emailsRec = getEmails();
        // Collects every field name used so far. New names are made only after the iterator is
        // exhausted, and by then this list already holds every existing field name, so a generated
        // name cannot reuse one of them.
        Vector<String> aliases = new Vector<String> ();
        if (emailsRec == null)
        {
            // create emails field
            emailsRec = new Record();
            setEmails(emailsRec);
        }
        // Becomes true on the first entry that needs a new field and stays true, so no later entry
        // goes back to the iterator.
        boolean finish = false;
        Iterator it = emailsRec.iterator();
        for (int i = 0; i < emails.size(); i++)
        {
            ContactEntry entry = emails.get(i);
            String name;
            EmailRecord rc;
            // reuse existing fields first, then create new ones
            if (!finish && it.hasNext())
            {
                Record.Field fld = (Record.Field)it.next();
                name = fld.getName();
                Record recordValue = fld.getRecordValue();
                // A field whose record value is null gets a new empty Record to write into.
                if (recordValue == null)
                    recordValue = new Record();
                rc = new EmailRecord(recordValue);
            }
            else
            {
                finish = true;
                name = getValidName(aliases, entry.entry);
                rc = new EmailRecord();
            }
            aliases.add(name);
            rc.setEmail(entry.entry);
            rc.setEntryType(entry.type);
            // With several primary entries the last one wins; with none, primary_email and
            // email_addr keep their old values.
            if (entry.primary)
            {
                this.setPrimaryEmail(name);
                this.setEmailAddress(entry.entry);
            }
            // For a reused field this replaces its value under the same name.
            emailsRec.setValue(name, rc.getRecord());
        }
        // Old fields can remain only when every entry fitted into an existing field. They are set
        // to null rather than removed, so fields a, b, c with two entries fill a and b and null c.
        if (!finish)
        {
            // clear leftover fields not covered by the new entries
            while(it.hasNext())
            {
                Record.Field fld = (Record.Field)it.next();
                fld.setNullValue();
            }
         }
    }
    
    /**
     * Returns em itself as the new field name unless em is already in aliases. In that case it
     * tries "5", "4" and so on down to "1" and returns the first that is not in aliases. For
     * example, aliases [p@q] with em p@q give "5", and aliases [p@q, 5] give "4". If all five
     * digits are taken it throws a RuntimeException.
     */
    private String getValidName (Vector<String> aliases, String em)
    {
        boolean found = false;
        for (int j = 0; j < aliases.size(); j++) {
            String element = aliases.get(j);
            if (em.equals(element))
            {
                found = true;
                break;
            }
        }
        if (found)
        {
            String name;
            for (int i = 5; i > 0; i--) {
                name = String.valueOf(i);
                found = false;
                for (int j = 0; j < aliases.size(); j++) {
                    String element = aliases.get(j);
                    if (name.equals(element))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    return name;
            }
            throw new RuntimeException("Max name count reached");
        }
        return em;
    }
    
    /**
     * Shared base for nested phone and email entries, mapping the stored type string HOME, WORK or
     * MOBILE to ContactEntry's int codes and back.
     */
    private static abstract class CursorEntryRecord extends ThreadSafeRecord{

        protected static final String TYPE = "type";
        protected static final String HOME_TYPE = "HOME";
        protected static final String MOBILE_TYPE = "MOBILE";
        protected static final String WORK_TYPE = "WORK";

        public CursorEntryRecord(Record rec) {
            super(rec);
        }

        public int getEntryType () throws RecordException
        {
            String type = getStringValue(TYPE);
            // An unknown or missing type string maps to 0.
            return (HOME_TYPE.equals(type) ? ContactEntry.HOME_TYPE :
                    WORK_TYPE.equals(type) ? ContactEntry.WORK_TYPE :
                    MOBILE_TYPE.equals(type) ? ContactEntry.MOBILE_TYPE :
                    0);
        }

        /**
         * Any other code, including the 0 that getEntryType returns for an unknown string, leaves
         * the stored type field unchanged.
         */
        public void setEntryType (int type) throws RecordException
        {
            if (type == ContactEntry.HOME_TYPE)
                setValue(TYPE, HOME_TYPE);
            else if (type == ContactEntry.WORK_TYPE)
                setValue(TYPE, WORK_TYPE);
            else if (type == ContactEntry.MOBILE_TYPE)
                setValue(TYPE, MOBILE_TYPE);
        }

    }

    /**
     * View of one nested phone entry of type ScPhone; parsePhones reads its number and type.
     */
    private static class PhoneRecord extends CursorEntryRecord {
        private static final String RECORD_TYPE = "ScPhone";
        private static final String PHONE = "phone";

        public PhoneRecord(Record rec) {
            super(rec);
        }

        public PhoneRecord() {
            super(new Record());
        }

        @Override
        protected String getValidType() {
            return RECORD_TYPE;
        }

        public final String getPhone() throws RecordException
        {
            return getStringValue(PHONE);
        }
    
    }

    /**
     * One nested email entry of type ScEmail, read by parseEmails and written by fillEmailEntries.
     */
    private static class EmailRecord extends CursorEntryRecord {
        private static final String RECORD_TYPE = "ScEmail";
        private static final String EMAIL = "email";

        public EmailRecord(Record rec) {
            super(rec);
        }

        public EmailRecord() {
            super(new Record());
        }

        @Override
        protected String getValidType() {
            return RECORD_TYPE;
        }

        public final String getEmail() throws RecordException
        {
            return getStringValue(EMAIL);
        }

        public final void setEmail(String email) throws RecordException
        {
            setValue(EMAIL, email);
        }
    
    }

    /**
     * Flat, mutable form of one email or phone entry, passed between the parse methods and
     * fillEmailEntries.
     */
    public static class ContactEntry {
        /**
         * Set by the parse methods for the entry they place first; fillEmailEntries records an
         * entry with this flag as primary.
         */
        public boolean primary;
        public String entry;
        /**
         * One of HOME_TYPE, WORK_TYPE or MOBILE_TYPE, or 0 when the stored type string was
         * unknown.
         */
        public int type;
        /**
         * EMAIL_ENTRY_TYPE or PHONE_ENTRY_TYPE. These codes share values with the type codes,
         * since both sets start at 1, so each field must be read with its own constants.
         */
        public int entry_type;
        public static final int HOME_TYPE = 1;
        public static final int WORK_TYPE = 2;
        public static final int MOBILE_TYPE = 3;
        public static final int EMAIL_ENTRY_TYPE = 1;
        public static final int PHONE_ENTRY_TYPE = 2;
    }
}
