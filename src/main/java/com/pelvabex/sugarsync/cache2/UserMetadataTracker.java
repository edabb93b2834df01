package com.pelvabex.sugarsync.cache2;

class UserMetadataTracker extends MetadataTracker {

	public UserMetadataTracker(String userId) {
		super(userId);
	}

	@Override
	protected String getTrackId() {
		// The id is appended straight after the user's base path ("/sc/<user id>"), so it must
		// already begin with its own separator.
		return services.account.getBaseUrl() + trackId;
	}
}
