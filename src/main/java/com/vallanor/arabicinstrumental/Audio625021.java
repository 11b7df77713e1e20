/*
 * Shows one audio playlist as a list with a player panel, plays it through a bound AudioService
 * and handles downloads through a bound AudioCacheService. onCreate builds the playlist from four
 * parallel string-array resources, or, when Playlist.isExpandable is true, asks
 * Audio625021_PlaylistManager to load a JSON file and gets the result back as a local broadcast.
 * onStart binds both services and registers four local receivers; onStop saves the playlist,
 * unbinds and unregisters. Playback broadcasts update the seek bar, time labels, title and
 * play/pause buttons, and every cache broadcast restarts a CacheSyncTask that matches cache
 * entries against files on storage. Shuffle and repeat modes are stored in shared preferences and
 * override the playlist's own values.
 */
package com.vallanor.arabicinstrumental;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio625021 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ActivityClassesSource, PlaylistAdapter.AdHostListener {

	private static boolean initialized = true;

	// Cached result of the ad network check
	private static AndromoActivity.CachedFlag adNetworkFlag = new AndromoActivity.CachedFlag();

	/**
	 * Position of this class's name in the activity_000_classes array, found in onCreate. It stays
	 * -1 when no entry matches, and it is used to look up the activity title for the share
	 * fallback text.
	 */
	int activityIndex = -1;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) carried across the permission dialogs and
	 * the system settings screen. It is -1 when no request is pending and is reset after every
	 * outcome, granted or not.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Track position that goes with pendingRequestCode, because permission and activity results
	 * only carry a request code; -1 when nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; most methods check it for
	 * null because it is missing until the first connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * True between cacheConnection's connect callback and onStop or a disconnect; checkCache
	 * starts nothing while it is false.
	 */
	private boolean cacheBound;
	private CacheManager loaderTask;
	/**
	 * At most one sync task is kept: checkCache cancels the previous one before starting a new
	 * one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * True when the playlist is loaded, expanded and saved by the playlist manager service instead
	 * of built directly from resource arrays; it is saved in the instance state so a recreated
	 * activity keeps the same path.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	
	/**
	 * Tint for the play, pause, prev and next buttons, the title and time text, and the active
	 * shuffle and repeat icons; it keeps this initial value when the theme lookup in
	 * applyThemeColors returns 0.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat icons when their mode is off.
	 */
	private int secondaryColor = -536870913;
	private int backgroundColor;
	
	/**
	 * Set by the connect callback and cleared by disconnect or onStop; playTrack rebinds when it
	 * is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so onStart does not bind a second time while the
	 * connection is still pending; onStop clears it together with serviceBound.
	 */
	private boolean bindingPending = false;
	
	/**
	 * These switches gate context menu entries and their handlers. All start true, and nothing in
	 * this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the instance state and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * Flipped on each blink tick; its value picks the visibility set on the next tick.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * The refresh menu item while the menu keeps it, otherwise null. Spinner requests made while
	 * it is null are deferred through progressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the spinner was asked for before the menu existed; onCreateOptionsMenu shows
	 * the spinner and showRefreshSpinner clears the flag.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; it is set for expandable playlists and
	 * saved in the instance state.
	 */
	private boolean refreshPending;

	/**
	 * The track info dialog's contents live in these fields so they survive recreation through
	 * onSaveInstanceState and can be refilled by refreshTrackInfoViews.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	
	/**
	 * Running info fetch for the progress dialog; cancelled when that dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Track whose info is being fetched. While it is non-null a fetch is treated as in progress,
	 * and it is saved as a parcelable so onCreate can restart the request with a fresh playlist
	 * load.
	 */
	AudioItem pendingItem;
	/**
	 * Location compared by isNewBadHtml. A live stream whose location equals it skips the metadata
	 * fetch and shows empty metadata. Volatile so a write from another thread is seen by the main
	 * thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Created with the activity on the main thread; task callbacks post dialog changes through it
	 * so they run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set true when a non-configuration instance is retained and reset in onPause.
	 */
	private boolean configRetained;
	private int previousRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
	 * either when the player connects or when updatePlaylistView runs, and then reset so later
	 * reconnects do not replay it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests playback from track 0 once the service and playlist are both ready; onCreate resets
	 * it to false.
	 */
	private boolean pendingAutoPlay;

	/**
	 * The binder's service reference can be null, so each step below checks audioService. On
	 * connect the UI is refreshed and the two playlists are reconciled before any pending
	 * auto-play runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			checkSeekBar();

			// A paused service that holds this playlist shows its paused state by blinking the
			// current time.
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getState() == AudioService.State.Paused) {
				startTimeBlink();
			}

			// Update playlist view
			if (playlist != null && audioService != null) {
				// If the playlist returned from the player is empty
				// (the service was not previously running), assign it
				// the showing playlist, otherwise update showing to
				// reflect current playlist (if mode and content match).
				Playlist newPlaylist = audioService.getPlaylist();
				// A non-empty service playlist means the service was already running. If it is the
				// same playlist, the activity adopts the service's instance so the list shows the
				// service's current track. Otherwise the service playlist is left alone. An empty
				// or missing one is replaced by the shown playlist.
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.startPosition = 0;
						// checkCache returns false, so auto-play is switched off here, and a cache
						// sync starts as a side effect.
						audioService.setAutoPlay(checkCache());
						checkCache();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(checkCache());
				}
				checkCache();
				// A track from the launching intent takes precedence over the generic
				// play-from-start request. Both are cleared so that a later reconnect does not
				// start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at the shared cache file, any cache file of this
	 * activity is merged into it, and a sync is started.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The name is a non-empty literal, so this block runs on every connect. With no cache
			// loaded the shared file is selected with false, with a cache but no current file name
			// it is selected with true, and with another file open that file is saved and closed
			// first.
			if ("audio_cache.dat".length() > 0) {
				if (cacheService.cache != null) {
					if (!"audio_cache.dat".equals(cacheService.currentFile)) {
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
							cacheService.selectCache("audio_cache.dat", true);
						} else {
							// Save the currently open cache before switching files
							cacheService.saveCache(cacheService.currentFile);
							cacheService.closeCache(cacheService.currentFile);
							cacheService.selectCache("audio_cache.dat", false);
						}
					}
				} else {
					cacheService.selectCache("audio_cache.dat", false);
				}
			}
			// The merge runs only when no load of this file is already pending and the file is not
			// the one currently open. AudioCacheLoader is asked to merge it and then delete it.
			if ("Audio625021_cache.dat".length() > 0
					&& !AudioCacheService.hasPendingLoad(cacheService, "Audio625021_cache.dat")
					&& !"Audio625021_cache.dat".equals(cacheService.currentFile)) {
				// Merge this activity's cache file into the shared cache
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.vallanor.arabicinstrumental.extra.FILENAME", "Audio625021_cache.dat");
				intent.putExtra("com.vallanor.arabicinstrumental.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}
			// Refresh the list's download and play states now that the cache is available.
			checkCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// loaderTask is dropped with the binding. checkCache then starts nothing because
			// cacheBound is false.
			cacheBound = false;
			loaderTask = null;
			checkCache();
		}
	};

	// Toggles the visibility of the current time view
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			// With titleBlinkOn false the first tick hides the view and sets the flag; the next
			// tick shows it again, so the time label alternates on every run.
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
    
	/**
	 * Returns the array of activity class names.
	 *
	 * @return             the array of activity class names
	 */
	@Override
	public final String[] getActivityClasses() {
		// Names are relative to the app package; onCreate prefixes them with the package name to
		// find this activity's index.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean hasAdNetwork() {
		// The literal comparison is false, so the value depends only on whether AdProviders.find
		// returns a provider. The static flag keeps that answer for every later instance in the
		// same process.
		if (!adNetworkFlag.resolved) {
			adNetworkFlag.value = !"none".equals("none") || AdProviders.find(this) != null;
			adNetworkFlag.resolved = true;
		}
		return adNetworkFlag.value;
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio625021_activity_title);
	}
 
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Setup order: player panel, button listeners, list, activity index, restored dialog and title
	 * state, then the playlist itself, and finally the theme colors once all views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the action bar title
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.Audio625021_activity_title);
		}

		// The stub is inflated at most once. With NO_ID the inflated layout keeps its own id, so
		// later lookups of R.id.music_controls find the inflated panel.
		ViewStub playerStub = findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.music_controls);
			playerStub.setInflatedId(View.NO_ID);
			View playerPanel = playerStub.inflate();
			if (playerPanel == null) {
				// If we haven't inflated a player panel, hide the view stub
				playerStub.setVisibility(View.GONE);
			}
		}
		
		// The button fields may already hold views, so they are looked up only when null. All
		// panel buttons route their clicks to onClick.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// Set up view references
		recyclerView = findViewById(R.id.recycler);
		// Item changes never resize the RecyclerView itself, which lets it skip full layout passes
		// on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Find the index of this activity in the activity class list
		if (activityIndex == -1) {
			// For example, with classNames {"Main", "Audio625021"} and package p, "p.Audio625021"
			// matches at i = 1, so activityIndex becomes 1. With no match it stays -1.
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String pkgDelim = this.getPackageName() + ".";
			activityIndex = -1;
			int len = classNames.length;
			for (int i = 0; i < len; i++) {
				if (className.equals(pkgDelim + classNames[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		// Records that a track info request was interrupted by recreation, so the playlist file is
		// reloaded with a zero max age below.
		boolean gettingTrack = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState, including the
			// "LastBad7Html" spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrack = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Put back the last title text, whether a track name, an error or the no_track string.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track should start automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the manager service is already loading or expanding, no new request is sent; its
		// broadcast will deliver the playlist, so only the flags and the spinner are restored
		// here.
		final boolean managerActive = Audio625021_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerActive) {
			playlistExpandable = Playlist.isExpandable(this);
			// An expandable playlist keeps the refresh action available. The load gets a max age
			// of 0 when track info state is being restored, otherwise DateUtils.DAY_IN_MILLIS
			// (86,400,000 ms).
			if (playlistExpandable) {
				refreshPending = true;
				// The max age is 0 when a track info request or dialog is being restored.
				// Otherwise it is one day.
				loadPlaylistFile(gettingTrack || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A fixed playlist is built right away from the four parallel track arrays. Its id
				// matches the one expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio625021/" + "playlist_0";
				builder.expandState = Playlist.PlaylistBuilder.ExpandState.FIXED;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio625021_track_files);
				String[] titles = resources.getStringArray(R.array.Audio625021_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio625021_track_descriptions);
				String[] trackTypes = resources.getStringArray(R.array.Audio625021_track_types);
				builder.setTracks(files, titles, descriptions, trackTypes);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Modes come from saved preferences first, so a new playlist starts with the
				// user's last choice.
				builder.order = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				this.playlist = builder.build();
				updatePlaylistView();
			}
		} else {
			// On a fresh start the flags come from Playlist.isExpandable. On a restore the saved
			// values are kept.
			if (savedInstanceState == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable(this);
			}
			// Show progress while the manager is still busy. If the menu is not built yet,
			// showRefreshSpinner only records the request.
			if (Audio625021_PlaylistManager.isLoadingOrExpanding(this)) {
				showRefreshSpinner();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation time.
		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			previousRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the accent color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A customColor of -1 means derive the accent from the toolbar theme; any other value is used
	 * as is. The secondary color is then derived from the accent, and both are applied to every
	 * player control that exists.
	 */
	private void applyThemeColors(int customColor) {
		// Set up theme colors
		if (customColor == -1) {
			int defaultColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (defaultColor != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, defaultColor));
			}
		} else {
			accentColor = customColor;
		}
		// secondaryColor falls back to the accent and is replaced by the theme's secondary text
		// color when the toolbar theme resolves.
		secondaryColor = accentColor;
		int defaultColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (defaultColor != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, defaultColor), accentColor);
		}
		
		// Set player colors
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView track = findViewById(R.id.track_title);
		if (track != null) {
			track.setTextColor(accentColor);
		}
		TextView time = findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(accentColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * A libBackgroundColor of -1 leaves the panel background unchanged. The custom color is passed
	 * through to applyThemeColors with the same -1 convention.
	 */
	@Override
	protected final void applyPlayerColors(int libBackgroundColor, int customColor) {
		if (libBackgroundColor != -1) {
			backgroundColor = libBackgroundColor;
			LinearLayout panel = findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(customColor);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Binds the player and cache services and registers the four local receivers. Each step is
	 * guarded by its flag or null field, so a second onStart without an onStop registers nothing
	 * twice. onStop reverses every step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindingPending) {
			// The flag is set before bindService so a repeated onStart does not start a second
			// bind while this one is pending.
			bindingPending = true;
			Intent service_intent = new Intent("com.vallanor.arabicinstrumental.audio.action.START", null,
					this, AudioService.class);
			service_intent.putExtra("com.vallanor.arabicinstrumental.extra.PLAYER_TYPE", 0);
			bindService(service_intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service
		if (!cacheBound) {
			// BIND_AUTO_CREATE creates the cache service if it is not running; cacheConnection
			// handles the result.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register receiver for audio cache messages
		if (cacheServiceReceiver == null) {
			// Each of these cache broadcasts only restarts the sync task, so they all share one
			// receiver.
			IntentFilter filter = new IntentFilter("com.vallanor.arabicinstrumental.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.DELETED");
			filter.addAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.LOADED");
			filter.addAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.SAVED");
			filter.addAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		// Register receiver for audio status messages
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.vallanor.arabicinstrumental.broadcast.STATE_CHANGED");
			filter.addAction("com.vallanor.arabicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.vallanor.arabicinstrumental.broadcast.POSITION_CHANGED");
			filter.addAction("com.vallanor.arabicinstrumental.broadcast.TRACK_CHANGED");
			filter.addAction("com.vallanor.arabicinstrumental.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register broadcast receiver for ringtone messages
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.vallanor.arabicinstrumental.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.vallanor.arabicinstrumental.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register broadcast receiver for playlist messages
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			filter.addAction(
					"com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.broadcast.PLAYLIST_SAVED");

			filter.addAction(
					"com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the connection arrives, audioService is usually null and this shows the idle
		// panel; playerConnection refreshes it again on connect.
		updatePlayerUi();
	}

	/**
	 * Runs only for expandable playlists. An EXPANDED status from the manager means the file
	 * should be rebuilt from resources, and SAVED means reload it with a one-day max age. Any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			// The ad state is reset first so the returning screen can load fresh ads.
			PlaylistManagerStatus status = Audio625021_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
 
	/**
	 * Saves the list scroll position and the playlist's player state before the activity can be
	 * stopped or killed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configRetained = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The playlist is saved unless the manager is already saving or expanding, so two writes of
	 * the same file are not started. After that, every binding and receiver from onStart is
	 * released.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio625021_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still pending at this point is dropped too, so the next onStart binds again.
		if (serviceBound || bindingPending) {
			unbindService(playerConnection);
    		serviceBound = false;
    		bindingPending = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached views are dropped. The next updatePlayerUi looks them up again, and the null
		// titleView makes it rewrite the title.
		titleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * The info task is cancelled before super.onDestroy, and the service reference is cleared so
	 * no later callback reaches the old service through this instance.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Marks that a non-configuration instance is being retained; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The track info scroll offset is captured only
	 * while that dialog is showing; otherwise onCreate reads its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save track info task
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Start the playlist manager service to expand the playlist file.
	 */
	private void expandPlaylist() {
		// The EXPAND request carries an empty playlist, published through the manager's static
		// setCurrentPlaylist, plus resource ids of the four track arrays so the manager can build
		// the items. SAVE_AFTER_EXPANDING makes it write the JSON file afterwards. The result
		// arrives as PLAYLIST_EXPANDED in PlaylistManagerReceiver.
		final Intent intent = new Intent("com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio625021_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio625021/" + "playlist_0";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio625021_PlaylistManager.setCurrentPlaylist(builder.build());
		// Resource ids are sent instead of the arrays themselves; the manager reads them through
		// its own resources.
		intent.putExtra("com.vallanor.arabicinstrumental.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio625021_track_files);
		intent.putExtra("com.vallanor.arabicinstrumental.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio625021_track_titles);
		intent.putExtra("com.vallanor.arabicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio625021_track_descriptions);
		intent.putExtra("com.vallanor.arabicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio625021_track_types);
		intent.putExtra("com.vallanor.arabicinstrumental.PlaylistManager.extra.FILENAME",
				"Audio625021_playlist.json");
		intent.putExtra("com.vallanor.arabicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		showRefreshSpinner();
	}

	/**
	 * Updates the playlist view with the current playlist.
	 */
	private void updatePlaylistView() {
		// Creates the adapter on first use and otherwise swaps the playlist into it, then restores
		// the saved scroll position. Pending auto-play runs only when the service is bound.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The saved index is applied after the adapter has items, so the scroll target exists.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);
				// Start playback
				if (audioService.isStopped() || (audioService.isPaused() &&
						!currentPlaylist)) {
					// Playback starts only when the service is stopped, or paused on a different
					// playlist. For example, autoPlayTrack 3 with the service paused on this same
					// playlist does not restart playback, but the request is still cleared.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);
				// Start playback
				if (audioService.isStopped() || (audioService.isPaused() &&
						!currentPlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so pendingAutoPlay is left as it is.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Negative positions are ignored. Any other click plays the track at that position.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getString(R.string.Audio625021_activity_title);
	}

	/**
	 * Start playback of the clicked track.
	 *
	 * @param position                  the position of the clicked track
	 */
	private void playTrack(int position) {
		// The current index is set first so the playlist handed to the service already points at
		// the chosen track. Nothing is sent without both an adapter item and a service, so taps
		// before the connection only move the selection.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// The play action and the TRACK_INDEX extra go through startService, so the service
			// keeps running after the activity unbinds.
			Intent play_intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			play_intent.putExtra("com.vallanor.arabicinstrumental.extra.TRACK_INDEX", position);
			startService(play_intent);

			// Clearing titleView makes updatePlayerUi rewrite the title with the new track's text.
			titleView = null;
			// When unbound, the same intent is used to bind, and playerConnection refreshes the UI
			// once connected.
			if (!serviceBound) {
				bindingPending = true;
				bindService(play_intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Returns the SharedPreferences container used for the player modes.
	 *
	 * @return             the SharedPreferences object
	 */
	private SharedPreferences getPlayerPrefs() {
		// Holds the REPEAT_MODE and PLAYLIST_MODE values written by setRepeatMode and
		// setShuffleMode.
		return getSharedPreferences("com.vallanor.arabicinstrumental.AudioActivity",
				Context.MODE_PRIVATE);
	}

	
	/**
	 * The mode goes to the service, the local playlist, the icon and preferences, in that order.
	 * The toast appears only for a non-empty message, which only panel clicks pass.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences settings = getPlayerPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a getRepeatMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Switching to SHUFFLE builds a new local order. The service's playlist copies that order when
	 * the sizes match, so both sides advance alike; otherwise it shuffles independently.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String toastMessage) {
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist player_list = (audioService != null
				? audioService.getPlaylist() : null);
		if (player_list != null) {
			player_list.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				// If the sizes match, copy the shuffle order from the
				// local list. Otherwise, create a new shuffle order.
				boolean success = false;
				// For example, a local shuffleOrder of 10 and a service playlist of 10 items, or
				// an empty one, is copied. A service list of 12 items gets its own shuffle.
				if (playlist != null && playlist.shuffleOrder != null &&
						(player_list.items == null || player_list.items.size() == 0 ||
						playlist.shuffleOrder.size() == player_list.items.size())) {
					player_list.shuffleOrder =
							new ArrayList<>(playlist.shuffleOrder);
					success = true;
				}
				if (!success) {
					player_list.shuffle();
				}
			}
		}
		updateShuffleIcon(order);
		SharedPreferences settings = getPlayerPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The saved preference wins. loadSavedRepeatMode returns null only when the preferences object
	 * is null, so the playlist, service and OFF fallbacks apply only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same precedence as getRepeatMode: saved preference, then the local playlist, then the
	 * service, then SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.order;
			} else if (audioService != null) {
				mode = audioService.getPlaylistOrder();
			} else {
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getPlayerPrefs();
		if (settings != null) {
			// The stored string is turned back into the enum with valueOf, which throws
			// IllegalArgumentException for a name that is not a RepeatMode constant. OFF is the
			// default when nothing is stored.
			result = Playlist.RepeatMode.valueOf(settings.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

	private Playlist.PlaylistOrder loadSavedShuffleMode() {
		Playlist.PlaylistOrder result = null;
		SharedPreferences settings = getPlayerPrefs();
		if (settings != null) {
			// Same as loadSavedRepeatMode, with SEQUENTIAL as the default name.
			result = Playlist.PlaylistOrder.valueOf(settings.getString(
					"PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}
		return result;
	}

	/**
	 * Restores previously-saved list index.
	 */
	private void restoreListPosition() {
		// Uses this activity's private preferences, which are separate from the player-mode file;
		// with nothing saved it scrolls to item 0.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
	        int listIndex = settings.getInt("listIndex", 0);
	        if (layoutManager != null) {
		        layoutManager.scrollToPosition(listIndex);
	        }
		}
	}
	
	/**
	 * Saves current list index.
	 */
	private void saveListPosition() {
		// Stores the first completely visible item so restoreListPosition can scroll back to it.
		if (layoutManager != null) {
	        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
	        // NO_POSITION is returned when no item is fully visible, for example an empty list or
	        // one item taller than the screen; 0 is stored instead.
	        if (firstVisible == RecyclerView.NO_POSITION) {
	        	firstVisible = 0;
	        }
	        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	        if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
			        editor.putInt("listIndex", firstVisible);
			        // Save player state and current track
					if (playlist != null) {
				        // The player state and current index are written together with the scroll
				        // index in one commit.
				        editor.putString("playerState",
			        			playlist.playerState.name());
				        editor.putInt("currentTrack",
				        		playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the options menu: share is pinned to the action bar or removed, and refresh is kept
	 * only for managed playlists. A spinner requested before this point is shown now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
		if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.addCommonMenuItems(inflater, menu);
	}
	
	/**
	 * Checks the submenu entry that matches the current modes. Any order other than SEQUENTIAL
	 * checks the shuffle-on entry, and any repeat mode other than ONE_TRACK and ALL_TRACKS checks
	 * repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.PlaylistOrder mode = getShuffleMode();
				int menuItemId;
				if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem submenuItem = submenu.findItem(menuItemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem submenuItem = submenu.findItem(menuItemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items set selected so the base class is skipped. The shuffle cases leave it false,
	 * so those items also reach super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean selected = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			selected = true;
			break;
		// The scroll position is saved before the playlist is rebuilt, so updatePlaylistView can
		// restore it when the expanded list arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio625021_activity_title);
			selected = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stop_intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stop_intent);
			}
			selected = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		// The repeat entries do nothing without a playlist, and then fall through to the base
		// class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				selected = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				selected = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				selected = true;
			}
			break;
		case R.id.share:
			// Create and start share intent
			String message = "";
			// Share text comes from the service first: its now-playing text unless empty or equal
			// to no_track, plus the location for URL items. Without a track it describes the local
			// current item. For example, text "Song" and a URL item give the listening_to text for
			// "Song", a space, then the URL.
			if (audioService != null && audioService.hasTrack()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + currentItem.location;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeNowPlaying(playlist.getCurrentItem());
			}
			// When nothing could be described, the activity's own title is shared instead.
			if (message.length() == 0) {
				final String name = ActivityTitles.getTitle(this,
						activityIndex);
				message = getString(R.string.listening_to, name);
			}
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
			selected = true;
			break;
		default:
			break;
		}
		return selected || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches with the shown one,
	 * whatever the playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info, 11 to 19 download and playback), and the item id carries the track position.
		// onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(position)) {
			// The header and the track info entry need the item; without one, a generic header is
			// used and the other entries are still added.
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone radio.
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
			// Download entries appear only for downloadable items that are not live streams, the
			// same test the handlers repeat before acting.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(11, position, 0,
						R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0,
						R.string.audio_context_menu_download);
				menu.add(13, position, 0,
						R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0,
						R.string.audio_context_menu_delete_file);
			}
			// Playback entries are always added; their handlers check that the track is the
			// service's current one where that matters.
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}
	}

	/**
	 * Decodes the group id into the action and the item id into the track position. Group 6 is
	 * handled separately, group 15 plays like 14, and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		// An item id of -1 carries no track position, so the base class handles it.
		if (index != -1) {
			int menuId = item.getGroupId();
			if (menuId != 6) {
				switch (menuId) {
				case 1: // Ringtone
					// Setting a sound goes through two gates: first write-settings access, via a
					// system screen when missing, and then storage permission, before setAsSound
					// runs.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2: // Notification sound
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3: // Alarm sound
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audio = playlist.getItem(index);
							if (audio != null) {
								String message = describeNowPlaying(audio);
								if (message.length() == 0) {
									final String name = ActivityTitles.getTitle(this,
											activityIndex);
									message = getString(R.string.listening_to, name);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// Builds an AudioService PLAY intent for this track, wraps it in a PendingIntent
				// and hands it to the cache service with the download, so playback can be started
				// once the file is ready.
				case 11: // Download and play file
					if (playlist != null) {
						final AudioItem audio = playlist.getItem(index);
						if (audio != null &&
								audio.isDownloadable() && !audio.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from RequestCodes.next,
							// so this intent and the nested load intent never replace one another.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audio.title;
							// Set up intent to start playback of this file
							Intent startIntent = new Intent(
									"com.vallanor.arabicinstrumental.audio.action.PLAY", null, this,
									AudioService.class);
							startIntent.putExtra(
									"com.vallanor.arabicinstrumental.extra.TRACK_INDEX", index);
							startIntent.putExtra("com.vallanor.arabicinstrumental.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								startIntent.putExtra("com.vallanor.arabicinstrumental.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							// The manager prefix and a PendingIntent that loads this activity's
							// playlist file are included, giving the service a way to reload the
							// playlist by itself.
							startIntent.putExtra("com.vallanor.arabicinstrumental.extra.PLAYLIST_MANAGER_PREFIX",
									Audio625021_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								startIntent.putExtra(
										"com.vallanor.arabicinstrumental.extra.TITLE", title);
							}
							Intent loadIntent = Audio625021_PlaylistManager.
									buildLoadIntent(this, "Audio625021_playlist.json");
							startIntent.putExtra("com.vallanor.arabicinstrumental.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
									startIntent, 0);

							if (pendingIntent != null) {
								// A bound service is called directly; otherwise a DOWNLOAD intent
								// with the same URI, auto-play flag and PendingIntent starts the
								// cache service.
								if (cacheService != null) {
									// Download and start playing the file.
									cacheService.downloadFile(audio.location, false, true,
											pendingIntent);
								} else {
									Intent intent = new Intent("com.vallanor.arabicinstrumental.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.vallanor.arabicinstrumental.extra.FROM_URI",
											audio.location);
									intent.putExtra("com.vallanor.arabicinstrumental.extra.AUTOPLAY", true);
									intent.putExtra("com.vallanor.arabicinstrumental.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(intent);
								}
								getEventName();
								getString(R.string.Audio625021_activity_title);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // Download file
					if (playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.enqueueDownload(audio.location);
							} else {
								Intent intent = new Intent("com.vallanor.arabicinstrumental.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.vallanor.arabicinstrumental.extra.FROM_URI",
										audio.location);
								intent.putExtra("com.vallanor.arabicinstrumental.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs the bound service, because the cache entry's status is read
					// from it.
					if (playlist != null && cacheService != null) {
						AudioItem audio = playlist.getItem(index);
						if (audio != null) {
							String location = audio.location;
							if (cacheService.cache != null && location != null && location.length() > 0) {
								CacheItem.Status status = cacheService.cache.getStatus(location);
								// Only queued or downloading entries are cancelled. The request
								// goes to FileDownloader with a timestamp and the cache file
								// currently open.
								if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
									Intent cancelIntent = new Intent(
											"com.vallanor.arabicinstrumental.FileDownloader.action.CANCEL",
											null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.vallanor.arabicinstrumental.extra.FROM_URI",
											location);
									cancelIntent.putExtra("com.vallanor.arabicinstrumental.extra.TIMESTAMP",
											System.currentTimeMillis());
									cancelIntent.putExtra("com.vallanor.arabicinstrumental.extra.AUDIO_CACHE_FILENAME",
											cacheService.currentFile);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				case 14: // Play track
					playTrack(index);
					getEventName();
					getString(R.string.Audio625021_activity_title);
					break;
				case 15: // Play track
					playTrack(index);
					getEventName();
					getString(R.string.Audio625021_activity_title);
					break;
				case 16: // Pause playing
					// Pause and stop act only when the chosen track is the current one of the
					// playlist the service is playing; for other rows these entries do nothing.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pause_intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pause_intent);
					}
					break;
				case 17: // Stop playing
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stop_intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stop_intent);
					}
					break;
				case 18: // Rewind track
					// For the current track the service seeks to 0 and the saved position is
					// reset. For other tracks only the saved position in the cache is reset, which
					// needs the cache service.
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlayPosition(playlist.getLocation(index), 0);
							}
							rewound = true;
						} else if (cacheService != null) {
							// The list is redrawn after a rewind so the row shows the reset
							// position.
							cacheService.setPlayPosition(playlist.getLocation(index), 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete file
					// A bound service deletes the file directly; otherwise a DELETE intent starts
					// the cache service.
					if (playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if (audio != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audio.location);
							} else {
								Intent intent = new Intent("com.vallanor.arabicinstrumental.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.vallanor.arabicinstrumental.extra.FROM_URI",
										audio.location);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			} else if (playlist != null) { // Track info
				// Showing dialog 3 starts the fetch in onPrepareDialog, which reads pendingItem.
				final AudioItem audio = playlist.getItem(index);
				if (audio != null) {
					pendingItem = audio;
					showDialog(3);
				}
			}
			// Any item with a track position is reported as handled, even when its checks skipped
			// the action.
			return true;
		}
		return super.onContextItemSelected(item);
	}


	/**
	 * Requests storage access if needed and then sets the track as the
	 * ringtone, notification sound or alarm sound.
	 *
	 * @param soundType			the type of sound to set
	 * @param position			the index of the track
	 */
	private void requestStoragePermission(int soundType, int position) {
		// The pending values are stored first because the permission callbacks only receive the
		// request code, which is the sound type. When permission is already granted the sound is
		// set right away and the values are cleared.
		pendingRequestCode = soundType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted, so request it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show dialog with explanation of access needed
				final String message = getString(R.string.file_save_permission_request);
				// Shown when the user has denied before. OK starts the system request with the
				// stored code; Cancel, or dismissing the dialog, clears the pending state.
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int choice) {
						switch (choice) {
						case DialogInterface.BUTTON_POSITIVE:
							// Explicitly show the system permissions dialog
							ActivityCompat.requestPermissions(
									Audio625021.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
			            break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex= -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex= -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio625021.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// Menu types 1, 2 and 3 map to the ringtone, notification and alarm types.
			switch (soundType) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The sound has been set, so nothing stays pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons, and its callers tell them apart by the choice value.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		// Add the buttons
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * Request codes 1 to 3 are the sound types from requestStoragePermission; the track comes from
	 * pendingTrackIndex. The pending state is cleared afterwards for every code, including ones
	 * handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this app's package after an explanation dialog.
	 * The answer arrives in onActivityResult with request code 50, which then continues to the
	 * storage permission step.
	 */
	private void requestWriteSettingsPermission(int soundType, int position) {
        // Needed to change system Settings when setting ringtone,
        // alarm sound, or notification sound (Android 6.0+)
        pendingRequestCode = soundType;
        pendingTrackIndex = position;
		// Show dialog with explanation of access needed
		final String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int choice) {
				switch (choice) {
				case DialogInterface.BUTTON_POSITIVE:
					// Show system Settings permissions dialog
	        		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    		    	intent.setData(Uri.parse("package:com.vallanor.arabicinstrumental"));
    				startActivityForResult(intent, 50);
	            break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex= -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex= -1;
			}
		});
	}

	/**
	 * Write-settings access needs a runtime grant only from Android 6.0 (API 23), so older systems
	 * report true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
	    // Needed to change system Settings when setting ringtone,
		// alarm sound, or notification sound (Android 6.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
	}

	/**
	 * Clears the fetch state, then posts the dialog work to the main thread, because the caller
	 * may run on a task thread. The busy dialog is removed before the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata) {
		// Clean up task and set temp variables
		clearPreviousTrack();
		// Display the track info dialog
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					// Remove busy indicator
					removeDialog(3);

					// Set the dialog fields
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// With song metadata the title becomes the track title, two line
						// separators and the song. For example "Radio" and "Tune" give "Radio", a
						// blank line, then "Tune".
						if (metadata.getSongTitle().length() > 0) {
							trackTitle = item.title +
									lineSeparator +
									lineSeparator +
									metadata.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// The stream section lists online status, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						StringBuilder shoutcast = new StringBuilder();
						shoutcast.append(getString(metadata.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline));
						shoutcast.append(lineSeparator);
						shoutcast.append(getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners));
						shoutcast.append(lineSeparator);
						shoutcast.append(getString(
								R.string.metadata_peak_listeners,
								metadata.peakListeners));
						shoutcast.append(lineSeparator);
						shoutcast.append(getString(
								R.string.metadata_max_listeners,
								metadata.maxListeners));
						shoutcast.append(lineSeparator);
						shoutcast.append(getString(R.string.metadata_bitrate,
								metadata.bitrate));
						trackShoutcast = shoutcast.toString();
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					// Metadata has no artist, album or year, so those sections are blanked and
					// hidden by refreshTrackInfoViews.
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.location);
				}
			});
		}
	}
	
	/**
	 * True for a non-null location that differs from lastBadHtml, including when lastBadHtml is
	 * still null.
	 */
	private boolean isNewBadHtml(String location) {
		return (location != null &&
				!location.equals(lastBadHtml));
	}

	/**
	 * Dialog 2 is the track info alert; its view is kept in trackInfoView so it can be refilled
	 * and its scroll saved. Dialog 3 is the busy indicator shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView)
			// Add the buttons
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                 @Override
					public void onClick(DialogInterface dialog, int id) {
	                	 showingTrackInfo = false;
	                 }
	         })
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
                	 showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		// Cancelling the busy dialog stops the fetch and clears pendingItem, but only when a task
		// is recorded.
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * onPrepareDialog runs before each showing, including a restored dialog, so dialog 3 starts
	 * its fetch here. Live streams fetch stream metadata, assets are read through their file
	 * descriptor, and other tracks are fetched over the network.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
			refreshTrackInfoViews();
			break;
		case 3:
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose location matches lastBadHtml is shown at once with empty
					// metadata instead of being fetched again.
					if (!isNewBadHtml(item.location)) {
						showTrackInfo(item, StreamMetadata.empty());
					} else {
						pendingItem = item;
						// The callback shows the result and keeps lastBadHtml on a bad page.
						final MetadataFetchTask.Listener resultListener =
								new Audio625021MetadataCallback(this, item);
						MetadataFetchTask metadataTask = new MetadataFetchTask(resultListener);
						infoTask = metadataTask;
						metadataTask.execute(new String[]{item.location});
					}
				} else {
					pendingItem = item;
					// The listener copies the fetched fields onto the item only when the result
					// equals it, then posts the dialog swap to the main thread.
					final AssetInfoTask.Listener resultListener =
							new AssetInfoTask.Listener() {
								
								@Override
								public void onResultAvailable(AudioItem current) {
									// Clean up task and set temp variables
									infoTask = null;
									pendingItem = null;
									// Assign info to item
									if (current.equals(item)) {
										item.title = current.title;
										item.description = current.description;
										item.album = current.album;
										item.artist = current.artist;
										item.year = current.year;
									}
									// Display the track info dialog
									if (handler != null) {
										handler.post(new Runnable() {

											@Override
											public void run() {

												// Remove busy indicator
												removeDialog(3);

												// Set the dialog fields
												trackTitle = item.title;
												trackArtist = item.artist;
												trackAlbum = item.album;
												trackYear = item.year;
												trackShoutcast = "";
												trackDescription = item.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
									}
								}
							};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(resultListener);
						assetTask.item = item;
						infoTask = assetTask;
						try {
							String location = item.location;
							// Asset paths are relative to the playlist folder when one is set. For
							// example folder "audio" and location "a.mp3" open "audio/a.mp3".
							String path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path)) {
								path = path + "/" + location;
							} else {
								path = location;
							}
							// If the asset cannot be opened, the fetch state is cleared and only
							// the busy dialog is removed.
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										// Remove busy indicator
										removeDialog(3);
									}
								});
							}
						}
					} else {
						NetworkInfoTask networkTask = new NetworkInfoTask(resultListener);
						networkTask.item = item;
						infoTask = networkTask;
						networkTask.execute(new String[] {item.location});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Remove busy indicator
						removeDialog(3);
					}
				});
			}
			break;
		}
	}
	
	/**
	 * Clears the fetch state before a result is displayed.
	 */
	void clearPreviousTrack() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Resets the saved scroll offset so the next info dialog opens at the top.
	 */
	void prepareTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info dialog's views from the track fields.
	 */
	void refreshTrackInfoViews() {
		// Does nothing unless the info dialog is showing and its view exists. Each optional
		// section's heading, divider and text are shown only when its text is non-empty.
		if (!showingTrackInfo || trackInfoView == null) {
			return;
		}
		TextView title = trackInfoView.findViewById(R.id.title_text);
		if (title != null) {
			if (trackTitle != null && trackTitle.length() > 0) {
				title.setText(trackTitle);
			} else {
				title.setText(getString(R.string.track_has_no_title));
			}
		}
		
		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		TextView artist = trackInfoView.findViewById(R.id.artist_text);
		if (trackArtist != null && trackArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artist != null) {
				artist.setText(trackArtist);
				artist.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artist != null) {
				artist.setVisibility(View.GONE);
			}
		}
		
		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		TextView album = trackInfoView.findViewById(R.id.album_text);
		if (trackAlbum != null && trackAlbum.length() > 0) {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.VISIBLE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.VISIBLE);
			}
			if (album != null) {
				album.setText(trackAlbum);
				album.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.GONE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.GONE);
			}
			if (album != null) {
				album.setVisibility(View.GONE);
			}
		}
		
		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		TextView year = trackInfoView.findViewById(R.id.year_text);
		if (trackYear != null && trackYear.length() > 0) {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.VISIBLE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.VISIBLE);
			}
			if (year != null) {
				year.setText(trackYear);
				year.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.GONE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.GONE);
			}
			if (year != null) {
				year.setVisibility(View.GONE);
			}
		}
		
		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackShoutcast != null && trackShoutcast.length() > 0) {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.VISIBLE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.VISIBLE);
			}
			if (shoutcast != null) {
				shoutcast.setText(trackShoutcast);
				shoutcast.setVisibility(View.VISIBLE);
			}
		} else {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.GONE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.GONE);
			}
			if (shoutcast != null) {
				shoutcast.setVisibility(View.GONE);
			}
		}
		
		
		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		TextView description = trackInfoView.findViewById(R.id.description_text);
		if (trackDescription != null && trackDescription.length() > 0) {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (description != null) {
				description.setText(trackDescription);
				description.setVisibility(View.VISIBLE);
				final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll is posted so it runs after the new text has been laid out;
					// trackInfoScrollY holds the offset saved before recreation or 0 for a new
					// dialog.
					scrollView.post(new Runnable() {
						
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.GONE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.GONE);
			}
			if (description != null) {
				description.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Request code 50 comes from the write-settings screen. Its result code is ignored and access
	 * is checked again; with access the stored request continues to the storage step, otherwise it
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A device counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; without a
	 * telephony manager it is treated as a phone.
	 */
	private boolean isPhoneDevice() {
		boolean result = true;
		final TelephonyManager manager =
				(TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}
	
	/**
	 * Set the passed file as the ringtone, alarm, or notification sound for the device as
	 * specified by the soundType argument.
	 *
	 * @param position			the index of the track
	 * @param soundType			the type of sound to set
	 */
	private void setAsSound(int position, int soundType) {
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones (TYPE_RINGTONE) a phone radio. SetRingtoneService does the actual
		// setting.
		if (isStorageMounted()) {
			
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice()) {
						if (soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					}
                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type, and reports back through the broadcasts SetRingtoneReceiver listens
                    // for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.vallanor.arabicinstrumental.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.vallanor.arabicinstrumental.SetRingtoneService.AUDIO_FOLDER",
                    		playlist.folder);
                    intent.putExtra("com.vallanor.arabicinstrumental.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to the label used in toast messages.
	 */
	private String getSoundName(int soundType) {
		String result = null;
		// Valid types are ringtone, notification and alarm; any other value throws.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
	}
	
	/**
	 * Checks if external storage is available for read and write
	 *
	 * @return             <code>true</code> if storage is read/write,
	 *                     <code>false</code> otherwise
	 */
	private static boolean isStorageMounted() {
	   // Only a read-write mount passes; MEDIA_MOUNTED_READ_ONLY counts as unavailable here,
	   // unlike in CacheSyncTask.
	   String state = Environment.getExternalStorageState();
	   return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Builds the share text for the given track from its title, album,
	 * artist, year and (for URL tracks) location; empty when it has neither
	 * title nor location.
	 */
	private String describeNowPlaying(AudioItem item) {
		// Adds details in parentheses after the title. For example title "T", album "A" and year
		// "Y" give "T (A, Y)", and a URL item adds a space and its location. Without a title the
		// location alone is used, and the result is wrapped in listening_to unless it is empty.
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasArtist) {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				message = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.location : title;
			} else {
				String location = item.location;
				if (location != null && location.length() > 0) {
					message = item.location;
				}
			}
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}

	/**
	 * Routes the panel buttons. Play, pause and stop need the service. Prev and next go to the
	 * service when it holds this playlist, and otherwise only move the local selection. Shuffle
	 * toggles and repeat cycles through its modes, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent play_intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Playback starts at the playlist's current index, or 0 when there is no
					// playlist.
					play_intent.putExtra("com.vallanor.arabicinstrumental.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					play_intent.putExtra("com.vallanor.arabicinstrumental.extra.PLAYER_TYPE", 0);
					startService(play_intent);
					getEventName();
					getString(R.string.Audio625021_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through the repeat modes
				switch (getRepeatMode()) {
				// Each tap moves OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF.
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.vallanor.arabicinstrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.vallanor.arabicinstrumental.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}

	/**
	 * Every cache broadcast, whatever its action, restarts the cache sync so row states follow the
	 * service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	checkCache();
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds the shown playlist, so another playlist's
	 * playback never changes this panel. State changes set the buttons, seek bar, title and
	 * blinking, and then redraw the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) return;

	        if ("com.vallanor.arabicinstrumental.broadcast.STATE_CHANGED".equals(action)) {
		        String stateExtra = intent.getStringExtra(
		        		"com.vallanor.arabicinstrumental.extra.STATE");
		        intent.getIntExtra("com.vallanor.arabicinstrumental.extra.PLAYER_TYPE", 0);
		        // The STATE extra is converted with valueOf, which throws for a missing or unknown
		        // name.
		        switch (AudioService.State.valueOf(stateExtra)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayPauseVisible(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// On stop the title is cleared unless it already shows no_track, so the last
				// track's name does not linger.
				case Stopped:
					resetSeekBar();
					setPlayPauseVisible(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing refreshes the whole panel, including the duration and the progress
				// updater.
				case Playing:
					checkPlaying();
					updatePlayerUi();
		            setPlayPauseVisible(true);
					stopTimeBlink();
					break;
				case Paused:
					setPlayPauseVisible(false);
					startTimeBlink();
					break;
				default:
					break;
				}
		        // Rows show per-track play state, so the list is redrawn after every state change.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
	        } else if ("com.vallanor.arabicinstrumental.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar the position is dropped.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.vallanor.arabicinstrumental.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
			    } else {
			    	checkSeekBar();
			    }
	        } else if ("com.vallanor.arabicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	checkNowPlaying();
		        String nowPlayingText = intent.getStringExtra(
		        		"com.vallanor.arabicinstrumental.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped and a real title is
				// showing, the title is cleared instead of replaced.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null &&
						audioService.getState() == AudioService.State.Stopped) &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
	        } else if ("com.vallanor.arabicinstrumental.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.vallanor.arabicinstrumental.broadcast.ERROR".equals(action)) {
		        String error = intent.getStringExtra(
		        		"com.vallanor.arabicinstrumental.extra.ERROR_MESSAGE");

				// Service errors are shown in the title line; a missing message leaves the title
				// unchanged.
				if (error != null) {
					setTrackTitle(error);
				}
	        }
	    }
	}

	/**
	 * Runs on a background thread and reconciles each playlist item's cache entry with the files
	 * on storage and the service's playback. Its result tells onPostExecute whether any entry
	 * changed and the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Assigned by checkCache before execute, because doInBackground reads the playlist and
		 * both services through it.
		 */
		Audio625021 activity;

		/**
		 * The result is always a Boolean from doInBackground. A cancelled task does not redraw.
		 */
		@Override
		protected final void onPostExecute(Object taskResult) {
			boolean result = (Boolean) taskResult;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean result = false;
			if (playlist != null && activity.cacheService != null) {
				// Read-only storage still counts as mounted here, because files only need to
				// exist, not be written.
				final String state = Environment.getExternalStorageState();
				final boolean mounted =
						Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				// Queued downloads are re-sent only while the network is connected.
				final boolean networkConnected = ConnectivityChecker.isConnected();
				// Update cached items
				if (activity.audioService != null) {
					// When the service plays another playlist, the empty item stands in for the
					// current item, and the PLAYING/STREAMING checks below treat every row as not
					// playing.
					final boolean currentPlaying = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					final AudioItem currentItem =
							currentPlaying ? activity.audioService.getCurrentItem() :
								AudioItem.empty();
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item =
								activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String location = item.location;
						final boolean currentlyPlayingItem;
						// Items are matched by normalized location, ignoring case, and a missing
						// location on either side never matches.
						if (currentItem == null ||
								item.location == null ||
								currentItem.location == null) {
							currentlyPlayingItem = false;
						} else {
							currentlyPlayingItem =
									AudioItem.normalizeLocation(item.location).equalsIgnoreCase(
									AudioItem.normalizeLocation(currentItem.location));
						}
						// isCached is checked before getItem, so cacheItem is expected to be
						// present.
						if (activity.cacheService.isCached(location)) {
							CacheItem cacheItem = activity.cacheService.getItem(location);
							if (cacheItem.cached) {
								// Locally-cached file should exist
								if (!(mounted && activity.cacheFileExists(cacheItem.fileName))) {
									// The cached flag is cleared when the file is gone or storage
									// is unavailable.
									activity.cacheService.setItemFlag(location, false);
									result = true;
								}
							} else if (cacheItem.status ==
									CacheItem.Status.DOWNLOADED) {
								// Downloaded file should exist
								if (mounted && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(location, true);
								} else {
									activity.cacheService.setItemStatus(location, CacheItem.Status.NONE);
								}
								result = true;
							}

							CacheItem.Status status = cacheItem.status;
							// A queued entry is re-enqueued only for downloadable, non-live items.
							if (networkConnected &&
									status == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() &&
										!item.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(
											item.location);
								}
							} else if ((status == CacheItem.Status.PLAYING ||
									status == CacheItem.Status.STREAMING)
									&& (!currentPlaying || !currentlyPlayingItem)) {
								// A row still marked as playing or streaming that is no longer the
								// service's current track is reset to STOPPED.
								activity.cacheService.setItemStatus(location, CacheItem.Status.STOPPED);
								result = true;
							}
						}
						// The current track gets STREAMING, PLAYING or PAUSED to match the
						// service.
						if (currentPlaying && currentlyPlayingItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(location, CacheItem.Status.STREAMING);
								} else {
									activity.cacheService.setItemStatus(location, CacheItem.Status.PLAYING);
								}
							} else {
								// A current track that is neither playing nor paused keeps its
								// status and does not count as a change.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.cacheService.setItemStatus(location, CacheItem.Status.PAUSED);
							}
							result = true;
						}
					}
				} else {
					// Update cached items state: check for cached files
					final int size = activity.playlist.size();
					// Without the player service only file existence is reconciled, and every
					// entry that reaches the end of the loop counts as a change.
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item =
								activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String location = item.location;
						if (!activity.cacheService.isCached(location)) {
							continue;
						}
						final CacheItem cacheItem = activity.cacheService.getItem(location);
						if (cacheItem.cached) {
							// Locally-cached file should exist
							if (mounted && activity.cacheFileExists(cacheItem.fileName)) {
								continue;
							}
							activity.cacheService.setItemFlag(location, false);
						} else {
							if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
								continue;
							}
							// Downloaded file should exist
							if (mounted && activity.cacheFileExists(cacheItem.fileName)) {
								activity.cacheService.setItemFlag(location, true);
							} else {
								activity.cacheService.setItemStatus(location, CacheItem.Status.NONE);
							}
						}
						result = true;
					}
				}
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Sends LOAD with the file name and a max age in milliseconds. The manager answers with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from
	 * resources.
	 */
	private void loadPlaylistFile(long cacheTimeMillis) {
		Intent intent = new Intent("com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.action.LOAD",
				null, this, Audio625021_PlaylistManager.class);
		intent.putExtra("com.vallanor.arabicinstrumental.PlaylistManager.extra.FILENAME",
				"Audio625021_playlist.json");
		intent.putExtra("com.vallanor.arabicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS",
				cacheTimeMillis);
		startService(intent);
	}

	/**
	 * The playlist is published through the manager's static slot before SAVE is sent, so the
	 * manager writes this exact instance.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.action.SAVE",
				null, this, Audio625021_PlaylistManager.class);
		intent.putExtra("com.vallanor.arabicinstrumental.PlaylistManager.extra.FILENAME",
				"Audio625021_playlist.json");
		Audio625021_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Pause is shown only while playing this activity's playlist; in every other case play is
	 * shown. Exactly one of the two is visible when both exist.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		final boolean isPlayingThisPlayer =
				isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlayer) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlayer) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and only switches to the accent tint; other modes reset
	 * to the shuffle icon with the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			default:
				shuffleButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and ALL_TRACKS share a drawable and differ only in tint; ONE_TRACK uses its own drawable
	 * with the accent tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (mode) {
			case OFF:
				repeatImage.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatImage.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies playlists delivered by the manager. LOADED and EXPANDED replace the shown playlist,
	 * keep the saved modes and hand the playlist to the service; NOT_LOADED starts an expansion;
	 * among errors only ERROR_EXPANDING does anything.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.broadcast.PLAYLIST_LOADED"
	        		.equals(action)) {

				// The service gets the new playlist only if it is using the current one
				boolean updateService = true;
				// This is decided before the field is replaced, because it compares the service's
				// playlist with the old one. It is true when the service has no playlist or the
				// same one.
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(Audio625021.this.playlist))) {
					updateService = false;
				}

				// Modes are read before the new playlist replaces the field, so the user's saved
				// modes override those in the loaded file.
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.PlaylistOrder currentShuffleMode = getShuffleMode();
				Playlist playlist = Audio625021_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio625021.this.playlist = playlist;
					Audio625021.this.playlist.repeatMode = currentRepeatMode;
					Audio625021.this.playlist.order = currentShuffleMode;
					// syncServicePlaylist keeps the service's current track selected in the new
					// list before the view and icons refresh.
					syncServicePlaylist(Audio625021.this.playlist);
					updatePlaylistView();
					updateModeIcons();
					// Save updated playlist
					savePlaylistFile();

					// The loaded playlist is saved back to the file before the service update and
					// the player refresh below.
					if (updateService) {
						audioService.setPlaylist(Audio625021.this.playlist);
						audioService.startPosition = 0;
					}
					checkPlaying();
					updatePlayerUi();
					checkSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getState() == AudioService.State.Paused) {
						startTimeBlink();
					}
					checkCache();
				}
	        } else if ("com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	        		.equals(action)) {
				// No usable file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same as LOADED except that the file is not saved here, since the EXPAND request
				// asked the manager to save, and the player panel is not refreshed.
				boolean updateService = true;
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(Audio625021.this.playlist))) {
					updateService = false;
				}

				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.PlaylistOrder currentShuffleMode = getShuffleMode();
				Playlist playlist = Audio625021_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio625021.this.playlist = playlist;
					Audio625021.this.playlist.repeatMode = currentRepeatMode;
					Audio625021.this.playlist.order = currentShuffleMode;
					syncServicePlaylist(Audio625021.this.playlist);
					updatePlaylistView();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(Audio625021.this.playlist);
						audioService.startPosition = 0;
					}
					checkCache();
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshSpinner();

			} else if ("com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.vallanor.arabicinstrumental.Audio625021.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra is converted with valueOf, which throws for an unknown name.
				String statusText = intent.getStringExtra(
						"com.vallanor.arabicinstrumental.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusText);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
	    }
	}

	/**
	 * Expands the refresh item's action view to show progress. Without the item the request is
	 * stored in progressPending and honoured by onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the progress view if shown and always drops any deferred request.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Looks up the seek bar on every call, because onStop clears it. The panel is active only when
	 * the service holds this playlist; otherwise everything is reset to the idle no_track state
	 * and the list is redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(
							audioService.getDuration());
					// The title is replaced only when the view was reset, nothing was shown yet,
					// or it shows no_track, so a newer message or track text stays.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					// A position or duration of -1 is treated as unknown and shown as 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormat.format(total));
					} else {
						setTotalTime("0:00");
					}

					// Progress polling starts one second after a refresh, and only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only when the service still holds this playlist; the
				// time label follows the thumb in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isCurrentPlaylistPlaying()) {
										audioService.seekTo(position);
									}
									setCurrentTime(TimeFormat.format(position));
								}
							}
						});
	
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
			}
		}
	}

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		
		// Reschedules itself every 1000 ms while the service plays. The chain ends when playback
		// stops or the seek bar has been cleared by onStop.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getCurrentPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTime(TimeFormat.format(time));
					} else {
						seekBar.setProgress(time);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				checkSeekBar();
			}
		}
	};

	/**
	 * One Toast instance is reused with new text, so quick mode toggles replace the message
	 * instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Assigned lazily through findViewById and reused; seekBar is cleared in onStop and looked up
	 * again afterwards.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * Finds the label on first use and keeps it.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * statusText is updated even when the title view is missing, so the text is still saved and
	 * compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stops the blinking of the current time view and makes it visible.
	 */
	private void stopTimeBlink() {
		// Acts only once the current time view has been looked up; the view is then left visible.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blinking of the current time view if it isn't running.
	 */
	private void startTimeBlink() {
		if (titleBlinker != null) {
			// The running flag stops repeated calls from posting several blink tasks; the first
			// tick comes after one interval.
			if (!titleBlinker.running) {
				titleBlinker.handler.postDelayed(titleBlinker.task, titleBlinker.interval);
				titleBlinker.running = true;
			}
		}
	}

	/**
	 * Puts the seek bar and current time back to zero, looking the seek bar up if needed.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * False when the service is unbound or the name is empty; otherwise checks the service's full
	 * path for the file.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Refreshes both indicators from the saved modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Gives the new playlist to the audio service, keeping the track that
	 * the service is currently playing selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the shown playlist differs from the service's one in any field, and the service's
		// one isSamePlaylist matches the new one, the service's current track is found in the new
		// list. Its index there becomes the new current index, and the service's state is copied
		// before the new list replaces the service's.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				Playlist current = playlist;
				boolean same = true;
				// Callers have already stored the new playlist in the field, so this compares the
				// new content with the service's copy field by field.
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						if (!EqualsUtil.equal(servicePlaylist.name, current.name)
								|| !EqualsUtil.equal(servicePlaylist.id, current.id)
								|| !EqualsUtil.equal(servicePlaylist.className, current.className)
								|| !EqualsUtil.equal(servicePlaylist.folder, current.folder)
								|| !EqualsUtil.equal(servicePlaylist.order, current.order)
								|| !EqualsUtil.equal(servicePlaylist.expandState, current.expandState)
								|| !EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !EqualsUtil.equal(servicePlaylist.loadMode, current.loadMode)
								|| !EqualsUtil.equal(servicePlaylist.items, current.items)
								|| !EqualsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					// A different playlist is left with the service and nothing is handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item still matches the service's
					// current item. Otherwise the current item is looked for in the new list by
					// equals, then by location ignoring case. For example a track at index 4 in
					// the old list that is at 2 in the new one gives index 2.
					int index = servicePlaylist.getCurrentIndex();
					findIndex: {
						if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								matchItem: {
									if (newPlaylist.items != null && item != null) {
										int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (item.equals(newPlaylist.items.get(index))) {
												break matchItem;
											}
										}
									}
									index = -1;
								}
								if (index == -1) {
									// Fall back to matching the location
									String location = item.location;
									if (newPlaylist.items != null && location != null) {
										int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (location.equalsIgnoreCase(newPlaylist.items.get(index).location)) {
												break findIndex;
											}
										}
										index = -1;
									} else {
										index = -1;
									}
								}
							} else {
								index = -1;
							}
						}
					}
					// An index of -1, or one past the end, leaves the new list's current index as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list carries the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// The new list goes to the service whenever one exists, even when it had no playlist
			// before.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * checkPlaying, checkSeekBar and checkNowPlaying return fixed values and do no other work.
	 */
	private static boolean checkPlaying() {
		return true;
	}

	private static boolean checkSeekBar() {
		return false;
	}

	private static boolean checkNowPlaying() {
		return true;
	}

	/**
	 * Starts a CacheSyncTask, in place of a running one, when the cache service is bound and a
	 * playlist exists. The result is always false.
	 */
	private boolean checkCache() {
		if (cacheBound && cacheService != null && playlist != null) {
			// A running sync is cancelled so only the newest one can redraw the list.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
		// Callers that pass this to setAutoPlay therefore always switch auto-play off.
		return false;
	}

}
