/*
 * Base class for the local mobile device, whose registration record is cached in device as a
 * ChangeEvent; subclasses supply name, platform and per-item sync behaviour. queryMappedObjects
 * builds three queries for objects mapped to the device path, opens a cursor, and lets
 * QueryListener stream the results to a SyncCallback. pingDevice, setBackupEnabled and
 * setMessageToken load or edit the registration record, send it through the session's account, and
 * on save replace device with a ChangeEvent built from the saved record. Those replacements run
 * under the object's lock and happen only while device is still non-null.
 */
package app.mobile.sync;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.datastore.model.DatastoreObject;
import app.datastore.model.MobileDeviceObject;
import app.log.Logger;
import app.net.session.CursorListener;
import app.net.session.NoOpResultListener;
import app.net.session.QueryCursor;
import app.net.session.UserAccount;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

public abstract class MobileDevice {

	/**
	 * Local copy of the backup flag; pingDevice writes it into the record on each successful load.
	 */
	protected boolean backupEnabled;
	/**
	 * Last token accepted by setMessageToken; while null, pingDevice leaves the record's token
	 * alone.
	 */
	protected String messageToken;
	/**
	 * Null until set; queryMappedObjects throws without it and pingDevice then does nothing.
	 */
	protected ChangeEvent device;

	MobileDevice() {
		// Default
	}
	
	public static interface DeviceCallback {
		
		void onDeviceCleared();
		
		void onDeviceSet(MobileDevice device);
		
	}

	public static interface OperationListener {

		void onProgress(MobileDevice device, Record item, long progress);

		void onStarted(MobileDevice device, Record item);

		void onFinished(MobileDevice device, Record item);

	}

	public static interface SyncCallback {

		void onFailed(MobileDevice device);

		void onItem(MobileDevice device, Record item);
		
		void onComplete(MobileDevice device);
		
	}
	
	public static class NullListener implements OperationListener {
		
		@Override
		public void onFinished(MobileDevice device, Record item) {
			// Default
		}

		@Override
		public void onProgress(MobileDevice device, Record item, long progress) {
			// Default
		}

		@Override
		public void onStarted(MobileDevice device, Record item) {
			// Default
		}
		
	}
	
	/**
	 * The three queries differ only in their root type path; each filters by the device path and
	 * is capped at 2500 results. They are compiled into one query record against the account base
	 * URL and opened as a cursor, whose results arrive later through QueryListener. A compile
	 * failure reports onFailed synchronously instead.
	 */
	public void queryMappedObjects(SyncCallback callback) {
		if (device == null) throw new IllegalStateException();
		try {
			ByteTable builder = new ByteTable();
			StringBuffer query1 = new StringBuffer("ScFolder.ScCollection.ScDatastoreObject");
			query1.append("[vm{*}#[vn == 'mappedobject']");
			query1.append("[vp == '").append(device.getPath()).append("'p]");
			query1.append("[rm == false (true)]");
			query1.append("]").append("&max-results=2500");
			StringBuffer query2 = new StringBuffer("ScRootFolder.ScFolder.ScCollection.ScDatastoreObject");
			query2.append("[vm{*}#[vn == 'mappedobject']");
			query2.append("[vp == '").append(device.getPath()).append("'p]");
			query2.append("[rm == false (true)]");
			query2.append("]").append("&max-results=2500");
			StringBuffer query3 = new StringBuffer("ScFileGroup.ScDatastoreObject");
			query3.append("[vm{*}#[vn == 'mappedobject']");
			query3.append("[vp == '").append(device.getPath()).append("'p]");
			query3.append("[rm == false (true)]");
			query3.append("]").append("&max-results=2500");
			String[] queries = {query1.toString(), query2.toString(), query3.toString()};
			UserAccount account = AppSession.getInstance().getService();
			LongValue dateValue = new LongValue(1L);
			Record queryRec = builder.buildQuery(queries, queries.length, dateValue, account.getBaseUrl());
			QueryCursor query = account.openCursor("", queryRec);
			QueryListener listener = new QueryListener(query, callback);
			query.setListener(listener);
		} catch (RecordException e) {
			Logger.getInstance().error("Failed to compile query", e);
			callback.onFailed(this);
		}
	}

	public ChangeEvent getDevice() {
		return device;
	}

	protected abstract String getDeviceName();

	protected abstract String getDeviceType();

	protected abstract String getPlatform();
	
	protected abstract long getPingInterval();

	public abstract boolean isSupported(Record item);

	public abstract void startSync(Record item, OperationListener listener);
	
	public abstract void stopSync(Record item, OperationListener listener);
	
