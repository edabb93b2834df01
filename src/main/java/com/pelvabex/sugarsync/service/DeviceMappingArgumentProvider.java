/*
 * Turns the device's callback-driven object enumeration into a pull source for a batch operation.
 * The first nextArgument call creates the queue and starts enumerating with this object as the
 * listener. onNextObject feeds the queue and onComplete marks the end. nextArgument polls in
 * one-second steps until a record arrives, or until enumeration is done and the queue is empty.
 */
package com.pelvabex.sugarsync.service;

import com.pelvabex.app.android.util.BatchOperation;
import com.pelvabex.app.sync.MobileDevice;
import com.pelvabex.record.Record;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class DeviceMappingArgumentProvider implements
        BatchOperation.ArgumentProvider<Record>, MobileDevice.ObjectEnumerationListener {

    private MobileDevice                  device;
    private BlockingQueue<Record>   recordQueue;
    private boolean                       updatesComplete;

    DeviceMappingArgumentProvider(MobileDevice device) {
        this.device = device;
    }

    private void initiateQueryIfNeeded() {
        if (recordQueue == null) {
            // The queue is created before enumeration starts, so onNextObject has somewhere to put
            // records even if the callbacks arrive during enumerateObjects.
            recordQueue = new LinkedBlockingQueue<Record>();
            device.enumerateObjects(this);
        }
    }

    @Override
    public Record nextArgument() {
        initiateQueryIfNeeded();
        Record nextArg = null;
        try {
            // Keeps polling while more records may come or some are still queued. A null from a
            // timed-out poll just loops again.
            while(!updatesComplete || recordQueue.size()>0) {
                nextArg = recordQueue.poll(1000, TimeUnit.MILLISECONDS);
                if(nextArg!=null) {
                    break;
                }
            }
        } catch(InterruptedException ie) {
        }
        // Null means enumeration finished with nothing left, or the wait was interrupted.
        return nextArg;
    }

    @Override
    public void onComplete(MobileDevice device) {
        updatesComplete = true;
    }

    @Override
    public void onError(MobileDevice device) {
    }

    @Override
    public void onNextObject(MobileDevice device, Record obj) {
        recordQueue.add(obj);
    }
}
