/*
 * Wraps a Record as a contact entry in the datastore. initForSession gives it a fresh path from
 * the user's session. It then adds a "contacts" membership under that user's accepted_shares
 * collection and blanks the name, email and resolve fields. saveContacts writes a list of
 * ContactEntry values into the "emails" child record. It reuses existing fields in iteration order
 * and names any extra ones through uniqueName. loadContacts builds ContactEntry values from the
 * "phones" child record, with the primary phone placed first. The nested ContactDetail converts
 * between the numeric type codes 1 to 3 and the stored strings HOME, WORK and MOBILE.
 */
package app.datastore.model;

import app.net.session.UserAccount;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.StringValue;
import app.charset.SimpleIterator;
import java.util.Vector;

public class ContactObject extends DatastoreObject
{
    //===========================================================================
    // Additional classes
    //===========================================================================
    public static class ContactEntry
    {
        /**
         * Category of the entry; loadContacts sets 2 for every phone entry it builds.
         */
        public int      kind;
        /**
         * Type code as mapped by ContactDetail: 1 HOME, 2 WORK, 3 MOBILE, 0 for anything else.
         */
        public int      type;
        /**
         * The email or phone string; saveContacts also uses it as the base name for a new email
         * field.
         */
        public String   address;
        /**
         * saveContacts records a primary entry's field name as primary_email, and loadContacts
         * moves a primary entry to the front.
         */
        public boolean  primary;
    }

    /**
     * Shared base for the email and phone detail records; it only translates the "type" string
     * field to and from a small integer.
     */
    private static abstract class ContactDetail
        extends ObjectBase
    {
        public ContactDetail( Record rec)
        {
            super( rec);
        }

        public int getType()
        {
        // Stays 0 when the stored string is absent or is not one of the three known values; for
        // example "WORK" yields 2 and "FAX" yields 0.
        int     type = 0;
        String  typeStr = getString( "type");

            if( "HOME".equals( typeStr))
            {
                type = 1;
            }
            else if( "WORK".equals( typeStr))
            {
                type = 2;
            }
            else if( "MOBILE".equals( typeStr))
            {
                type = 3;
            }

            return( type);
        }

        public void setType( int type)
        {
            // Codes other than 1, 2 or 3 write nothing, so a record keeps whatever type string it
            // already had.
            if( type == 1)
            {
                setString( "type", "HOME");
            }
            else if( type == 2)
            {
                setString( "type", "WORK");
            }
            else if( type == 3)
            {
                setString( "type", "MOBILE");
            }
        }
    }

    private static class EmailRecord
        extends ContactDetail
    {
        // Constructors
        public              EmailRecord()
        {
            // Used by saveContacts when no old email field is left to reuse.
            super( new Record()); // Initialise as a new record
        }

        public              EmailRecord( Record rec)
        {
            super( rec);
        }

        // Methods
        @Override
        protected String    getKindName()
        {
            return( "ScEmail");
        }

        public final void setEmailAddress( String addr)
        {
            setString( "email", addr);
        }
    }

    private static class PhoneRecord
        extends ContactDetail
    {
        // Constructors
        public              PhoneRecord( Record rec)
        {
            super( rec);
        }

        // Methods
        @Override
        protected String    getKindName()
        {
            return( "ScPhone");
        }

        public final String getPhoneNumber()
        {
        // Reads the "phone" field of the wrapped phone record.
        String  phone = getString( "phone");

            return( phone);
        }
    }

    //===========================================================================
    // Methods
    //===========================================================================
    public              ContactObject()
    {
        // Starts from an empty record; initForSession fills in the path, membership and contact
        // fields.
        super( new Record());
    }

    public              ContactObject( Record rec)
    {
        super( rec);
    }

    // Methods
    @Override
    protected String
    getKindName()
    {
        // The kind string lists the class chain down to ScDatastoreObject.
        return( "ScContact.ScDatastoreObject");
    }

    @Override
    public DatastoreObject
    wrap( Record rec)
    {
        // Lets code holding a DatastoreObject get a ContactObject view of another record.
        return( new ContactObject( rec));
    }

    // Initialise the object state, including membership
    public void
    initForSession( UserAccount sess)
    {
        // Initialise the common object fields and path
        initFromSession( sess);

        // Now add membership to the accepted shares collection
        addMembership( new StringValue( "/sc/" + sess.getUserId() + "/accepted_shares"), "contacts", false);

        // Clear the contact fields
        setDisplayName( "");
        setFirstName( "");
        setLastName( "");
        setEmailAddr( "");
        setResolveQueued( Boolean.FALSE);
        setAutoResolve( Boolean.FALSE);
        // The user id is set to the all-ones 32-bit value rather than being left unset.
        setUserId( new LongValue( 0xffffffffL));
    }

    private String
    uniqueName( Vector<String> names, String prefix)
    {
    String nextName = prefix;
    boolean found = false;

        // Linear scan that stops at the first equal name.
        for( int i = 0; !found && i < names.size(); i++)
        {
            found = nextName.equals( names.get( i));
        }

        if( found)
        {
            nextName = null;
            // The label lets the inner search break out of the outer countdown as soon as a free
            // digit is found.
            unique: for( int i = 5; i > 0; i--)
            {
                nextName = i + "";
                found = false;
                for( int j = 0; !found && j < names.size(); j++)
                {
                    found = nextName.equals( names.get( j));
                }

                if( found == false)
                {
                    // Found unique name
                    break unique;
                }
                // Reset so that, if every digit is taken, nextName is still null when the loop
                // ends.
                nextName = null;
            }

            if( nextName == null)
            {
                // Reached only when prefix and all five digits are already in names.
                throw( new RuntimeException( "Max name count reached"));
            }
        }

        return( nextName);
    }

