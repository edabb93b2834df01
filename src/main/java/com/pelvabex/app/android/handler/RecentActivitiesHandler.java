/*
 * Fetches the user's recent activity feed from the server on a background thread and turns each
 * JSON event into a record carrying a BBInfoExtension, reported through ResultHandler. run parses
 * each event, then groups events by path under one RecordGetter and, for sharing events without a
 * name, by user id under one ContactGetter, so each object and contact is requested once. An
 * extension reports its record once it has the record and, for sharing events, a contact name.
 * pendingRequestCount starts at 1 for the parse itself, each getter adds one and each finished
 * getter or the end of parsing takes one away; the query completes at zero.
 */
package com.pelvabex.app.android.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.util.http.HTTPUtil;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.log.Logger;
import com.pelvabex.net.AbstractCursorResultsListener;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.Record;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentActivitiesHandler extends SugarSyncListViewHandler implements Runnable{
    public class BBInfoExtension {
        private static final String PATH_NAME = "dsid";
        private static final String EVENT_DATE_NAME = "eventDate";
        private static final String EVENT_TYPE_NAME = "eventType";
        private static final String FILE_CREATED_TYPE = "FILE_CREATED";
        private static final String FILE_UPDATED_TYPE = "FILE_UPDATED";
        private static final String ELEMENT_ACCEPTED_TYPE = "SHARED_WITH_ME";
        private static final String ELEMENT_SHARED_TYPE = "SHARED_BY_ME";
        private static final String REFERRER_NAME = "referrer";
        private static final String RECIPIENT_NAME = "recipient";
        private static final String RECIPIENT_EMAIL_NAME = "recipientEmail";
               
        public static final int FILE_CREATED = 0;
        public static final int FILE_UPDATED = 1;
        public static final int ELEMENT_SHARED = 2;
        public static final int ELEMENT_ACCEPTED = 3;
        
        /**
         * 0xFFFFFFFF marks no known participant; parse treats -1 the same way.
         */
        private long participateUserId = 0xFFFFFFFFl;
        private String participateUserName = null;
        private String participateEmail = null;
        private int type;
        private long eventDate;
        private Record rec = null;
        
        private BBInfoExtension() {
            /* to manage from parser*/
        }

        /**
         * A stub holding only a time; type keeps the int default 0, which equals FILE_CREATED.
         */
        private BBInfoExtension(long timeInMillis) {
            this();
            eventDate = timeInMillis;
        }
        
        public long getEventDate() {
            return eventDate;
        }
        
        public int getEventType() {
            return type;
        }
        
        public long getParticipateUserId() {
            return participateUserId;
        }
        public String getPatricipateUserName() {
            return participateUserName;
        }
        
        public void extend(BBRecord rec) {
            // An existing BBInfoExtension on the record is kept; this one is attached only when
            // none is present.
            if (extract(rec) == null) {
                rec.setExtension(this);
            }
        }
        
        private String parse(JSONObject obj) throws JSONException {
            eventDate = obj.getLong(EVENT_DATE_NAME);
            String stringType = obj.getString(EVENT_TYPE_NAME);
            // An unknown event type leaves type at -1 and throws, so run logs that event and skips
            // it.
            type = -1;
            if (FILE_CREATED_TYPE.equals(stringType)) {
                type = FILE_CREATED;
            } else if (FILE_UPDATED_TYPE.equals(stringType)) {
                type = FILE_UPDATED;
            } else if (ELEMENT_ACCEPTED_TYPE.equals(stringType)) {
                type = ELEMENT_ACCEPTED;
                // SHARED_WITH_ME takes the referrer id, while SHARED_BY_ME below takes the
                // recipient id and email.
                participateUserId = obj.getLong(REFERRER_NAME);
            } else if (ELEMENT_SHARED_TYPE.equals(stringType)) {
                type = ELEMENT_SHARED;
                participateUserId = obj.getLong(RECIPIENT_NAME);
                participateEmail = obj.getString(RECIPIENT_EMAIL_NAME);
                // A recipient without a user id uses the email as the name, so needContactInfo is
                // false and no contact lookup starts.
                if (participateUserId == -1L || participateUserId == 0xFFFFFFFFl)
                    participateUserName = participateEmail;
            }
            if (type == -1) {
                throw new JSONException("Unknown element type:" + stringType);
            }
            
            // The dsid value is the path used to fetch the record.
            return obj.getString(PATH_NAME);
        }

        private boolean needContactInfo() {
            // Only sharing events still lacking a name need a contact lookup.
            return (type == ELEMENT_ACCEPTED || type == ELEMENT_SHARED) && participateUserName == null;
        }

        private void provideRecord(Record rec) {
            this.rec = rec;
            checkForComplete();
        }
        
        private void provideContactName(String contactName) {
            this.participateUserName = contactName;
            checkForComplete();
        }

        /**
         * Record and name can arrive from different getter callbacks; whichever arrives last
         * triggers the report.
         */
        private synchronized void checkForComplete() {
            if (rec != null) {
                if (type == ELEMENT_ACCEPTED || type == ELEMENT_SHARED) {
                    // Waits for the name; an empty name, which a failed or empty contact lookup
                    // gives, falls back to the email when one is known.
                    if (participateUserName == null) 
                        return;
                    else if (participateUserName.length() == 0 && participateEmail != null) {
                        participateUserName = participateEmail;
                    }
                }
                BBRecord r = BBRecord.getWrapperForRecord(rec);
                extend(r);
                // Clearing rec means a later name arrival does not report the record again.
                rec = null;
                resultHandler.onNewActivityResult(r);
            }
        }
    }
    
    private ResultHandler resultHandler;
    /**
     * Getters keyed by path and by contact id, used while run parses so events sharing a key join
     * the same request.
     */
    private Hashtable<String, RecordGetter> recordGetters;
    private Hashtable<Long, ContactGetter> contactGetters;
    private int pendingRequestCount;
    
    public RecentActivitiesHandler(ResultHandler handler) {
        super(null);
        resultHandler = handler;
        recordGetters = new Hashtable<String, RecordGetter>();
        contactGetters = new Hashtable<Long, ContactGetter>();
    }

    public void startQueryOnValidSession() {
        Thread t = new Thread(this);
        t.start();
    }

    public BBInfoExtension newTimeStub(long timeInMillis) {
        return new BBInfoExtension(timeInMillis);
    }

    @Override
    public void run() {
        // Starts at 1 so getters finishing during the loop, including a contact found in the local
        // store, cannot bring the count to zero before every event is parsed.
        pendingRequestCount = 1;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Without auto-login parameters no request is sent and the query fails at once.
        if (!HTTPUtil.fillAutoLoginParameter(params)) {
            fireQueryError();
        } else {
            String s = HTTPUtil.getStringFromPOST(1, params);
            if (s == null) {
                Logger.getInstance().error("RecentActivitiesHandler could not obtain recent activities info" +
                    " from the server");
                fireQueryError();
            } else {
                JSONArray ar;
                try {
                    // A malformed response fails the whole query; an error in one event only skips
                    // that event.
                    ar = new JSONArray(s);
                } catch (JSONException e) {
                    Logger.getInstance().error("RecentActivitiesHandler exception:", e);
                    fireQueryError();
                    return;
                }
                for (int i = 0; i < ar.length(); ++i) {
                    try {
                        JSONObject obj = ar.getJSONObject(i);
                        BBInfoExtension ext = new BBInfoExtension();
                        String path = ext.parse(obj);
                        RecordGetter getter = recordGetters.get(path);
                        // The first event for a path creates the getter, which sends the request
                        // and counts it as pending; later events with that path join it.
                        if (getter == null) {
                            getter = new RecordGetter(path, ext);
                            recordGetters.put(path, getter);
                        } else {
                            getter.addExt(ext);
                        }
                        if (ext.needContactInfo()) {
                            long contactId = ext.getParticipateUserId();
                            ContactGetter cGetter = contactGetters.get(contactId);
                            if (cGetter == null) {
                                cGetter = new ContactGetter(contactId, ext);
                                contactGetters.put(contactId, cGetter);
                            } else {
                                cGetter.addExt(ext);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.getInstance().error("RecentActivitiesHandler exception", e);
                    }
                }
                // Empties the lookup tables once parsing is done; later callbacks reach the getters
                // directly.
                recordGetters.clear();
                contactGetters.clear();
                // Gives up the count held for parsing; completion fires here if every getter
                // already finished.
                checkForFinish();
            }
        }
    }

    private synchronized void newPendingRequest() {
        pendingRequestCount++;
    }
    
    private synchronized void checkForFinish() {
        pendingRequestCount--;
        if (pendingRequestCount <= 0) {
            fireQueryCompleted();
        }
    }
    
    /**
     * Returns the record's extension only when it is a BBInfoExtension, otherwise null.
     */
    public static BBInfoExtension extract(BBRecord rec) {
        Object ext = rec.getExtension();
        if (ext != null && ext instanceof BBInfoExtension)
            ext = (BBInfoExtension)ext;
        else 
            ext = null;
        return (BBInfoExtension)ext;
    }
    
    /**
     * Resolves one user id to a display name, from the local contact store when present, otherwise
     * through a server contact request, and hands it to every waiting extension.
     */
    private class ContactGetter extends AbstractCursorResultsListener {
        private ArrayList<BBInfoExtension> elements;
        private String contactName;
        private Cursor contactCursor;
        
        public ContactGetter(long contactId, BBInfoExtension ext) {
            // Counted before the request starts because startRequest may finish at once from the
            // local store and call checkForFinish.
            newPendingRequest();
            elements = new ArrayList<BBInfoExtension>();
            elements.add(ext);
            RecentActivitiesHandler.this.rec = null;
            startRequest(contactId);
        }
        
        /**
         * Before the result the extension is queued; after it, the extension gets the name
         * directly.
         */
        public synchronized void addExt(BBInfoExtension ext) {
            if (elements != null) {
                elements.add(ext);
            } else if (contactName != null) {
                ext.provideContactName(contactName);                
            }
        }
        
        private void startRequest(long contactId) {
            String userId = "" + contactId;
            BBRecord contact = DBManager.getInstance().getContactRecord(userId);
            if (contact != null) {
                contactName = contact.toString();
                provideResult();
            } else {
                contactCursor = Metadata.requestContact(SessionManager.getInstance().getSession(), userId, this);
            }
        }
        
        @Override
        public void error() {
            // A failed lookup gives an empty name so waiting extensions still complete, using the
            // email when one exists.
            this.contactName = "";
            provideResult();
        }

        @Override
        public void updatesAvailable() {
            // Drains every available entry; only type 1 entries are read as contacts, each stored
            // in DBManager, and the last one sets the name.
            while(contactCursor.hasMoreRecords()) {
                Cursor.CursorEntry entry = contactCursor.getNextRecord();
                if (entry.type == 1) {
                    BBContactRecord contact = new BBContactRecord(entry.record);
                    contactName = contact.toString();
                    DBManager.getInstance().setContactRecord(contact.getUserId(), contact);
                }
            }
            // Finishes only when the cursor reports its updates complete and nothing is left
            // unread; an empty result yields an empty name.
            if (contactCursor.updatesComplete() && !contactCursor.hasMoreRecords()) {
                if (contactName == null)
                    contactName = "";
                provideResult();
            }
        }
        
        private synchronized void provideResult() {
            for(BBInfoExtension ext : elements) {
                ext.provideContactName(contactName);
            }
            // Nulling elements marks the getter done, so addExt delivers directly from then on.
            elements = null;
            checkForFinish();
        }
    }
    
    /**
     * Fetches one datastore object by path and hands it to every extension waiting on it.
     */
    private class RecordGetter extends BasicVolumeListener {
        private ArrayList<BBInfoExtension> elements;
        private Record rec;

        public RecordGetter(String path, BBInfoExtension ext) {
            newPendingRequest();
            elements = new ArrayList<BBInfoExtension>();
            elements.add(ext);
            rec = null;
            SessionManager.getInstance().getSession().requestObject(path, this);
        }
        
        public synchronized void addExt(BBInfoExtension ext) {
            if (elements != null) {
                elements.add(ext);
            } else if (rec != null) {
                // After a success a late extension gets the record at once; after an error rec
                // stays null and the extension is dropped.
                ext.provideRecord(rec);                
            }
        }
        
        public synchronized void sendError(long errorCode) {
            Logger.getInstance().error("RecentActivitiesHandler.RecordGetter fail to get record, error = " + errorCode);
            // Waiting extensions never get a record, so those events are not reported, but the
            // request still counts as finished.
            elements = null;
            checkForFinish();
        }

        public synchronized void sendGetObjectResponse(Record rec) {
            // Keeps the record so addExt can serve extensions that arrive after this response.
            this.rec = rec;
            for(BBInfoExtension ext : elements) {
                ext.provideRecord(rec);
            }
            elements = null;
            checkForFinish();
        }
    }
    public static interface ResultHandler {
        public void onNewActivityResult(BBRecord rec);
    }
}
