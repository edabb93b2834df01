package com.pelvabex.app.android.streaming;

/**
 * Callbacks are invoked on the thread that runs the MediaPlayer listeners or the posted handler
 * runnables.
 */
public interface StreamingAudioListener {
	
	/**
	 * This should fire when the media player is finished preparing the audio for playback.
	 */
	public void playerPrepared();
	
	/**
	 * This should fire if the media player is unable to prepare the audio for
	 * playback, typically due to network connection or access permissions.
	 */
	public void playerPrepFailed();

	/**
	 * This should fire when the media player has finished playing a song.
	 */
	public void playerComplete();

	/**
	 * This should fire when the media player has finished playing a playlist.
	 */
	public void playlistComplete();

	/**
	 * This should fire when the media player has encountered some error
	 * @param what The type of error that has occurred.
	 * @param extra An extra code, specific to the error. Typically implementation dependant.
	 */
	public void playerError(int what, int extra);
	
	/**
	 * This should fire when the media player is starting to play the next song
	 * in the playlist.
	 */
	public void newSongStarted();

}
