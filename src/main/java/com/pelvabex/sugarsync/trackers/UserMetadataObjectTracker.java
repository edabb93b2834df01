/*
 * Metadata tracker that reads the tracked path relative to the current user's own datastore root.
 */
package com.pelvabex.sugarsync.trackers;

class UserMetadataObjectTracker extends MetadataObjectTracker {
	public UserMetadataObjectTracker(String path) {
		super(path);
	}
	@Override
	protected String getObjectPath() {
		return "/sc/"+root.serverRequestBridge.getUserId()+trackId;
	}
}
