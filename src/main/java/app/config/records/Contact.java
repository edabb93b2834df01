package app.config.records;

import app.datastore.model.ContactObject;
import app.log.Logger;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import java.util.Iterator;
import java.util.Vector;

/**
 * Contact record. The display name comes from the contact's first and last name, then its email
 * address, then a stored contact entry.
 */
public class Contact extends ChangeEvent {

    private String suffix = null;
    
    private String firstName;
    private String lastName;
    
    private String fallbackName;
    
    private LongValue primaryEmail;

    /**
     * Builds the name from firstName and lastName.
     * If that name is shorter than two characters, it is set to fallbackName.
     * If name is still null or empty, it is set to the address of the
     * primary contact entry, or of the first one when none is primary.
     * Stores the user id in primaryEmail.
     */
    public Contact(Record rec) {
        super(rec);
        this.flags = ChangeEvent.FOLDER_RECORD;
        this.entity = rec;
        try {
            firstName = this.getContact().getFirstName();
            firstName = (firstName == null) ? "" : firstName;
            lastName = this.getContact().getLastName();
            lastName = (lastName == null) ? "" : lastName;
            // trim drops the joining space when a part is empty: "Ann" + " " + "" gives "Ann".
            name = (firstName + " " + lastName).trim();
            
            fallbackName = this.getContact().getEmailAddr();
            // A one-letter result such as "A" is replaced too. fallbackName may be null, which is
            // handled below.
            if (name.length() < 2)
                name = fallbackName;
            
            if (name == null || name.length() == 0) {
                Vector<ContactObject.ContactEntry> v =
                    this.getContact().loadContacts();
                if (v.size() > 0) {
                    ContactObject.ContactEntry ce = v.get(0);
                    // Takes the first entry marked primary. Without one, ce stays on v.get(0).
                    for (Iterator<ContactObject.ContactEntry> it = v.iterator(); it.hasNext();) {
                        ContactObject.ContactEntry c = it.next();
                        if (c.primary) {
                            ce = c;
                            break;
                        }
                    }
                    name = ce.address;
                }
            }
            // Keeps name non-null once the lookups finish, so toString and compareByName get a
            // string.
            if (name == null) {
                name = "";
            }
            primaryEmail = this.getContact().getUserId();
        } catch (RecordException ex) {
            Logger.getInstance().error("BBContactRecord exception:", ex);
        }
    }
    
    public final ContactObject getContact() {
        return (ContactObject) this.item;
    }
    
    public String getFallbackName() {
        return fallbackName;
    }
    
    public LongValue getPrimaryEmail() {
        return primaryEmail;
    }
    
    /**
     * Get display name plus optional suffix
     */
    @Override
    public String toString() {
        // The suffix is appended only when one has been set.
        String str = super.toString();
        if (suffix != null)
            str += suffix;
        return str;
    }
}
