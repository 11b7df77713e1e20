/*
 * Plays playlist tracks from action intents and lets bound clients read state and seek.
 * onStartCommand sends PLAY, PAUSE, STOP, NEXT and PREVIOUS to handlers; a PLAY naming a playlist
 * the service does not hold is parked in pendingPlaylistId and pendingIndex until handOver
 * delivers that playlist on the main thread. play always throws away the old MediaPlayer and
 * builds a new one, and its listeners ignore any player that is no longer the current one. Each
 * state change is copied into playlist.playerState and broadcast together with playerType.
 */
package com.vallanor.arabicinstrumental;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets and files locally, URLs from their
 * downloaded file in the audio cache or else by streaming.
 * State changes and errors go out as local broadcasts.
 */
public class AudioService extends Service {

	/**
	 * Preparing lasts from prepareAsync until onPrepared. Stopped is also the state after a failed
	 * track.
	 */
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.vallanor.arabicinstrumental.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	private static final String EXTRA_PREFIX = "com.vallanor.arabicinstrumental.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	private static final String BROADCAST_PREFIX = "com.vallanor.arabicinstrumental.broadcast.";
	private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// The running service, for playlistLoaded / playlistExpanded.
	private static AudioService instance;

	/** Milliseconds to start the next play at; used up by that play. */
	public int startPosition;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * Set only in onPrepared and cleared by releasePlayer. While false, getDuration and
	 * getCurrentPosition return -1 and seekTo only stores startPosition.
	 */
	private boolean prepared;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	// Whether the player reads the current track from the network.
	private boolean streaming;
	private boolean autoPlay;
	/**
	 * Kept across intents: a start intent without PLAYER_TYPE leaves the last value in place, and
	 * every state broadcast carries it.
	 */
	private int playerType;

