/*
 * Process-wide holder for the local MobileDevice; initialize must run before getInstance returns
 * anything but null. It creates a DeviceRegistration by reflection, queues DeviceCallbacks while
 * no device is known, asks the registration for the existing device once per queue, and delivers
 * onDeviceSet or onDeviceCleared to the queue before emptying it. It also tracks the display name
 * and notifies NameChangeListeners when it changes.
 */
package app.mobile.sync;

import app.log.Logger;

import java.util.Vector;

public class MobileDeviceManager implements MobileDevice.DeviceCallback {

	private static MobileDeviceManager instance;

	public static MobileDeviceManager getInstance() {
		return instance;
	}

	/**
	 * The class must have an accessible no-argument constructor and implement DeviceRegistration.
	 */
	public static void initialize(Class impl) {
		instance = new MobileDeviceManager(impl);
	}
	
	private MobileDevice device;
	private DeviceRegistration impl;
	private String deviceName;
	private Vector callbacks;
	private Vector nameListeners;

	@SuppressWarnings("unchecked")
	private MobileDeviceManager(Class clazz) {
		try {
			impl = (DeviceRegistration)clazz.newInstance();
		}
		catch (IllegalAccessException e) {
			Logger.getInstance().error("Failed to initialize MobileDevice implementation", e);
		}
		catch (InstantiationException e) {
			Logger.getInstance().error("Failed to initialize MobileDevice implementation", e);
		}
		callbacks = new Vector();
		nameListeners = new Vector();
		deviceName = impl.getDeviceName();
	}
	
	private void setDeviceName(String name) {
		deviceName = name;
		for (int i = 0; i < nameListeners.size(); ++i) {
			((NameChangeListener)nameListeners.elementAt(i)).onNameChanged();
		}
	}
	
	@Override
	public void onDeviceCleared() {
		synchronized (callbacks) {
			for (int i = 0; i < callbacks.size(); i++) {
				Object callback = callbacks.elementAt(i);
				// The manager can queue itself through getDeviceName(true); it is skipped here so
				// it does not call back into itself.
				if (!callback.equals(this)) {
					((MobileDevice.DeviceCallback)callback).onDeviceCleared();
				}
			}
			callbacks.removeAllElements();
		}
	}

	@Override
	public void onDeviceSet(MobileDevice device) {
		synchronized (callbacks) {
			this.device = device;
			setDeviceName(device.getDevice().toString());
			for (int i = 0; i < callbacks.size(); i++) {
				Object callback = callbacks.elementAt(i);
				if (!callback.equals(this)) {
					((MobileDevice.DeviceCallback)callback).onDeviceSet(device);
				}
			}
			callbacks.removeAllElements();
		}
	}
	
	public void addNameListener(NameChangeListener listener) {
		if (!nameListeners.contains(listener)) nameListeners.add(listener);
	}

	public void renameDevice(String name) {
		if (device != null) {
			device.getDevice().setName(name);
			device.getDevice().saveToDefault();
			setDeviceName(name);
		}
		else {
			Logger.getInstance().error("Could not update device name, the local device is null");
		}
	}

	/**
	 * With register true and no device yet, the manager queues itself, which starts a query for
	 * the existing device; the name returned is whatever is current now.
	 */
	public String getDeviceName(boolean register) {
		if (device == null && register) registerCallback(this);
		return deviceName;
	}

	public void removeNameListener(NameChangeListener listener) {
		nameListeners.remove(listener);
	}

	public void registerCallback(MobileDevice.DeviceCallback callback) {
		if (callback == null) throw new IllegalArgumentException();
		synchronized (callbacks) {
			if (device == null) {
				// Only the first queued callback starts a query; later ones wait for the same
				// onDeviceSet or onDeviceCleared.
				if (callbacks.size() == 0) impl.queryExistingDevice(this);
				callbacks.add(callback);
			}
			else {
				// Once a device is known, the callback is answered at once, still inside the lock.
				callback.onDeviceSet(device);
			}
		}
	}
	
	/**
	 * Drops queued callbacks without notifying them and takes the name back from the registration.
	 */
	public void reset() {
		synchronized (callbacks) {
			callbacks.removeAllElements();
			device = null;
			impl.reset();
			setDeviceName(impl.getDeviceName());
		}
	}
	
	public void refresh() {
		impl.initialize();
	}

	public static interface NameChangeListener {
		
		void onNameChanged();
		
	}

}
