/*
 * Fetches the user's recent activities from the server on a background thread. For each entry it
 * loads the datastore record by dsid. For sharing entries that lack a name, it also loads the
 * other user's contact name. An activity reaches the listener only once its record is set and, for
 * sharing types, a name is set too. During one run, fetchers are shared per dsid and per user id,
 * so duplicate entries issue one request. pendingCount counts the run plus each fetcher, and
 * notifyCompleted fires once all of them have finished.
 */
package com.pelvabex.app.android.search;

import app.config.AppSession;
import app.datastore.model.ObjectFactory;
import app.folderlist.FolderLoader;
import app.log.Logger;
import app.config.records.ChangeEvent;
import app.config.records.Contact;
import app.net.session.AbstractMessageFilter;
import app.net.session.NoOpResultListener;
import app.net.session.QueryCursor;
import app.tables.Record;

import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.http.HttpUtil;

import cz.msebera.android.httpclient.NameValuePair;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentActivitiesHandler extends FolderLoader implements Runnable {

    public static interface ActivityListener {
        public void onActivityReady(ChangeEvent item);
    }

    /**
     * One parsed activity entry. Its record and recipient name can arrive from different fetcher
     * callbacks, in either order.
     */
    public class RecentActivity {
        /**
         * parseJson overwrites this for both sharing types.
         */
        private long referrerId = 4294967295L;
        private String recipientName;
        private String recipientEmail;
        private Record record;
        private long eventDate;
        private int type;

        /**
         * True when a contact lookup is still needed before the activity can be published.
         */
        private boolean isPendingRecipient() {
            return (type == SHARED_BY_ME
                || type == SHARED_WITH_ME)
                    && recipientName == null;
        }

        /**
         * Synchronized because fetchers on different threads call it. Clearing record after
         * publishing stops a later name update from publishing the item again. An empty name from
         * a failed lookup falls back to the email when one is known.
         */
        private synchronized void notifyIfReady() {
            if (record != null) {
                if (type == SHARED_BY_ME || type == SHARED_WITH_ME) {
                    if (recipientName == null) {
                        return;
                    }
                    if (recipientName.length() == 0 && recipientEmail != null) {
                        recipientName = recipientEmail; // Backup
                    }
                }
                // Correct recipient is set or not needed
                ChangeEvent item = ChangeEvent.createRecord(record);
                attachTo(item);
                record = null;
                listener.onActivityReady(item);
            }
        }

        private void setRecipientName(String name) {
            recipientName = name;
            notifyIfReady();
        }

        private void setRecord(Record r) {
            record = r;
            notifyIfReady();
        }

        /**
         * Maps eventType to type 0 to 3 and returns the dsid used to fetch the record. Unknown
         * types throw, and run then skips that entry. For SHARED_BY_ME, a recipient of -1 or the
         * field's initial value takes the email as its name, so isPendingRecipient is false and no
         * contact lookup starts.
         */
        private String parseJson(JSONObject elem) throws JSONException {
            eventDate = elem.getLong("eventDate");
            String key = elem.getString("eventType");
            type = -1;

            if ("FILE_CREATED".equals(key)) {
                type = 0;
            } else if ("FILE_UPDATED".equals(key)) {
                type = 1;
            } else if ("SHARED_WITH_ME".equals(key)) {
                type = SHARED_WITH_ME;
                referrerId = elem.getLong("referrer");
            } else if ("SHARED_BY_ME".equals(key)) {
                type = SHARED_BY_ME;
                referrerId = elem.getLong("recipient");
                recipientEmail = elem.getString("recipientEmail");
                if (referrerId == -1 || referrerId == 4294967295L) {
                    recipientName = recipientEmail; // Backup for in case
                }
            }
            if (type != -1) {
                return elem.getString("dsid");
            }
            throw new JSONException("Unknown element type:" + key);
        }

        /**
         * Does not replace an activity that is already attached to the item.
         */
        public void attachTo(ChangeEvent elem) {
            if (RecentActivitiesHandler.getActivityOf(elem) == null) {
                elem.setUserData(this);
            }
        }

        private RecentActivity() {
        }

        private RecentActivity(long eventDate) {
            this();
            this.eventDate = eventDate;
        }

        public long getEventDate() {
            return eventDate;
        }

        public int getType() {
            return type;
        }

        public long getReferrerId() {
            return referrerId;
        }

        public String getRecipientNameValue() {
            return recipientName;
        }
    }

    /**
     * Resolves one user id to a display name, first from the offline database and otherwise
     * through a server query. Names fetched from the server are saved back to the offline
     * database.
     */
    private class FileFetcher extends AbstractMessageFilter {
        private String fileName;
        private QueryCursor request;
        private ArrayList<RecentActivity> pendingActivities;

        /**
         * addPending must come before loadFile, because a cached contact finishes synchronously
         * inside loadFile and decrements the count. The list must also exist before that happens.
         */
        private FileFetcher(long refId, RecentActivity act) {
            addPending();
            pendingActivities = new ArrayList<RecentActivity>();
            pendingActivities.add(act);
            RecentActivitiesHandler.this.account = null;
            loadFile(refId);
        }

        private void loadFile(long referrerId) {
            String key = "" + referrerId;
            Contact contact = OfflineDatabase.getInstance().getContact(key);
            if (contact != null) {
                fileName = contact.toString();
                finishPending();
            } else {
                request = ObjectFactory.fetchContactInfo(AppSession.getInstance().getService(), key, this);
            }
        }

        /**
         * While the lookup is running, the activity is queued. After it finishes, the known name
         * is handed over at once.
         */
        private synchronized void attachActivity(RecentActivity act) {
            if (pendingActivities != null) {
                pendingActivities.add(act);
            } else if (fileName != null) {
                act.setRecipientName(fileName);
            }
        }

        private synchronized void finishPending() {
            if (pendingActivities != null) {
                for (RecentActivity act : pendingActivities) {
                    act.setRecipientName(fileName);
                }
            }
            pendingActivities = null;
            onTaskFinished();
        }

        /**
         * Each entry of type 1 sets the name, so the last one wins. Once updates are complete and
         * drained, a missing name becomes empty so that waiting activities can still publish.
         */
        @Override
        public void onUpdatesAvailable() {
            while (request.hasNext()) {
                QueryCursor.ChangeEntry entry = request.nextRecord();
                if (entry.type == 1) {
                    Contact entry2 = new Contact(entry.record);
                    fileName = entry2.toString();
                    // Save info for future use in local Db
                    OfflineDatabase.getInstance().saveContact(entry2.getContact().getUserId().toString(), entry2);
                }
            }
            if (request.isUpdatesComplete() && !request.hasNext()) {
                if (fileName == null) {
                    fileName = "";
                }
                finishPending();
            }
        }

        /**
         * An empty name still lets the waiting activities publish, using the email fallback where
         * one exists.
         */
        @Override
        public void onQueryError() {
            fileName = "";
            finishPending();
        }
    }

    /**
     * Loads one datastore record by dsid and passes it to every activity that shares that dsid.
     */
    private class RecordFetcher extends NoOpResultListener {
        private ArrayList<RecentActivity> pendingActivities;
        private Record recordValue;

        private RecordFetcher(String dsid, RecentActivity activity) {
            addPending();
            pendingActivities = new ArrayList<RecentActivity>();
            pendingActivities.add(activity);
            recordValue = null;
            AppSession.getInstance().getService().loadQuery(dsid, this);
        }

        /**
         * After a load, the record is applied directly. After a failure, neither field is set, so
         * the activity is never published.
         */
        private synchronized void queueActivity(RecentActivity activity) {
            if (pendingActivities != null) {
                pendingActivities.add(activity);
            } else if (recordValue != null) {
                activity.setRecord(recordValue);
            }
        }

        @Override
        public synchronized void onObjectLoaded(Record r) {
            recordValue = r;
            Iterator<RecentActivity> iter = pendingActivities.iterator();
            while (iter.hasNext()) {
                RecentActivity pendingActivity = iter.next();
                pendingActivity.setRecord(recordValue);
            }
            pendingActivities = null;
            onTaskFinished();
        }

        /**
         * Counts as finished even on failure, so that completion is not held back.
         */
        @Override
        public synchronized void onFailure(long statusCode) {
            Logger.getInstance().error("RecentActivitiesHandler.RecordGetter fail to get record, error = " + statusCode);
            pendingActivities = null;
            onTaskFinished();
        }
    }

    public static final int SHARED_BY_ME = 2;
    public static final int SHARED_WITH_ME = 3;
    private ActivityListener listener;
    /**
     * Changed only through the synchronized addPending and onTaskFinished, except for the reset at
     * the start of run.
     */
    private int pendingCount;
    /**
     * Both maps are cleared when run ends, so each run builds its fetchers anew. Fetchers still
     * running keep working through their own references.
     */
    private Hashtable<String, RecordFetcher> recordGetters;
    private Hashtable<Long, FileFetcher> activityGroups;

    public RecentActivitiesHandler(ActivityListener listener) {
        super(null);
        this.listener = listener;
        recordGetters = new Hashtable<String, RecordFetcher>();
        activityGroups = new Hashtable<Long, FileFetcher>();
    }

    public static RecentActivity getActivityOf(ChangeEvent item) {
        Object obj = item.getUserData();
        if (obj instanceof RecentActivity) {
            return (RecentActivity) obj;
        }
        return null;
    }

    private synchronized void addPending() {
        pendingCount += 1;
    }

    /**
     * For example, a run that creates two fetchers raises the count from 1 to 3. The end of run
     * brings it to 2, and the two fetchers bring it to 1 and then 0, which fires notifyCompleted.
     * The run's own unit keeps completion from firing early even when fetchers finish
     * synchronously.
     */
    private synchronized void onTaskFinished() {
        pendingCount -= 1;
        if (pendingCount <= 0) {
            notifyCompleted();
        }
    }

    public RecentActivity createActivity(long timeValue) {
        return new RecentActivity(timeValue);
    }

    /**
     * Starts run on a new thread, so the blocking HTTP request stays off the caller's thread.
     */
    public void onSessionResumed() {
        new Thread(this).start();
    }

    /**
     * Reports failure through notifyFailed when login parameters can't be filled, when there is no
     * response, or when the response is not a JSON array. A JSON error in a single entry skips
     * only that entry.
     */
    public void run() {
        pendingCount = 1;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (!HttpUtil.fillAutoLoginParams(params)) {
            notifyFailed();
            return;
        }

        String responseText = HttpUtil.postEndpointForm(1, params);
        if (responseText == null) {
            Logger.getInstance().error("RecentActivitiesHandler could not obtain recent activities info from the server");
            notifyFailed();
            return;
        }

        JSONArray array;

        try {
            array = new JSONArray(responseText);
        } catch (JSONException e) {
            Logger.getInstance().error("RecentActivitiesHandler exception:", e);
            notifyFailed();
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject info = array.getJSONObject(i);
                RecentActivity activity = new RecentActivity();
                String key = activity.parseJson(info);
                // A second entry with the same dsid joins the existing fetcher instead of issuing
                // another request.
                RecordFetcher fetcher = recordGetters.get(key);
                if (fetcher == null) {
                    fetcher = new RecordFetcher(key, activity);
                    recordGetters.put(key, fetcher);
                } else {
                    fetcher.queueActivity(activity);
                }
                // Only sharing entries that still lack a name need the contact lookup.
                if (activity.isPendingRecipient()) {
                    long referrerId = activity.getReferrerId();
                    FileFetcher referrerFetcher = activityGroups.get(referrerId);
                    if (referrerFetcher == null) {
                        referrerFetcher = new FileFetcher(referrerId, activity);
                        activityGroups.put(referrerId, referrerFetcher);
                    } else {
                        referrerFetcher.attachActivity(activity);
                    }
                }
            } catch (JSONException e) {
                Logger.getInstance().error("RecentActivitiesHandler exception", e);
            }
        }
        recordGetters.clear();
        activityGroups.clear();
        onTaskFinished();
    }
}
