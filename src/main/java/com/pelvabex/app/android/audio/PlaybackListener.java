package com.pelvabex.app.android.audio;

public interface PlaybackListener {
	/** Playback is prepared and streaming starts now */
	public void onReady();

	/** Audio stream parsed and new track starts now */
	public void onTrackStarted();

	/** Error must be displayed to user right now */
	public void onPlaybackError(int errType, int extra);

	/** End of playlist, playback complete */
	public void onPlaylistEnd();
	
	/** Current track finished */
	public void onTrackCompleted();

	/** No stream source could be found for the current track */
	public void onStreamUrlError();
}
