package com.pelvabex.app.android.audio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import app.core.Platform;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.storage.uri.UriFile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.http.HttpUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * Provides access to Android player.
 * Support preparing and reporting for selected audio item, full playlists playback,
 * abstract interactions with onPrepared and onCompletion events
 */
public class AudioPlayer {

	private ServiceRegistry services;

	// The AudioPlayer
	private MediaPlayer mediaPlayer;
	// set when a track is started, cleared on pause, error or end of playlist
	private boolean streaming;
	// set when a track is started, cleared on release or when the source cannot be set
	private boolean loading;
	//true only when onPrepared called & MediaPlayer.start() will not block
	private boolean prepared;

	private FileItem currentItem;
	private int currentIndex;
	
	private Vector<? extends ChangeEvent> playlist;
	
	private PlaybackListener listener;

	// handler of the most recent resolve; sources posted through older handlers are ignored
	private Handler sourceHandler;

	private BroadcastReceiver phoneStateReceiver;

	private static AudioPlayer instance;
	private Context context;
	private AndroidApp app;

	private AudioPlayer(Context context) {
		this.context = context;
		mediaPlayer = null;
		streaming = loading = prepared = false;
		currentItem = null;
		currentIndex = -1;
		playlist = null;
		listener = null;

		services = getServiceLocator();
		app = AndroidApp.getInstance();
	}

