package com.pelvabex.sugarsync.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.SugarSyncAppFactory;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.datastore.recordwrapper.ContactRecord;
import com.pelvabex.datastore.recordwrapper.FileGroupRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.log.Logger;
import com.pelvabex.net.AbstractCursorResultsListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.Session;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.net.storage.FileDownloadListener;
import com.pelvabex.net.storage.FileUploadListener;
import com.pelvabex.record.Path;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.sugarsync.PreferenceManager;
import com.pelvabex.util.AppData;
import com.pelvabex.util.RecordUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Singleton created by initInstance; its state is shared by the preference Timer thread, the query
 * cursor's results listener and the observer callbacks posted to the main looper.
 */
public class ContactsSyncManager {
	
	/**
	 * Database file opened by initDB; the table inside it is per user, because
	 * getContactsTableName appends the session user id to the base name on the next line.
	 */
	private static final String DB_NAME = "SugarSyncDB2";
	private static final String SUGARSYNC_LOCAL_CONTACTS_TABLE = "sugarsync_local_contacts6";
	/**
	 * AppData key holding the last scan number, so the mark-and-sweep in reconcileLocalAddressBook
	 * continues the numbering across app restarts.
	 */
	private static final String LAST_SCAN_NUMBER = "last_scan_number";
	private static ContactsSyncManager _instance = null;
	private static Logger _logger = Logger.getInstance();
	/**
	 * Query name passed to openQuery in reconcile when the server contacts cursor is opened.
	 */
	private static final String CONTACTS_QUERY_NAME = "all_contacts"; 	
	
	/**
	 * Keys of the structured-name fields in a datastore contact record; initFieldMaps pairs each
	 * key with a StructuredName column in structuredNameTypeInfo.dbFieldsMap.
	 */
	private static final String FIELD_GIVEN_NAME = "first_name";
	private static final String FIELD_MIDDLE_NAME = "middle_name";
	private static final String FIELD_LAST_NAME = "last_name";
	private static final String FIELD_PREFIX = "prefix";
	private static final String FIELD_SUFFIX = "suffix";
	private static final String FIELD_PHONETIC_GIVEN = "phonetic_first_name";
	private static final String FIELD_PHONETIC_MIDDLE = "phonetic_middle_name";
	private static final String FIELD_PHONETIC_LAST = "phonetic_last_name";
	private static final String FIELD_DISPLAY_NAME = "dn";			
	
	/**
	 * Keys of postal address items inside the "addresses" group of a contact record.
	 */
	private static final String FIELD_CITY = "city";
    private static final String FIELD_COUNTRY = "country";
    private static final String FIELD_POSTCODE = "zip";
    private static final String FIELD_REGION = "region";
    private static final String FIELD_STREET = "street";
    private static final String FIELD_POBOX = "pobox";
    private static final String FIELD_NEIGHBORHOOD = "nbrhood";
	
	/**
	 * Keys shared by the multi-valued groups: "type" goes through the group's type tables, "name"
	 * holds the custom label, and the rest hold values.
	 */
	private static final String FIELD_TYPE = "type";
    private static final String FIELD_PHONE = "phone";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_EMAIL = "email";
    private static final String FIELD_DATE = "date";
    private static final String FIELD_NOTE = "note";
    private static final String FIELD_COMPANY = "company";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_DEPARTMENT = "dept";
    private static final String FIELD_URL = "url";
    private static final String FIELD_JOB_DESCRIPTION = "job_desc";
    private static final String FIELD_SYMBOL = "symbol";
    private static final String FIELD_PHONETIC_NAME = "phonetic_name";
    private static final String FIELD_OFFICE_LOCATION = "office_loc";
    private static final String FIELD_DATA = "data";
    private static final String FIELD_PROTOCOL = "proto";
    private static final String FIELD_CUSTOM_PROTOCOL = "custom_proto";
    private static final String FIELD_NICKNAME = "nick";
    
    /**
     * Type names as stored in datastore records. In each group, typeMap turns a name into the
     * platform integer and typeNames is indexed by that integer to turn it back, so each typeNames
     * array has to list names in the order of the platform constants.
     */
    private static final String TYPE_CUSTOM = "CUSTOM";
    private static final String TYPE_HOME = "HOME";
    private static final String TYPE_WORK = "WORK";
    private static final String TYPE_OTHER = "OTHER";
    private static final String TYPE_MOBILE = "MOBILE";
    private static final String TYPE_FAX_WORK = "FAXWORK";
    private static final String TYPE_FAX_HOME = "FAXHOME";
    private static final String TYPE_PAGER = "PAGER";
    private static final String TYPE_OTHER_FAX = "OTHERFAX";
    private static final String TYPE_CALLBACK = "CALLBACK";
    private static final String TYPE_CAR = "CAR";
    private static final String TYPE_COMPANY_MAIN = "COMPANYMAIN";
    private static final String TYPE_ISDN = "ISDN";
    private static final String TYPE_MAIN = "MAIN";
    private static final String TYPE_RADIO = "RADIO";
    private static final String TYPE_TELEX = "TELEX";
    private static final String TYPE_TTY_TDD = "TTYTDD";
    private static final String TYPE_WORK_MOBILE = "WORKMOBILE";
    private static final String TYPE_WORK_PAGER = "WORKPAGER";
    private static final String TYPE_ASSISTANT = "ASSISTANT";
    private static final String TYPE_MMS = "MMS";
    private static final String TYPE_HOMEPAGE = "HOMEPAGE";
    private static final String TYPE_BLOG = "BLOG";
    private static final String TYPE_PROFILE = "PROFILE";
    private static final String TYPE_FTP = "FTP";
    private static final String TYPE_ANNIVERSARY = "ANNIV";
    private static final String TYPE_BIRTHDAY = "DOB";
    private static final String TYPE_DEFAULT = "DEFAULT";
    private static final String TYPE_MAIDEN_NAME = "MAIDEN";
    private static final String TYPE_SHORT_NAME = "SHORT";
    private static final String TYPE_INITIALS = "INITIALS";
    /**
     * Holds the same string as TYPE_OTHER; the nickname group uses it for the platform's
     * other-name type.
     */
    private static final String TYPE_OTHER_NAME = "OTHER";
    
    /**
     * IM protocol names; initFieldMaps maps them to positions 0 to 9 and reads them back through
     * an array in the same order.
     */
    private static final String PROTOCOL_AIM = "AIM";
    private static final String PROTOCOL_MSN = "MSN";
    private static final String PROTOCOL_YAHOO = "YAHOO";
    private static final String PROTOCOL_SKYPE = "SKYPE";
    private static final String PROTOCOL_QQ = "QQ";
    private static final String PROTOCOL_GOOGLE_TALK = "GOOGLE";
    private static final String PROTOCOL_ICQ = "ICQ";
    private static final String PROTOCOL_JABBER = "JABBER";
    private static final String PROTOCOL_NETMEETING = "NETMTG";
    private static final String PROTOCOL_CUSTOM = "CUSTOM";
    
    /**
     * Reserved key in maps built by createMapWithFieldValues: its value is the composite value
     * string of the primary item, and every loop over those maps skips this key.
     */
    private static final String KEY_PRIMARY = "_PR";
    /**
     * Markers stored in fieldTypeMap: TYPE_INT columns are read with getInt and translated to
     * names, TYPE_STRING columns are copied unchanged. Callers compare them with equals.
     */
    private static final Integer TYPE_INT = 1;
    private static final Integer TYPE_STRING = 2;
    
    /**
     * Upper bound passed as max-results in the query built by getQueryRecord.
     */
    public static final int MAX_QUERY_RESULTS = 2500;
    
    /**
     * Kept out of typeInfoMap, so the loops over typeInfoMap never touch the name; each sync path
     * handles the name row separately before or after those loops.
     */
    private static ContactTypeInfo structuredNameTypeInfo;
    
    /**
     * Mimetype to ContactTypeInfo for every multi-valued kind; filled once by initFieldMaps. Its
     * iteration order is HashMap order, so the order of group operations in a batch is not fixed.
     */
    private static Map typeInfoMap = new HashMap();;
	
	private Context context;
	/**
	 * Server query cursor opened by reconcile; its listener reads this field, and stopSyncing
	 * closes it.
	 */
	private Cursor cursor;
	/**
	 * Opened by initDB and closed by stopSyncing; the local-table writers also use it as their
	 * lock object.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Lowercase first name, or "" when missing, to a Vector of server contacts not yet in the
	 * local table. The cursor listener adds to it, getMatchingServerContact searches it, and
	 * insertNewServerContacts empties it.
	 */
	private HashMap nameContactMap = new HashMap();
	/**
	 * Server contacts already merged with or inserted into the address book; both matching and
	 * insertion skip them, so a server contact is used at most once.
	 */
	private Set processedServerContacts = new HashSet();
	/**
	 * Datastore paths this class has just saved or removed itself. The cursor listener skips the
	 * next update for each path and removes the entry, so only the echo of its own write is
	 * dropped.
	 */
	private Set ignoreList = new HashSet();
	/**
	 * Lets only the first cursor completion run the full address-book scan; later local edits
	 * arrive through the observer.
	 */
	private boolean initialQueryCompleted=false;
	/**
	 * Current scan number; -1 means it has not yet been loaded from AppData (see getScanNumber).
	 */
	private int scanNumber = -1;
	/**
	 * Account that new raw contacts are inserted under; both stay null when the preference selects
	 * the device itself.
	 */
	private String accountType=null; 
	private String accountName=null;
	private boolean isSyncingEnabled = false;
	/**
	 * Debounce timer for preference changes: each change replaces startupTimerTask so that only
	 * the last change within 10 seconds reaches startOrStopSyncing.
	 */
	private Timer startupTimer = new Timer(); 
	private TimerTask startupTimerTask = null;
	private ContentObserver contactsChangeObserver;
	
	/**
	 * Private so that instances come only from initInstance.
	 */
	private ContactsSyncManager() {}
	
	/**
	 * Only the first call builds and initializes the instance; later calls return at once and
	 * their Context is ignored.
	 */
	public static void initInstance(Context c) {
		if (_instance == null) {
			_instance = new ContactsSyncManager();
			_instance.init (c);
		}		
	}
	
	/**
	 * Returns null until initInstance has been called.
	 */
	public static ContactsSyncManager getInstance() {		
		return _instance;
	}
	
