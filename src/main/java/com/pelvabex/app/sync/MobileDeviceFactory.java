package com.pelvabex.app.sync;

import com.pelvabex.app.SessionManager;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.net.Session;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Vector;

/**
 * Provides access to the local mobile device and to the remote devices of the account.
 */
public class MobileDeviceFactory implements MobileDevice.DeviceListener {
    /**
     * Set only by init; until init runs, getInstance returns null.
     */
    private static MobileDeviceFactory instance;

    private MobileDevice localDevice;
    private LocalMobileDevice localImplementation;
    private Vector localDeviceCallbacks;
    private Vector deviceNameListeners;

    private String deviceName;

    /**
     * Loads the local device implementation by class name, so the concrete type is chosen at run
     * time. The class needs an accessible no-argument constructor.
     */
    public static void init(String localDeviceImplClassName) throws ClassNotFoundException {
        instance = new MobileDeviceFactory(Class.forName(localDeviceImplClassName));
    }

    public static MobileDeviceFactory getInstance() {
        return instance;
    }

    /**
     * If instantiation fails, the error is only logged and localImplementation stays null. The
     * getDeviceName call below then throws NullPointerException.
     */
    private MobileDeviceFactory(Class deviceClass) {
        try {
            localImplementation = (LocalMobileDevice)deviceClass.newInstance();
        } catch (IllegalAccessException e) {
            Logger.getInstance().error("Failed to initialize MobileDevice implementation", e);
        } catch (InstantiationException e) {
            Logger.getInstance().error("Failed to initialize MobileDevice implementation", e);
        }
        this.localDeviceCallbacks = new Vector();
        this.deviceNameListeners = new Vector();
        this.deviceName = localImplementation.getDeviceName();
    }

    /**
     * Requests the local MobileDevice object, which will be returned to the specified listener.
     * @param listener the listener to get the local device record
     */
    public void requestLocalMobileDevice(MobileDevice.DeviceListener listener) {
        if (listener == null) throw new IllegalArgumentException();

        // Locks the callback list, so a request and onDeviceAvailable or onError cannot
        // interleave. Without it a listener could be added after the list was drained and never be
        // called.
        synchronized (localDeviceCallbacks) {
            if (localDevice == null) {
                // Only the first waiting listener starts prepare. Later requests made before the
                // device arrives just queue up, so prepare runs once per pending batch.
                if (localDeviceCallbacks.size() == 0) localImplementation.prepare(this);
                localDeviceCallbacks.add(listener);
            } else {
                // A local device already is known - return it immediately.
                listener.onDeviceAvailable(localDevice);
            }
        }
    }

    /**
     * Returns the previously set device name.
     * @param requestIfOld if true and no local device is known yet, the local device is requested.
     * @return the current device name
     */
    public String getDeviceName(boolean requestIfOld) {
        // Passes this factory as the listener. onDeviceAvailable skips this factory when it fans
        // out, so the request only refreshes the cached name.
        if (localDevice == null && requestIfOld) {
            requestLocalMobileDevice(this);
        }
        // Returns the cached name right away. When a request was just started, the value may still
        // be the implementation's default name.
        return deviceName;
    }

    /**
     * Saves the new name to the device record first, then updates the cache and notifies the name
     * listeners. With no local device the change is dropped and only logged.
     */
    public void changeName(String newName) {
        if (localDevice != null) {
            localDevice.getRecord().setName(newName);
            localDevice.getRecord().saveToDS();

            setDeviceName(newName);

        } else {
            Logger.getInstance().error("Could not update device name, the local device is null");
        }
    }

    /**
     * Adds a listener that will be notified when the value of the device name changes.
     * @param listener the callback
     */
    public void addDeviceNameListener(DeviceNameListener listener) {
        // Skips duplicates, so each listener is notified once per change.
        if (!deviceNameListeners.contains(listener)) deviceNameListeners.add(listener);
    }

    /**
     * Removes a listener previously added via addDeviceNameListener
     * @param listener the callback
     */
    public void removeDeviceNameListener(DeviceNameListener listener) {
        deviceNameListeners.remove(listener);
    }