	/**
	 * Loads the registration record by path, refreshes its fields, then saves it with this same
	 * listener, so onObjectSaved receives the stored record.
	 */
	public void pingDevice() {
		if (device != null) {
			final String path = device.getPath();
			final UserAccount account = AppSession.getInstance().getService();
			account.loadQuery(path, new NoOpResultListener() {

				@Override
				public void onFailure(long errorCode) {
					
					Logger.getInstance().error("Fail to ping mobile device:" + path + ", error:" + errorCode);
					
					// On this one error code the manager re-initializes its registration
					// implementation; other failures are only logged.
					if (errorCode == -11498) {
						
						MobileDeviceManager.getInstance().refresh();
						
					}
					
				}

				@Override
				public void onObjectLoaded(Record item) {
					
					// This local shadows the device field; it wraps the freshly loaded record, not
					// the cached event.
					MobileDeviceObject device = new MobileDeviceObject(item); 
					try {
						// Ping time is stored in seconds, for example 12345 ms becomes 12.
						device.setLastPingTime(System.currentTimeMillis() / 1000L);
						device.setActive(true);
						device.setBackupEnabled(backupEnabled);
						if (messageToken != null) device.setMessageToken(messageToken);
						device.setPlatform(getPlatform());
						String deviceName = getDeviceName();
						// The name is written only when it differs from the record's current name.
						if (!deviceName.equals(device.getDeviceName())) device.setDeviceName(deviceName);
						account.handleMessage(device, this);
					} catch (RecordException e) {
						Logger.getInstance().error("Fail to update mobile device while ping, exception:", e);
					}
				
				}

				@Override
				public void onObjectSaved(Record record) {
					
					synchronized (MobileDevice.this) {
						
						// The null check keeps a device field that was set to null meanwhile from
						// being refilled by a late save.
						if (MobileDevice.this.device != null) MobileDevice.this.device = ChangeEvent.createRecord(record);
						
					}
					
				}
				
			});
		}
	}

	/**
	 * Does nothing when the flag is unchanged. The in-memory flag changes first either way; the
	 * record is saved only when save is true and the cached event holds a MobileDeviceObject, and
	 * a RecordException is only logged.
	 */
	public void setBackupEnabled(final boolean enabled, boolean save) {
		if (backupEnabled != enabled) {
			backupEnabled = enabled;
			if (save) {
				ChangeEvent event = device;
				if (event != null) {
					DatastoreObject item = event.getItem();
					if (item instanceof MobileDeviceObject) {
						MobileDeviceObject device = (MobileDeviceObject)item;
						try {
							device.setBackupEnabled(enabled);
							AppSession.getInstance().getService().handleMessage(device, new NoOpResultListener() {
								
								@Override
								public void onObjectSaved(Record record) {
									
									// Update device
									synchronized (MobileDevice.this) {
										
										if (MobileDevice.this.device != null) MobileDevice.this.device = ChangeEvent.createRecord(record);
										
									}
									
								}
								
							});
						} catch (RecordException e) {
							Logger.getInstance().error("Fail to update camera backup enabled field in mobile device record:", e);
						}
					}
				}
			}
		}
	}

	/**
	 * A null or unchanged token only runs the callback. Otherwise the token is stored and, when
	 * saving is possible, written to the record; the callback then runs from the save listener on
	 * success or failure, or right away if no save was sent.
	 */
	public void setMessageToken(final String messageToken, boolean save, final Runnable callback) {
		if (messageToken != null && !messageToken.equals(this.messageToken)) {
			this.messageToken = messageToken;
			// Set only after the save has been dispatched, so the callback is not also run at the
			// end. Example: save false, or a RecordException, leaves it false and the callback
			// runs immediately.
			boolean pending = false;
			if (save) {
				ChangeEvent event = device;
				if (event != null) {
					DatastoreObject item = event.getItem();
					if (item instanceof MobileDeviceObject) {
						MobileDeviceObject device = (MobileDeviceObject)item;
						try {
							device.setMessageToken(this.messageToken);
							AppSession.getInstance().getService().handleMessage(device, new NoOpResultListener() {
								
								@Override
								public void onObjectSaved(Record record) {
									
									// Update device
									synchronized (MobileDevice.this) {
										
										if (MobileDevice.this.device != null) MobileDevice.this.device = ChangeEvent.createRecord(record);
										
									}

									if (callback != null) callback.run();
									
								}
								
								@Override
								public void onFailure(long errorCode) {
									
									Logger.getInstance().error("Fail to update message token field in mobile device record, errorCode = " + errorCode);
									
									if (callback != null) callback.run();

								}
								
							});
							pending = true;
						} catch (RecordException e) {
							Logger.getInstance().error("Fail to update message token field in mobile device record:", e);
						}
					}
				}
			}
			if (!pending && callback != null) callback.run();
		}
		else {
			if (callback != null) callback.run();
		}
	}

	/**
	 * Forwards cursor results from queryMappedObjects to its SyncCallback; a null callback is
	 * rejected at construction.
	 */
	private class QueryListener implements CursorListener {

		private QueryCursor query;
		private SyncCallback callback;

		public QueryListener(QueryCursor query, SyncCallback callback) {
			if (callback == null) {
				throw new IllegalArgumentException();
			}
			this.callback = callback;
			this.query = query;
		}

		@Override
		public boolean accepts(Record record) {
			return true;
		}

		@Override
		public void onUpdatesAvailable() {
			// Drains all pending entries, then closes the cursor and reports completion only once
			// the cursor says updates are complete and nothing is left, so onComplete follows the
			// last onItem.
			while (query.hasNext()) {
				QueryCursor.ChangeEntry change = query.nextRecord();
				callback.onItem(MobileDevice.this, change.record);
			}
			if (query.isUpdatesComplete() && !query.hasNext()) {
				query.close();
				callback.onComplete(MobileDevice.this);
			}
		}

		@Override
		public void onQueryError() {
			callback.onFailed(MobileDevice.this);
		}

	}

}