	/**
	 * Publishes the playback state.
	 * @param itemName If value is string, then play broadcast will be start, else - stop broadcast.
	 */
	private void broadcastState(String itemName) {
		services.getSession().showPlaying(itemName);
		Intent intent = new Intent(itemName == null ?
				"StreamAudioManager_stopPlay" :
				"StreamAudioManager_startPlay");
		FirebaseCrashlytics.getInstance().setCustomKey(
				"music_in_progress", itemName != null);
		services.localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Resolves the stream source on a background thread.
	 * Failures are reported through the handler.
	 */
	private void resolveStreamAsync() {
		// Both flags are set before the background thread starts, so isLoading and isStreaming are
		// true while the URL is being resolved.
		loading = true;
		streaming = true;

		// The Handler is bound to the calling thread's looper, so setSource and the error UI run
		// on that thread.
		final Handler handler = new Handler();
		sourceHandler = handler;
		Thread thread = new Thread() {
			public void run() {
				boolean success = resolveSource(handler);
				if (!success) {
					// This write happens on the background thread, not through the handler.
					streaming = false;

					handler.post(new Runnable() {
						public void run() {
							reportStreamError();
						}
					});
				}
			}
		};
		thread.start();
	}

	/**
	 * Check or resolve streaming url.
	 * @param handler handler that receives the source
	 * @return true if a source was found
	 */
	private boolean resolveSource(Handler handler) {
		// check for a local copy first
		String url = null;

		try {
			url = OfflineDatabase.getInstance().getFilePathByDsid(currentItem.getDsid());
			if (url != null) {
				Uri uri = Uri.parse(url);
				// Only a file URI is played from disk; any other stored location falls back to the
				// redirect URL.
				if (UriFile.isFileUri(uri)) {
					url = uri.getPath();
				} else {
					// not a local file: use the redirect url instead
					url = null;
				}
			}
		} catch (DatabaseException de) {
			services.logger.error("Fail to check that local copy exist for " + currentItem, de);
		}

		if (url == null) {
			url = HttpUtil.fetchRedirectUrl(currentItem);
		}

		// An empty URL counts as a failure in the same way as null.
		if (url != null && url.length() > 0) {
			final String fullUrl = url;
			final Handler owner = handler;
			handler.post(new Runnable() {
				public void run() {
					if (owner == sourceHandler) {
						setSource(fullUrl.trim());
					}

				}
			});

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Internal streaming switch to play requested file.
	 * @param url streaming url to play.
	 */
	private void setSource(String url) {
		try
		{
			mediaPlayer.setDataSource(url);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Listeners are attached after prepareAsync, so they are in place only because
			// preparing is asynchronous and finishes later.
			mediaPlayer.prepareAsync(); // prepare async to not block main thread
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {	
				/** Called when MediaPlayer is ready */
				@Override
				public void onPrepared(MediaPlayer player) {
					prepared = true;
					// pause playback during phone calls
					registerPhoneReceiver();
					if (listener != null) {
						listener.onReady();
					}
					// finally play the streaming audio
					mediaPlayer.start();
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					streaming = false;
					prepared = false;
					broadcastState(null);
					if (listener != null) {
						listener.onPlaybackError(what, extra);
					} else {
						Toast.makeText(AndroidApp.getContext(), MessageFormat.format(AndroidApp.getStringByName("MediaPlayer_err_stream"), what, extra), Toast.LENGTH_LONG).show();
					}
					// Resetting keeps the MediaPlayer instance so that the next startCurrent can
					// reuse it.
					resetPlayer(); // not release
					return true; // error handled
				}

			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer unused) {
					if (listener != null) {
						listener.onTrackCompleted();
					}
					// The last index ends the playlist and releases the player; any other index
					// moves on to the next track.
					if (currentIndex == playlist.size()-1) {
						streaming = false;
						if (listener != null) {
							listener.onPlaylistEnd();
						}
						release();
					} else {
						playNext();
					}
				}
			}); 
		}
		catch (IllegalArgumentException e) { onSourceError(e); }
		catch (IllegalStateException e) { onSourceError(e); }
		catch (IOException e) { onSourceError(e); }	
	}

	private void onSourceError(Exception e) {
		e.printStackTrace();
		streaming = false;
		loading = false;
		prepared = false;
		reportStreamError();
		resetPlayer();
	}

	private void reportStreamError() {
		broadcastState(null);
		if (listener != null) {
			listener.onStreamUrlError();
		} else {
			Toast.makeText(AndroidApp.getContext(), AndroidApp
					.getStringByName("MediaPlayer_error_stream_url"), Toast.LENGTH_LONG).show();
		}
	}

	private synchronized void registerPhoneReceiver() {
		if (phoneStateReceiver==null) {
			phoneStateReceiver = new PhoneStateReceiver();
			// The receiver is registered only once the track is prepared, and is removed again in
			// stopPlayer.
			context.registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
		}
	}
	
	private synchronized void unregisterPhoneReceiver() {
		if (phoneStateReceiver != null) {
			context.unregisterReceiver(phoneStateReceiver);
			phoneStateReceiver = null;
		}
	}

	private void stopPlayer() {
        try {
			mediaPlayer.stop();
			unregisterPhoneReceiver();
		}
		catch (IllegalStateException e) {/* ignore */}
    }

	private void resetPlayer() {
		// Every reset releases the WiFi lock; initPlayer takes it again after its own reset.
		app.releaseWifiLock();
		stopPlayer();
		try {
			mediaPlayer.reset();
		}
		catch (IllegalStateException e) {/* ignore */}
	}

	public static AudioPlayer getInstance() {
		// Returns null until init has been called.
		return instance;
	}

	private void initPlayer() {
		if (mediaPlayer==null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		}
		resetPlayer();

		app.acquireWifiLock();
	}

	public static void init(Context context) {
		if (instance == null) {
			instance = new AudioPlayer(context);
		}
	}

	public void pausePlayback() {
		mediaPlayer.pause();
		broadcastState(null);
		streaming = false;
	}

	public void play(Vector<? extends ChangeEvent> vector, FileItem item, String url) {
		this.currentItem = item;
		// The playlist holds only the audio files of the list that can be played here: no
		// folders, pictures or protected audio.
		Vector<FileItem> tracks = new Vector<FileItem>();
		for (ChangeEvent entry : vector) {
			if (entry instanceof FileItem && app.getExtensionUtil().isAudio(entry.toString())
					&& !app.getExtensionUtil().isProtectedAudio(entry.toString())) {
				tracks.add((FileItem) entry);
			}
		}
		playlist = tracks;
		// If the item is not in the vector, the index is -1 and startCurrent fails on
		// playlist.get.
		currentIndex = tracks.indexOf(item);
		startCurrent(true);
	}
	
	public void startCurrent(boolean showNotif) {
		initPlayer();
		prepared = false;
		// The index is not checked here; playNext and playPrevious rely on the caller to stay
		// within the playlist.
		currentItem = (FileItem)playlist.get(currentIndex);
		resolveStreamAsync();
		broadcastState(currentItem.toString());
		if (listener!= null) {
			listener.onTrackStarted();
		} else if (!showNotif) {
			String formatTemplate = AndroidApp.getString(R.string.MediaPlayer_NowPlaying);
			Toast.makeText(AndroidApp.getContext(), MessageFormat.format(formatTemplate, currentItem.toString()), Toast.LENGTH_SHORT).show();
		}
	}

	public void playNext() {
		currentIndex++;
		startCurrent(false);
	}

	public void playPrevious() {
		currentIndex--;
		startCurrent(false);
	}

	public void playFirst() {
		currentIndex=0;
		startCurrent(false);
	}

	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public void resumePlayback() {
		mediaPlayer.start();
		broadcastState(currentItem.toString());
		streaming = true;
	}

	public void release() {
		loading = false;
		app.releaseWifiLock();
		if (mediaPlayer == null) {
			return;
		}
		stopPlayer();
		mediaPlayer.release();
		mediaPlayer = null;
		
		broadcastState(null);
	}

	public void clearListener() {
		this.listener = null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public FileItem getCurrentItem() {
		return currentItem;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public Vector<? extends ChangeEvent> getPlaylist() {
		return playlist;
	}
	
	@SuppressLint("DefaultLocale")
	public String getPositionText() {
		int currTime = prepared && mediaPlayer!=null ? mediaPlayer.getCurrentPosition() : 0;
		// For example, 125400 ms gives 125 seconds, shown as "02:05"; minutes are not wrapped at
		// an hour.
		int totalSecs = currTime / 1000;
		int minutes = totalSecs / 60;
		int seconds = totalSecs % 60;
		return String.format("%02d:%02d", minutes, seconds);
	}

	public boolean isPrepared() {
		return prepared;
	}

	protected ServiceRegistry getServiceLocator() {
		return ServiceRegistry.instance;
	}

	private class PhoneStateReceiver extends BroadcastReceiver {
		boolean wasPlayingBeforeCall = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.intent.action.PHONE_STATE".equals(action)) {
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
					// we want to continue our playback if we previously were playing
					if (wasPlayingBeforeCall) {
						resumePlayback();
						wasPlayingBeforeCall = false;
					}
				} else {
					if (streaming) {
						// Playback is marked for resuming only if audio was actually streaming
						// when the call started.
						wasPlayingBeforeCall = true;
						pausePlayback();
					}
				}
			}
		}
		
	}
	
}
