/*
 * Finds or creates the datastore record for this mobile device, then maps or unmaps other records
 * to it through entries in their membership vectors. queryExistingDevice starts the lookup: it
 * uses the stored path when there is one, and otherwise queries by device name. A miss goes to
 * retryLookup, which after three attempts either creates a new disabled device or reports
 * onDeviceCleared. Each successful lookup or creation ends in bindDevice, which sets the shared
 * device field and reports onDeviceSet. startSync, stopSync and isSupported build their keys from
 * device's path, so they need a bound device.
 */
package app.mobile.sync;

import app.config.AppSession;
import app.datastore.model.DatastoreObject;
import app.datastore.model.MobileDeviceObject;
import app.datastore.model.RecordContainer;
import app.datastore.model.VectorMembership;
import app.log.Logger;
import app.net.session.CursorListener;
import app.net.session.NoOpResultListener;
import app.net.session.QueryCursor;
import app.net.session.UserAccount;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import app.config.records.ChangeEvent;

/**
 * Subclasses supply initialize, the stored device path and the platform details used when a new
 * device record has to be created.
 */
public abstract class DeviceRegistration extends MobileDevice {

	/**
	 * Counts retryLookup calls since the last reset and is compared against 3.
	 */
	private int attempts = 0;
	/**
	 * Set by queryExistingDevice and then used by bindDevice, retryLookup and the failure paths of
	 * device creation.
	 */
	private DeviceCallback callback;
	/**
	 * Stays true once any lookup round reports a query error, until reset; it makes the third
	 * retry give up instead of creating a device.
	 */
	private boolean lookupError = false;

	public abstract void initialize();

	/**
	 * device is set under the lock before setDevicePath and onDeviceSet run, so by the time the
	 * callback fires the mapping keys can be built from the new path.
	 */
	protected void bindDevice(Record deviceRecord) {
		ChangeEvent found;
		synchronized(this) {
			device = found = ChangeEvent.createRecord(deviceRecord);
		}
		setDevicePath(found.getPath());
		callback.onDeviceSet(this);
	}

	/**
	 * callback is left as it is; the next queryExistingDevice call replaces it anyway.
	 */
	public void reset() {
		synchronized(this) {
			attempts = 0;
			lookupError = false;
			device = null;
		}
	}

	protected abstract void setDevicePath(String path);
	protected abstract String getStoredPath();

	// after three unsuccessful lookups either give up (on query errors) or create a new device
	protected void retryLookup(boolean hasError) {
		// Example: the initial query misses, so attempts becomes 1 and the query runs again; at 2
		// it runs once more; at 3 a device is created, unless some earlier round set lookupError,
		// in which case the lookup is abandoned.
		attempts++;
		if(hasError) { lookupError = true; }
		if(attempts < 3) {
			queryExistingDevice(callback);
		} else if(lookupError) {
			callback.onDeviceCleared();
		} else {
			createMobileDevice();
		}
	}

	public boolean isSupported(Record object) {
		try {
			// With no bound device this throws IllegalStateException, which the RecordException
			// catch below does not handle.
			final String CHECK_KEY = mappedRequestKey();
			DatastoreObject dsObject = new DatastoreObject(object);
			VectorMembership entry = dsObject.getMembershipVector().getEntry(CHECK_KEY);
			Boolean removed = entry == null ? null : entry.isRemoved();
			// True only when the request entry exists and its removed flag is exactly FALSE. A
			// missing entry or a null flag both give false.
			return removed != null && Boolean.FALSE.equals(removed);
		} catch(RecordException e) {
			Logger.getInstance().error("Record exception while determine map request for " + object + " to device " + device.getPath(), e);
		}
		return false;
	}

	//*******************************************************************************
	//	Map/unmap methods
	//*******************************************************************************