	// A PLAY for a playlist not held yet waits here until that playlist is handed over.
	private String pendingPlaylistId;
	/**
	 * -1 means nothing is waiting. handOver plays only when this index is valid in the playlist it
	 * receives.
	 */
	private int pendingIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Stored so that the static handOver can reach the running service.
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// A newer service object may already have taken the field, so it is cleared only when it
		// still points here.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// When next returns false, nothing happens: the current track keeps playing.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A PLAY with no playlist id always targets the playlist already held.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			// Have the playlist manager load that playlist; playlistLoaded brings it here.
			pendingPlaylistId = id;
			pendingIndex = index;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load clears the pending id, so a later hand-over of that
					// playlist plays nothing. With no load intent, the id stays set and waits.
					pendingPlaylistId = null;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// The panel's play button sends the current index, so the paused track resumes.
		if (state == State.Paused && (!playlist.isValidIndex(index)
				|| AudioItem.same(playlist.getItem(index), currentItem))) {
			resume();
		} else if (playlist.isValidIndex(index)) {
			play(index);
		} else {
			// For example, while Playing, a PLAY with index -1 restarts the current track from the
			// beginning instead of resuming it.
			play(playlist.getCurrentIndex());
		}
	}

	static void playlistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	static void playlistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	// Called from the playlist manager's worker thread, so the work moves to the main thread.
	private static void handOver(final Playlist list) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// A playlist that does not match the pending id, or whose pending index is out of
				// range, is dropped. The pending request then stays in place.
				if (service != null && list != null && service.pendingPlaylistId != null
						&& service.pendingPlaylistId.equals(list.id)
						&& list.isValidIndex(service.pendingIndex)) {
					int index = service.pendingIndex;
					// setPlaylist may already start the current index when autoPlay is on.
					// play(index) runs after it, so the requested track wins.
					service.pendingPlaylistId = null;
					service.pendingIndex = -1;
					service.setPlaylist(list);
					service.play(index);
				}
			}
		});
	}

	private void play(int index) {
		// Releasing first makes the old player's callbacks fail the mp != player checks. It also
		// resets prepared and streaming.
		releasePlayer();
		if (playlist == null || !playlist.isValidIndex(index)) {
			// An invalid index stops playback and clears the current track.
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// The track and title go out before preparing, so listeners know the new track while its
		// state is still Preparing.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();

		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try {
			String location = currentItem.location;
			if (currentItem.isAsset()) {
				// Asset paths are relative to the playlist folder. For example, folder "music" and
				// location "a.mp3" open "music/a.mp3".
				if (playlist.folder != null && playlist.folder.length() > 0) {
					location = playlist.folder + "/" + location;
				}
				// The try block closes the descriptor as soon as setDataSource has returned.
				try (AssetFileDescriptor fd = getAssets().openFd(location)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				// A URL downloaded into the activity's audio cache is read from its file, another
				// URL is streamed; a path or file: URI is read locally.
				AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
				// The cache record is looked up by the location exactly as written in the item. A
				// non-URL, or no registered cache, gets an empty record with cached false.
				CacheItem cacheItem = currentItem.isUrl() && cache != null
						? cache.getItem(location) : CacheItem.empty();
				// If a record is marked cached but its file is gone, the URL is streamed again.
				if (cacheItem.cached && new File(cacheItem.path).exists()) {
					location = cacheItem.path;
				}
				// This is true only for a URL that was not replaced by a cached file. For example,
				// a cached URL gives the file path here and streaming false.
				streaming = currentItem.isUrl() && location.equals(currentItem.location);
				player.setDataSource(location);
			}
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			fail();
			return;
		}
		// Preparing is broadcast before prepareAsync; onPrepared then moves the state to Playing.
		setState(State.Preparing);
		player.prepareAsync();
	}

	private final MediaPlayer.OnPreparedListener preparedListener =
			new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mp != player) {
				return;
			}
			prepared = true;
			// startPosition is reset to 0 even when no seek is made, so it applies to one play
			// only.
			if (startPosition > 0) {
				mp.seekTo(startPosition);
			}
			startPosition = 0;
			mp.start();
			setState(State.Playing);
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener =
			new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != player) {
				return;
			}
			// When next refuses to advance, playback stops.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETION)) {
				play(playlist.getCurrentIndex());
			} else {
				stop();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Errors from a replaced player are swallowed without failing the current track.
			if (mp == player) {
				fail();
			}
			// Handled: no completion follows.
			return true;
		}
	};

	// Stops, then reports that the current track could not be played.
	private void fail() {
		// The name is taken before stop() clears currentItem. It is the title, the location when
		// the title is empty, or "" when there is no track.
		String name = currentItem == null ? "" :
				(currentItem.title != null && currentItem.title.length() > 0
						? currentItem.title : currentItem.location);
		stop();
		// Sent after STATE_CHANGED Stopped, which clears the title the error is shown in.
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, name));
		broadcast(intent);
	}

	private void pause() {
		// A pause while Preparing, Paused or Stopped is ignored.
		if (state == State.Playing && prepared) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void resume() {
		// No state check is made: any prepared player is started and marked Playing.
		if (prepared) {
			player.start();
			setState(State.Playing);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(State.Stopped);
		// Broadcast after STATE_CHANGED, this sends "" because currentItem is now null.
		broadcastNowPlayingText();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even when there is no player, so a failed play leaves both flags false.
		prepared = false;
		streaming = false;
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// The playlist keeps a copy of the state so code holding only the playlist can read
			// it.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public State getState() {
		return state;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Before preparation, the position is saved and applied by onPrepared. POSITION_CHANGED is
	 * broadcast only for a real seek.
	 */
	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		} else {
			startPosition = position;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** With autoPlay set, a playlist given while stopped starts playing its current track. */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		if (playlist == null) {
			return;
		}
		// The new playlist takes on the current state straight away, before any autoPlay start.
		playlist.playerState = state;
		// autoPlay only acts while Stopped and only when the playlist's current index is valid.
		if (autoPlay && state == State.Stopped && playlist.isValidIndex(playlist.getCurrentIndex())) {
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// With no playlist the mode is discarded, and getRepeatMode then returns OFF.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistOrder getPlaylistOrder() {
		return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}
}
