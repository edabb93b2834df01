/*
 * A playback screen driven by the shared StreamingAudioManager. When a current record exists, it
 * registers itself as the manager's listener, builds the track and album labels and wires the
 * play, previous and next buttons. The listener callbacks keep those labels and buttons current.
 * Without a current record, it sends a null play-audio notification and finishes. The listener is
 * cleared only when the activity is finishing.
 */
package com.pelvabex.sugarsync.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvabex.app.android.streaming.StreamingAudioListener;
import com.pelvabex.app.android.streaming.StreamingAudioManager;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.single.Single;

import java.text.MessageFormat;

/**
 * SugarSyncMediaPlayer - The Player screen used by StreamingAudioManager
 */
public class SugarSyncMediaPlayer extends SugarActivity
    implements StreamingAudioListener {

  protected StreamingAudioManager manager;
  protected ImageButton playButton;
  protected ImageButton prevButton;
  protected ImageButton nextButton;
  protected TextView bufferingView;

  /**
   * The manager is taken in the constructor, so it is ready before afterOnCreate runs.
   */
  public SugarSyncMediaPlayer() {
    manager = StreamingAudioManager.getInstance();
  }

  /**
   * On create we need to setup our screen
   */
  protected void afterOnCreate(Bundle savedBundle) {
    if (manager.getCurRec() != null) {
      setContentView(R.layout.musicplayer);
      enableConnectingOverlay(false);
      
      //set the manager's listener to this class for sending events
      manager.setListener(this);

      //set the title to Media Player
      setTitle(R.string.MediaPlayer_title);

      // This must be assigned before setupLabels, which changes its visibility.
      bufferingView = (TextView) findViewById(R.id.Buffering);

      //load buttons
      setupButtons();
      
      //load the labels
      setupLabels();
      
      //set the state of the buttons
      setButtonsState();
    } else {
        root.getNotificationController().notifyPlayAudio(null);
        finish();
    }
  }

  public void onPause() {
      super.onPause();
      // The listener is kept across ordinary pauses and cleared only when the screen goes away for
      // good.
      if (isFinishing()) {
          //if this activity is finishing clear the listener (dont need to send events anymore)
          manager.clearListener();
      }
  }

  protected Single getRoot() {
      return Single.single;
  }
  
  /**
   * Setup the buttons for our layout to load
   */
  private void setupButtons() {
    playButton = (ImageButton) findViewById(R.id.Play);
    playButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Outside a playlist, play replays the current folder. If the player is not prepared, a
        // new song starts unless something is playing. Otherwise play toggles pause.
        if (!manager.getInPlaylist()) {
          manager.replayCurFolder();
        } else if (!(manager.getPlayerPrepared())) {
          if (!manager.getIsPlaying()) {
            manager.playNewSongInList(false);
          }
        } else {
          if (manager.getIsPlaying()) {
            manager.pausePlayer();
          } else {
            manager.startPlayer();
          }
          // Only the toggle branch refreshes the button icons directly.
          setButtonsState();
        }
      }
    });

    prevButton = (ImageButton) findViewById(R.id.PrevTrack);
    prevButton.setImageResource(android.R.drawable.ic_media_previous);
    prevButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        prevSong();
      }
    });

    nextButton = (ImageButton) findViewById(R.id.NextTrack);
    nextButton.setImageResource(android.R.drawable.ic_media_next);
    nextButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        nextSong();
      }
    });
  }

  /**
   * Button press for prev song
   */
  private void prevSong() {
    manager.playPrevSong();
  }

  /**
   * button press for next song 
   */
  private void nextSong() {
    manager.playNextSong();
  }

  /**
   * Set the state of buttons
   */
  private void setButtonsState() {
    if (manager.getIsPlaying()) {
      playButton.setImageResource(android.R.drawable.ic_media_pause);
    } else {
      playButton.setImageResource(android.R.drawable.ic_media_play);
    }
    // Example with 5 tracks: index 0 disables previous, and index 4 disables next.
    prevButton.setEnabled(manager.getCurIndex() > 0);
    nextButton.setEnabled(manager.getCurIndex() < manager.getMediaList().size() - 1);
  }

  /**
   * load the labels for the interface
   */
  private void setupLabels() {
    TextView trackTitle = (TextView) findViewById(R.id.TrackName);
    trackTitle.setText(manager.getCurRec().toString());
    TextView albumTitle = (TextView) findViewById(R.id.AlbumName);
    // For example, index 2 of 10 tracks shows the album name followed by "(3/10)".
    albumTitle.setText(manager.getAlbumName() + " (" + (manager.getCurIndex() + 1) + "/" + manager.getMediaList().size() + ")");
    // The buffering label is shown unless the player is already prepared.
    bufferingView.setVisibility(View.VISIBLE);
    if (manager.getPlayerPrepared()) {
        bufferingView.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void playerPrepFailed() {
    MiscUtil.showSimpleOKAlertDialog(this, getString(R.string.MediaPlayer_error_stream_url));
    setButtonsState();
  }
  
  @Override
  public void newSongStarted() {
    setupLabels();
    setButtonsState();
  }

  @Override
  public void playerPrepared() {
    bufferingView.setVisibility(View.INVISIBLE);
  }

  @Override
  public void playerComplete() {
    // nothing to do
  }

  @Override
  public void playerError(int err1, int err2) {
    String errorTemplate = getString(R.string.MediaPlayer_err_stream);
    // The two error codes are passed to MessageFormat as arguments 0 and 1 of the template.
    MiscUtil.showSimpleOKAlertDialog(this, MessageFormat.format(errorTemplate, err1, err2));
    setButtonsState();
  }

  @Override
  public void playlistComplete() {
    setButtonsState();
  }
}
