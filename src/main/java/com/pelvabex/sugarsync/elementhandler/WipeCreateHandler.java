package com.pelvabex.sugarsync.elementhandler;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.sync.MobileDevice;
import com.pelvabex.app.sync.MobileDeviceFactory;
import com.pelvabex.datastore.recordwrapper.WipeRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;

import java.security.SecureRandom;

/**
 * Implements the ElementHandler for creating a wipe request in the Mobile device record.
 * 
 */
class WipeCreateHandler implements MobileDevice.DeviceListener, Runnable, ElementHandlerFactory.ElementHandler{
    
    /**
     * The path to the mobile device.
     */
    private String devicePath;
    
    public WipeCreateHandler(FragmentActivity activity) {
        
    }

    /**
     * Ignores all extras: each request gets a new random key.
     * 
     * @param extra ignored.
     */
    @Override
    public void addExtra(String name, Object extra) {
    }

    /**
     * Will ignore the element.
     * 
     * @param element ignored
     */
    @Override
    public void addElement(Object element) {
    }

    /**
     * Will get the Mobile Device record and then add the Wipe remote 
     * object to it on the UI thread. 
     */
    @Override
    public void execute() {
        getMobileDevicePath();
    }

    /**
     * Will do nothing.
     */
    public void start() {
    }

    /**
     * First thing to do is to get the Mobile device path.
     */
    private void getMobileDevicePath() {
        MobileDeviceFactory.getInstance().requestLocalMobileDevice(this);
    }

    /**
     * Called by the MobileDeviceFactory
     * @see com.pelvabex.app.sync.MobileDevice.DeviceListener#onDeviceAvailable(com.pelvabex.app.sync.MobileDevice)
     */
    @Override
    public void onDeviceAvailable(MobileDevice device) {
        // Called from the factory's thread; the record is built and saved on the UI thread through
        // run().
        devicePath = device.getRecord().getPath();
        AndroidApp.runOnUi(this);
    }

    /**
     * Called by the MobileDeviceFactory
     * @see com.pelvabex.app.sync.MobileDevice.DeviceListener#onError()
     */
    @Override
    public void onError() {
        Logger.getInstance().error("Wipe creation: could not get mobile device");
    }
    
    
    /**
     * Adds the remote object to the Mobile device record.
     */
    @Override
    public void run() {
        WipeRecord rc = new WipeRecord();
        // A new random key for each request; addExtra ignores any supplied value.
        boolean ok = rc.buildObject(SessionManager.getInstance().getSession(), devicePath,
                Long.toHexString(new SecureRandom().nextLong()));
        if (ok) {
            SessionManager.getInstance().getSession().saveObject(rc, new BasicVolumeListener() {
                public void sendError(long error) {
                    Logger.getInstance().error("Could not save wipe object, error = " + error);
                }
            });
        } else {
            // A failure is only logged; the caller gets no signal.
            Logger.getInstance().error("Could not create a wipe request");
        }
    }
}
