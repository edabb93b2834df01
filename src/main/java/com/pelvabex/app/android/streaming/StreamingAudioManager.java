/*
 * Plays a list of audio file records one after another through one shared MediaPlayer held by a
 * singleton. playNewFolder, playNextSong, playPrevSong and replayCurFolder set curIndex and call
 * playNewSongInList, which resets the player and starts playMedia. playMedia resolves a source on
 * a background thread: a local copy from DBManager if there is one, otherwise an HTTP URL. It then
 * posts setupPlayer back to the thread that called it. setupPlayer prepares asynchronously, starts
 * playback when ready, and on completion either advances or cleans up. Start and stop events go to
 * the listener when one is set (a toast otherwise), and to the status-bar notification and a local
 * broadcast.
 */
package com.pelvabex.app.android.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.pelvabex.app.SugarSyncAppFactory;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.util.http.HTTPUtil;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.single.Single;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

public class StreamingAudioManager {

	public static final String START_PLAY_NOTIFICATION = "StreamAudioManager_startPlay";
	public static final String STOP_PLAY_NOTIFICATION = "StreamAudioManager_stopPlay";
	
	/**
	 * Created once by init; getInstance returns null until init has run.
	 */
	private static StreamingAudioManager manager = null;

	private BroadcastReceiver callStateReceiver;
	private MediaPlayer player = null;
	private boolean inPlayList = false;
	private boolean isPlaying = false;
	private boolean playerPrepared = false;
	private BBFileRecord curRec = null;
	private int curIndex = -1;
	private Vector<? extends BBRecord> mediaList = null;
	private StreamingAudioListener listener = null;
	private Context context = null;
	private AndroidApp androidApp;
	private String albumName;
	// handler of the latest playMedia; a url posted through an older one is ignored
	private Handler sourceHandler = null;
	
	private StreamingAudioManager(Context context)
	{
		this.context = context;
		androidApp = (AndroidApp)SugarSyncAppFactory.getApp();
	}
	
	public static void init(Context context)
	{
		if (manager == null) {
			manager = new StreamingAudioManager(context);
		}
	}
	
	public static StreamingAudioManager getInstance()
	{
		return manager;
	}
	
	/**
	 * The MediaPlayer is created only once and given a partial wake lock so playback continues
	 * with the screen off. clearPlayer then stops and resets it to the idle state so a new data
	 * source can be set. The wifi lock is acquired last because clearPlayer releases it first.
	 */
	private void getNewPlayer ()
	{
		if (player == null) {
			player = new MediaPlayer ();
			player.setWakeMode (context, PowerManager.PARTIAL_WAKE_LOCK);
		}
		clearPlayer();
		androidApp.acquireWifiLock();
	}
	
	public boolean getInPlaylist ()
	{
		return inPlayList;
	}
	
	public void setListener (StreamingAudioListener listener)
	{
		this.listener = listener;
	}
	
	public void clearListener ()
	{
		this.listener = null;
	}
	
	/**
	 * pausePlayer and startPlayer assume a player exists; startPlayer also needs curRec to be set.
	 */
	public void pausePlayer ()
	{
		player.pause ();
		notifyPlayAudio (null);
		isPlaying = false;
	}
	
	public void startPlayer ()
	{
		player.start ();
		notifyPlayAudio (curRec.toString());
		isPlaying = true;
	}
	
	/**
	 * stop throws IllegalStateException in states where stopping is not allowed; the exception is
	 * ignored so cleanup can carry on.
	 */
	public void stopPlayer ()
	{
		try {
			player.stop ();
			stopListeningCallState();
		}
		catch (IllegalStateException e){ }
	}
	
	/**
	 * Registers the call-state receiver at most once; stopListeningCallState unregisters it and
	 * clears the field so it can be registered again.
	 */
	private synchronized void startListeningPhoneState ()
	{
  		if (callStateReceiver == null) {
  			callStateReceiver = new CallStateReceiver ();
  			context.registerReceiver (callStateReceiver,new IntentFilter (TelephonyManager.ACTION_PHONE_STATE_CHANGED));
  		}
	}

	private synchronized void stopListeningCallState ()
	{
		if (callStateReceiver != null) {
  			context.unregisterReceiver (callStateReceiver);
  			callStateReceiver = null;  			
		}
	}
	
	/**
	 * Unlike clearPlayer, this releases the MediaPlayer, so the next getNewPlayer creates a fresh
	 * one.
	 */
	public void cleanupPlayer ()
	{
		inPlayList = false;
		androidApp.releaseWifiLock();
        if (player != null) {
        	stopPlayer ();
        	player.release ();
        	player = null;
        	notifyPlayAudio (null);
        }
	}	
	