    /**
     * Return every remote device that exists for the current account.
     * @param listener the enumeration listener
     */
    public void requestRemoteMobileDevices(DeviceEnumerationListener listener) {
        // The query asks for at most 2500 devices. Results arrive asynchronously through
        // DeviceListingQueryListener.
        if (listener == null) throw new IllegalArgumentException();

        try {
            QueryParser parser = new QueryParser();
            String[] querySpecs = new String[] {
                "ScMobileDevice.ScCollection.ScDatastoreObject&max-results=2500"
            };
            Session session = SessionManager.getInstance().getSession();
            Record queryRec = parser.createQuery(querySpecs, querySpecs.length, new UnsignedLong(1L), session.getWorkingDirectory());
            Cursor cursor = session.executeQuery("", queryRec);
            cursor.setResultsListener(new DeviceListingQueryListener(cursor, listener));
        } catch (RecordException e) {
            Logger.getInstance().error("Failed to compile query", e);
            // A query that cannot be compiled is reported through onError, and no other callback
            // is made.
            listener.onError();
        }
    }

    /**
     * Caches the device and its name, then notifies and clears every queued listener except this
     * factory itself. The list is emptied, so a later request starts a new prepare only when
     * localDevice is null again.
     */
    public void onDeviceAvailable(MobileDevice device) {
        synchronized (localDeviceCallbacks) {
            localDevice = device;

            setDeviceName(device.getRecord().toString());

            for (int i = 0; i < localDeviceCallbacks.size(); i++) {
                Object listener = localDeviceCallbacks.elementAt(i);
                if (!listener.equals(this)) ((MobileDevice.DeviceListener)listener).onDeviceAvailable(device);
            }
            localDeviceCallbacks.removeAllElements();
        }
    }

    /**
     * Fails every queued request and clears the list. localDevice stays null, so the next request
     * calls prepare again.
     */
    public void onError() {
        synchronized (localDeviceCallbacks) {
            for (int i = 0; i < localDeviceCallbacks.size(); i++) {
                Object listener = localDeviceCallbacks.elementAt(i);
                if (!listener.equals(this)) ((MobileDevice.DeviceListener)listener).onError();
            }
            localDeviceCallbacks.removeAllElements();
        }
    }

    /**
     * Drops pending callbacks without notifying them, clears the cached device, and takes the name
     * back from the reset implementation.
     */
    public void reset() {
        synchronized (localDeviceCallbacks) {
            localDeviceCallbacks.removeAllElements();
            localDevice = null;
            localImplementation.reset();
            setDeviceName(localImplementation.getDeviceName());
        }
    }

    /**
     * Every name listener is called on the caller's thread, even when the value has not changed.
     */
    private void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        // Alert all listeners on the device name change.
        for (int i = 0; i < deviceNameListeners.size(); i++) {
            ((DeviceNameListener) deviceNameListeners.elementAt(i)).onDeviceNameChanged();
        }

    }

    public interface DeviceEnumerationListener {
        void onNextDevice(MobileDevice device);
        void onComplete();
        void onError();
    }

    public interface DeviceNameListener {
        void onDeviceNameChanged();
    }

    /**
     * Used internally to field responses to a query for MobileDevices. All relevant responses
     * are routed to the listener field for distribution.
     */
    private class DeviceListingQueryListener implements CursorResultsListener {
        private DeviceEnumerationListener listener;
        private Cursor cursor;

        public DeviceListingQueryListener(Cursor cursor, DeviceEnumerationListener listener) {
            if (listener == null) throw new IllegalArgumentException();
            this.listener = listener;
            this.cursor = cursor;
        }

        public boolean acceptCursorEntry(Record rec) {
            return true;
        }

        public void error() {
            listener.onError();
        }

        public void updatesAvailable() {
            // Hands over every buffered record on each updatesAvailable call, draining the
            // cursor.
            while (cursor.hasMoreRecords()) {
                Logger.getInstance().debug("Retrieved existing mobile device");
                listener.onNextDevice(new RemoteMobileDevice(cursor.getNextRecord().record));
            }
            if (cursor.updatesComplete() && !cursor.hasMoreRecords()) {
                cursor.close();
                listener.onComplete();
            }
        }
    }
}