	/**
	 * Builds one ContactTypeInfo per contact data kind: fields gives the record keys in a fixed
	 * order, dbFieldsMap maps each key to a data column, fieldTypeMap marks each column as int or
	 * string, and typeNames/typeMap translate the type column. The order of fields also fixes the
	 * layout of the composite keys built in createMapWithFieldValues, so reordering it changes how
	 * items are matched.
	 */
	private void initFieldMaps() {		
		structuredNameTypeInfo = new ContactTypeInfo();
		// Same literal that getContactFromAddressBook tests for when a data row's mimetype is not
		// found in typeInfoMap.
		structuredNameTypeInfo.mimeType = "vnd.android.cursor.item/name";
		
		// Order used by mergeContact, getChangedValuesForName and applyNameChanges when they
		// compare names field by field.
		structuredNameTypeInfo.fields = new String[] {
				FIELD_DISPLAY_NAME,
				FIELD_GIVEN_NAME,
				FIELD_LAST_NAME,
				FIELD_MIDDLE_NAME,
				FIELD_PREFIX,
				FIELD_SUFFIX,
				FIELD_PHONETIC_GIVEN,
				FIELD_PHONETIC_LAST,
				FIELD_PHONETIC_MIDDLE
		};		
		
		Map dbFieldsMap = new HashMap();
		dbFieldsMap.put (FIELD_DISPLAY_NAME, StructuredName.DISPLAY_NAME);
		dbFieldsMap.put (FIELD_GIVEN_NAME, StructuredName.GIVEN_NAME);
		dbFieldsMap.put (FIELD_LAST_NAME, StructuredName.FAMILY_NAME);
		dbFieldsMap.put (FIELD_MIDDLE_NAME, StructuredName.MIDDLE_NAME);
		dbFieldsMap.put (FIELD_PREFIX, StructuredName.PREFIX);
		dbFieldsMap.put (FIELD_SUFFIX, StructuredName.SUFFIX);
		dbFieldsMap.put (FIELD_PHONETIC_GIVEN, StructuredName.PHONETIC_GIVEN_NAME);
		dbFieldsMap.put (FIELD_PHONETIC_LAST, StructuredName.PHONETIC_FAMILY_NAME);
		dbFieldsMap.put (FIELD_PHONETIC_MIDDLE, StructuredName.PHONETIC_MIDDLE_NAME);
		
		structuredNameTypeInfo.dbFieldsMap = dbFieldsMap;
		
		Map fieldTypeMap = new HashMap();
		fieldTypeMap.put (StructuredName.DISPLAY_NAME, TYPE_STRING);
		fieldTypeMap.put (StructuredName.GIVEN_NAME, TYPE_STRING);
		fieldTypeMap.put (StructuredName.FAMILY_NAME, TYPE_STRING);
		fieldTypeMap.put (StructuredName.MIDDLE_NAME, TYPE_STRING);
		fieldTypeMap.put (StructuredName.PREFIX, TYPE_STRING);
		fieldTypeMap.put (StructuredName.SUFFIX, TYPE_STRING);
		fieldTypeMap.put (StructuredName.PHONETIC_GIVEN_NAME, TYPE_STRING);
		fieldTypeMap.put (StructuredName.PHONETIC_FAMILY_NAME, TYPE_STRING);
		fieldTypeMap.put (StructuredName.PHONETIC_MIDDLE_NAME, TYPE_STRING);
		structuredNameTypeInfo.fieldTypeMap = fieldTypeMap;
		
		//EMAIL
		ContactTypeInfo typeInfo = new ContactTypeInfo();
		typeInfo.mimeType = "vnd.android.cursor.item/email_v2";
		// Top-level contact field that holds the group key of the primary email item; only groups
		// with a primaryField ever set or read IS_PRIMARY.
		typeInfo.primaryField = "primary_email";
		
		typeInfo.fields = new String[] {
				FIELD_TYPE,
				FIELD_NAME,
				FIELD_EMAIL
		};
		
		dbFieldsMap = new HashMap();
		dbFieldsMap.put (FIELD_TYPE, Email.TYPE);
		dbFieldsMap.put (FIELD_NAME, Email.LABEL);
		dbFieldsMap.put (FIELD_EMAIL, Email.DATA);
		
		typeInfo.dbFieldsMap = dbFieldsMap;
		// Key of the subrecord in the contact record that holds this group's items, each stored
		// under its own item key.
		typeInfo.contactRecordFieldName = "emails";
		
		fieldTypeMap = new HashMap();
		fieldTypeMap.put (Email.TYPE, TYPE_INT);
		fieldTypeMap.put (Email.LABEL, TYPE_STRING);
		fieldTypeMap.put (Email.DATA, TYPE_STRING);
		typeInfo.fieldTypeMap = fieldTypeMap;
		
		// Marks which field goes through typeMap and typeNames instead of fieldTypeMap's int
		// handling.
		typeInfo.typeField = FIELD_TYPE;
		typeInfo.typeNames = new String[] {TYPE_CUSTOM,TYPE_HOME,TYPE_WORK,TYPE_OTHER,TYPE_MOBILE};
		
		Map typeNamesMap = new HashMap();
		typeNamesMap.put (TYPE_CUSTOM, Email.TYPE_CUSTOM);
		typeNamesMap.put (TYPE_HOME, Email.TYPE_HOME);
		typeNamesMap.put (TYPE_WORK, Email.TYPE_WORK);
		typeNamesMap.put (TYPE_OTHER, Email.TYPE_OTHER);
		typeNamesMap.put (TYPE_MOBILE, Email.TYPE_MOBILE);
		typeInfo.typeMap = typeNamesMap;
		
		// EMAIL
		typeInfoMap.put (typeInfo.mimeType, typeInfo);
		
		// PHONE
		typeInfo = new ContactTypeInfo();
		typeInfo.mimeType = "vnd.android.cursor.item/phone_v2";
		typeInfo.primaryField = "primary_phone";
		
		typeInfo.fields = new String[] {
				FIELD_TYPE,
				FIELD_NAME,
				FIELD_PHONE
		};
		
		dbFieldsMap = new HashMap();
		dbFieldsMap.put (FIELD_TYPE, Phone.TYPE);
		dbFieldsMap.put (FIELD_NAME, Phone.LABEL);
		dbFieldsMap.put (FIELD_PHONE, Phone.NUMBER);
		
		typeInfo.dbFieldsMap = dbFieldsMap;
		typeInfo.contactRecordFieldName = "phones";
		
		fieldTypeMap = new HashMap();
		fieldTypeMap.put (Phone.TYPE, TYPE_INT);
		fieldTypeMap.put (Phone.LABEL, TYPE_STRING);
		fieldTypeMap.put (Phone.NUMBER, TYPE_STRING);
		typeInfo.fieldTypeMap = fieldTypeMap;
		
		typeInfo.typeField = FIELD_TYPE;		
		// Position in this array is the platform phone type integer; getTypeName(2) yields
		// "MOBILE".
		typeInfo.typeNames = new String[] {
				TYPE_CUSTOM,
				TYPE_HOME,
				TYPE_MOBILE,
				TYPE_WORK,				
				TYPE_FAX_WORK,
				TYPE_FAX_HOME,
				TYPE_PAGER,
				TYPE_OTHER,
				TYPE_CALLBACK,
				TYPE_CAR,
				TYPE_COMPANY_MAIN,
				TYPE_ISDN,
				TYPE_MAIN,
				TYPE_OTHER_FAX,
				TYPE_RADIO,
				TYPE_TELEX,
				TYPE_TTY_TDD,
				TYPE_WORK_MOBILE,
				TYPE_WORK_PAGER,
				TYPE_ASSISTANT,
				TYPE_MMS	
				
		};
		
		typeNamesMap = new HashMap();
		typeNamesMap.put (TYPE_CUSTOM, Phone.TYPE_CUSTOM);
		typeNamesMap.put (TYPE_HOME, Phone.TYPE_HOME);
		typeNamesMap.put (TYPE_MOBILE, Phone.TYPE_MOBILE);
		typeNamesMap.put (TYPE_WORK, Phone.TYPE_WORK);		
		typeNamesMap.put (TYPE_FAX_WORK, Phone.TYPE_FAX_WORK);
		typeNamesMap.put (TYPE_FAX_HOME, Phone.TYPE_FAX_HOME);
		typeNamesMap.put (TYPE_PAGER, Phone.TYPE_PAGER);
		typeNamesMap.put (TYPE_OTHER, Phone.TYPE_OTHER);
		typeNamesMap.put (TYPE_CALLBACK, Phone.TYPE_CALLBACK);
		typeNamesMap.put (TYPE_CAR, Phone.TYPE_CAR);
		typeNamesMap.put (TYPE_COMPANY_MAIN, Phone.TYPE_COMPANY_MAIN);
		typeNamesMap.put (TYPE_ISDN, Phone.TYPE_ISDN);
		typeNamesMap.put (TYPE_MAIN, Phone.TYPE_MAIN);
		typeNamesMap.put (TYPE_OTHER_FAX, Phone.TYPE_OTHER_FAX);
		typeNamesMap.put (TYPE_RADIO, Phone.TYPE_RADIO);
		typeNamesMap.put (TYPE_TELEX, Phone.TYPE_TELEX);
		typeNamesMap.put (TYPE_TTY_TDD, Phone.TYPE_TTY_TDD);
		typeNamesMap.put (TYPE_WORK_MOBILE, Phone.TYPE_WORK_MOBILE);
		typeNamesMap.put (TYPE_WORK_PAGER, Phone.TYPE_WORK_PAGER);
		typeNamesMap.put (TYPE_ASSISTANT, Phone.TYPE_ASSISTANT);
		typeNamesMap.put (TYPE_MMS, Phone.TYPE_MMS);		
		
		typeInfo.typeMap = typeNamesMap;		
		
		typeInfoMap.put (typeInfo.mimeType, typeInfo);
		
		//ADDRESS
		typeInfo = new ContactTypeInfo();
		typeInfo.mimeType = "vnd.android.cursor.item/postal-address_v2";		
		typeInfo.primaryField = "primary_address";
		typeInfo.fields = new String[] {
				FIELD_TYPE,
				FIELD_NAME,
				FIELD_STREET,
				FIELD_POBOX,
				FIELD_NEIGHBORHOOD,
				FIELD_CITY,
				FIELD_REGION,
				FIELD_POSTCODE,
				FIELD_COUNTRY
		};
		
		dbFieldsMap = new HashMap();
		dbFieldsMap.put (FIELD_TYPE, StructuredPostal.TYPE);
		dbFieldsMap.put (FIELD_NAME, StructuredPostal.LABEL);
		dbFieldsMap.put (FIELD_STREET, StructuredPostal.STREET);
		dbFieldsMap.put (FIELD_POBOX, StructuredPostal.POBOX);
		dbFieldsMap.put (FIELD_NEIGHBORHOOD, StructuredPostal.NEIGHBORHOOD);
		dbFieldsMap.put (FIELD_CITY, StructuredPostal.CITY);
		dbFieldsMap.put (FIELD_REGION, StructuredPostal.REGION);
		dbFieldsMap.put (FIELD_POSTCODE, StructuredPostal.POSTCODE);
		dbFieldsMap.put (FIELD_COUNTRY, StructuredPostal.COUNTRY);
		
		typeInfo.dbFieldsMap = dbFieldsMap;
		typeInfo.contactRecordFieldName = "addresses";
		
		fieldTypeMap = new HashMap();
		fieldTypeMap.put (StructuredPostal.TYPE, TYPE_INT);
		fieldTypeMap.put (StructuredPostal.LABEL, TYPE_STRING);
		fieldTypeMap.put (StructuredPostal.STREET, TYPE_STRING);
		fieldTypeMap.put (StructuredPostal.POBOX, TYPE_STRING);
		fieldTypeMap.put (StructuredPostal.NEIGHBORHOOD, TYPE_STRING);
		fieldTypeMap.put (StructuredPostal.CITY, TYPE_STRING);
		fieldTypeMap.put (StructuredPostal.REGION, TYPE_STRING);
		fieldTypeMap.put (StructuredPostal.POSTCODE, TYPE_STRING);
		fieldTypeMap.put (StructuredPostal.COUNTRY, TYPE_STRING);
		typeInfo.fieldTypeMap = fieldTypeMap;
		
		typeInfo.typeField = FIELD_TYPE;
		
		// Only four postal type names are listed, so getTypeName turns any larger postal type
		// integer into "UNKNOWN".
		typeInfo.typeNames = new String[] {TYPE_CUSTOM,TYPE_HOME,TYPE_WORK,TYPE_OTHER};
		
		typeNamesMap = new HashMap();
		typeNamesMap.put (TYPE_CUSTOM, StructuredPostal.TYPE_CUSTOM);
		typeNamesMap.put (TYPE_HOME, StructuredPostal.TYPE_HOME);
		typeNamesMap.put (TYPE_WORK, StructuredPostal.TYPE_WORK);
		typeNamesMap.put (TYPE_OTHER, StructuredPostal.TYPE_OTHER);		
		
		typeInfo.typeMap = typeNamesMap;		
		
		typeInfoMap.put (typeInfo.mimeType, typeInfo);
		
		//WEBSITE
		typeInfo = new ContactTypeInfo();
		typeInfo.mimeType = "vnd.android.cursor.item/website";
		typeInfo.primaryField = "primary_website";
		typeInfo.fields = new String[] {
				FIELD_TYPE,
				FIELD_NAME,
				FIELD_URL				
		};
		
		dbFieldsMap = new HashMap();
		dbFieldsMap.put (FIELD_TYPE, Website.TYPE);
		dbFieldsMap.put (FIELD_NAME, Website.LABEL);
		dbFieldsMap.put (FIELD_URL, Website.URL);
		
		typeInfo.dbFieldsMap = dbFieldsMap;
		typeInfo.contactRecordFieldName = "urls";
		
		fieldTypeMap = new HashMap();
		fieldTypeMap.put (Website.TYPE, TYPE_INT);
		fieldTypeMap.put (Website.LABEL, TYPE_STRING);
		fieldTypeMap.put (Website.URL, TYPE_STRING);
		typeInfo.fieldTypeMap = fieldTypeMap;
		
		typeInfo.typeField = FIELD_TYPE;				
		
		// Website type names, also ordered by the platform's integer values.
		typeInfo.typeNames = new String[] {
				TYPE_CUSTOM,
				TYPE_HOMEPAGE,
				TYPE_BLOG,
				TYPE_PROFILE,
				TYPE_HOME,
				TYPE_WORK,
				TYPE_FTP,
				TYPE_OTHER
		};
		
		typeNamesMap = new HashMap();
		typeNamesMap.put (TYPE_CUSTOM, Website.TYPE_CUSTOM);
		typeNamesMap.put (TYPE_HOMEPAGE, Website.TYPE_HOMEPAGE);
		typeNamesMap.put (TYPE_BLOG, Website.TYPE_BLOG);
		typeNamesMap.put (TYPE_PROFILE, Website.TYPE_PROFILE);
		typeNamesMap.put (TYPE_HOME, Website.TYPE_HOME);
		typeNamesMap.put (TYPE_WORK, Website.TYPE_WORK);
		typeNamesMap.put (TYPE_FTP, Website.TYPE_FTP);
		typeNamesMap.put (TYPE_OTHER, Website.TYPE_OTHER);		
		
		typeInfo.typeMap = typeNamesMap;		
		
		typeInfoMap.put (typeInfo.mimeType, typeInfo);
		
		// EVENT
		typeInfo = new ContactTypeInfo();
		typeInfo.mimeType = "vnd.android.cursor.item/contact_event";
		
		typeInfo.fields = new String[] {
				FIELD_TYPE,
				FIELD_NAME,
				FIELD_DATE
		};
		
		dbFieldsMap = new HashMap();
		dbFieldsMap.put (FIELD_TYPE, Event.TYPE);
		dbFieldsMap.put (FIELD_NAME, Event.LABEL);
		dbFieldsMap.put (FIELD_DATE, Event.START_DATE);
		
		typeInfo.dbFieldsMap = dbFieldsMap;
		typeInfo.contactRecordFieldName = "dates";
		
		fieldTypeMap = new HashMap();
		fieldTypeMap.put (Event.TYPE, TYPE_INT);
		fieldTypeMap.put (Event.LABEL, TYPE_STRING);
		fieldTypeMap.put (Event.START_DATE, TYPE_STRING);
		typeInfo.fieldTypeMap = fieldTypeMap;
		
		typeInfo.typeField = FIELD_TYPE;
		// Event dates are kept as the address book's start-date string; no date parsing is done.
		typeInfo.typeNames = new String[] {TYPE_CUSTOM,TYPE_ANNIVERSARY,TYPE_OTHER,TYPE_BIRTHDAY};
		
		typeNamesMap = new HashMap();
		typeNamesMap.put (TYPE_CUSTOM, Event.TYPE_CUSTOM);
		typeNamesMap.put (TYPE_ANNIVERSARY, Event.TYPE_ANNIVERSARY);
		typeNamesMap.put (TYPE_OTHER, Event.TYPE_OTHER);
		typeNamesMap.put (TYPE_BIRTHDAY, Event.TYPE_BIRTHDAY);		
		typeInfo.typeMap = typeNamesMap;		
		
		typeInfoMap.put (typeInfo.mimeType, typeInfo);
		
		//NICKNAME
		typeInfo = new ContactTypeInfo();
		typeInfo.mimeType = "vnd.android.cursor.item/nickname";
		
		typeInfo.fields = new String[] {
				FIELD_TYPE,
				FIELD_NAME,
				FIELD_NICKNAME				
		};
		
		dbFieldsMap = new HashMap();
		dbFieldsMap.put (FIELD_TYPE, Nickname.TYPE);
		dbFieldsMap.put (FIELD_NAME, Nickname.LABEL);
		dbFieldsMap.put (FIELD_NICKNAME, Nickname.NAME);
		
		typeInfo.dbFieldsMap = dbFieldsMap;
		typeInfo.contactRecordFieldName = "nicknames";
		
		fieldTypeMap = new HashMap();
		fieldTypeMap.put (Nickname.TYPE, TYPE_INT);
		fieldTypeMap.put (Nickname.LABEL, TYPE_STRING);
		fieldTypeMap.put (Nickname.NAME, TYPE_STRING);
		typeInfo.fieldTypeMap = fieldTypeMap;
		
		typeInfo.typeField = FIELD_TYPE;		
		// TYPE_OTHER_NAME is the string "OTHER", so nickname records store the other-name type
		// under the same name as other groups' other type.
		typeInfo.typeNames = new String[] {
				TYPE_CUSTOM,
				TYPE_DEFAULT,
				TYPE_OTHER_NAME,
				TYPE_MAIDEN_NAME,
				TYPE_SHORT_NAME,
				TYPE_INITIALS
		};
		
		typeNamesMap = new HashMap();
		typeNamesMap.put (TYPE_CUSTOM, Nickname.TYPE_CUSTOM);
		typeNamesMap.put (TYPE_DEFAULT, Nickname.TYPE_DEFAULT);
		typeNamesMap.put (TYPE_OTHER_NAME, Nickname.TYPE_OTHER_NAME);
		typeNamesMap.put (TYPE_MAIDEN_NAME, Nickname.TYPE_MAIDEN_NAME);
		typeNamesMap.put (TYPE_SHORT_NAME, Nickname.TYPE_SHORT_NAME);
		typeNamesMap.put (TYPE_INITIALS, Nickname.TYPE_INITIALS);
		
		typeInfo.typeMap = typeNamesMap;		
		
		typeInfoMap.put (typeInfo.mimeType, typeInfo);
		
		//ORGANIZATION
		typeInfo = new ContactTypeInfo();
		typeInfo.mimeType = "vnd.android.cursor.item/organization";
		
		typeInfo.fields = new String[] {
				FIELD_TYPE,
				FIELD_NAME,
				FIELD_COMPANY,
				FIELD_TITLE,
				FIELD_DEPARTMENT,
				FIELD_JOB_DESCRIPTION,
				FIELD_SYMBOL,				
				FIELD_PHONETIC_NAME,
				FIELD_OFFICE_LOCATION
		};
		
		dbFieldsMap = new HashMap();
		dbFieldsMap.put (FIELD_TYPE, Organization.TYPE);
		dbFieldsMap.put (FIELD_NAME, Organization.LABEL);
		dbFieldsMap.put (FIELD_COMPANY, Organization.COMPANY);
		dbFieldsMap.put (FIELD_TITLE, Organization.TITLE);
		dbFieldsMap.put (FIELD_DEPARTMENT, Organization.DEPARTMENT);
		dbFieldsMap.put (FIELD_JOB_DESCRIPTION, Organization.JOB_DESCRIPTION);
		dbFieldsMap.put (FIELD_SYMBOL, Organization.SYMBOL);
		dbFieldsMap.put (FIELD_PHONETIC_NAME, Organization.PHONETIC_NAME);
		dbFieldsMap.put (FIELD_OFFICE_LOCATION, Organization.OFFICE_LOCATION);
		
		typeInfo.dbFieldsMap = dbFieldsMap;
		typeInfo.contactRecordFieldName = "orgs";
		
		fieldTypeMap = new HashMap();
		fieldTypeMap.put (Organization.TYPE, TYPE_INT);
		fieldTypeMap.put (Organization.LABEL, TYPE_STRING);
		fieldTypeMap.put (Organization.COMPANY, TYPE_STRING);
		fieldTypeMap.put (Organization.TITLE, TYPE_STRING);
		fieldTypeMap.put (Organization.DEPARTMENT, TYPE_STRING);
		fieldTypeMap.put (Organization.JOB_DESCRIPTION, TYPE_STRING);
		fieldTypeMap.put (Organization.SYMBOL, TYPE_STRING);
		fieldTypeMap.put (Organization.PHONETIC_NAME, TYPE_STRING);
		fieldTypeMap.put (Organization.OFFICE_LOCATION, TYPE_STRING);
		typeInfo.fieldTypeMap = fieldTypeMap;
		
		typeInfo.typeField = FIELD_TYPE;
		// Organizations carry no primaryField, so they never take part in primary selection.
		typeInfo.typeNames = new String[] {TYPE_CUSTOM, TYPE_WORK, TYPE_OTHER};
		
		typeNamesMap = new HashMap();
		typeNamesMap.put (TYPE_CUSTOM, Organization.TYPE_CUSTOM);
		typeNamesMap.put (TYPE_WORK, Organization.TYPE_WORK);
		typeNamesMap.put (TYPE_OTHER, Organization.TYPE_OTHER);					
		
		typeInfo.typeMap = typeNamesMap;		
		
		typeInfoMap.put (typeInfo.mimeType, typeInfo);
		
		//IM
		typeInfo = new ContactTypeInfo();
		typeInfo.mimeType = "vnd.android.cursor.item/im";
		
		typeInfo.fields = new String[] {
				FIELD_TYPE,
				FIELD_NAME,
				FIELD_DATA,
				FIELD_PROTOCOL,
				FIELD_CUSTOM_PROTOCOL
		};
		
		dbFieldsMap = new HashMap();
		dbFieldsMap.put (FIELD_TYPE, Im.TYPE);
		dbFieldsMap.put (FIELD_NAME, Im.LABEL);
		dbFieldsMap.put (FIELD_DATA, Im.DATA);
		dbFieldsMap.put (FIELD_PROTOCOL, Im.PROTOCOL);
		dbFieldsMap.put (FIELD_CUSTOM_PROTOCOL, Im.CUSTOM_PROTOCOL);
		
		typeInfo.dbFieldsMap = dbFieldsMap;
		typeInfo.contactRecordFieldName = "im";
		
		fieldTypeMap = new HashMap();
		fieldTypeMap.put (Im.TYPE, TYPE_INT);
		fieldTypeMap.put (Im.LABEL, TYPE_STRING);
		fieldTypeMap.put (Im.DATA, TYPE_STRING);
		fieldTypeMap.put (Im.PROTOCOL, TYPE_INT);
		fieldTypeMap.put (Im.CUSTOM_PROTOCOL, TYPE_STRING);
		typeInfo.fieldTypeMap = fieldTypeMap;
		
		typeInfo.typeField = FIELD_TYPE;
		typeInfo.typeNames = new String[] {TYPE_CUSTOM, TYPE_HOME, TYPE_WORK, TYPE_OTHER};
		
		typeNamesMap = new HashMap();
		typeNamesMap.put (TYPE_CUSTOM, Im.TYPE_CUSTOM);
		typeNamesMap.put (TYPE_HOME, Im.TYPE_HOME);
		typeNamesMap.put (TYPE_WORK, Im.TYPE_WORK);
		typeNamesMap.put (TYPE_OTHER, Im.TYPE_OTHER);					
		
		typeInfo.typeMap = typeNamesMap;		
		
		// Second int column of the IM group: the protocol is translated through intFieldNames when
		// read and through intFieldValues when written, separately from the type column.
		String[] typeNames = new String[] {
				TYPE_CUSTOM,
				PROTOCOL_AIM,
				PROTOCOL_MSN,
				PROTOCOL_YAHOO,
				PROTOCOL_SKYPE,
				PROTOCOL_QQ,
				PROTOCOL_GOOGLE_TALK,
				PROTOCOL_ICQ,
				PROTOCOL_JABBER,
				PROTOCOL_NETMEETING
		};
		
		typeNamesMap = new HashMap();
		// Each value equals the name's position in the array above, so a name and its number
		// round-trip: the name at index 3 maps to 3, and getIntFieldName reads index 3 back to the
		// same name.
		typeNamesMap.put (TYPE_CUSTOM, 0);
		typeNamesMap.put (PROTOCOL_AIM, 1);
		typeNamesMap.put (PROTOCOL_MSN, 2);
		typeNamesMap.put (PROTOCOL_YAHOO, 3);
		typeNamesMap.put (PROTOCOL_SKYPE, 4);
		typeNamesMap.put (PROTOCOL_QQ, 5);
		typeNamesMap.put (PROTOCOL_GOOGLE_TALK, 6);
		typeNamesMap.put (PROTOCOL_ICQ, 7);
		typeNamesMap.put (PROTOCOL_JABBER, 8);
		typeNamesMap.put (PROTOCOL_NETMEETING, 9);
		
		typeInfo.intFieldNames = new HashMap();
		typeInfo.intFieldValues = new HashMap();
		typeInfo.intFieldNames.put (Im.PROTOCOL, typeNames);
		typeInfo.intFieldValues.put (Im.PROTOCOL, typeNamesMap);
		
		typeInfoMap.put (typeInfo.mimeType, typeInfo);
		
		//NOTE
		typeInfo = new ContactTypeInfo();
		typeInfo.mimeType = "vnd.android.cursor.item/note";
		
		// Notes have no typeField, no typeNames and no primaryField, and dbFieldsMap holds only
		// the note column, so reading from the address book fills only the "note" key.
		typeInfo.fields = new String[] {
				FIELD_NOTE,
				FIELD_NAME,
				FIELD_DATE				
		};
		
		dbFieldsMap = new HashMap();
		dbFieldsMap.put (FIELD_NOTE, Note.NOTE);
		
		typeInfo.dbFieldsMap = dbFieldsMap;
		typeInfo.contactRecordFieldName = "notes";
		
		fieldTypeMap = new HashMap();		
		fieldTypeMap.put (Note.NOTE, TYPE_STRING);		
		typeInfo.fieldTypeMap = fieldTypeMap;
		
		typeInfoMap.put (typeInfo.mimeType, typeInfo);		
	}
	