	/**
	 * Replays the current media list from the beginning.
	 */
	public void replayCurFolder ()
	{
		curIndex = 0;
		playNewSongInList (false);
	}
	
	/**
	 * @param mediaList of BBFileRecords to be played next.
	 * @param curRec BBFileRecord of element that in the mediaRecord that will be played.
	 */
	public void playNewFolder (Vector<? extends BBRecord> mediaList, BBFileRecord curRec, String albumName)
	{
		this.curRec = curRec;
		this.mediaList = mediaList;
		this.albumName = albumName;
		curIndex = mediaList.indexOf(curRec);
		playNewSongInList (true);
	}
	
	/**
	 * Sets the current song to the previous song on the playlist.
	 */
	public void playPrevSong ()
	{
		// Neither playPrevSong nor playNextSong checks bounds, so callers must keep curIndex
		// within 0..mediaList.size()-1.
		curIndex--;
		playNewSongInList(false);
	}
	
	/**
	 * Sets the current song to the next song on the playlist.
	 */
	public void playNextSong ()
	{	
		curIndex ++;
		playNewSongInList (false);
	}
	
	public void clearPlayer ()
	{
		androidApp.releaseWifiLock();
		stopPlayer();
    	try {
    		// reset returns the player to idle; an IllegalStateException here is ignored like the
    		// one in stopPlayer.
    		player.reset ();
    	} catch (IllegalStateException e) {}
	}
	
    /**
     * Records some information about the next song and asks to start playing the audio.
     * @param justStarted decides whether we want to toast out that the currentSong is playing
     */
    public void playNewSongInList (boolean justStarted)
    {       
    	getNewPlayer();
		playerPrepared = false;
    	
    	// Assumes every entry in mediaList is a BBFileRecord.
    	curRec = (BBFileRecord)mediaList.get(curIndex);
        playMedia ();
        notifyPlayAudio (curRec.toString());

        // The listener takes precedence over a toast. The toast appears only for songs reached by
        // skipping or auto-advance, not for the first song started by playNewFolder.
        if (listener != null) {
        	listener.newSongStarted();
        }
        else if (!justStarted) {
        	final String msg = AndroidApp.getString(R.string.MediaPlayer_NowPlaying);
        	Toast.makeText(AndroidApp.getApplicationContext(), MessageFormat.format(msg, curRec.toString()), Toast.LENGTH_SHORT).show();
        }
    }
    
    // looked up when used, not at the app's start: loading Single opens the older session,
    // which reads the saved sign-in then
    protected Single getRoot() { return Single.single; }

	/**
	 * Hands the media to be played to the player and asks it to
	 * prepare for the playing
	 */
	private void setupPlayer (String url)
	{
        try {
        	player.setDataSource (url);
        	player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        	player.prepareAsync ();
        	player.setOnPreparedListener (new MediaPlayer.OnPreparedListener () {
        		public void onPrepared (MediaPlayer mediaPlayer)
        		{
        			// isPlaying is already true from playMedia, so only the prepared flag and the
        			// phone listener are set before starting.
        			playerPrepared = true;
        			startListeningPhoneState();
        			if (listener != null) {
        				listener.playerPrepared();
        			}
        			player.start ();
        		}
        	});
        	// Returning true marks the error as handled, which keeps MediaPlayer from also calling
        	// the completion listener.
        	player.setOnErrorListener (new MediaPlayer.OnErrorListener() {
        		public boolean onError (MediaPlayer mediaPlayer, int what, int extra) {
        			isPlaying = false;
        			playerPrepared = false;
        			notifyPlayAudio (null);
        			if (listener != null) {
        				listener.playerError (what, extra);
        			}
        			else {
	        			Context cx = AndroidApp.getApplicationContext ();
	        			Toast.makeText (cx, MessageFormat.format(AndroidApp.getString("MediaPlayer_err_stream"), what, extra), Toast.LENGTH_LONG).show ();
        			}
        			clearPlayer();
        			return true;
        		}
        	});
        	player.setOnCompletionListener (new MediaPlayer.OnCompletionListener () {
        		public void onCompletion (MediaPlayer mediaPlayer)
        		{
        			if (listener != null) { 
        				listener.playerComplete();
        			}
        			// With 5 songs and curIndex 4, the playlist ends and the player is released;
        			// with curIndex 2, playNextSong moves to index 3.
        			if (curIndex == mediaList.size()-1) {
        				isPlaying = false;
        				if (listener != null) {
	        				listener.playlistComplete();
	        			}
	        			cleanupPlayer();
        			} else {
        				playNextSong();
        			}
        		}
        	});
        } catch (IllegalArgumentException e) {
            e.printStackTrace ();
            // All three setup exceptions end the same way: the flags are cleared and the
            // preparation failure is reported.
            setupFailed ();
        } catch (IllegalStateException e) {
            e.printStackTrace ();
            setupFailed ();
        } catch (IOException e) {
            e.printStackTrace ();
            setupFailed ();
        }
	}