	@Override
	public void startSync(final Record object, final OperationListener listener) {
		final ChangeEvent item = ChangeEvent.createRecord(object);
		try {
			// check if the folder is already mapped
			final String MAPPED_KEY = mappedKey();
			RecordContainer container = item.getItem().getMembershipVector();
			VectorMembership entry = container.getEntry(MAPPED_KEY);
			// An entry whose removed flag is null also counts as mapped. In that case the listener
			// gets the original record and nothing is saved.
			if(entry != null && ! Boolean.TRUE.equals(entry.isRemoved())) {
				Logger.getInstance().debug("Already mapped object " + item);
				if(listener != null) {
					listener.onFinished(DeviceRegistration.this, object);
				}
				return;
			}
			// create the mapped vector membership
			entry = new VectorMembership();
			entry.setVirtualName("mappedobject");
			entry.setVirtualPath(new StringValue(device.getPath()));
			entry.setRemoved(Boolean.FALSE);
			entry.setSingleEntry(Boolean.FALSE);
			entry.setRank(new LongValue(0L));
			// add the entry to the record membership vector
			container.putEntry(MAPPED_KEY, entry);
			// now clear the mappedobject_request$<deviceId>
			entry = container.getEntry(mappedRequestKey());
			// The request and pending-notification entries are only flagged removed, not deleted,
			// and only if they are present.
			if(entry != null) {
				entry.setRemoved(Boolean.TRUE);
			}
			entry = container.getEntry(pendingNotificationKey());
			if(entry != null) {
				entry.setRemoved(Boolean.TRUE);
			}
			// send the record back to datastore
			AppSession.getInstance().getService().handleMessage(item.getItem(), new NoOpResultListener() {
				public void onObjectSaved(Record record) {
					Logger.getInstance().debug("Successfully mapped " + item + " to device " + device.getPath());
					if(listener != null) {
						listener.onFinished(DeviceRegistration.this, record);
					}
				}
				public void onFailure(long errCode) {
					if(device != null) {
						Logger.getInstance().error("Failed to map " + item + " to device " + device.getPath() + " errorCode = " + errCode);
					}
					if(listener != null) {
						listener.onProgress(DeviceRegistration.this, object, errCode);
					}
				}
			});
		} catch(RecordException e) {
			Logger.getInstance().error("Record exception when moving folder " + item + " to device " + device.getPath());
			if(listener != null) {
				// Error code 0 marks a local record error rather than a service failure.
				listener.onProgress(DeviceRegistration.this, object, 0L);
			}
		}
	}

	@Override
	public void stopSync(final Record object, final OperationListener listener) {
		final ChangeEvent item = ChangeEvent.createRecord(object);
		try {
			final String MAPPED_KEY = mappedKey();
			RecordContainer container = item.getItem().getMembershipVector();
			// now clear the mappedobject$<deviceId>
			VectorMembership entry = container.getEntry(MAPPED_KEY);
			// A missing entry and an entry already flagged removed both count as unmapped; the
			// listener is told through onStarted with the item's entity, and nothing is saved.
			if(entry == null || Boolean.TRUE.equals(entry.isRemoved())) {
				if(listener != null) { // skip where we are already unmapped
					listener.onStarted(this, item.getEntity());
				}
				return;
			}
			// Unmapping only flags the existing entry as removed, so a later startSync replaces it
			// with a fresh entry.
			entry.setRemoved(Boolean.TRUE);
			// send the record back to datastore
			AppSession.getInstance().getService().handleMessage(item.getItem(), new NoOpResultListener() {
				public void onObjectSaved(Record record) {
					Logger.getInstance().error("Successfully unmapped object:" +  item);
					if(listener != null) {
						listener.onStarted(DeviceRegistration.this, record);
					}
				}
				public void onFailure(long errCode) {
					Logger.getInstance().error("Failed to unmap object:" + item);
					if(listener != null) {
						listener.onProgress(DeviceRegistration.this, object, errCode);
					}
				}
			});
		} catch(RecordException e) {
			Logger.getInstance().error("Failed to unmap object");
			if(listener != null) {
				listener.onProgress(DeviceRegistration.this, object, 0L);
			}
		}
	}

	/**
	 * Each of the three key builders appends the device path after a fixed prefix and $; for
	 * example, a device path /d/1 gives mappedobject_request$/d/1. Each throws
	 * IllegalStateException when no device is bound.
	 */
	private String mappedRequestKey() {
		if (device != null) {
			return "mappedobject_request$" + device.getPath();
		}
		throw new IllegalStateException("Device not initialized");
	}

	private String mappedKey() {
		if (device != null) {
			return "mappedobject$" + device.getPath();
		}
		throw new IllegalStateException("Device not initialized");
	}

	private String pendingNotificationKey() {
		if (device != null) {
			return "pending_notification$" + device.getPath();
		}
		throw new IllegalStateException("Device not initialized");
	}

	//*******************************************************************************
	//	Device creation/lookup
	//*******************************************************************************

