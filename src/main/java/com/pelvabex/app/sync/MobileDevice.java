/*
 * Holds a device's datastore record in deviceRecord, which subclasses set and replace, and
 * declares the listener interfaces used by its asynchronous calls. enumerateObjects queries
 * folders, root folders and file groups whose mappedobject membership points at the device path,
 * and passes each result to a listener. ping fetches the device record, stamps the last-online
 * time, the camera flag and the OS, and saves it back. setCameraBackupEnabled can save a flag
 * change right away. Both of these methods refresh deviceRecord from the saved result.
 */
package com.pelvabex.app.sync;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.MobileDeviceRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.net.Session;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public abstract class MobileDevice {

    /**
     * Null until a subclass finds the device: while it is null, enumerateObjects throws, ping does
     * nothing and setCameraBackupEnabled changes only the field.
     */
    protected BBRecord deviceRecord;
    protected boolean cameraBackupEnabled;
    
    public interface DeviceListener {
        void onDeviceAvailable(MobileDevice mobileDevice);
        void onError();
    }

    public interface MappingListener {
        void onObjectMapped(MobileDevice mobileDevice, Record mappedRec);
        void onObjectUnmapped(MobileDevice mobileDevice, Record unmappedRec);
        void onError(MobileDevice mobileDevice, Record unprocessedRecord, long errorCode);
    }

    /**
     * Every callback does nothing, so a subclass overrides only the ones it needs.
     */
    public static class BasicMappingListener implements MappingListener {
        public void onObjectMapped(MobileDevice mobileDevice, Record mappedRec) {}
        public void onObjectUnmapped(MobileDevice mobileDevice, Record unmappedRec) {}
        public void onError(MobileDevice mobileDevice, Record unprocessedRecord, long errorCode) {}
    }
    
    public interface ObjectEnumerationListener {
        void onNextObject(MobileDevice mobileDevice, Record objectRecord);
        void onError(MobileDevice mobileDevice);
        void onComplete(MobileDevice mobileDevice);
    }

    public interface RemoveMapRequestListener {
        void onMapRequestRemoved();
        void onError(long errorCode);
    }
    
    /**
     * Package-private, so only classes in this package can subclass it directly.
     */
    MobileDevice() {
    }
    
    protected abstract String getDeviceId();
    protected abstract String getDeviceName();
    protected abstract String getDeviceOs();
    public abstract boolean isLocal();
    protected abstract long getDeviceType();
    
    public BBRecord getRecord() {
        return deviceRecord;
    }

    public abstract void mapObject(final Record rec, final MappingListener addListener);
    public abstract void unmapObject(final Record rec, final MappingListener removeListener);
    public abstract boolean isMapRequestActive(Record rec);
    public abstract void removeMapRequest(final Record rec, final RemoveMapRequestListener listener);

    public void enumerateObjects(ObjectEnumerationListener listener) {
        if (deviceRecord == null) throw new IllegalStateException();
        
        try {
            // Matches objects that have a membership named mappedobject whose path is this
            // device's path, with the rm clause as written, and returns at most 2500 results.
            final String QUERY_PATTERN = "[vm{*}#[vn == 'mappedobject'][vp == '" + deviceRecord.getPath() + "'p][rm == false (true)]]" + "&max-results=2500";
            // Construct query
            String[] querySpecs = new String[3];
            // Three type specs, so that folders, root folders and file groups all match the same
            // membership filter.
            querySpecs[0] = "ScFolder.ScCollection.ScDatastoreObject" + QUERY_PATTERN;
            querySpecs[1] = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject" + QUERY_PATTERN;
            querySpecs[2] = "ScFileGroup.ScDatastoreObject" + QUERY_PATTERN;
    
            Session session = SessionManager.getInstance().getSession();
            QueryParser parser = new QueryParser();
            Record queryRec = parser.createQuery(querySpecs, querySpecs.length,
            		new UnsignedLong(1),
                    session.getWorkingDirectory());
    
            Cursor cursor = session.executeQuery("",queryRec);
            cursor.setResultsListener(new ListingQueryListener(cursor, listener));
        }
        catch (RecordException e) {
            Logger.getInstance().error("Failed to compile query", e);
            listener.onError(this);
        }
    }

    /**
     * Makes two round trips with one listener: requestObject answers in sendGetObjectResponse,
     * which saves the changed record and passes the same listener, so the save answers in
     * sendSaveObjectResponse.
     */
    public void ping() {
        if(deviceRecord!=null) {
            final String path = deviceRecord.getPath();
            final Session s = SessionManager.getInstance().getSession();
    
            final BasicVolumeListener listener = new BasicVolumeListener() {
                private boolean save;
                
                public void sendSaveObjectResponse(Record record) {
                    // The record is replaced only if deviceRecord is still set, so a reset during
                    // the ping is not undone.
                    synchronized (MobileDevice.this) {
                        if (deviceRecord != null) {
                            deviceRecord = BBRecord.getWrapperForRecord(record);
                        }
                    }
                }
                
                public void sendError(long errorCode) {
                    Logger.getInstance().error("Fail to ping mobile device:" + path + ", error:" + errorCode + ", save:" + save);
                }
                
                public void sendGetObjectResponse(Record record) {
                    MobileDeviceRecord mDr = new MobileDeviceRecord(record);
                    try {
                        // Converts milliseconds to whole seconds since the epoch.
                        mDr.setLastOnline(System.currentTimeMillis()/1000);
                        mDr.setCameraUploadEnabled(cameraBackupEnabled);
                        mDr.setSdkVersion(getDeviceOs());
                        s.saveObject(mDr, this);
                    }
                    catch (RecordException e) {
                        Logger.getInstance().error("Fail to update mobile device while ping, exception:",e);
                    }
                }
            };
            s.requestObject(path, listener);
        }
    }

    /**
     * Nothing happens when the value is unchanged. The new value is saved only when updateMetadata
     * is true, a record exists and it is a MobileDeviceRecord; otherwise only the field changes,
     * and the next ping sends it.
     */
    public void setCameraBackupEnabled(boolean enabled, boolean updateMetadata) {
        if (cameraBackupEnabled != enabled){
            cameraBackupEnabled = enabled;
            if (updateMetadata && deviceRecord != null){
                DatastoreObjectRecord dor = deviceRecord.getDatastoreObject();
                if (dor instanceof MobileDeviceRecord){
                    MobileDeviceRecord mdr = (MobileDeviceRecord)dor;
                    try {
                        mdr.setCameraUploadEnabled(enabled);
                        SessionManager.getInstance().getSession().saveObject(mdr, new BasicVolumeListener() {
                            @Override
                            public void sendSaveObjectResponse(Record record) {
                                synchronized (MobileDevice.this) {
                                    if (deviceRecord != null) {
                                        deviceRecord = BBRecord.getWrapperForRecord(record);
                                    }
                                }
                            }
                        });
                    } catch (RecordException e) {
                        Logger.getInstance().error("Fail to update camere backup enabled field in movile device record:", e);
                    }
                }
            }
        }
    }
    
    public String getId() {
    	return getDeviceId();
    }
    
    /**
     * Each update passes on every record available at that moment, and completion is reported once
     * the cursor says its updates are complete and none remain.
     */
    private class ListingQueryListener implements CursorResultsListener {
        private ObjectEnumerationListener listener;
        private Cursor cursor;

        public ListingQueryListener(Cursor cursor, ObjectEnumerationListener listener) {
            // A null listener is rejected here, after the query has already been started.
            if (listener == null) throw new IllegalArgumentException();
            this.listener = listener;
            this.cursor = cursor;
        }

        @Override
        public boolean acceptCursorEntry(Record record) {
            return true;
        }
        
        public void error() {
            listener.onError(MobileDevice.this);
        }
        
        public void updatesAvailable() {
            while (cursor.hasMoreRecords()) {
                listener.onNextObject(MobileDevice.this, cursor.getNextRecord().record);
            }

            if (cursor.updatesComplete() && !cursor.hasMoreRecords()) {
                cursor.close();
                listener.onComplete(MobileDevice.this);
            }
        }
    }
}
