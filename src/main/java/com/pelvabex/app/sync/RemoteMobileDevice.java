/*
 * Represents an account device other than the local one; MobileDeviceFactory's device listing
 * query builds one from each cursor record. Identity properties are read once at construction, the
 * name is read from the wrapped record on each call, and every mapping operation throws
 * UnsupportedOperationException.
 */
package com.pelvabex.app.sync;

import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.MobileDeviceRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

class RemoteMobileDevice extends MobileDevice {
    private BBRecord record;

    private String deviceId;
    private String deviceOs;
    private long deviceType;

    /**
     * If a property getter throws, the error is logged and construction still succeeds: fields
     * read before the failure keep their values and the rest stay null or 0.
     */
    RemoteMobileDevice(Record r) {
        this.record = BBRecord.getWrapperForRecord(r);
        MobileDeviceRecord mdr = new MobileDeviceRecord(record.getRec());
        try {
            this.deviceId = mdr.getDeviceId();
            this.deviceOs = mdr.getDeviceOs();
            this.deviceType = mdr.getDeviceType().longValue();
        } catch (RecordException e) {
            Logger.getInstance().error("Failed to retrieve properties for " + record);
        }
    }

    /**
     * Not cached, so a rename of the underlying record shows up here.
     */
    protected String getDeviceName() {
        return record.toString();
    }
    protected String getDeviceOs() {
        return deviceOs;
    }
    protected String getDeviceId() {
        return deviceId;
    }
    protected long getDeviceType() {
        return deviceType;
    }

    public boolean isLocal() {
        return false;
    }

    public void mapObject(Record fileRecord, MappingListener folderListener) {
        throw new UnsupportedOperationException("Mapping object to remote mobile device not allowed");
    }

    public void unmapObject(Record fileRecord, MappingListener listener) {
        throw new UnsupportedOperationException("Unmapping object from remote mobile device not allowed");
    }

    public boolean isMapRequestActive(Record fileRecord) {
        throw new UnsupportedOperationException("Unmapping object from remote mobile device not allowed");
    }

    @Override
    public void removeMapRequest(Record rec, RemoveMapRequestListener removeMapRequestListener) {
        throw new UnsupportedOperationException("removeMapRequest from remote mobile device not allowed");
    }
}
