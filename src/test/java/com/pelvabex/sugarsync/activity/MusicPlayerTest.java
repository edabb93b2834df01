/*
 * Hooks Robolectric's ShadowMediaPlayer so that every player's shadow is caught when it is created
 * and every source reports 60000 ms, then uploads an mp3 and a jpg and opens the mp3. A playlist
 * of size 1 proves that the jpg was left out. Playback state is always read from the last captured
 * shadow: started on open, paused after the Play tap, and started again when the song is opened
 * after leaving the player.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.pelvabex.app.android.audio.AudioPlayer;
import com.pelvabex.sugarsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * An audio file opened from its folder plays in the music player, which lists only the folder's
 * audio files, and its pause button stops it; opened again after the player is left, it plays again.
 * (One test a class: the app's singletons outlive a test.)
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest
{
	@Test
	public void audioFilePlaysAndPauseStopsIt() throws Exception
	{
		// A one-element array lets the lambda store the shadow; the listener runs on each
		// creation, so the array holds the latest player.
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		// the host has no codecs: every source plays for a minute
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Viewing v = new Viewing();
		v.upload("song.mp3", new byte[] { 1, 2, 3 });
		v.upload("cover.jpg", new byte[] { 4 });
		v.open("Magic Briefcase", "song.mp3");
		// Settles up to 100 times until a player exists and has started, since playback starts
		// asynchronously.
		for (int i = 0; i < 100 && (player[0] == null || player[0].getState() != State.STARTED); i++)
			v.phone.settle();
		assertEquals(State.STARTED, player[0].getState());
		assertEquals("song.mp3", AudioPlayer.getInstance().getCurrentItem().toString());
		assertEquals(1, AudioPlayer.getInstance().getPlaylist().size());
		assertEquals("song.mp3", ((TextView) v.phone.top().findViewById(R.id.TrackName)).getText().toString());

		// Play is the toggle that, tapped while playing, must pause.
		v.phone.tap("Play");
		assertEquals(State.PAUSED, player[0].getState());
		assertFalse(AudioPlayer.getInstance().isStreaming());

		// the player screen left, the song opened again starts in a new player screen
		v.phone.back();
		v.open("song.mp3");
		// player[0] holds whichever player was created last, so STARTED here may come from a new
		// player.
		for (int i = 0; i < 100 && player[0].getState() != State.STARTED; i++)
			v.phone.settle();
		assertEquals(State.STARTED, player[0].getState());
		v.server.stop();
	}
}
