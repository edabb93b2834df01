/*
 * Finds or creates the datastore record for the device this code runs on, then ties datastore
 * objects to it by editing their vector memberships. prepare first requests the object at the
 * stored path; if there is no stored path, it queries by device id. Query rounds that fail or find
 * nothing go through tryAgain, which stops after three attempts and, if no round saw an error,
 * creates a new mobile device record. Whichever way the record arrives, onDeviceFound sets the
 * shared deviceRecord, stores its path and tells the DeviceListener. Every mapping method needs
 * deviceRecord set first, because the membership names are built from its path.
 */
package com.pelvabex.app.sync;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.MobileDeviceRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.VectorMembershipMapRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.net.Session;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.record.Path;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public abstract class LocalMobileDevice extends MobileDevice {

    /**
     * Caps the query rounds: tryAgain raises curAttempt to 1 and 2 and reruns prepare each time,
     * and at 3 it stops, so prepare runs three times in all.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Counts query rounds that ended in an error or found no device; only reset sets it back to
     * zero.
     */
    private int curAttempt = 0;
    /**
     * Sticky once any round reports an error; at the last attempt it decides between reporting
     * onError and creating a new device.
     */
    private boolean errorObserved = false;
    private DeviceListener deviceListener;
    
    /**
     * Locks the same monitor that onDeviceFound uses to write deviceRecord; afterwards the
     * membership-name helpers throw IllegalStateException until a device is found again.
     */
    public synchronized void reset() {
        curAttempt = 0;
        errorObserved = false;
        deviceRecord = null;
    }
    
    public final boolean isLocal() {
        return true;
    }

    /**
     * Receives the device path after a successful lookup, and an empty string when a request by
     * the stored path fails, so the next prepare falls back to the query.
     */
    protected abstract void storeObtainedPath(String path);

    /**
     * A null or empty result makes prepare query by device id instead of requesting an object.
     */
    protected abstract String getStoredPath();
    
    /**
     * Keeps the listener for the asynchronous callbacks below; the outcome reaches it later
     * through onDeviceAvailable or onError.
     */
    final void prepare(DeviceListener listener) {
        deviceListener = listener;
        String path = getStoredPath();
        Session session = SessionManager.getInstance().getSession();
        if (path == null || path.length() == 0) {
            try {
                QueryParser parser = new QueryParser();
                String[] querySpecs = new String[1];
                // Matches records whose dev_id equals this device's id and limits the result to at
                // most one record.
                String devFilterClause = "[dev_id == '" + getDeviceId() + "']&max-results=1";

                String querySpec = "ScMobileDevice.ScCollection.ScDatastoreObject" + devFilterClause;
                querySpecs[0] = querySpec;

                Record queryRec = parser.createQuery(querySpecs,
                        querySpecs.length,
                        new UnsignedLong(1),
                        session.getWorkingDirectory());
        
                // The listener is attached only after the query starts, and results arrive at
                // MobileDeviceQueryListener.
                Cursor cursor = session.executeQuery("",queryRec);    
        
                cursor.setResultsListener(new MobileDeviceQueryListener(cursor));
            }
            catch (RecordException e) {
                // A query that cannot be compiled is reported at once and does not count as an
                // attempt or lead to a retry.
                Logger.getInstance().error("Failed to compile query",e);
                listener.onError();
            }
        }
        else {
            // With a stored path, a direct request replaces the query; a failed request clears the
            // path and calls prepare again without using an attempt.
            session.requestObject(path, new MobileDeviceVolumeListener());
        }
    }

    /**
     * Example: round 1 errors and rounds 2 and 3 find nothing, so curAttempt reaches 3 with
     * errorObserved true and the listener gets onError instead of a new device being created.
     */
    private void tryAgain(boolean error) {
        curAttempt++;
        if (error){
            errorObserved = true;
        }
        if (curAttempt < MAX_ATTEMPTS) {
            prepare(deviceListener);
        }
        else {
            if (errorObserved){
                deviceListener.onError();
            }
            else 
                onDeviceNotFound();            
        }
    }

    /**
     * An object counts as mapped when its membership named by getMappedObjectRfmName exists and is
     * not marked removed. If it is unmapped, a new membership is added, any pending map-request
     * and pending-notification memberships are marked removed, and the whole datastore object is
     * saved in one call. If it is already mapped, nothing is saved and the listener gets the input
     * record straight away.
     */
    public void mapObject(final Record rec,final MappingListener addListener) {
        final BBRecord bbFileRecord = BBRecord.getWrapperForRecord(rec);
        try {
            VectorMembershipMapRecord vmMap = bbFileRecord.getDatastoreObject().getVectorMembershipWrapper();
            RefVectorMembershipRecord refRecMemberWrapper = vmMap.findMemberhsip(getMappedObjectRfmName());
            
            // A membership whose removed flag is null counts as mapped, because
            // Boolean.TRUE.equals(null) is false.
            if (refRecMemberWrapper == null || Boolean.TRUE.equals(refRecMemberWrapper.isRemoved())) {
                refRecMemberWrapper = new RefVectorMembershipRecord();
                // The name "mappedobject" and the device path are what the query in
                // MobileDevice.enumerateObjects filters on, so mapped objects show up there.
                refRecMemberWrapper.setVMName("mappedobject");
                refRecMemberWrapper.setVMPath(new Path(deviceRecord.getPath()));
                refRecMemberWrapper.setRemoved(Boolean.FALSE);
                refRecMemberWrapper.setSingleEntry(false);
                refRecMemberWrapper.setRank(new UnsignedLong(0L));
                vmMap.addMembership(getMappedObjectRfmName(),refRecMemberWrapper);
                
                // Once the object is mapped, the request and the notification are settled; only
                // memberships that already exist are marked removed.
                refRecMemberWrapper = vmMap.findMemberhsip(getMappedObjectRequestRfmName());
                
                if (refRecMemberWrapper != null) {
                    refRecMemberWrapper.setRemoved(Boolean.TRUE);
                }
                
                refRecMemberWrapper = vmMap.findMemberhsip(getPendingNotificationRfmName());
                
                if (refRecMemberWrapper != null) {
                    refRecMemberWrapper.setRemoved(Boolean.TRUE);
                }
                
                SessionManager.getInstance().getSession().saveObject(bbFileRecord.getDatastoreObject(), new BasicVolumeListener() {
                        @Override
                        public void sendSaveObjectResponse(Record r) {
                            Logger.getInstance().debug("Successfully mapped " + bbFileRecord + " to device " + deviceRecord.getPath());
                            if (addListener != null)
                                addListener.onObjectMapped(LocalMobileDevice.this, r);
                        }
                        
                        @Override
                        public void sendError(long errorCode) {
                            // deviceRecord may have been cleared by reset before the save answers,
                            // so the error log needs this check.
                            if (deviceRecord != null) {
                                Logger.getInstance().error("Failed to map " + bbFileRecord + " to device " + 
                                        deviceRecord.getPath() + " errorCode = " + errorCode);
                            }
                            if (addListener != null)
                                addListener.onError(LocalMobileDevice.this, rec, errorCode);
                        }
                    });


            } else {
                Logger.getInstance().debug("Already mapped object " + bbFileRecord);
            if (addListener != null) {
                    addListener.onObjectMapped(this, rec);
                }
            }
        } catch (RecordException e) {
            Logger.getInstance().error("Record exception when moving folder " + bbFileRecord + " to device " + this.deviceRecord.getPath());
            if (addListener != null)
                addListener.onError(this, rec, 0L);
        }
    }

    /**
     * Unmapping marks the membership removed rather than deleting it, and leaves the request and
     * notification memberships as they are. If the object is already unmapped, the listener hears
     * onObjectUnmapped at once and nothing is saved.
     */
    public void unmapObject(final Record rec, final MappingListener removeListener) {
        final BBRecord bbFileRecord = BBRecord.getWrapperForRecord(rec);
        try {
            VectorMembershipMapRecord vmMap = bbFileRecord.getDatastoreObject().getVectorMembershipWrapper();
            RefVectorMembershipRecord refRecMemberWrapper = vmMap.findMemberhsip(getMappedObjectRfmName());
            
            if (refRecMemberWrapper == null || Boolean.TRUE.equals(refRecMemberWrapper.isRemoved())) {
                if (removeListener != null){
                    removeListener.onObjectUnmapped(this, bbFileRecord.getRec());
                }
            } else {
                refRecMemberWrapper.setRemoved(Boolean.TRUE);
                SessionManager.getInstance().getSession().saveObject(bbFileRecord.getDatastoreObject(), new BasicVolumeListener() {
                    @Override
                    public void sendSaveObjectResponse(Record r) {
                        Logger.getInstance().error("Successfully unmapped object:" + bbFileRecord);
                        if (removeListener != null)
                            removeListener.onObjectUnmapped(LocalMobileDevice.this, r);
                    }
                    
                    @Override
                    public void sendError(long errorCode) {
                        Logger.getInstance().error("Failed to unmap object:" + bbFileRecord);
                        if (removeListener != null)
                            removeListener.onError(LocalMobileDevice.this, rec, errorCode);
                    }
                });


            }
        } catch (RecordException e) {
            Logger.getInstance().error("Failed to unmap object");
            if (removeListener != null)
                removeListener.onError(this, rec, 0L);
        }
    }

    /**
     * Returns true only when the request membership exists and its removed flag is explicitly
     * FALSE; a null flag, a missing membership or a RecordException all give false. A missing
     * deviceRecord still throws IllegalStateException, because that exception is not caught here.
     */
    public boolean isMapRequestActive(Record rec) {
        try {
            DatastoreObjectRecord dR = new DatastoreObjectRecord(rec);
            VectorMembershipMapRecord vmMap = dR.getVectorMembershipWrapper();
            RefVectorMembershipRecord refRecMemberWrapper = vmMap.findMemberhsip(getMappedObjectRequestRfmName());
            Boolean b = refRecMemberWrapper == null ? null : refRecMemberWrapper.isRemoved();
            if (b != null && Boolean.FALSE.equals(b)) {
                return true;
            }
        }
        catch (RecordException e) {
            Logger.getInstance().error("Record exception while determine map request for " + rec + " to device " + this.deviceRecord.getPath(), e);
        }
        return false;
    }

    
    /**
     * Marks the map-request and pending-notification memberships removed and saves only if at
     * least one of them changed. A null membership map leaves nothing to change.
     */
    public void removeMapRequest(final Record rec, final RemoveMapRequestListener listener) {
        BBRecord bbFileRecord = BBRecord.getWrapperForRecord(rec);
        boolean updated = false;
        try {
            VectorMembershipMapRecord vmMap = bbFileRecord.getDatastoreObject().getVectorMembershipWrapper();
            if (vmMap != null) {
                RefVectorMembershipRecord refV = vmMap.findMemberhsip(getMappedObjectRequestRfmName());

                // A membership with a null removed flag counts as not removed.
                if (refV != null && !Boolean.TRUE.equals(refV.isRemoved())) {
                    refV.setRemoved(Boolean.TRUE);
                    updated = true;
                }

                refV = vmMap.findMemberhsip(getPendingNotificationRfmName());

                if (refV != null && !Boolean.TRUE.equals(refV.isRemoved())) {
                    refV.setRemoved(Boolean.TRUE);
                    updated = true;
                }
            }
            if (updated) {
                SessionManager.getInstance().getSession().saveObject(bbFileRecord.getDatastoreObject(), new BasicVolumeListener() {
                    @Override
                    public void sendSaveObjectResponse(Record r) {
                        Logger.getInstance().debug("Successfully remove map request for  " + bbFileRecord);
                        if (listener != null)
                            listener.onMapRequestRemoved();
                    }
                    
                    @Override
                    public void sendError(long errorCode) {
                        Logger.getInstance().error("Failed to remove map requst for " + bbFileRecord);
                        if (listener != null)
                            listener.onError(errorCode);
                    }
                });
            }
            // With nothing to save, the listener hears success at once.
            else if (listener != null)
                listener.onMapRequestRemoved();

        } catch (RecordException e) {
            Logger.getInstance().error("Record exception when remove map request from " + bbFileRecord);
            if (listener != null) {
                listener.onError(0L);
            }
        }
    }

    /**
     * Only the assignment is locked; storing the path and notifying the listener run outside the
     * lock. It is reached from the query listener, from the stored-path listener and from the save
     * that creates a new device.
     */
    protected void onDeviceFound(Record record) {
        synchronized (this) {
            deviceRecord = BBRecord.getWrapperForRecord(record);
        }    
        storeObtainedPath(deviceRecord.getPath());
        deviceListener.onDeviceAvailable(this);
    }
    
    /**
     * Builds a new record from the device id, OS, type, name and the session's user id, local
     * volume id and file counter. A successful save goes through onDeviceFound, so a newly created
     * device follows the same path as one that was found.
     */
    private void onDeviceNotFound() {
        Logger.getInstance().debug("Mobile device not found, creating...");
        MobileDeviceRecord mdRec = new MobileDeviceRecord();
        try {
            mdRec.setDeviceId(getDeviceId());
            mdRec.setDeviceOs(getDeviceOs());
            mdRec.setDeviceType(new UnsignedLong(getDeviceType()));
            final String displayName = getDeviceName();
            Session s = SessionManager.getInstance().getSession();
            mdRec.buildObject(displayName, s.getUserId(), s.getLocalVolumeId(), s.getFileCounter());
            mdRec.setReshare(Boolean.FALSE);
            VolumeListener listener = new BasicVolumeListener() {
                
                @Override
                public void sendSaveObjectResponse(Record record) {
                    Logger.getInstance().debug("Successfully created mobile device " + displayName);
                    onDeviceFound(record);
                }
                
                @Override
                public void sendError(long errorCode) {
                    Logger.getInstance().error("Failed to create mobile device " + displayName + ",error:" + errorCode);
                    deviceListener.onError();
                }
            };
            SessionManager.getInstance().getSession().saveObject(mdRec, listener);
        }
        catch (RecordException e) {
            Logger.getInstance().error("Failed to create mobile device", e);
            deviceListener.onError();
        }
    }

    /**
     * Each membership name is a fixed prefix joined to the device path, so for path P this gives
     * "mappedobject$P"; the two methods below use the prefixes "mappedobject_request$" and
     * "pending_notification$".
     */
    private String getMappedObjectRfmName() {
        if (deviceRecord == null) throw new IllegalStateException("Device not initialized");
        return "mappedobject$" + deviceRecord.getPath();
    }
    
    private String getMappedObjectRequestRfmName() {
        if (deviceRecord == null) throw new IllegalStateException("Device not initialized");
        return "mappedobject_request$" + deviceRecord.getPath();
    }

    private String getPendingNotificationRfmName() {
        if (deviceRecord == null) throw new IllegalStateException("Device not initialized");
        return "pending_notification$" + deviceRecord.getPath();
    }
    
    /**
     * A record that fails to parse as a MobileDeviceRecord only affects the debug log;
     * onDeviceFound still runs with the raw record.
     */
    private class MobileDeviceVolumeListener extends BasicVolumeListener {
        @Override
        public void sendGetObjectResponse(Record record) {
            try {
                MobileDeviceRecord mdR = new MobileDeviceRecord(record);
                Logger.getInstance().debug("Retrieved existing mobile device with dev_id " + mdR.getDeviceId());
                
            }
            catch (RecordException e) {
                Logger.getInstance().error("LocalMobileDevice exception:",e);
            }
            onDeviceFound(record);
        }
        
        @Override
        public void sendError(long errorCode) {
            Logger.getInstance().error("LocalMobileDevice fail to get mobile device using the stored path, try to use the old check, error = " + errorCode);
            storeObtainedPath("");
            prepare(deviceListener);                
        }
    }
    

    /**
     * Turns the results of the device-id query into one of three outcomes: a device found, a retry
     * after an error, or a retry because nothing was found.
     */
    private class MobileDeviceQueryListener implements CursorResultsListener {
        private Cursor cursor;
        private boolean errorCase;
        public MobileDeviceQueryListener(Cursor cursor) {
            this.cursor = cursor;
            this.errorCase = false;
        }

        @Override
        public boolean acceptCursorEntry(Record record) {
            return true;
        }
        
        @Override
        public void error() {
            Logger.getInstance().error("LocalMobileDevice Error while check existing local mobile device");
            // Setting this flag makes later updatesAvailable calls on this cursor do nothing, so
            // an error is not followed by a second outcome.
            errorCase = true;
            tryAgain(true);
        }
        
        @Override
        public void updatesAvailable() {
            // Ignores updates once a device has been found or an error has been handled.
            if (deviceRecord != null  || errorCase)
                return;
            if (cursor.hasMoreRecords()) {
                Logger.getInstance().debug("Retrieved existing mobile device with dev_id " + getDeviceId());
                // The first record is taken, since the query asks for at most one.
                onDeviceFound(cursor.getNextRecord().record);
                cursor.close();           
            }
            else if (cursor.updatesComplete() && !cursor.hasMoreRecords()) {
                cursor.close();
                tryAgain(false);                
            }
        }
    }
}