	/**
	 * Must run after initFieldMaps has filled the static tables; the final startOrStopSyncing
	 * applies the saved preference at startup without waiting for a change.
	 */
	private void init(Context c) {
		
		initFieldMaps();
		this.context = c;		
		
		PreferenceManager pm = PreferenceManager.getInstance();
		pm.addPreferenceChangeListener(new PreferenceManager.PreferenceChangeListener() {
			public void onPreferenceChange(String key, Object value) {
				// Other preference keys are ignored; a burst of contacts_account changes leaves
				// one pending task, which runs on the Timer's background thread.
				if (key.equals("contacts_account")) {
					// cancel the timer task if already scheduled
					if (startupTimerTask != null) {
						startupTimerTask.cancel();
						startupTimerTask = null;
					}
					
					// reschedule timer task for 10 seconds later
					startupTimerTask = new TimerTask() {
						public void run () {
							startOrStopSyncing();
						}
					};
					
					_logger.debug("Scheduling sync preference check in 10 seconds");
					startupTimer.schedule(startupTimerTask, 10000);
				}
			}
		});
		
		startOrStopSyncing();
	}
	
	/**
	 * Reads contacts_account, whose value is "accountType\naccountName", or "Off" by default.
	 * "Off", a value without exactly two parts, or a missing upgrade package stops syncing; an
	 * unchanged account returns without action; a new account or "Device" restarts syncing.
	 */
	private void startOrStopSyncing() {
		// if contacts preference exists and there is an external account selected
		// immediately start synching process
		String accPref = AndroidApp.getInstance().getUserSharedPreferences().getString ("contacts_account","Off");
		_logger.debug("Contacts pref: " + accPref);
		
		// Without the upgrade package the preference is rewritten to "Off", so the next check also
		// ends in the stop branch.
		if (accPref != null && !accPref.equals("Off")) {		
			// if upgrade package is not installed, don't enable contacts sync even if set in preferences
			// set preference to off
			if (!AndroidApp.contactsUpgradePackageExists(context)) {
				SharedPreferences.Editor editor = AndroidApp.getInstance().getUserSharedPreferences().edit();
				editor.putString ("contacts_account", "Off");
				editor.commit();
				
				if (isSyncingEnabled)
					stopSyncing();
				
				return;					
			}
			
			// Example: "Off" splits into one part and falls through to the stop at the end;
			// "Device\nx" splits into two and selects the device account.
			String[] fields = accPref.split ("\n");
			if (fields.length == 2) {				
				
				// Device clears the account fields and restarts even when the device was already
				// selected, because this branch does no equality check.
				if (fields[0].equals ("Device")) {
					accountType = null;
					accountName = null;
				}
				else {						
					// don't reset the accounts if they are the same as current accounts
					if (!(fields[0].equals (accountType) && fields[1].equals (accountName))) {
						accountType = fields[0];
						accountName = fields[1];
					}
					else
						return;
				}
				
				// Stopping first closes the cursor, observer and database so startSyncing can open
				// fresh ones for the new account.
				if (isSyncingEnabled)
					stopSyncing ();
				
				startSyncing();

				return;
			}
		}
		
		if (isSyncingEnabled)
			stopSyncing();
	}
	
	/**
	 * Releases what startSyncing acquired and clears the flag so a later startSyncing runs again.
	 */
	private void stopSyncing() {				
		if (cursor != null) {
			cursor.close();
		}
		
		if (contactsChangeObserver != null)
			context.getContentResolver().unregisterContentObserver(contactsChangeObserver);
		
		if (db != null)
			db.close();				
		
		isSyncingEnabled = false;
	}
	
	/**
	 * initDB has to run before reconcile, because the cursor listener reads the local table. The
	 * observer is registered after the query starts and posts its callbacks to the main looper.
	 */
	private void startSyncing() {		
		if (isSyncingEnabled)
			_logger.debug("Contacts syncing is already enabled.");
		else {
			_logger.debug("Enabling contacts sync.");
			
			isSyncingEnabled = true;
			
			initDB();	
			reconcile();	
		
			contactsChangeObserver = new ContactsChangeObserver (this, new Handler(context.getMainLooper()));
			context.getContentResolver().registerContentObserver(RawContacts.CONTENT_URI, true,
					contactsChangeObserver);
		}
	}
		