	private void setupFailed ()
	{
		isPlaying = false;
		playerPrepared = false;
		reportPrepFailed ();
	}

	private void reportPrepFailed ()
	{
		notifyPlayAudio (null);
		if (listener != null) {
			listener.playerPrepFailed();
		}
		else {
			Toast.makeText (AndroidApp.getApplicationContext(), AndroidApp.getString("MediaPlayer_error_stream_url"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on the background thread. It returns false only when neither the local lookup nor
	 * HTTPUtil yields a non-empty string. A failed DB lookup is logged and treated as having no
	 * local copy.
	 */
	@SuppressWarnings ("synthetic-access")
	private boolean prepPlayer (Handler handler)
	{
		// lookup local copy of the remote file
		String result = null;
		try {
			result = DBManager.getInstance ().queryForPath (curRec.getPath ());
		}
		catch (DBException e) {
			getRoot().logger.error ("Fail to check that local copy exist for " + curRec, e);
		}

		// stream it when there is no local copy
		if (result == null) {
			result = HTTPUtil.getFileURL (curRec);
		}
					
		boolean played = false;
		if (result != null && result.length () > 0) {
			final String url = result;
			handler.post (new Runnable () {
				// If another playMedia has run since this request, sourceHandler points to a newer
				// handler and this stale URL is dropped. For example, with two quick taps on next,
				// only the second song gets set up.
				public void run () { if (handler == sourceHandler) setupPlayer (url.trim ()); }
			});
			played = true;
		}
		return played;
	}
	
	
	private void playMedia ()
	{
		inPlayList = true;
		isPlaying = true;

		// The Handler binds to the calling thread's Looper, so setupPlayer and the failure report
		// run on that thread rather than the worker.
		final Handler handler = new Handler ();
		sourceHandler = handler;
		Thread thread = new Thread () {
			@SuppressWarnings ("synthetic-access")
			public void run ()
			{
				if (!prepPlayer (handler)) {
					isPlaying = false;
					// Posted to the handler so the listener callback or toast runs on the caller's
					// thread.
					handler.post (new Runnable () { public void run () { reportPrepFailed (); }});
				}
			}
		};
		thread.start();
	}
	
	public String getAlbumName() { return albumName; }
	public boolean getIsPlaying() { return isPlaying; }
	public boolean getPlayerPrepared() { return playerPrepared; }
	public BBFileRecord getCurRec() { return curRec; }
	public int getCurIndex() { return curIndex; }
	public Vector<? extends BBRecord> getMediaList() { return mediaList; }
	
	/**
	 * A null fileName means playback stopped; otherwise the name is shown and a start broadcast is
	 * sent.
	 */
	private void notifyPlayAudio (String fileName)
	{
		// update the status bar
		getRoot().getNotificationController ().notifyPlayAudio (fileName);
		
		// send an intent so that other UI elements can display the name of the audio
		Intent notificationIntent = new Intent (
			fileName == null ? STOP_PLAY_NOTIFICATION : START_PLAY_NOTIFICATION);
		getRoot().localBroadcastManager.sendBroadcast (notificationIntent);
	}
	
	// Pauses playback during a call and resumes it once the phone is idle again
	private class CallStateReceiver extends BroadcastReceiver
	{	
		/**
		 * Remembers whether this receiver paused the playback, so that only a pause caused by a
		 * call is undone.
		 */
		boolean playedBefore = false;		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				// An idle phone resumes playback only after a call-caused pause. Ringing or
				// off-hook pauses playback only if it is currently playing.
				if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
					// only start playing again if it was playing before the call started
					if (playedBefore) {
						startPlayer();
						playedBefore = false;
					}
				}
				else { // in call or ringing
					if (isPlaying) {
						playedBefore = true; 
						pausePlayer();
					}
				}
			}
		}		
	}
}