    /**
     * Matches contacts against the existing email fields one for one in iteration order. Entry i
     * reuses the i-th old field (keeping its name) while any remain; later entries get new fields.
     * Any old fields beyond the number of contacts are nulled.
     */
    public void
    saveContacts( Vector<ContactEntry> contacts)
    {
        // Overwrite the existing email records in order, add new ones as
        // needed and clear any records left over.

        // We don't save anything, if the contacts doesn't contain anything
        if( contacts.size() == 0)
        {
            // An empty list leaves every existing email field untouched.
            return;
        }

    Record              emails = getEmails();
    Vector<String>      names = new Vector<String>();
    SimpleIterator   iter;
    EmailRecord         er;
    ContactEntry        ce;

        if( emails == null)
        {
            // The new child is attached before any writes so that the setRecord calls below land
            // inside this object.
            emails = new Record();
            setEmails( emails);
        }

        iter = emails.fieldIterator();
        boolean complete = false; // True when no more old records

        for( int i = 0; i < contacts.size(); i++)
        {
        String  name;

            ce = contacts.get( i);

            // Once complete is set the iterator is not consulted again, so every remaining contact
            // gets a new field.
            if( complete == false && iter.hasNext())
            {
            Record.Field  fld = (Record.Field)iter.next();

                name = fld.getName();

            Record      rec = fld.getRecord();

                // A field with no record value is given a fresh record to write into.
                if( rec == null)
                {
                    rec = new Record();
                }

                er = new EmailRecord( rec);
            }
            else
            {
                complete = true;

                // The iterator is exhausted at this point, so names holds every existing field
                // name plus those assigned earlier in this call; this keeps the new name from
                // colliding.
                name = uniqueName( names, ce.address);
                er = new EmailRecord();
            }

            // Recorded so that later new fields cannot reuse this name.
            names.add( name);
            er.setEmailAddress( ce.address);
            er.setType( ce.type);

            // When several entries are primary, the last one's name and address are the ones kept.
            if( ce.primary)
            {
                setPrimaryEmail( name);
                setEmailAddr( ce.address);
            }

            // For a reused field this overwrites the old record under the same name.
            emails.setRecord( name, er.getRecord());
        }

        // True only when the contacts ran out before the old fields did.
        if( complete == false)
        {
            // Nuke the remaining records
            while( iter.hasNext())
            {
            Record.Field  fld = (Record.Field)iter.next();

                // For example, with 3 old fields and 2 contacts, the third field is set to null
                // here.
                fld.setNull();
            }
        }
    }

    //===========================================================================
    // Property methods
    //===========================================================================
    public final String
    getEmailAddr()
    {
        return( getString( "email_addr"));
    }

    public final Record
    getEmails()
    {
        // May be null when no emails child exists; saveContacts creates one in that case.
        return( getChild( "emails"));
    }

    public final String
    getFirstName()
    {
        return( getString( "first_name"));
    }

    public final String
    getLastName()
    {
        return( getString( "last_name"));
    }

    public final Record
    getPhones()
    {
        return( getChild( "phones"));
    }

    public final String
    getPhoto()
    {
        return( getString( "photo"));
    }

    public final String
    getPrimaryPhone()
    {
        return( getString( "primary_phone"));
    }

    public final LongValue
    getUserId()
    {
        return( getEnum( "user_id"));
    }

    //===========================================================================
    // Property "set" methods
    //===========================================================================
    public final void
    setAutoResolve( Boolean val)
    {
        setBoolean( "autoresolve", val);
    }

    public final void
    setEmailAddr( String name)
    {
        setString( "email_addr", name);
    }

    public final void
    setEmails( Record val)
    {
        setChild( "emails", val);
    }

    public final void
    setFirstName( String name)
    {
        setString( "first_name", name);
    }

    public final void
    setLastName( String name)
    {
        setString( "last_name", name);
    }

    public final void
    setPrimaryEmail( String val)
    {
        setString( "primary_email", val);
    }

    public final void
    setResolveQueued( Boolean val)
    {
        setBoolean( "resolve_queued", val);
    }

    public final void
    setDisplayName( String name)
    {
        setString( "sc_display", name);
    }

    public final void
    setUserId( LongValue val)
    {
        setEnum( "user_id", val);
    }

    /**
     * Reads only the "phones" child. It returns an empty vector when that child is absent or holds
     * no record-typed fields.
     */
    public Vector<ContactEntry>
    loadContacts()
    {
    Vector<ContactEntry>    contacts = new Vector<ContactEntry>();

        // Load all of the phone entries, primary phone first
        Record      rec = getPhones();

        if( rec != null)
        {
        // The primary phone is stored as a field name in the phones record, not as the number
        // itself.
        String          primaryPhone = getPrimaryPhone();
        SimpleIterator  iter;

            iter = rec.fieldIterator();
            while( iter.hasNext())
            {
            Record.Field  fld = (Record.Field)iter.next();

                // Only record-typed fields hold phone entries
                if( fld.getType() == 1)
                {
                String          key = fld.getName();
                PhoneRecord     pr = new PhoneRecord( fld.getRecord());
                ContactEntry    ce = new ContactEntry();

                    // An entry is primary when its field name equals the stored primary_phone key.
                    ce.primary = key.equals( primaryPhone);
                    ce.address = pr.getPhoneNumber();
                    ce.type = pr.getType();
                    ce.kind = 2;

                    if( ce.primary)
                    {
                        // A primary entry goes to index 0, ahead of the entries already collected.
                        contacts.insertElementAt( ce, 0);
                    }
                    else
                    {
                        contacts.add( ce);
                    }
                }
            }
        }

        return( contacts);
    }
}