	/**
	 * Columns: LocalId is the raw contact id, Dsid the datastore path, Version the raw contact
	 * version at last sync, Chid the server change id, ScanNumber the last address-book scan that
	 * saw the row, PhotoHash the MD5 of the last synced photo, and Record the serialized contact
	 * record.
	 */
	private void initDB(){
		db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + getContactsTableName() +
			" (LocalId INT, Dsid VARCHAR, Version INT, Chid BIGINT, ScanNumber INT, PhotoHash VARCHAR, Record BLOB);");
	}

	/**
	 * Returns null when there is no session or the user id is 0; otherwise, for example, user 12
	 * gives the base name followed by "_12".
	 */
	private String getContactsTableName () {
		Session s = SessionManager.getInstance().getSession();
		return (s != null && s.getUserId() != 0) ?
				SUGARSYNC_LOCAL_CONTACTS_TABLE + "_" + s.getUserId() :
				null;
	}
	
	/**
	 * Flags passed as an unsigned value to createQuery; protected so a subclass can supply other
	 * flags.
	 */
	protected long getQueryFlags () {
		return 291L;
	}
	
	/**
	 * Builds one query for contact datastore objects, capped at MAX_QUERY_RESULTS and rooted at
	 * the session's working directory.
	 */
	protected Record getQueryRecord() throws RecordException {
		QueryParser queryParser = new QueryParser();
		String[] queries = new String[1];
		queries[0] = "ScContact.ScDatastoreObject&max-results="
				+ MAX_QUERY_RESULTS;
		
		return queryParser.createQuery(queries, queries.length,
				new UnsignedLong(getQueryFlags()), SessionManager.getInstance()
						.getSession().getWorkingDirectory());
	}	
	
	/**
	 * Expects columns in the order LocalId, Dsid, Version, ScanNumber, Record, which both callers
	 * select. Reads only the first row and returns null when there is no row or the blob cannot be
	 * parsed; the cursor is closed on both paths.
	 */
	private StoredContact queryForRawRecord(String selection, String[] selectionArgs) {
		android.database.Cursor c = db.rawQuery(selection, selectionArgs);
		
		StoredContact retVal; 
		
		if (!c.moveToFirst()) {
			c.close();
			retVal = null;
		}
		else {
			retVal = new StoredContact ();
			try {				
				retVal.localId = c.getInt (0);
				retVal.dsid = c.getString (1);
				retVal.version = c.getInt(2);
				retVal.scanNumber = c.getInt (3);	
				Record r = new Record ();
				r.setByteArray (c.getBlob(4));
				retVal.contact = new ContactRecord(r);
			}
			catch (RecordException e) {
				retVal = null;
			}		
			finally {
				c.close ();
			}
		}
		
		return retVal;
	}
	
	/**
	 * The dsid goes in as a bind argument, so quotes in the path need no escaping.
	 */
	public StoredContact getContactRecordByDsid(String dsid) {
		String selection=new StringBuilder("SELECT LocalId, Dsid, Version, ScanNumber, Record FROM ").
			append(getContactsTableName()).
			append(" WHERE Dsid = ?").toString();
		return queryForRawRecord (selection, new String[] {String.valueOf(dsid)});	
	}	
	
	/**
	 * A long cannot contain quotes, so it is appended to the SQL directly.
	 */
	public StoredContact getContactRecordByLocalId(long localId) {
		String selection=new StringBuilder("SELECT LocalId, Dsid, Version, ScanNumber, Record ").
							append(" FROM ").
							append(getContactsTableName()).
							append(" WHERE LocalId = ").
							append(localId).toString();
		return queryForRawRecord (selection, null);
	}	
	
	/**
	 * Opens the server contacts cursor and handles results as they arrive; the method returns at
	 * once, and all work happens in the listener.
	 */
	public void reconcile() {

		// Query for contacts in datastore
		Record queryRec;
		try {
			queryRec = getQueryRecord();
		}
		catch (RecordException e) {
			_logger.error ("Error creating contact query", e);
			return;
		}
		
		cursor = SessionManager.getInstance().getSession().openQuery (CONTACTS_QUERY_NAME, queryRec, false);
		cursor.setResultsListener(new AbstractCursorResultsListener() {
			// For each entry: paths in ignoreList are skipped once; an unknown, non-deleted
			// contact is queued by first name; a known contact with type 2 is deleted from the
			// address book; and a known contact whose change id differs is applied to the address
			// book.
			public void updatesAvailable() {
				
				// process results
				while (cursor.hasMoreRecords()) {
					Cursor.CursorEntry c = cursor.getNextRecord();
					ContactRecord contact = new ContactRecord (c.record);
					try {
						String dsid = contact.getPath().toString();
						_logger.debug("dsid=" + dsid + ", name=" + contact.getFirstName() + " " + contact.getLastName() + ", email=" + contact.getEmailAddress());
						
						// Example: after saveContactRecord adds path P, the server's echo of P is
						// dropped here and P leaves the list, so a later real edit of P is
						// processed.
						if (ignoreList.contains(dsid)) {
							_logger.debug("Update ignored for " + dsid);
							ignoreList.remove(dsid);
						}
						else {
							StoredContact sc = getContactRecordByDsid (dsid);
							// An entry of type 2 with no local row is skipped, since nothing local
							// refers to it.
							if (sc == null) {
								// record not found in database
								// add to name collection
								if (c.type == 2)
									continue;
								String firstName = contact.getFirstName();
								firstName = firstName == null ? "" : firstName.toLowerCase();
								// Bucketed by lowercase first name so getMatchingServerContact
								// only compares emails among contacts with the same first name.
								Vector v = (Vector) nameContactMap.get (firstName);
								if (v == null) {
									v = new Vector();
									nameContactMap.put (firstName, v);
								}
								
								v.add(contact);
							}
							else {
								// already in db
								// deleted on server?
								if (c.type == 2) {
									_logger.debug("Contact deleted on server.");
									processServerDelete (sc.localId);									
								}
								else {
									// if version on server is different from version in local db, update
									if (!sc.contact.getCh().equals (contact.getCh())) {
										_logger.debug("Contact modified on server. got:" + contact.getCh() + ", have:" + sc.contact.getCh());
										applyServerChanges (sc.localId, contact, sc.contact);
									}
								}
							}
						}					
					}
					catch (RecordException e) {
						_logger.error ("Invalid record in contacts query", e);
					}
				}
				
				// if updates complete, reconcile contact records
				if (cursor.updatesComplete())
					if (!cursor.hasMoreRecords()) {
						_logger.debug("Contacts query -> Updates Complete!");
						handleUpdatesComplete();
					}
			}

			// Query errors are ignored; already queued contacts stay in nameContactMap.
			public void error() {
			}
		});		
	}
	
	/**
	 * Deletes the raw contact with the observer unregistered so the delete is not seen as a local
	 * change. The local row is removed only when exactly one row was deleted; otherwise the row
	 * stays and the count is logged.
	 */
	protected void processServerDelete(long localId) {
		Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, localId);
		
		// unregister the observer temporarily
		context.getContentResolver().unregisterContentObserver(contactsChangeObserver);
		
		int rowsDeleted = context.getContentResolver().delete(uri, null, null);		
		
		// re-register the observer
		context.getContentResolver().registerContentObserver(RawContacts.CONTENT_URI, true,
				contactsChangeObserver);
		
		if (rowsDeleted == 1)
			deleteContactFromLocalDB(localId);
		else 
			_logger.error ("Expected to delete one row, Deleted " + rowsDeleted);
	}
	
	/**
	 * Reads all data rows of one raw contact into a new ContactRecord: top-level defaults first,
	 * name columns from the name row, and each row of a known kind as an item under
	 * "<localVolumeId>_<n>" in its group. Example: with volume 7, the first email row becomes
	 * "7_1" under "emails" and a following phone row "7_2" under "phones".
	 */
	private ContactRecord getContactFromAddressBook(long id) {
		Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
		Uri entityUri = Uri.withAppendedPath(rawContactUri, android.provider.ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);		
		// Every column named in the dbFieldsMap tables is one of DATA1 to DATA10 or DATA15 here,
		// which is why getColumnIndex finds them; a field on any other column would need to be
		// added to this projection.
		String[] projection = new String[] {
				RawContacts.SOURCE_ID,				
				RawContacts.Entity.DATA_ID,
				RawContacts.Entity.MIMETYPE,
				RawContacts.Entity.DATA1,
				RawContacts.Entity.DATA2,
				RawContacts.Entity.DATA3,
				RawContacts.Entity.DATA15,
				RawContacts.Entity.IS_PRIMARY,
				RawContacts.Entity.DATA4,
				RawContacts.Entity.DATA5,
				RawContacts.Entity.DATA6,
				RawContacts.Entity.DATA7,
				RawContacts.Entity.DATA8,
				RawContacts.Entity.DATA9,
				RawContacts.Entity.DATA10
		};
		
		android.database.Cursor c = context.getContentResolver().query(entityUri, projection, null, null, null);
		// One counter for all groups, so item keys are unique across the whole contact.
		int count = 1;
		
		String prefix = Long.toString(SessionManager.getInstance().getSession().getLocalVolumeId()) + "_";
		
		Map primaryRecordKeys = new HashMap();
		ContactRecord dsContactRecord = new ContactRecord(new Record());
		
		try {
			try {
				// Defaults make these top-level fields exist even when the address book has no
				// name or email; the email is overwritten below if a primary email is found.
				dsContactRecord.setEmailAddress("");
				dsContactRecord.setFirstName("");
				dsContactRecord.setLastName("");
				dsContactRecord.setAutoresolve(true);
				dsContactRecord.setResolveQueued(false);
				dsContactRecord.setUserId(new UnsignedLong(0));
				dsContactRecord.getRecord().setValue("sc_display","");
				
				while (c.moveToNext()) {
					// Column 1 is DATA_ID; entity rows without one carry no data item and are
					// skipped.
					if (!c.isNull(1)) {					
						String mimeType = c.getString(2);					
						ContactTypeInfo typeInfo = (ContactTypeInfo)typeInfoMap.get (mimeType);
						
						if (typeInfo == null) {
							// Kinds outside typeInfoMap are dropped except the structured name,
							// whose columns are copied straight to top-level record fields.
							if (mimeType.equals("vnd.android.cursor.item/name")) {
								Map fieldsMap = structuredNameTypeInfo.dbFieldsMap;								
								Iterator it = fieldsMap.entrySet().iterator();
								while (it.hasNext()) {
									Map.Entry e = (Map.Entry)it.next();
									String fieldName = (String)e.getKey();
									String dbColName = (String)e.getValue();
									String fieldVal = c.getString(c.getColumnIndex(dbColName));
									
									dsContactRecord.getRecord().setValue(fieldName, fieldVal);
								}
							}
						}
						else {
							// get data fields in memory record
							String key = prefix + count++;								
							Record record = new Record ();
							
							Iterator it = typeInfo.dbFieldsMap.entrySet().iterator();
							while (it.hasNext()) {
								Map.Entry e = (Map.Entry)it.next();
								
								String fieldVal = "";
								String fieldName = (String)e.getKey();
								
								String dbColName = (String)e.getValue();
								Integer fieldType = (Integer)typeInfo.fieldTypeMap.get (dbColName);
								
								// An int column that is the type field becomes a name (phone type
								// 2 gives "MOBILE", an integer past the array gives "UNKNOWN");
								// any other int column, here only the IM protocol, goes through
								// getIntFieldName.
								if (fieldType.equals (TYPE_INT)) {
									int val = c.getInt (c.getColumnIndex(dbColName));								
									
									if (fieldName.equals (typeInfo.typeField))
										fieldVal = typeInfo.getTypeName (val);
									else 
										fieldVal = typeInfo.getIntFieldName (dbColName, val);
								}
								else if (fieldType.equals (TYPE_STRING))
									fieldVal = c.getString(c.getColumnIndex(dbColName));
								
								record.setValue (fieldName, fieldVal);
							}						
									
							// save primary fields
							if (typeInfo.primaryField != null) {
								// Column 7 is IS_PRIMARY in the projection; if several rows of one
								// kind are flagged, the last one read becomes primary.
								if (c.getInt (7) != 0) {
									dsContactRecord.getRecord().setValue (typeInfo.primaryField, key);
									if (typeInfo.mimeType.equals ("vnd.android.cursor.item/email_v2")) {
										String s = c.getString(c.getColumnIndex("data1"));
										dsContactRecord.setEmailAddress(s);
									}										
								}								
							}
											
							// The group subrecord is created on the first item of its kind and
							// then reused for the rest.
							if (dsContactRecord.getRecord().getRecordValue(typeInfo.contactRecordFieldName) == null)
								dsContactRecord.getRecord().setValue (typeInfo.contactRecordFieldName, new Record());
							
							Record dsRecord = dsContactRecord.getRecord().getRecordValue(typeInfo.contactRecordFieldName);
							dsRecord.setValue(key, record);
							
							// Remembers the first item key of each kind as the fallback primary
							// used below.
							if (!primaryRecordKeys.containsKey(typeInfo.mimeType))
								primaryRecordKeys.put (typeInfo.mimeType, key);
							
							_logger.debug("read row for contact " + id + ". Should print more details here");
						}
					}
				}
				
				// For kinds with a primaryField and no flagged row, the first item read becomes
				// primary; for email this also fills the top-level email address from that item.
				Iterator it = primaryRecordKeys.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry e = (Map.Entry)it.next();
					String mimeType = (String)e.getKey();
					ContactTypeInfo typeInfo =  (ContactTypeInfo) typeInfoMap.get (mimeType);
					if (typeInfo.primaryField != null) {				
						String primaryKey = (String)e.getValue();
						if (dsContactRecord.getRecord().getStringValue(typeInfo.primaryField) == null) {
							dsContactRecord.getRecord().setValue(typeInfo.primaryField, primaryKey);
							
							if (typeInfo.mimeType.equals ("vnd.android.cursor.item/email_v2")) {
								Record emails = dsContactRecord.getEmails();
								Record rec = emails.getRecordValue (primaryKey);
								dsContactRecord.setEmailAddress(rec.getStringValue("email"));
							}
						}
					}
				}
			}
			catch (RecordException e) {
				// On a record error the partly filled record is still returned to the caller.
				_logger.error ("Error creating contact record", e);
			}			
		}
		finally {
			c.close();
		}
		
		return dsContactRecord;
	}

	// handleUpdatesComplete
	protected synchronized void handleUpdatesComplete() {		
		if (!initialQueryCompleted) {
			reconcileLocalAddressBook();
			initialQueryCompleted = true;
		}		
		
		insertNewServerContacts();
	}
	
	// for those remaining contacts which were not found in the initial address book scan
	// insert in the address book
	private void insertNewServerContacts() {
		// now add remaining contacts from data store into address book
		Iterator i = nameContactMap.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry)i.next();
			Vector v = (Vector)e.getValue();
			Iterator j = v.iterator();
			while (j.hasNext()) {
				ContactRecord dsContactRecord = (ContactRecord) j.next();
				if (!processedServerContacts.contains(dsContactRecord)) {
					try {
						_logger.debug ("Adding contact to address book. " + dsContactRecord.getPath());
					} catch (RecordException re) {}

					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					// Index in ops of the raw contact insert; every data row resolves
					// RAW_CONTACT_ID from that operation's result.
					int rawContactInsertIndex = 0;
					ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
							.withValue(RawContacts.ACCOUNT_TYPE, accountType)
							.withValue(RawContacts.ACCOUNT_NAME, accountName)
							.build());
					
					String photoDsid = null;
					try {
						photoDsid = dsContactRecord.getPhoto();
						
						// batch insert the StructuredName row
						ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
								.withValue(android.provider.ContactsContract.Data.MIMETYPE, structuredNameTypeInfo.mimeType);										
						
						ContentValues values = new ContentValues();
						addFieldValuesToContentValues (structuredNameTypeInfo, dsContactRecord.getRecord(), values);		
						
						builder.withValues(values);					
						ops.add(builder.build());							
						
						Iterator it = typeInfoMap.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry e1 = (Map.Entry) it.next();
							
							ContactTypeInfo typeInfo = (ContactTypeInfo) e1.getValue();
							
							Record fieldRecord = dsContactRecord.getRecord().getRecordValue (typeInfo.contactRecordFieldName);
							if (fieldRecord != null) {							
								
								// build the key for this item to figure out primary
								String primaryItemKey = getPrimaryItemKey(dsContactRecord, typeInfo);
								
								// for each item in the group
								com.pelvabex.record.util.Iterator it2 = fieldRecord.iterator();
								while (it2.hasNext()) {
									Record.Field field2 = (Record.Field)it2.next();
									
									ContentValues cv = new ContentValues();
									cv.put (RawContacts.Data.MIMETYPE, typeInfo.mimeType);
									
									//add all fields
									addFieldValuesToContentValues (typeInfo, field2.getRecordValue(), cv);
									
									// set primary if needed
									if (primaryItemKey !=null && primaryItemKey.equals (field2.getName()))
										cv.put (Data.IS_PRIMARY, 1);
									
									// insert
									builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
										.withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
									
									builder.withValues(cv);
									
									ops.add(builder.build());											
								}
							}
						}
					} catch (RecordException e1) {
						// A record error stops adding rows, but the operations built so far are
						// still applied below.
						_logger.error ("Invalid server contact record", e1);
					}
					
					long rawContactId;
					try {
						// unregister the observer temporarily
						context.getContentResolver().unregisterContentObserver(contactsChangeObserver);
						
						ContentProviderResult[] results = context.getContentResolver().
							applyBatch(ContactsContract.AUTHORITY, ops);
						
						// re-register the observer
						context.getContentResolver().registerContentObserver(RawContacts.CONTENT_URI, true,
								contactsChangeObserver);						
						
						// get raw contact id and save the contact in local db
						rawContactId = ContentUris.parseId(results[0].uri);
						android.database.Cursor c = context.getContentResolver().query(results[0].uri, null, null, null, null);
						if (c.moveToFirst()) {
							long version = c.getLong(c.getColumnIndex("version"));				
							saveToLocalDB (rawContactId, version, dsContactRecord.getRecord());
						}
					} catch (RemoteException e1) {
						_logger.error ("Unable to save contact to address book", e1);
						context.getContentResolver().registerContentObserver(RawContacts.CONTENT_URI, true,
								contactsChangeObserver);
						// On failure the contact is not marked processed; the map is cleared at
						// the end, so it is not retried during this pass.
						continue;
					}
					catch (OperationApplicationException e1) {
						_logger.error ("Unable to save contact to address book", e1);
						context.getContentResolver().registerContentObserver(RawContacts.CONTENT_URI, true,
								contactsChangeObserver);
						continue;
					}							
					
					// Marked processed so a later completion or a match attempt does not use it
					// again.
					processedServerContacts.add (dsContactRecord);
					
					if (photoDsid != null) {
						_logger.debug("Contact " + rawContactId + " has photo. Initiate download.");
						// request the photo object; the listener downloads the file
						// and stores it in the address book
						VolumeListener vl = new ContactPhotoDownloadListener (rawContactId, this);
						// Only the part before the first '!' is requested when that character
						// occurs after the start, so "abc!1" becomes "abc".
						int pos = photoDsid.indexOf('!');
						if (pos > 0)
							photoDsid = photoDsid.substring(0,pos);
						SessionManager.getInstance().getSession().getObjectRequest
							(photoDsid, vl);
					}
				}
			}
		}
		
		// Cleared after every pass; server contacts not inserted here are not held for a later
		// pass.
		nameContactMap.clear();
	}
	
	/**
	 * Looks in the bucket for the local first name (lowercased, "" when missing) and returns the
	 * first unprocessed server contact that shares any non-empty email with the local contact,
	 * compared in lower case. A local contact without emails never matches, and neither does one
	 * whose first name differs only beyond case.
	 */
	private ContactRecord getMatchingServerContact (ContactRecord contactFromAddressBook) throws RecordException {		
		String firstName = contactFromAddressBook.getFirstName();
		firstName = firstName == null ? "" : firstName.toLowerCase();
		
		ContactRecord retVal = null;
		
		Vector v = (Vector)nameContactMap.get (firstName);
		if (v != null) {
			Set emails = getAllEmails (contactFromAddressBook);
			Iterator i = v.iterator();
			while (i.hasNext()) {
				ContactRecord dsContactRecord = (ContactRecord)i.next();
				
				// skip processed server contacts, they are already merged
				if (processedServerContacts.contains (dsContactRecord))
					continue;
			
				Record emailGroup = dsContactRecord.getEmails();
				if (emailGroup != null && emails != null) {
					com.pelvabex.record.util.Iterator it = emailGroup.iterator();
					while (it.hasNext()) {
						Record.Field field = (Record.Field)it.next();
						Record emailRecord = field.getRecordValue();
						
						if (emailRecord != null) {
							String email = emailRecord.getStringValue("email");
							if (email != null && email.length() != 0) {							
								if (emails.contains (email.toLowerCase())) {
									retVal = dsContactRecord;
									break;
								}
							}
						}
					} // end of inner while
				}
				
				if (retVal != null)
					break;
			} // end of outer while
		}
		
		return retVal;
	}
	
	/**
	 * Returns lowercase non-empty email values, or null rather than an empty set when there are
	 * none.
	 */
	private Set getAllEmails (ContactRecord contactFromAddressBook) throws RecordException {
		Set retVal = null;
		Record emailGroup = contactFromAddressBook.getEmails();
		if (emailGroup != null) {
			com.pelvabex.record.util.Iterator it = emailGroup.iterator();
			while (it.hasNext()) {
				Record.Field field = (Record.Field)it.next();
				Record emailRecord = field.getRecordValue();
				
				if (emailRecord != null) {
					String email = emailRecord.getStringValue("email");
					if (email != null && email.length() != 0) {							
						if (retVal == null)
							retVal = new HashSet();
						
						retVal.add (email.toLowerCase());
					}
				}
			}
		}
		
		return retVal;		
	}
	
	/**
	 * Mark-and-sweep over the address book: every non-deleted raw contact, in any account, is
	 * stamped with the new scan number, and table rows left with an older number belong to
	 * contacts that have gone, so they are removed from the server and the table. Example: the
	 * last scan was 4 and this one is 5; a contact deleted since keeps 4 and is swept.
	 */
	private void reconcileLocalAddressBook() {
		// number of this scan; rows not touched by the scan
		// are the ones to be deleted from DS
		int scanNumber = getScanNumber(true);
		
		// persist the scan number for use in subsequent runs
		AppData.getInstance().setProperty (LAST_SCAN_NUMBER, new Integer (scanNumber).toString());
		AppData.getInstance().save();
		
		android.database.Cursor c = 
			context.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.DELETED + "=0", null, null);
		
		while (c.moveToNext()) {
			long id = c.getLong (c.getColumnIndex("_id"));
			long version = c.getLong (c.getColumnIndex("version"));
			String type = c.getString (c.getColumnIndex("account_type"));
			String name = c.getString (c.getColumnIndex ("account_name"));
			
			_logger.debug ("id=" + id + ", type=" + type + ", name=" + name);
			
			// No row means the contact is new to sync: it is merged with a matching server
			// contact, or else uploaded as a new one.
			StoredContact sc = getContactRecordByLocalId(id);			
			
			if (sc == null) {				
				ContactRecord contactFromAddressBook = getContactFromAddressBook (id);
				try {
					ContactRecord contactFromServer = getMatchingServerContact (contactFromAddressBook);
					if (contactFromServer != null) {
						_logger.debug("Merging local contact id " + id + " with server contact " + contactFromServer.getPath());
						mergeContact (id, contactFromAddressBook, contactFromServer);
						processedServerContacts.add (contactFromServer);
					}
					else
						saveContactRecord (id, version, contactFromAddressBook);
				}
				catch (RecordException e) {
					_logger.error ("Error reading contact record.", e);
				}
			}
			else {
				// update scan number in local db
				updateLocalDBScanNumber (id, scanNumber);
				
				// if versions are different, push local changes to server
				if (sc.version != version) {
					ContactRecord contactFromDataStore = sc.contact;
					ContactRecord contactFromAddressBook = getContactFromAddressBook (id);
					applyLocalChanges (contactFromAddressBook, contactFromDataStore);
					uploadPhotoIfNeeded(id);
					ContactVolumeListener vl = new ContactVolumeListener (this, id, version, true);
					try {
						String s = contactFromDataStore.getPath().toString();
						_logger.debug("Address book version is newer than saved version. Saving contact " + s);
						ignoreList.add (s);
					}
					catch (RecordException e) {
						_logger.error ("Record Error", e);
					}
						
					SessionManager.getInstance().getSession().saveObject (contactFromDataStore, vl);
				}
			}
		}
		
		try {
			// Locks db, as the other table writers do, while it reads stale rows and deletes them.
			synchronized (db) {
				String selection = "SELECT Dsid FROM " + getContactsTableName() 
				+ " WHERE ScanNumber<>?";
				c = db.rawQuery(selection,
						new String[] { new Integer (scanNumber).toString() });

				// This listener only logs the remove response; the rows are deleted below without
				// waiting for it.
				VolumeListener vl = new VolumeListener () {
					public void sendBucketChidResponse (long rid) {}
					public void sendError (long rid) {}
					public void sendGetObjectResponse (Record record) {}
					public void sendSaveObjectResponse (Record record) {}
					public void sendRemoveObjectResponse () {
						_logger.debug("Received RemoveObject response.");
					}
				};

				// Add dsids to ignore list
				while (c.moveToNext()) {
					String dsid = c.getString(0);
					// Each removed path goes on ignoreList so the cursor's delete notice is
					// skipped instead of being applied.
					ignoreList.add(dsid);
					SessionManager.getInstance().getSession()
							.removeObject(dsid, vl);
				}
				c.close();

				// Delete the records
				db.execSQL("DELETE FROM " + getContactsTableName()
						+ " WHERE ScanNumber<>?;",
						new Object[] { Integer.valueOf(scanNumber) });
			}
		} catch (SQLException e) {
			_logger.error("SQL query failure.", e);
		}
	}	
	
	/**
	 * Merges a local contact with the server contact it matched. For names, a non-empty server
	 * value wins and is written to the address book, while a value only the local side has is
	 * copied into the server record. For groups, server items missing locally are inserted into
	 * the address book and local items missing on the server are added to the server record. If
	 * the server record gained anything it is saved and the row is stored from the response;
	 * otherwise the row is stored directly.
	 */
	private void mergeContact(long rawContactId, ContactRecord contactFromAddressBook, 
			ContactRecord contactFromServer) throws RecordException {

		boolean isServerSaveNeeded = false;
		
		// step 1: compare structured name
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentValues cv = new ContentValues();
		boolean hasChanged = false;			
		
		Record serverRecord = contactFromServer.getRecord();
		Record localRecord = contactFromAddressBook.getRecord();
		
		for (int k = 0; k < structuredNameTypeInfo.fields.length; k++) {
			String fieldName = structuredNameTypeInfo.fields[k]; 
			
			String serverValue = serverRecord.getStringValue(fieldName);
			String localValue = localRecord.getStringValue(fieldName);
			
			// Example: server given name "A" and local "B" write "A" to the address book; an empty
			// server value and local "C" put "C" into the server record.
			if (serverValue != null && serverValue.length() != 0) {
				if (localValue == null || !localValue.equals(serverValue)) {
					String dbFieldName = (String)structuredNameTypeInfo.dbFieldsMap.get(fieldName);				
					cv.put (dbFieldName, serverValue);
					hasChanged = true;
				}	
			}
			else if (localValue != null && localValue.length() != 0) {
				serverRecord.setValue(fieldName, localValue);
				isServerSaveNeeded = true;
			}
		}
		
		if (hasChanged) {
			// datatype is name, update DB
			String where = android.provider.ContactsContract.Data.MIMETYPE + "='" + structuredNameTypeInfo.mimeType 
				+ "' AND " + Data.RAW_CONTACT_ID + "=" + rawContactId;
			
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
					android.provider.ContactsContract.Data.CONTENT_URI);
			
			builder.withValues(cv);
			builder.withSelection(where, null);
			ops.add(builder.build());
		}
		
		Iterator it = typeInfoMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			
			ContactTypeInfo typeInfo = (ContactTypeInfo) e.getValue();
			
			Record localRecordGroup = contactFromAddressBook.getRecord().getRecordValue (typeInfo.contactRecordFieldName);
			Record serverRecordGroup = contactFromServer.getRecord().getRecordValue (typeInfo.contactRecordFieldName);

			Map localRecordMap = null;
			
			if (localRecordGroup != null) {
				String primaryItemKey = getPrimaryItemKey(contactFromAddressBook, typeInfo);
				
				// create a map with all fields appended as keys
				localRecordMap = createMapWithFieldValues (localRecordGroup, primaryItemKey, typeInfo.fields);
			}
			
			Map serverRecordMap = null;
			
			if (serverRecordGroup != null) {
				String primaryItemKey = getPrimaryItemKey(contactFromServer, typeInfo);
				
				// create a map with all fields appended as keys
				serverRecordMap = createMapWithFieldValues (serverRecordGroup, primaryItemKey, typeInfo.fields);
			}
			
			// add server items missing from the address book
			addNewRowsToAddressBook (rawContactId, serverRecordGroup, serverRecordMap, localRecordMap, typeInfo, ops);
			
			// add only missing rows to DS
			int serverFieldCount = 0;
			
			// Counted before addNewRowsToRecord, which adds to the existing server group in place;
			// a larger count afterwards shows items were added. Example: 2 server items plus 1
			// local-only item gives 3, so a save is needed.
			if (serverRecordGroup != null)
				serverFieldCount = serverRecordGroup.getNumFields();
			
			// The last argument is null, so the server record's primary field is not changed by
			// this merge.
			Record r = addNewRowsToRecord (localRecordGroup, serverRecordGroup, localRecordMap, serverRecordMap, typeInfo,null);
			if (r != null) {
				if (serverRecordGroup == null) {
					contactFromServer.getRecord().setValue(typeInfo.contactRecordFieldName, r);
					isServerSaveNeeded = true;
				}
				else if (serverFieldCount < r.getNumFields())
					isServerSaveNeeded = true;
				}
			}
			
		if (ops.size() > 0) {
			try {
				// unregister the observer temporarily
				context.getContentResolver().unregisterContentObserver(contactsChangeObserver);
				
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				
				// re-register the observer
				context.getContentResolver().registerContentObserver(RawContacts.CONTENT_URI, true,
						contactsChangeObserver);						
			} catch (RemoteException e) {
				_logger.error("unable to save merge changes to address book", e);
				// On failure nothing is stored locally, so the next scan treats the contact as new
				// and tries the merge again.
				return;
			} catch (OperationApplicationException e) {
				_logger.error("unable to save merge changes to address book", e);
				return;
			}
		}

		Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);				
		android.database.Cursor c = context.getContentResolver().query
			(rawContactUri, new String[] {"version"}, null, null, null);
		
		// The version is read after the merge batch, so the stored version already includes these
		// writes and the next scan does not see them as local edits.
		if (c.moveToFirst()) {
			long version = c.getLong (c.getColumnIndex("version"));
			if (isServerSaveNeeded) {
				ContactVolumeListener vl = new ContactVolumeListener (this, rawContactId, version, false);
				String s = contactFromServer.getPath().toString();
				_logger.debug("Saving merged contact " + s);
				ignoreList.add (s);
				SessionManager.getInstance().getSession().saveObject
					(contactFromServer, vl);
			}
			else 
				saveToLocalDB (rawContactId, version, contactFromServer.getRecord());
		}
	}
	
	/**
	 * Returns the group key of the primary item, or null for kinds without a primaryField or when
	 * the record has no value for it.
	 */
	private String getPrimaryItemKey (ContactRecord contactRecord, ContactTypeInfo typeInfo) throws RecordException {
		String s = null;
		
		if (typeInfo.primaryField != null)
			s = contactRecord.getRecord().getStringValue(typeInfo.primaryField);
		
		return s;
	}
	
	/**
	 * Uploads the contact's photo only when its MD5 differs from the PhotoHash column, or that
	 * column is null. It returns the new photo record's "p" path, or null when there is no photo,
	 * no row, or no change. Nothing happens for a contact without a table row.
	 */
	private String uploadPhotoIfNeeded(long localId) {
		String retVal = null;
		
		byte[] dataValue = getPhotoForContact(localId);
		if (dataValue != null) {
			String query = "SELECT PhotoHash FROM " + getContactsTableName() + " WHERE LocalId=?";
			android.database.Cursor c = db.rawQuery (query, new String [] {new Long (localId).toString()});
			if (c.moveToFirst()) {
				String dbPhotoHash = c.getString(0);
				String photoHash = SugarSyncAppFactory.getApp().getMD5Util().getHash (dataValue);
				
				if (dbPhotoHash == null || !dbPhotoHash.equals(photoHash)) {															
					Record r = saveAndUploadPhoto (localId, dataValue, photoHash);
					try {
						retVal = r.getPathValue("p").toString();
					}
					catch (RecordException e) {
						_logger.error("Record error", e);
					}
				}
			}				
		}
		
		return retVal;
	}
	
	/**
	 * Returns the photo blob of the first photo row of the raw contact, or null when it has none.
	 */
	private byte[] getPhotoForContact (long rawContactId) {
		byte[] retVal = (byte[])null;
		
		String where = Data.MIMETYPE + "='" + "vnd.android.cursor.item/photo" + "' AND " + 
			Data.RAW_CONTACT_ID + "=" + rawContactId;			
			
		android.database.Cursor cur = context.getContentResolver().query(Data.CONTENT_URI,
				new String [] {Photo.PHOTO}, where, null, null);
		
		if (cur.moveToFirst())
			retVal = cur.getBlob(0);
		
		cur.close();
		return retVal;
	}
	
	/**
	 * Uploads a local contact with no server match. The display name is first and last name joined
	 * by a space. The record gets its datastore identity from buildDatastoreObject and a single
	 * membership in the user's accepted_shares folder under "contacts", and any photo is uploaded
	 * separately. The table row is inserted when the save response arrives, through a listener
	 * with existingRecord false.
	 */
	private void saveContactRecord (long id, long version, ContactRecord contactFromAddressBook) throws RecordException {

		String dn = contactFromAddressBook.getFirstName() + " " + contactFromAddressBook.getLastName();  
		
		// add to data store		
		ContactVolumeListener vl = new ContactVolumeListener (this, id, version, false);
		Session s = SessionManager.getInstance().getSession();
		RecordUtil.buildDatastoreObject(contactFromAddressBook.getRecord(), dn, 
				s.getUserId(), s.getLocalVolumeId(), s.getFileCounter());
		
		RefVectorMembershipRecord refVector = new RefVectorMembershipRecord (new Record());
		refVector.setRank(UnsignedLong.ZERO);
		refVector.setSingleEntry(Boolean.TRUE);
		
		// add to contact fixed share folder
		String parentPath = "/sc/" + s.getUserId() + "/accepted_shares";
		refVector.setVMName("contacts");
		refVector.setVMPath(new Path(parentPath));
		Record rec = new Record();
		
		// The membership key is "contacts$" followed by the parent path, for example
		// "contacts$/sc/12/accepted_shares" for user 12.
		rec.setValue("contacts$" + parentPath, refVector.getRecord());			
		contactFromAddressBook.setVectorMembership(rec);
		
		// check if it has a photo
		byte[] dataValue = getPhotoForContact(id);
		if (dataValue != null) {
			String photoHash = SugarSyncAppFactory.getApp().getMD5Util().getHash (dataValue);						
			saveAndUploadPhoto (id, dataValue, photoHash);
		}
		
		String contactPath = contactFromAddressBook.getPath().toString();
		_logger.debug("Saving new contact " + contactPath);
		ignoreList.add (contactPath);
		SessionManager.getInstance().getSession().saveObject(contactFromAddressBook, vl);		
	}
	
	/**
	 * Writes the photo bytes to a per-contact file, builds a photo file-group record under the
	 * user's photocontacts folder and saves it. ContactPhotoVolumeListener then uploads the file
	 * and links it to the contact. The record is returned while the save is still pending; the
	 * result is null if the file cannot be opened.
	 */
	private Record saveAndUploadPhoto (long localId, byte[] dataValue, String photoHash) {
		Record r = null;
		_logger.debug("Uploading photo for contact id:" + localId);
		
		try {				
			// save the photo to photo folder
			String filePath = getPhotoFilePath (localId);
			try {
				FileOutputStream fos = new FileOutputStream (filePath);
				fos.write(dataValue);
				fos.flush();
				
				// construct photo filegroup and datastore object
				r = new Record();				
				Session s = SessionManager.getInstance().getSession();
				long userId = s.getUserId();
				
				String parentPath = "/sc/" + userId + "/photocontacts";
				
				RecordUtil.buildPhotoRecord(r, filePath, parentPath, userId,
						s.getLocalVolumeId(), s.getFileCounter());											
				
				// save the filegroup in datastore 
				ContactPhotoVolumeListener vl = new ContactPhotoVolumeListener (localId, filePath, r, photoHash, this);
				s.saveObject(new FileGroupRecord(r), vl);
			}
			catch (FileNotFoundException e) {
				_logger.error ("Unable to save contact photo file", e);
			}
			catch (IOException e) {
				_logger.error ("Unable to save contact photo file", e);
			}
		}
		catch(RecordException e) {
			_logger.debug("Error reading contact photo.", e);
		}
		
		return r;
	}
	
	/**
	 * Example: raw contact 42 gives "Contact_42.png"; the download listener uses the same name.
	 */
	private String getPhotoFileName (long id) {
		return "Contact_" + id + ".png";
	}
	
	/**
	 * mkdirs runs on every call and leaves an existing folder unchanged.
	 */
	private String getPhotoFilePath (long id) {				
		// construct the photo storage folder
		String folder = PlatformUtilFactory.getPlatformUtil().getSugarSyncHomeFolder() + "contact_photos/";
		File f = new File (folder);
		f.mkdirs();
		return folder + getPhotoFileName(id);		
	}

	/**
	 * Loads the number from AppData on first use: a missing property starts at 0, while an
	 * unparsable one leaves -1. The number is then optionally incremented. Example: stored "4"
	 * makes the first incrementing call return 5; after an unparsable value the incrementing call
	 * returns 0.
	 */
	private int getScanNumber (boolean increment) {
		if (scanNumber == -1) {
			String str = AppData.getInstance().getProperty(LAST_SCAN_NUMBER);
			if (str != null) {
				try {
					scanNumber = Integer.parseInt (str);
				}
				catch (NumberFormatException e) {}
			}
			else
				scanNumber = 0;				
		}
		
		if (increment)
			scanNumber += 1;
		
		return scanNumber;
	}
	
	/**
	 * Puts a source name value into cv when it differs from a non-null destination value, when
	 * both are null, or when only the destination is missing. It skips only equal values and a
	 * null source with a non-null destination. The both-null case writes a null column, so the
	 * result is true whenever any name field is null on both sides.
	 */
	private boolean getChangedValuesForName (ContactRecord rs, ContactRecord rd, ContentValues cv) throws RecordException {
		boolean retVal = false;
		Record rsr = rs.getRecord();
		Record rdr = rd.getRecord();
		
		for (int k = 0; k < structuredNameTypeInfo.fields.length; k++) {
			String fieldName = structuredNameTypeInfo.fields[k]; 
			
			String sourceValue = rsr.getStringValue(fieldName);
			String destValue = rdr.getStringValue(fieldName);
			
			if (sourceValue != null && destValue != null  && !sourceValue.equals(destValue) || sourceValue == null && destValue == null || sourceValue != null && destValue == null) {
				String dbFieldName = (String)structuredNameTypeInfo.dbFieldsMap.get(fieldName);				
				cv.put (dbFieldName, sourceValue);
				retVal = true;
			}				
		}		
		
		return retVal;		
	}
	
	/**
	 * Writes a server change into the address book. The name is updated only if the first or last
	 * name changed, each group's removed and added items become delete and insert operations, and
	 * the batch runs with the observer unregistered. A changed server photo is then downloaded.
	 * Last, the row is refreshed with the new version and record, and that refresh also runs after
	 * a failure above.
	 */
	private void applyServerChanges (long id, ContactRecord rs, ContactRecord rd) {
		Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
		
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			String firstName = rs.getFirstName();
			String lastName = rs.getLastName();
			String dn = getDnForContact (firstName, lastName);
			boolean firstNameChanged = false;
			boolean lastNameChanged = false;
			
			// Only first and last names are tested, so a server change to, say, the middle name
			// alone is not written to the address book.
			if (firstName != null && !firstName.equals(rd.getFirstName())) 
				firstNameChanged =  true;
			
			if (lastName != null && !lastName.equals(rd.getLastName()))
				lastNameChanged =  true;
			
			if (firstNameChanged || lastNameChanged) {
				ContentValues cv = new ContentValues();
				if (getChangedValuesForName(rs, rd, cv)) {
					// datatype is name, update DB
					String where = android.provider.ContactsContract.Data.MIMETYPE + "='" + 
					structuredNameTypeInfo.mimeType + "' AND " + Data.RAW_CONTACT_ID + "=" + id;
					
					ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI);
					builder.withValues(cv);
						builder.withSelection(where, null);
						ops.add(builder.build());
					}
			}
			
			Iterator it = typeInfoMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
								
				ContactTypeInfo typeInfo = (ContactTypeInfo) e.getValue();
				
				addDBUpdateOperations (id, rs, rd, typeInfo, ops);

			}
			
			// unregister the observer temporarily
			context.getContentResolver().unregisterContentObserver(contactsChangeObserver);
				
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			
			// re-register the observer
			context.getContentResolver().registerContentObserver(RawContacts.CONTENT_URI, true,
					contactsChangeObserver);
			
			// compare the photos
			String photo1 = rs.getPhoto();
			String photo2 = rd.getPhoto();
			
			// A photo removed on the server only logs here; the download below needs a new photo
			// path.
			if ((photo1 != null && (photo2 == null || !photo1.equals(photo2))) || 
				(photo1 == null && photo2 != null)) {
				_logger.debug("Photo added or changed on server for " + dn);
				// request the photo object; the listener downloads the file
				// and stores it in the address book
				if (photo1 != null) {
					VolumeListener vl = new ContactPhotoDownloadListener (id, this);
					int pos = photo1.indexOf('!');
					if (pos > 0)
						photo1 = photo1.substring(0,pos);
					SessionManager.getInstance().getSession().getObjectRequest
						(photo1, vl);
				}
			}
		}
		catch (RecordException e) {
			_logger.error ("Record error", e);
		}
		catch (RemoteException e) {
			_logger.error ("Unable to contact changes to address ", e);
		}
		catch (OperationApplicationException e) {
			_logger.error ("Unable to contact changes to address book", e);
		}
		
		android.database.Cursor cur = context.getContentResolver().query(rawContactUri, null, null, null, null);
		if (cur.moveToFirst()) {
			long version = cur.getLong(cur.getColumnIndex("version"));
				updateLocalDB (id, version, rs.getRecord());			
		}
	}
	
	/**
	 * Builds a selection that finds one data row by mimetype, raw contact and every non-null
	 * field, with type names converted back to integers and quotes doubled. It returns null when
	 * the item has no non-null fields. Example: a phone item with type "MOBILE" and phone "555" on
	 * raw contact 12 adds "data2 ='2'" and "data1 ='555'" to the mimetype and raw contact terms.
	 */
	private String getWhereClauseForDataRecord (Record r, long rawContactId, ContactTypeInfo typeInfo) throws RecordException {
		
		boolean hasData = false;
		
		StringBuffer where = new StringBuffer(
				android.provider.ContactsContract.Data.MIMETYPE + "='" + typeInfo.mimeType + 
				"' AND " + Data.RAW_CONTACT_ID + "=" + rawContactId); 
		
		for (int k = 0; k < typeInfo.fields.length; k++) {
			String fieldName = typeInfo.fields[k];
			
			String fieldVal = r.getStringValue(fieldName);						
			
			if (fieldVal != null) {
				hasData = true;
				String columnName = (String)typeInfo.dbFieldsMap.get (fieldName);
				if (fieldName.equals(typeInfo.typeField))
					fieldVal = Integer.toString(typeInfo.getType(fieldVal));
				else if (TYPE_INT.equals(typeInfo.fieldTypeMap.get(columnName)))
					fieldVal = Integer.toString(typeInfo.getIntFieldValue(columnName, fieldVal));
				where.append (" AND ");
				where.append (columnName);
				where.append (" ='");
				where.append (fieldVal.replace("'", "''"));
				where.append ("'");
			}			
		}
		
		return hasData? where.toString() : null;
	}
	
	/**
	 * Compares the stored record's group with the incoming server record's group by composite
	 * value keys. Keys only in the stored copy become deletes located by their field values; keys
	 * only in the server copy become inserts. An edited item therefore shows up as one delete plus
	 * one insert.
	 */
	private void addDBUpdateOperations (long rawContactId, ContactRecord rs, ContactRecord rd, 
			ContactTypeInfo typeInfo, ArrayList<ContentProviderOperation> ops) throws RecordException {
		
		Record rsmap = rs.getRecord().getRecordValue (typeInfo.contactRecordFieldName);
		Record rdmap = rd.getRecord().getRecordValue (typeInfo.contactRecordFieldName);
		
		Map recordMapSource = null;
		if (rsmap != null) {
			String primaryItemKey = getPrimaryItemKey(rs, typeInfo);
			recordMapSource = createMapWithFieldValues (rsmap, primaryItemKey, typeInfo.fields);
		}
		
		Map recordMapDest = null;
		if (rdmap != null) {
			String primaryItemKey = getPrimaryItemKey(rd, typeInfo);
			recordMapDest = createMapWithFieldValues (rdmap, primaryItemKey, typeInfo.fields);
		}
		
		if (recordMapDest != null) {
			Iterator i = recordMapDest.keySet().iterator();
			while (i.hasNext()) {
				String key = (String)i.next();
				
				if (key.equals(KEY_PRIMARY))
					continue;
				
				if (recordMapSource == null || !recordMapSource.containsKey(key)) {
					String emailFieldKey = (String)recordMapDest.get (key);
					_logger.debug("Entry removed");
					
					// deleted. delete from address book
					Record emailRec = rdmap.getRecordValue (emailFieldKey);
					
					String where = getWhereClauseForDataRecord (emailRec, rawContactId, typeInfo);
					if (where != null) {
						ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI);
						builder.withSelection(where.toString(), null);
						ops.add(builder.build());			
					}
				}
			}			
		}
		
		//add new rows to address book
		addNewRowsToAddressBook (rawContactId, rsmap, recordMapSource, recordMapDest, typeInfo, ops);		
	}
	
	// returns true if any new rows were added
	private boolean addNewRowsToAddressBook(long rawContactId, Record serverRecordMap, Map recordMapSource, Map recordMapDest,
			ContactTypeInfo typeInfo, ArrayList<ContentProviderOperation> ops) throws RecordException {
		
		// Inserts a data row for each source item whose composite key is missing from the
		// destination map and that has at least one non-null field. It returns true if any insert
		// was queued. serverRecordMap is the group subrecord that holds the source items under
		// their item keys.
		boolean retVal = false;
		
		if (recordMapSource != null) {
			
			// Composite key of the source primary item, or null when the source has none.
			String primaryValue = (String)recordMapSource.get(KEY_PRIMARY);			
			boolean primarySet = false;
			
			Iterator i = recordMapSource.keySet().iterator();
			while (i.hasNext()) {
				String key = (String)i.next();
				
				if (key.equals(KEY_PRIMARY))
					continue;
				
				if (recordMapDest == null || !recordMapDest.containsKey(key)) {
						// key not found in dest map. add to address book
					String mapKey = (String)recordMapSource.get (key);
					_logger.debug("Added entry key is " + mapKey);
					
					Record r = serverRecordMap.getRecordValue(mapKey);
					_logger.debug("Entry is " + r.toString());
					
					ContentValues cv = new ContentValues();
					cv.put (android.provider.ContactsContract.Data.MIMETYPE, typeInfo.mimeType);
					cv.put (Data.RAW_CONTACT_ID, rawContactId);
					
					// A new row that is the source primary is inserted already flagged, and no
					// update is needed below.
					if (key.equals(primaryValue)) {
						cv.put (Data.IS_PRIMARY, 1);
						primarySet = true;
					}
					
					boolean hasData = addFieldValuesToContentValues(typeInfo, r, cv);
					
					//insert if had data
					if (hasData) {
						retVal = true;									
						ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
						builder.withValues(cv);					
						
						ops.add(builder.build());				
					}
				}
			}
			
			// If the primary item already exists in the address book but was not primary there,
			// that row is located by its values and updated to IS_PRIMARY 1. Other rows' flags are
			// left as they are.
			if (typeInfo.primaryField != null && !primarySet) {
				String primaryOldKey = null;
				if (recordMapDest != null)
					primaryOldKey = (String)recordMapDest.get (KEY_PRIMARY);

				if (primaryValue != null && (primaryOldKey == null || !primaryOldKey.equals(primaryValue))) {
					String mapKey = (String)recordMapSource.get (primaryValue);
					Record primaryRecord = serverRecordMap.getRecordValue(mapKey);
					if (primaryRecord != null) {
						String where = getWhereClauseForDataRecord(primaryRecord, rawContactId, typeInfo);
						if (where != null) {
							ContentProviderOperation.Builder builder2 = ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI);
							ContentValues cv2 = new ContentValues();
							cv2.put (Data.IS_PRIMARY, 1);
							builder2.withValues(cv2);
							builder2.withSelection(where, null);
							_logger.debug("Setting primary where " + where);
							ops.add(builder2.build());	
						}
					}
				}
			}
		}

		return retVal;
	}
	
	/**
	 * Copies the record's non-null fields into values using their column names: the type field
	 * becomes its integer, other int columns go through getIntFieldValue, and strings are copied.
	 * Example: a phone item with type "WORK" and phone "555" gives data2 3 and data1 "555". An
	 * unknown type name becomes typeNames.length, which is 21 for phones. Returns whether any
	 * field was non-null.
	 */
	private boolean addFieldValuesToContentValues (ContactTypeInfo typeInfo, Record r, ContentValues values) throws RecordException {
		boolean retVal = false;
		
		for (int m = 0; m < typeInfo.fields.length; m++) {
			String fieldName = typeInfo.fields[m];
										
			String fieldVal = r.getStringValue(fieldName);
			
			if (fieldVal != null) {
				retVal = true;
				String dbFieldName = (String)typeInfo.dbFieldsMap.get (fieldName);
				
				if (fieldName.equals(typeInfo.typeField)) {									 
					values.put (dbFieldName, typeInfo.getType(fieldVal));
				}
				else {
					Integer fieldType = (Integer)typeInfo.fieldTypeMap.get (dbFieldName);									
					if (fieldType.equals(TYPE_INT))
						values.put (dbFieldName, typeInfo.getIntFieldValue (dbFieldName, fieldVal));
					else 								
						values.put (dbFieldName, fieldVal);										
				}										
			}
		}	
		
		return retVal;
	}
	
	/**
	 * Applies the address book's items for one kind to the stored server record rd in place. Items
	 * present in rd but not locally are nulled and flagged, new local items are copied in, and the
	 * primary field is updated. If rd had no group for this kind, the new subrecord is attached to
	 * it.
	 */
	private void reconcileMaps(ContactRecord rs, ContactRecord rd, ContactTypeInfo typeInfo) throws RecordException {
		
		Record rsmap = rs.getRecord().getRecordValue (typeInfo.contactRecordFieldName);
		Record rdmap = rd.getRecord().getRecordValue (typeInfo.contactRecordFieldName);
		
		Map recordMapDest = null;
		if (rdmap != null) {
			String primaryItemKey = getPrimaryItemKey(rd, typeInfo);
			//built a map with value as key and field name as value
			recordMapDest = createMapWithFieldValues (rdmap, primaryItemKey, typeInfo.fields);
		}
		
		Map recordMapSource = null;
		if (rsmap != null) {
			String primaryItemKey = getPrimaryItemKey(rs, typeInfo);
			//built a map with value as key and field name as value
			recordMapSource = createMapWithFieldValues (rsmap, primaryItemKey, typeInfo.fields);
		}
		
		//see what has changed or removed
		if (recordMapDest != null) {
			Iterator i = recordMapDest.keySet().iterator();
			while (i.hasNext()) {
				String key = (String)i.next();
				
				if (key.equals(KEY_PRIMARY))
					continue;
				
				if (recordMapSource == null || !recordMapSource.containsKey(key)) {
					String emailFieldKey = (String)recordMapDest.get (key);
					// deleted. mark deleted in record
					rdmap.setNullValue (emailFieldKey);
					// flag the field as deleted
					rdmap.getField (emailFieldKey).setFlags((byte) 64);
				}								
			}			
		}
		
		//add the remaining rows
		Record r = addNewRowsToRecord (rsmap, rdmap, recordMapSource, recordMapDest, typeInfo, rd);
		if (rdmap == null && r != null) {
			rd.getRecord().setValue (typeInfo.contactRecordFieldName, r);
		}			
	}
	
	/**
	 * Adds each source item whose composite key is missing from the destination into rdmap. The
	 * item is stored under its composite key rather than its source item key: a phone with type
	 * "MOBILE", no label and number "555" is stored as "MOBILE__555". Returns rdmap, a new Record
	 * if rdmap was null and something was added, or null when nothing was.
	 */
	private Record addNewRowsToRecord(Record rsmap, Record rdmap, Map recordMapSource,
			Map recordMapDest, ContactTypeInfo typeInfo, ContactRecord rd) throws RecordException {
		
		Record retVal = rdmap;
		
		//add the remaining rows
		if (recordMapSource != null) {
			
			String primaryValue = (String)recordMapSource.get(KEY_PRIMARY);			
			boolean primarySet = false;
			
			Iterator i = recordMapSource.keySet().iterator();
			while (i.hasNext()) {
				String key = (String)i.next();
				
				if (key.equals(KEY_PRIMARY))
					continue;
				
				if (recordMapDest == null || !recordMapDest.containsKey(key)) {
					// add to datastore
					String emailKey = (String)recordMapSource.get (key); 
					
					_logger.debug("Email map key is " + emailKey);
					
					Record r = rsmap.getRecordValue(emailKey);
					_logger.debug("email is " + r.toString());
					// create a copy, else email gets merged
					Record copy = new Record();
					for (int k = 0; k < typeInfo.fields.length; k++)
						copy.setValue (typeInfo.fields[k], r.getValue(typeInfo.fields[k]));
					
					if (retVal == null)
						retVal =  new Record();					
					
					retVal.setValue (key, copy);
					
					// The server record's primary field is updated only when rd is given;
					// mergeContact passes null and leaves it alone.
					if (rd != null) {
						if (typeInfo.primaryField != null) {
							if (primaryValue != null && key.equals(primaryValue)) {
								rd.getRecord().setValue(typeInfo.primaryField, key);
								primarySet = true;
							}
						}
					}
				}
			}
			
			// If the source primary was not among the new items, its composite key is looked up in
			// the destination map to find the existing item key, which becomes the new primary
			// when it differs from the old one.
			if (rd != null && typeInfo.primaryField != null && !primarySet) {
				String primaryOldKey = null;
				if (recordMapDest != null)
					primaryOldKey = (String)recordMapDest.get (KEY_PRIMARY);
				
				if (primaryValue != null && (primaryOldKey == null || !primaryOldKey.equals(primaryValue))) {
					if (recordMapDest != null) {
						primaryValue = (String)recordMapDest.get (primaryValue);
						if (primaryValue != null) {
							rd.getRecord().setValue (typeInfo.primaryField, primaryValue);
						}
					}
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Maps each item's composite value string to its item key. The composite string is the listed
	 * fields joined with "_", a missing field counting as "". The primary item's composite string
	 * is also stored under KEY_PRIMARY. Items with identical values collapse to one entry, and the
	 * item read last keeps it.
	 */
	private Map createMapWithFieldValues (Record records, String primaryItemKey, String[] fields) throws RecordException  {
		
		Map retVal = new HashMap();
		
		com.pelvabex.record.util.Iterator it = records.iterator();
		while (it.hasNext()) {
			Record.Field field = (Record.Field)it.next();
			Record r = field.getRecordValue();
			
			if (r != null) {
				StringBuffer sb = new StringBuffer();
				for (int k = 0; k < fields.length; k++) {						
					if (k != 0)
						sb.append ("_");
					
					String s = r.getStringValue(fields[k]);
					if (s == null)
						s = "";						
					sb.append (s);
				}					
				
				String emailKey = sb.toString();	
				
				if (primaryItemKey != null && field.getName().equals (primaryItemKey))
					retVal.put (KEY_PRIMARY, emailKey);
				
				retVal.put (emailKey, field.getName());					
			}
		}
		
		return retVal;
	}
	
	/**
	 * Pushes address-book values into the stored server record rd in place: name fields, then
	 * first name, last name, email and display name, and then every group through reconcileMaps. A
	 * record error stops it and leaves rd partly updated.
	 */
	private void applyLocalChanges (ContactRecord rs, ContactRecord rd) {		
		try {							
			// get name for server record
			applyNameChanges (rs, rd);
			
			String firstName = rs.getFirstName();
			String lastName = rs.getLastName();
			String email = rs.getEmailAddress();
			String dn = getDnForContact (firstName, lastName);
			
			if (firstName != null && !firstName.equals(rd.getFirstName())) 
				rd.setFirstName(firstName);
			
			if (lastName != null && !lastName.equals(rd.getLastName()))
				rd.setLastName(lastName);
			
			// A missing local email leaves the server email as it is, instead of clearing it.
			if (email != null && !email.equals(rd.getEmailAddress()))		
				rd.setEmailAddress(email);
				
			if (!dn.equals(rd.getDisplayName()))
				rd.setDisplayName(dn);
			
			Iterator it = typeInfoMap.entrySet().iterator();
			
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
								
				ContactTypeInfo typeInfo = (ContactTypeInfo) e.getValue();
				
				reconcileMaps (rs, rd, typeInfo);
			}
		}
		catch (RecordException e) {
			_logger.error ("Record error", e);
		}		
	}
	
	/**
	 * Uses the same rule as getChangedValuesForName: a value both sides lack is set to null, and a
	 * value only the server record has is kept.
	 */
	private void applyNameChanges (ContactRecord rs, ContactRecord rd) throws RecordException {
		Record rsr = rs.getRecord();
		Record rdr = rd.getRecord();
		
		for (int k = 0; k < structuredNameTypeInfo.fields.length; k++) {
			String fieldName = structuredNameTypeInfo.fields[k]; 
			
			String sourceValue = rsr.getStringValue(fieldName);
			String destValue = rdr.getStringValue(fieldName);
			if (sourceValue != null && destValue != null  && !sourceValue.equals(destValue) || sourceValue == null && destValue == null || sourceValue != null && destValue == null)
				rdr.setValue(fieldName, sourceValue);
		}
	}	

	/**
	 * Joins the names with one space only when both are present. Examples: ("A","B") gives "A B",
	 * ("A",null) gives "A", (null,"B") gives "B", and both null give "".
	 */
	private String getDnForContact(String firstName,
			String lastName) {
		String dn = "";
		
		if (firstName != null) {
			dn+=firstName;
			if (lastName != null)
				dn+=" ";
		}
		
		if (lastName != null)
			dn+=lastName;

		return dn;
	}
	
	/**
	 * This writer and the ones below lock db so their statements do not interleave with the sweep
	 * in reconcileLocalAddressBook.
	 */
	protected void deleteContactFromLocalDB (long localId) {
		try {
			synchronized (db) {
				String deleteStmt = "DELETE FROM " + getContactsTableName() + " WHERE LocalId=?;";
				db.execSQL (deleteStmt, new Object[] {localId});
			}
		} catch (SQLException e) {	
			_logger.error ("Error deleting contact from local db", e);				
		}
	}
	
	/**
	 * Records that the given scan saw this raw contact, which keeps its row out of the sweep.
	 */
	protected void updateLocalDBScanNumber (long id, int scanMarker) {
		try {
			synchronized (db) {
				String updateStmt = "UPDATE " + getContactsTableName() + " SET ScanNumber=? WHERE LocalId=?;";
				db.execSQL (updateStmt, new Object[]{scanMarker, id});
			}
		} catch (SQLException ex) {
			_logger.error ("Error updating ScanNumber", ex);				
		}
	}

	/**
	 * Used after a photo download: storing the version that includes the photo write keeps the
	 * next scan from treating the download as a local edit, and the hash stops the same photo from
	 * being uploaded again.
	 */
	protected void updateLocalDBVersionAndPhotoHash(long id, long version,
			String photoHash) {
		try {
			synchronized (db) {
				String updateStmt = "UPDATE " + getContactsTableName() + " SET Version=?, PhotoHash=? WHERE LocalId=?;";
				db.execSQL (updateStmt, new Object[]{version, photoHash, id});
			}
		} catch (SQLException ex) {
			_logger.error ("Error updating PhotoHash in local db", ex);				
		}
	}
	
	/**
	 * Records the hash of a photo that has just been uploaded, so uploadPhotoIfNeeded skips it
	 * until the photo changes.
	 */
	protected void updateLocalDBPhotoHash(long id, String photoHash) {
		try {
			synchronized (db) {
				String updateStmt = "UPDATE " + getContactsTableName() + " SET PhotoHash=? WHERE LocalId=?;";
				db.execSQL (updateStmt, new Object[]{photoHash, id});
			}
		} catch (SQLException ex) {
			_logger.error ("Error updating PhotoHash in local db", ex);				
		}
	}
	
	/**
	 * Refreshes Version, Chid and Record of an existing row; Dsid, ScanNumber and PhotoHash are
	 * kept.
	 */
	protected void updateLocalDB (long id, long version, Record record) {
		ContactRecord rs = new ContactRecord(record);
		
		try {
			synchronized (db) {
				String updateStmt = "UPDATE " + getContactsTableName() + " SET Version=?, Chid=?, Record=? WHERE LocalId=?;";												

				db.execSQL(updateStmt,
								new Object[] { version, rs.getCh(),
										record.toByteArray(), id });

			}
		} catch (SQLException ex) {
			_logger.error ("Error updating local db", ex);				
		}
		catch (RecordException re) {
			_logger.error ("Record error", re);
		}
	}
	
	/**
	 * Inserts a row stamped with the current scan number without incrementing it, so the current
	 * scan's sweep keeps it; PhotoHash starts null.
	 */
	protected void saveToLocalDB (long id, long version, Record record) {
		ContactRecord rs = new ContactRecord(record);

		try {
			synchronized (db) {
				String insertStmt = "INSERT INTO " + getContactsTableName() + " (LocalId, Dsid, Version, Chid, ScanNumber, Record) VALUES (?, ?, ?, ?, ?,?);";
				db.execSQL (insertStmt,
						new Object[] { id, rs.getPath(), version, rs.getCh(), getScanNumber(false), record.toByteArray() });

			}
		} catch (SQLException ex) {
			_logger.error ("Error inserting contact into local db", ex);
		}
		catch (RecordException re) {
			_logger.error ("Record error", re);
		}
	}
	
	/**
	 * Handles both saves of a photo upload. The response for the photo file group starts the file
	 * upload; when the upload completes, the contact's photo path is set and the contact is saved
	 * again with this listener, and that second response only logs.
	 */
	class ContactPhotoVolumeListener implements VolumeListener, FileUploadListener {
		private long localId;
		private String filePath;
		private Record fileGroupRecord;
		private String photoHash;
		private ContactsSyncManager contactsSyncManager;
		
		public ContactPhotoVolumeListener (long localId, String filePath, Record fileGroupRecord,
				String photoHash, ContactsSyncManager contactsSyncManager) {
			this.localId = localId;
			this.filePath = filePath;
			this.fileGroupRecord = fileGroupRecord;
			this.photoHash = photoHash;
			this.contactsSyncManager = contactsSyncManager;
		}
		
		public void sendBucketChidResponse(long ch) {}
		public void sendError(long errorCode) {}
		public void sendGetObjectResponse(Record photoFileRecord) {}
		public void sendRemoveObjectResponse() {}
		
		public void sendSaveObjectResponse(Record record) {
			// The record type tells the photo file-group response apart from the contact save
			// response, since both saves use this listener.
			if (record.getType().equals ("ScPhoto.ScImg.ScFileGroup.ScDatastoreObject")) {
				// push the file group to storage
				// when it comes back, update the contact record with the photo
				SessionManager.getInstance().getSession().getStorage().putFile(new FileGroupRecord(fileGroupRecord), filePath, this);
			}
			else {
				_logger.debug("Contact record saved");
			}
		}

		public void fileUploadComplete(FileGroupRecord fileGroupRecord) {
			_logger.debug("Photo uploaded for contact id=" + localId);
			contactsSyncManager.updateLocalDBPhotoHash (localId, photoHash);
			StoredContact sc = contactsSyncManager.getContactRecordByLocalId (localId);
			try {
				FileGroupRecord fgRec = fileGroupRecord;
				// The photo path is the file group's "p" path with the uploaded group's last key
				// appended.
				String path = this.fileGroupRecord.getPathValue("p").toString() + fgRec.getLastKey();
				sc.contact.setPhoto (path);
				String s = sc.contact.getPath().toString();
				_logger.debug("Saving contact after photo upload. " + s);
				// The contact's path is put on ignoreList before saving, so the cursor skips the
				// echo of this save.
				contactsSyncManager.ignoreList.add(s);
				SessionManager.getInstance().getSession().saveObject(sc.contact, this);								
			}
			catch (RecordException e) {
				_logger.error ("Record error", e);
			}
		}
		
		public void fileUploadFailed(long errorCode) {
			try {
				_logger.error ("Error uploading photo dsid=" + fileGroupRecord.getPathValue("p").toString() +
						",path=" + filePath);
			}
			catch (RecordException e) {}
		}
		
		public void fileUploadProgress(long bytesUploaded, long bytesTotal) {}
	}
	
	/**
	 * Downloads a server photo for one raw contact. The object response gives the file record,
	 * whose file is downloaded under the contact's photo file name. fileAvailable then writes the
	 * bytes into the contact's photo row and stores the new hash and version.
	 */
	class ContactPhotoDownloadListener implements VolumeListener, FileDownloadListener {
		private long localId;
		/**
		 * Set from the object response and used to size the read buffer, so it has to arrive
		 * before fileAvailable.
		 */
		private long fileSize=0;
		private ContactsSyncManager contactsSyncManager;
		public ContactPhotoDownloadListener(long localId, ContactsSyncManager contactsSyncManager) {
			this.localId = localId;
			this.contactsSyncManager = contactsSyncManager;
		}
		
		public void sendBucketChidResponse(long ch) {}
		public void sendError(long errorCode) {}
		
		public void sendGetObjectResponse(Record photoFileRecord) {
			BBFileRecord fileRec = new BBFileRecord(photoFileRecord);
			// download the path to a file
			fileSize = fileRec.getFileSize();
			SessionManager.getInstance().getSession().getFile
				(0, fileRec.getPath(), fileRec.getGroupKey(), fileSize, 
						0, null, getPhotoFileName(localId), this);					
		}
		
		public void sendRemoveObjectResponse() {}
		public void sendSaveObjectResponse(Record record) {}

		public void fileAvailable(String filePath) {
			byte[] photo;
			
			try {
				FileInputStream fis = new FileInputStream (filePath);
				photo = new byte[(int)fileSize];
				int bytesRead=0;
				// Reads in chunks of at most 10000 bytes, the last one trimmed to the remainder.
				// Example: 25000 bytes are read as 10000, 10000 and 5000.
				while (bytesRead < fileSize) {
					int bytesToRead = 10000;
					
					// dont read more than remaining file size
					if (bytesToRead > fileSize - bytesRead)
						bytesToRead = (int)fileSize - bytesRead;
					
					bytesRead += fis.read(photo, bytesRead, bytesToRead);
				}
				if (photo == null)
					return;
			}
			catch (FileNotFoundException e) {
				_logger.error ("Cannot open downloaded photo: " + filePath);
				return;
			}
			catch (IOException e) {
				_logger.error ("Error reading photo: " + filePath);
				return;
			}
			
			Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, localId);
			
			// save photo into table
			ContentValues cv = new ContentValues();
			cv.put (Data.DATA15, photo);
			String where=android.provider.ContactsContract.Data.MIMETYPE + "=\'vnd.android.cursor.item/photo\' AND " + Data.RAW_CONTACT_ID + "=" + localId;
			
			// unregister the observer temporarily
			contactsSyncManager.context.getContentResolver().unregisterContentObserver(contactsSyncManager.contactsChangeObserver);
			
			// Updates an existing photo row first; a count of 0 means the contact has no photo row
			// yet, so one is inserted with its raw contact id and mimetype.
			int count = contactsSyncManager.context.getContentResolver().update(android.provider.ContactsContract.Data.CONTENT_URI, cv, where, null);
			
			// re-register the observer
			contactsSyncManager.context.getContentResolver().registerContentObserver(RawContacts.CONTENT_URI, true,
					contactsSyncManager.contactsChangeObserver);
			
			if (count == 0) {
				cv.put (Data.RAW_CONTACT_ID, localId);
				cv.put (android.provider.ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/photo");
				contactsSyncManager.context.getContentResolver()
						.insert(android.provider.ContactsContract.Data.CONTENT_URI, cv);
			}
				
			// calculate md5 for photohash and save it
			String photoHash = SugarSyncAppFactory.getApp().getMD5Util().getHash (photo);
			android.database.Cursor cur = contactsSyncManager.context.getContentResolver().query(rawContactUri, null, null, null, null);
			if (cur.moveToFirst()) {
				long version = cur.getLong(cur.getColumnIndex("version"));				
				contactsSyncManager.updateLocalDBVersionAndPhotoHash (localId, version, photoHash);
			}
		}

		public void fileDownloadFailed(long reason) {
			_logger.error ("Contact photo download failed for id " + localId + " with error: " + reason);
		}
		
		public void fileDownloadProgress(long bytesUploaded, long bytesTotal) {}		
	}

	/**
	 * Finishes a contact save: existingRecord true updates the row for localId with the version
	 * captured at creation, and false inserts a new row.
	 */
	class ContactVolumeListener implements VolumeListener {
		private ContactsSyncManager contactsSyncManager;
		private long localId;
		private long version;
		private boolean existingRecord;
		
		public ContactVolumeListener (ContactsSyncManager contactsSycManager, long localId, 
				long version, boolean _existingRecord) {
			
			this.contactsSyncManager = contactsSycManager;
			this.localId = localId;
			this.version = version;
			existingRecord = _existingRecord;
		}
		
		public void sendBucketChidResponse(long ch) {}
		public void sendError(long errorCode) {}
		public void sendGetObjectResponse(Record record) {}
		
		public void sendSaveObjectResponse(Record record) {
			if (existingRecord)
				contactsSyncManager.updateLocalDB(localId, version, record);
			else		
				contactsSyncManager.saveToLocalDB(localId, version, record);
		}
		
		public void sendRemoveObjectResponse() {}
	}

	/**
	 * Every change to raw contacts, including ones this class did not cause, runs a full
	 * reconcileLocalAddressBook on the main looper.
	 */
	class ContactsChangeObserver extends ContentObserver {
		ContactsSyncManager contactsSyncManager;
		
		public ContactsChangeObserver(ContactsSyncManager contactsSyncManager, Handler handler) {
			super(handler);
			this.contactsSyncManager = contactsSyncManager;
		}

		@Override
		public void onChange(boolean selfChange) {
			_logger.debug("Address book change detected.");
			contactsSyncManager.reconcileLocalAddressBook ();				
		}
	}
	
	/**
	 * Translation tables for one contact data kind, filled by initFieldMaps and read by every
	 * conversion between records and address-book rows. intFieldNames and intFieldValues are set
	 * only for the IM group.
	 */
	class ContactTypeInfo {
		String primaryField;
		String mimeType;
		String[] fields;
		Map dbFieldsMap;
		String[] typeNames;
		Map typeMap;
		Map fieldTypeMap;
		String contactRecordFieldName;
		String typeField;
		
		Map intFieldValues;
		Map intFieldNames;
		
		/**
		 * Unknown names map to typeNames.length; for email an unknown name gives 5.
		 */
		int getType (String type) {
			Integer index = (Integer)typeMap.get(type);
			return index != null? index.intValue() : typeNames.length;
		}
		
		/**
		 * Integers past the end of typeNames read as "UNKNOWN".
		 */
		String getTypeName (int index) {
			return index < typeNames.length? typeNames[index] : "UNKNOWN";
		}
		
		/**
		 * Only the IM protocol column has a table, and callers pass only int columns that are not
		 * the type field, which is that column alone. An unknown name gives 0.
		 */
		public int getIntFieldValue (String dbField, String fieldVal) {
			Map m = (Map)intFieldValues.get (dbField);
			Integer index = (Integer)m.get(fieldVal);
			return index != null? index.intValue() : 0;
		}
		
		/**
		 * Integers past the end of the names array, or a column without names, give "UNKNOWN".
		 */
		public String getIntFieldName (String dbField, int fieldVal) {
			String[] names = (String[])intFieldNames.get(dbField);
			return names != null && names.length > fieldVal? names[fieldVal] : "UNKNOWN";
		}
	}
	
	/**
	 * One local-table row as read by queryForRawRecord; Chid and PhotoHash are not loaded into it.
	 */
	class StoredContact {
		long localId;
		String dsid; 
		long version;
		ContactRecord contact;
		long scanNumber;
	}
}
