/*
 * A sync manager with auto-sync turned off that ignores non-forced stop requests unless the
 * current Wi-Fi or power state meets the conditions selected by its flags.
 */
package com.pelvabex.app.android.sync;

import com.pelvabex.app.android.receiver.PowerConnectedChangeReceiver;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.single.Single;

class SettingsIndependentSyncManager extends SyncManager {
	
	private int flags;
	
	public SettingsIndependentSyncManager(BBRecord syncRec, int flags) {
		super(syncRec);
		this.flags = flags;
		
		setAutoSync(false);
	}

	@Override
	public void stopSync(boolean force) {
		Logger.getInstance().debug("SettingsIndependentSyncManager: stopping " + this);
		// A forced stop always goes through; otherwise shouldStop decides.
		if (force || shouldStop()) {
			super.stopSync(force);
		} else {
			Logger.getInstance().debug("Ignoring stop for sync: " + getSyncingRecord() + 
					" as allowed by user");
		}
	}
	
	private boolean shouldStop() {
		// Example: flags 0 stops only when unplugged, flags 1 also stops off Wi-Fi, and flags 2
		// never stops.
		return ((flags & 1) != 0 && !Single.single.getFileTransferUtil().onWIFI()) 	// stopping because of missing wifi
			|| ((flags & 2) == 0 && !PowerConnectedChangeReceiver.pluggedIn); // stopping because of missing power source
	}
}
