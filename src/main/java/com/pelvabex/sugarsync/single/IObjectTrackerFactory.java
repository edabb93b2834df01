package com.pelvabex.sugarsync.single;

import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.recordwrapper.BBShareListElemRecord;

import java.util.ArrayList;

/**
 * ObjectTrackerFactory provides ability of object tracking
 * and notify user interface, when some data of object has changed.
 *
 */
public interface IObjectTrackerFactory {


	/**
	 *          METADATA TRACKER
	 */

	/**
	 * Interface for receiving notifications about metadata state changing,
	 * appears, when Object Factory starts tracking one of the BBRecord objects.
	 *
	 */
	interface MetadataStateObserver extends ObjectStateObserver {
		/**
		 * Called when metadata of tracking data has changed.
		 *
		 * @param metadata Record with changed metadata.
		 */
		void onMetadataChange(BBRecord metadata);
	}

	/**
	 * Starts tracking to metatadata of some item
	 * @param itemPath singleton synch path to file or folder
	 * @param metadataStateObserver ui need to notify when some changes in metadata has happened
	 */
	void startMetadataTracking(String itemPath, MetadataStateObserver metadataStateObserver);

	/**
	 * Stops tracking current folder metadata.
	 *
	 * @param itemPath singleton synch path to file or folder
	 * @param metadataStateObserver corresponding metadata state observer
	 */
	void stopMetadataTracking(String itemPath, MetadataStateObserver metadataStateObserver);

	/**
	 *          DEVICE TRACKER
	 */

	/**
	 * Interface for receiving notifications about synced on devices list state changing,
	 * appears, when Object Factory starts tracking file, which was shared on other devices.
	 */
	interface SyncedOnDevicesStateObserver extends ObjectStateObserver {

        /**
         * Called when synced on devices list for some folder or file has changed.
         *
         * @param deviceNames list device names, where this object are synced.
         * @param hasChanged indicates if list is updated from server
         */
        void onSyncedOnDevicesListUpdate(ArrayList<String> deviceNames, boolean hasChanged);
	}

	/**
	 * Starts tracking synced on devices of some item
	 * @param itemPath singleton synch path to file or folder
	 * @param syncedDevicesStateObserver ui need to notify when some changes in sync devices list has happened
	 */
    void startSyncedOnDeviceTracking(String itemPath, SyncedOnDevicesStateObserver syncedDevicesStateObserver);

	/**
	 * Stops synced order tracking function. Can be called from ui in onPause method for stopping updates of sync order.
	 *
	 * @param itemPath singleton synch path to file or folder
	 * @param syncedDevicesStateObserver corresponding synced devices state observer
	 */
    void stopSyncedOnDeviceTracking(String itemPath, SyncedOnDevicesStateObserver syncedDevicesStateObserver);

	/** ========================================================================
	 *          SHARED LIST TRACKER
	 */

	/**
	 * Interface for receiving notifications about shared list state changing,
	 * appears, when Object Factory starts tracking file, which was shared on other devices.
	 */
	interface SharedListElementsStateObserver extends ObjectStateObserver {

        /**
         * Called when shareListElements has changed.
         * @param sharedListElements - special object for shared folder that should be displayed in ui.
         */
        void onSharedListElementsUpdate(ArrayList<BBShareListElemRecord> sharedListElements);

	}

	/**
	 * Starts tracking shared list of some item
	 * @param itemPath singleton synch path to file or folder
	 * @param shareListElementsStateObserver ui need to notify when some changes in shared list has happened.
	 */
	void startShareListTracking(String itemPath, SharedListElementsStateObserver shareListElementsStateObserver);

	/**
	 * Stops shared list order tracking function. Can be called from ui in onPause method for stopping updates of sync order.
	 *
	 * @param itemPath singleton synch path to file or folder
	 * @param shareListElementsStateObserver corresponding shared element state observer.
	 */
	void stopShareListTracking(String itemPath, SharedListElementsStateObserver shareListElementsStateObserver);

    /**
     * removes share list element that has given recipientID
     * @param itemPath singleton synch path to file or folder
     * @param recipientId recipientId id of the record that should be removed from share list element.
     */
    void removeElementFromShareList(String itemPath, String recipientId);

    /**
     * starts user metadata tracking operations for some user.
     * @param userPath singleton synch path to user
     * @param metadataStateObserver ui need to notify when some changes in metadata has happened
     */
    void startUserMetadataTracking(String userPath, MetadataStateObserver metadataStateObserver);

    /**
     * Stops user metadata tracking operations for some user.
     * @param userPath singleton synch path to user
     * @param metadataStateObserver ui need to notify when some changes in metadata has happened
     */
	void stopUserMetadataTracking(String userPath, MetadataStateObserver metadataStateObserver);

 /**
  *   Placeholder tagging interface.
  */
	interface ObjectStateObserver {

	}



}