	private void createMobileDevice() {
		Logger.getInstance().debug("Mobile device not found, creating...");
		try {
			// The new device gets its path from the device type, user id, volume id and the next
			// file counter of the current account, and it is saved with enabled set to FALSE.
			final MobileDeviceObject tDevice = new MobileDeviceObject();
			tDevice.setDeviceName(getDeviceName());
			tDevice.setPlatform(getPlatform());
			tDevice.setPingInterval(new LongValue(getPingInterval()));
			tDevice.setBackupEnabled(true);
			final String key = getDeviceType();
			UserAccount aService = AppSession.getInstance().getService();
			tDevice.initWithPath(key, aService.getUserId(), aService.getVolumeId(), aService.nextFileCounter());
			tDevice.setEnabled(Boolean.FALSE);
			AppSession.getInstance().getService().handleMessage(tDevice, new NoOpResultListener() {
				@Override
				public void onObjectSaved(final Record aRecord) {
					Logger.getInstance().debug("Successfully created mobile device " + key);
					// A newly saved device is bound just like one that was found, so callers see a
					// single onDeviceSet path.
					bindDevice(aRecord);
				}
				@Override
				public void onFailure(long errCode) {
					Logger.getInstance().error("Failed to create mobile device " + key + ",error:" + errCode);
					callback.onDeviceCleared();
				}
			});
		} catch(RecordException e) {
			Logger.getInstance().error("Failed to create mobile device", e);
			callback.onDeviceCleared();
		}
	}

	protected void findDeviceByPath(String path) {
		UserAccount service = AppSession.getInstance().getService();
		service.loadQuery(path, new PathLookupCallback());
	}

	private class PathLookupCallback extends NoOpResultListener {
		@Override
		public void onObjectLoaded(final Record aRecord) {
			try {
				MobileDeviceObject existingDevice;
				// The device object is parsed only for the log message; bindDevice runs even when
				// parsing throws.
				existingDevice = new MobileDeviceObject(aRecord);
				Logger.getInstance().debug("Retrieved existing mobile device with dev_id " + existingDevice.getDeviceName());
			} catch (RecordException exc) {
				Logger.getInstance().error("LocalMobileDevice exception:", exc);
			}
			bindDevice(aRecord);
		}
		@Override
		public void onFailure(long errCode) {
			Logger.getInstance().error("LocalMobileDevice fail to get mobile device using the stored path, try to use the old check, error = " + errCode);
			// The empty path matters because queryExistingDevice takes the name-query branch when
			// getStoredPath returns an empty or null value.
			setDevicePath("");
			queryExistingDevice(callback);
		}
	}

	final void queryExistingDevice(final DeviceCallback callback) {
		DeviceRegistration.this.callback = callback;
		String storedPath = getStoredPath();
		UserAccount aService = AppSession.getInstance().getService();
		if(storedPath != null && storedPath.length() != 0){
			findDeviceByPath(storedPath);
		} else {
			try {
				// Asks for at most one device whose dev_id equals getDeviceName().
				Record query = new ByteTable().buildQuery(new String[] { "ScMobileDevice.ScCollection.ScDatastoreObject[dev_id == '" + getDeviceName() + "']&max-results=1" }, 1, new LongValue(1L), aService.getBaseUrl());
				QueryCursor cursor = aService.openCursor("", query);
				// The listener is attached after the cursor is opened and keeps a reference to the
				// cursor so it can read and close it.
				cursor.setListener(new DeviceCheckListener(cursor));
			} catch(RecordException e) {
				Logger.getInstance().error("Failed to compile query", e);
				callback.onDeviceCleared();
			}
		}
	}

	private class DeviceCheckListener implements CursorListener {
		private QueryCursor cursor;
		private boolean queryFailed;
		public DeviceCheckListener(QueryCursor cursor) {
			this.cursor = cursor;
			queryFailed = false;
		}
		public boolean accepts(Record aRecord) {
			return true;
		}
		public void onUpdatesAvailable() {
			// Events that arrive after a device is bound or after a query error are ignored, so a
			// cursor binds at most once and never retries twice.
			if(device == null && ! queryFailed) {
				if(cursor.hasNext()) {
					Logger.getInstance().debug("Retrieved existing mobile device with dev_id " + getDeviceName());
					bindDevice(cursor.nextRecord().record);
					cursor.close();
					return;
				} else if(cursor.isUpdatesComplete() && ! cursor.hasNext()) {
					cursor.close();
					retryLookup(false);
				}
			}
		}
		public void onQueryError() {
			Logger.getInstance().error("LocalMobileDevice Error while check existing local mobile device");
			// The flag stops later update events on this cursor from acting after the failure.
			queryFailed = true;
			retryLookup(true);
		}
	}

}
