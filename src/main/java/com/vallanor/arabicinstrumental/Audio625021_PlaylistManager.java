package com.vallanor.arabicinstrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads a playlist from a file, expands it from string array resources
 * and saves it, so these possibly long tasks run off the UI thread.
 * 
 * Progress is reported with local broadcasts, and the current status is also stored in shared
 * preferences so that a recreated Activity can query it.
 */

public class Audio625021_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared across service instances and read through getCurrentPlaylist. It is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set on the main thread and read by the worker. Nothing shown resets it, so a cancel lasts
	 * for this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio625021_PlaylistManager() {
		super("Audio625021_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader wraps the playlist being saved, so it is not marked cancelled.
		// A running expansion is cancelled in every case.
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
				loader.state =Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.state == Playlist.PlaylistBuilder.ExpandState.PENDING || expander.state == Playlist.PlaylistBuilder.ExpandState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}
	 

	@Override
	public int onStartCommand(Intent intent, int flags,  int startId) {
		if (intent != null) {
			// cancel any load or expand operation
			final String action = intent.getAction();
			// Cancel is handled here on the main thread. Intents queued for onHandleIntent run one
			// at a time, so a queued cancel would only be seen after the running load or expand
			// had finished.
			if (Audio625021_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Every intent, including a cancel, still goes to the queue. onHandleIntent does nothing
		// for ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio625021_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a limit of one day (86400000 ms). buildLoadIntent passes
				// 0, which accepts any age.
				long max_age_millisecs =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
					Playlist playlist = null;
					if (outputFileName != null && !"".equals(outputFileName)) { // a request to load the given playlist
						playlist = loadPlaylist(outputFileName, max_age_millisecs);
						// A cancel seen through any of the three flags reports CANCELLED_LOADING,
						// even when a playlist was loaded.
						if (!cancelled && ((loader == null || !loader.isCancelled())) && (expander == null || !expander.isCancelled())) {
							if (playlist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast so receivers can
								// read it through getCurrentPlaylist.
								currentPlaylist = playlist;
								bcastIntent.putExtra(EXTRA_FILENAME, outputFileName);
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
							else {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
								// ERROR_LOADING.
								bcastIntent.putExtra(EXTRA_STATUS, status.name());
								bcastIntent.putExtra(EXTRA_FILENAME, outputFileName);
								broadcastManager.sendBroadcast(bcastIntent);
							}
						}
						else {
							// handle cancelled state
							setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
							broadcastError(outputFileName, null);
						}
					}
					else {
						// Reached for a null or empty file name.
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
						broadcastError(outputFileName, null);
					}
			}
			else if (Audio625021_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// expands the current playlist with the tracks given by string array resources
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist listToExpand = currentPlaylist;
				if (listToExpand != null) {
					String playlistId = listToExpand.id;
					boolean saveAfterExpanding = false;
					// read intent extras:
					int playFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs both the extra and a file name; savePlaylist
					// also rejects null or empty names.
					if (!"".equals(outputFileName))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// now expand:
					Playlist playlist = null;
					// A cancel that arrived before expansion started.
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, listToExpand.id);
						return;
					}
					else if (listToExpand !=  null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(listToExpand.id, listToExpand.title);
							if (expander != null) {
								String[] playFiles = res.getStringArray(playFilesResId);
								String[] playTitles = res.getStringArray(playTitlesResId);
								String[] playDescriptions = res.getStringArray(playDescriptionsResId);
								String[] playTrackTypes = res.getStringArray(playTrackTypesResId);
								// Progress and counters are copied from the current playlist, so
								// the expansion continues from its state.
								expander.progressPercent = listToExpand.progressPercent;
								expander.requestRange=listToExpand.requestRange;
								expander.fileCount=listToExpand.fileCount;
								expander.trackCount=listToExpand.trackCount;
								playlist = expander.addTracks(playFiles, playTitles, playDescriptions, playTrackTypes).build();
							}
						}
					}
					// Checked after build returns, so a cancel during the run wins over a built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						// handle cancelled state again (in case the expansion was cancelled while running)
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						// AudioService is given the expanded list, which replaces currentPlaylist
						// just below.
						AudioService.playlistExpanded(playlist);
						
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, outputFileName);
						}
					}
					else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio625021_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				final String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, outputFileName);
			}
			else if (Audio625021_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Load the playlist from the given file.
	 * 
	 * @param outputFileName the file to load from
	 * @param maxAgeOfPlaylist the maximum age of the saved playlist in milliseconds, or 0 or less for any age
	 * @return the loaded playlist, or null if it is stale, missing, cancelled or could not be read
	 */
	private Playlist loadPlaylist(String outputFileName, long maxAgeOfPlaylist)  {
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				// The time is taken before loading, so the load's own duration is not counted in
				// the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, outputFileName);
				if (!(loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED)) {
					long age = (currentTimeMillis - loader.savedAtMillis);
					// age >= 0 rejects a save time in the future. Example: with a one-day limit, a
					// save 25 hours old has age 90000000 > 86400000, so it is STALE and null is
					// returned.
					if (maxAgeOfPlaylist <= 0 || (age >= 0 && age <= maxAgeOfPlaylist)) {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
					else setStatus(PlaylistManagerStatus.STALE);
				}
				else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistManagerStatus.NOT_FOUND); 
			}
			catch (IOException ex) {
				ex.printStackTrace(); 
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
			// Null is also returned when the load was cancelled or FAILED. A cancel leaves the
			// status unchanged.
			return playlist;
		}
		return null;
	}
	
	/**
	 * Save the given playlist to the given file
	 * @param playlist the playlist to save
	 * @param outputFileName the filename to save as
	 */
	private void savePlaylist(Playlist playlist, String outputFileName) {
		if (playlist != null && outputFileName != null && !"".equals(outputFileName)) {
			setStatus(PlaylistManagerStatus.SAVING);
			// Replaces the field, so the cancel paths act on this save wrapper. onDestroy leaves
			// it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, outputFileName);
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastPlaylistSaved(outputFileName);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// can't save
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(outputFileName, null);
	}
	
	/**
	 * Store the status persistently so it can be read across Activity instances
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		// Every change is persisted so a recreated Activity can read it through readStatus.
		saveStatus(SERVICE_STATUS, status);
	}
	

	private void saveStatus(String statusName, PlaylistManagerStatus status) {
		SharedPreferences statusPref = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (statusPref != null) {
			SharedPreferences.Editor editor = statusPref.edit();
			if (editor != null) {
				editor.putString(statusName, status.name());
				// commit writes synchronously on the worker thread, so the new value is stored
				// before the next step runs.
				editor.commit();
			}
		}

	}
	
	static PlaylistManagerStatus readStatus(ContextWrapper ctx) {
		PlaylistManagerStatus storedStatus = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences statusPref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (statusPref != null) {
			// The stored string must be a PlaylistManagerStatus name; valueOf throws for any other
			// value. A missing key gives UNKNOWN.
			if (statusPref.contains(SERVICE_STATUS)) 
				storedStatus= PlaylistManagerStatus.valueOf(
						statusPref.getString(
								SERVICE_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistManagerStatus statusValue = readStatus(activity);
		return (statusValue == PlaylistManagerStatus.LOADING || statusValue == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistManagerStatus statusValue = readStatus(activity);
		return (statusValue == PlaylistManagerStatus.SAVING || statusValue == PlaylistManagerStatus.EXPANDING);
	}

	
	static Intent buildLoadIntent(Context appContext, String filename) {
		Intent loadIntent = new Intent(Audio625021_PlaylistManager.ACTION_LOAD,
				null, appContext, Audio625021_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME,  filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0-> accept the saved playlist no matter its age 
		return loadIntent;
	}
	
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(bcastIntent);
	}
	
	private void broadcastError(String fileName, String playlistid) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			bcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistid != null)
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		broadcastManager.sendBroadcast(bcastIntent);
	}
	
	// intent attribute constants
	private static final String PACKAGE_STRING = "com.vallanor.arabicinstrumental.";
	/**
	 * The '.' inside the component name becomes part of every action, broadcast and preference
	 * name, so changing it breaks existing filters and the stored status.
	 */
	private static final String COMPONENT_NAME_STRING = "Audio625021.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFIX = PACKAGE_STRING + COMPONENT_NAME_STRING + ".";
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PACKAGE_STRING + COMPONENT_NAME_STRING + ".action.";
	private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFIX + "broadcast.";
	/**
	 * Extras use a shorter prefix without the component name, unlike actions and broadcasts.
	 */
	private static final String EXTRA_PREFIX = PACKAGE_STRING + "PlaylistManager.extra.";
	
	// actions
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
    // common prefix of the actions and broadcasts of this service, for broadcast filters
    public static String getActionPrefix() {
    	return PLAYLIST_MANAGER_PREFIX;
    }

    // broadcasts
    private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    // preference key of the stored status
	private static final String SERVICE_STATUS = "STATUS";
	// the name of the file on disk to save to or load from
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// the id of the Playlist currently being loaded/expanded/saved; 
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // the maximum age of a saved playlist that may still be loaded
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // whether to save the playlist after it has been expanded
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    // Intent extras holding the resource IDs of the string arrays with the details of each track
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // the status of this service when the broadcast was sent
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// the name of the preferences file where this service saves its status
	private static final String PREFERENCE_NAME = PACKAGE_STRING + COMPONENT_NAME_STRING;
	

}
