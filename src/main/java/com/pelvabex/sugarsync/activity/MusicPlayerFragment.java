/*
 * Shows the shared audio player's current track, its place in the playlist, a buffering label and
 * play, previous and next buttons. When the view is created with no current track, it releases the
 * player and closes its host; otherwise it registers itself as the player's listener, wires the
 * buttons and fills the labels, and the player's callbacks refresh them. While the fragment is
 * resumed, a timer fires every 500 ms on its own thread and posts this fragment's run() to the
 * main thread to refresh the position label. onPause stops that timer, and onDestroyView
 * unregisters the listener.
 */
package com.pelvabex.sugarsync.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.audio.AudioPlayer;
import com.pelvabex.app.android.audio.PlaybackListener;
import com.pelvabex.sugarsync.MessageHub;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.SyncBaseFragment;
import com.pelvabex.sugarsync.view.ViewStacks;

import java.text.MessageFormat;
import java.util.TimerTask;

/**
 * @description Music Player view
 */
public class MusicPlayerFragment extends SyncBaseFragment implements PlaybackListener, Runnable {
	
	// Music player instance
	protected AudioPlayer player;
	
	protected ImageView playButton;
	protected ImageView prevButton;
	protected ImageView nextButton;

	protected TextView bufferingView;
	
	// Update time indicator
	private java.util.Timer progressTimer;
	
	public MusicPlayerFragment() {
		// The player is a shared instance, so playback outlives this fragment until onDataChanged
		// stops it.
		this.player = AudioPlayer.getInstance();
	}
	
	@Override
	protected String getSessionKey() { return "MediaPlayer"; }
	
	/**
	 * Must run after the view exists, because each lookup goes through getView(); it is only
	 * called from onViewCreated.
	 */
	private void bindControls() {
		playButton = (ImageView)getView().findViewById(R.id.Play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not loading means playback has not begun, so start from the first track. While a
				// track is still preparing, a tap restarts it only if it is not streaming. Once it
				// is prepared, a tap toggles pause and resume and then refreshes the icon.
				if (!player.isLoading()) 
					player.playFirst();	
				else
					if (!player.isPrepared()) {
						if (!player.isStreaming())
							player.startCurrent(false);
					}
					else {
						if (player.isStreaming())
							player.pausePlayback();
						else
							player.resumePlayback();
						updateControls();
					}
			}
		});
		
		prevButton = (ImageView)getView().findViewById(R.id.PrevTrack);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previousTrack();
			}
		});
		
		nextButton = (ImageView)getView().findViewById(R.id.NextTrack);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextTrack();
			}
		});
		
	}
	
	private void updateTrackInfo() {
		TextView view = (TextView)getView().findViewById(R.id.TrackName);
		view.setText(player.getCurrentItem().toString());
		
		view = (TextView)getView().findViewById(R.id.AlbumName);
		// Shows a 1-based position, so index 2 in a five-item playlist reads "3/5".
		view.setText(MessageFormat.format("{0}/{1}", player.getCurrentIndex()+1, player.getPlaylist().size()));
		
		// The label is shown first and hidden only if the track is already prepared; otherwise
		// onReady hides it later.
		bufferingView.setVisibility(View.VISIBLE);
		if (player.isPrepared())
			bufferingView.setVisibility(View.INVISIBLE);	
	}

	/**
	 * Pushes this fragment onto a view stack under the localized player title and launches it from
	 * the given activity.
	 */
	public static void show(FragmentActivity parent) {
		ViewStacks.NativeFragmentEntry entry = new ViewStacks.NativeFragmentEntry(MusicPlayerFragment.class, parent.getString(R.string.MediaPlayer_title));
		entry.setStackKey(11);
		entry.setPushTitle("133ade73-41f3-4219-8ca2-845c2168c01e");
		entry.launch(parent);
	}
	
	private void nextTrack() {
		player.playNext();
	}
	
	private void previousTrack() {
		player.playPrevious();
	}
	
	/**
	 * The icon shows pause while streaming and play otherwise. Previous is enabled from index 1
	 * on, and next up to the last index, so in a five-item list index 4 disables next.
	 */
	private void updateControls() {
		if (player.isStreaming())
			playButton.setImageResource(R.drawable.play_pause);
		else
			playButton.setImageResource(R.drawable.play_play);
		
		prevButton.setEnabled(player.getCurrentIndex() > 0);
		nextButton.setEnabled(player.getCurrentIndex() < player.getPlaylist().size() -1);
	}
	
	/*
	 **************************************************************************************
	 * PlaybackListener Implementation
	 **************************************************************************************
	 */
	
	@Override
	public void onTrackCompleted() {
	}

	@Override
	public void onStreamUrlError() {
		MessageHub.showSugarSyncMessage(getString(R.string.MediaPlayer_error_stream_url));
		updateControls();
	}
	
	@Override
	public void onReady() {
		bufferingView.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onTrackStarted() {
		updateTrackInfo();
		updateControls();
	}

	@Override
	public void onPlaybackError(int type, int errorCode) {
		MessageHub.showSugarSyncMessage(MessageFormat.format(getString(R.string.MediaPlayer_err_stream), type, errorCode));
		updateControls();
	}
	
	/*
	 * Create the fragment view using an XML layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.musicplayer, container, false);
	}
		
	/**
	 * A cancelled java.util.Timer cannot schedule new tasks, which is why onResume builds a new
	 * one each time.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.progressTimer.cancel();
	}
	
	@Override
	public void onResume() {
		super.onResume();
       // Create the time updater timer
        progressTimer = new java.util.Timer();
        // TimerTask runs off the main thread, so it only posts run() and never touches views
        // itself.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
                AndroidApp.runOnMainThread(MusicPlayerFragment.this);
			}
        }, 0, 500);
	}	
	
	/*
	 * Called by AudioPlayer when the playlist ends.
	 */
	@Override
	public void onPlaylistEnd() {
		updateControls();
	}

	/*
	 * Update the track position label; posted to the main thread by the progress timer.
	 */
	@Override 
	public void run() {
		// A posted update can arrive after the view has been destroyed, so a null view is skipped.
		if (getView() != null) {
			TextView posLabel = (TextView)getView().findViewById(R.id.text_trackTime);
			// A null position text hides the label instead of showing stale text.
			if (player.getPositionText() != null) {
				posLabel.setVisibility(View.VISIBLE);
				posLabel.setText(player.getPositionText());
			}
			else {
				posLabel.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onDataChanged() {
		// The player is a shared instance, so this stops playback for the whole app.
		player.release();
	}

	@Override
	public void onDestroyView() {
		// Unbind this listener; onViewCreated binds it again when the view is recreated
		player.setListener(null);
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// With no current track there is nothing to show, so the player is released and the host
		// closed without binding the listener or the controls.
		if (player.getCurrentItem() == null) {
			player.release();
			ViewStacks.dismissFragmentHost(getActivity());
		}
		else {
			// Bind this listener to callbacks from AudioPlayer
			player.setListener(this);
			bufferingView = (TextView) view.findViewById(R.id.Buffering);
			bindControls();
			updateTrackInfo();
			updateControls();
		}
	}
	
}
