package com.vallanor.arabicinstrumental;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements CacheManager
{
    private String loadingFile;
    private String savingFile;
    private String pendingLoadFile = "";
    /**
     * Every showForegroundNotification call adds one. Each DOWNLOADED, CANCELLED or ERROR result
     * that belongs to this service (current cache or pending URI) subtracts one. When it reaches
     * zero, the cache is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;

    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    String currentFile = "";
    AudioCacheMap cache;
    private static Map<String, AudioCacheMap> cacheRegistry;
    private Set<String> pendingDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    LocalBroadcastManager localBroadcastManager;

    private StatusListener statusListener;

    /**
     * AudioCacheMap calls this when it deletes a file itself. A failure is reported with the path
     * in the message.
     */
    private AudioCacheMap.Listener cacheListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean success) {
		    if (success) {
		        // broadcast deletion
                AudioCacheService.this.broadcastDeleted(uri, path);
            }
            else {
		        // broadcast error message
		        AudioCacheService.this.broadcastErrorMessage(uri,
                        getString(R.string.unable_to_delete_file, path));
            }
        } // onFileDeleted
    }; // cacheListener

    // private listener to receive status change notifications directly from
    // an AudioCacheMap object
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            // Every status change stamps lastChangeTime. This is what marks the cache as having
            // unsaved changes.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        } // onStatusChanged
    }; // cacheStatusListener

    @Override
    public void onCreate() {
	    super.onCreate();
	    // This must be set before the map is created below, since status changes are broadcast
	    // through it.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one passed to the notification builder. Below API 26
            // there are no channels and the id is ignored.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        } // if API level >= 26

	    // AudioCacheMap.empty is treated like null, so the service always owns a real map from
	    // here on.
	    if (cache == null || cache == AudioCacheMap.empty) {
	        // instantiate empty map
            cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), cacheListener);
        } // if cache == null || empty

        // register status listener
        cache.statusListener = cacheStatusListener;

        // set up broadcast receiver for specific actions
        if (downloaderReceiver == null) {
            // set up intent filter for broadcast
            IntentFilter intentFilter = new IntentFilter(
                    "com.vallanor.arabicinstrumental.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.vallanor.arabicinstrumental.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.vallanor.arabicinstrumental.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.vallanor.arabicinstrumental.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.vallanor.arabicinstrumental.FileDownloader.broadcast.ERROR");
            // A filter matches only if it lists every category on the intent. Each broadcast this
            // service sends adds CATEGORY_DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create broadcast receiver and register it
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        } // if downloaderReceiver == null

        if (saverReceiver == null) {
            // set up intent filter for broadcast
            IntentFilter intentFilter = new IntentFilter(
                    "com.vallanor.arabicinstrumental.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.vallanor.arabicinstrumental.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.vallanor.arabicinstrumental.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create broadcast receiver and register it
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFile is reset only when the receiver is newly created.
                savingFile = "";
            }
        } // if saverReceiver == null

        if (loaderReceiver == null) {
            // set up intent filter for broadcast
            IntentFilter intentFilter = new IntentFilter(
                    "com.vallanor.arabicinstrumental.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.vallanor.arabicinstrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.vallanor.arabicinstrumental.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.vallanor.arabicinstrumental.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create broadcast receiver and register it
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        } // if loaderReceiver == null

        if (updaterReceiver == null) {
            // set up intent filter for broadcast
            IntentFilter intentFilter = new IntentFilter(
                    "com.vallanor.arabicinstrumental.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.vallanor.arabicinstrumental.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.vallanor.arabicinstrumental.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create broadcast receiver and register it
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        } // if updaterReceiver == null
    } // onCreate

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// Each start intent must carry an action. Actions other than those below are ignored.
	String action = intent.getAction();
	if (action.equals("com.vallanor.arabicinstrumental.AudioCache.action.START")) {
	    // nothing to do
        } // if action START
	else if (action.equals("com.vallanor.arabicinstrumental.AudioCache.action.SAVE_CACHE")) {
	    // get the file name first, and default to current file if no name supplied
        String file = intent.getStringExtra("com.vallanor.arabicinstrumental.extra.FILENAME");
        // If both the extra and currentFile are empty, the empty name reaches startSave, which
        // ignores it.
        if ((file == null || file.length() == 0)
                && currentFile != null && currentFile.length() > 0) {
            file = currentFile;
        } // if file name is empty and current not empty

        // only save if there are unsaved changes
        boolean onlyIfChanged = intent.getBooleanExtra(
                "com.vallanor.arabicinstrumental.extra.ONLY_IF_CHANGED", false);

        // now check for changes and save if there are any
        if (!onlyIfChanged || hasUnsavedChanges()) {
            saveCache(file);
        } // if save is unconditional or there are changes
	} // if action SAVE_CACHE
	else if (action.equals("com.vallanor.arabicinstrumental.AudioCache.action.LOAD_CACHE")) {
	    // get the file name first, and default to current file if no name supplied
        String file = intent.getStringExtra("com.vallanor.arabicinstrumental.extra.FILENAME");
        if ((file == null || file.length() == 0)
                && currentFile != null && currentFile.length() > 0) {
            file = currentFile;
        } // if file name is empty and current not empty

        // send message to load cache file
        startLoad(file);
	} // if action LOAD_CACHE
	else if (action.equals("com.vallanor.arabicinstrumental.AudioCache.action.SET_ITEM")) {
	    // nothing to do
	} // if action SET_ITEM
	else if (action.equals("com.vallanor.arabicinstrumental.AudioCache.action.DOWNLOAD")) {
	    // get URI
        String uri = intent.getStringExtra("com.vallanor.arabicinstrumental.extra.FROM_URI");

        // check if we should overwrite any existing file
        boolean overwrite = intent.getBooleanExtra(
                "com.vallanor.arabicinstrumental.extra.OVERWRITE", false);

        // check if we should auto-play after downloading
        boolean autoplay = intent.getBooleanExtra(
                "com.vallanor.arabicinstrumental.extra.AUTOPLAY", false);

        // retrieve pending intent to execute as soon as the download is complete
        PendingIntent pendingIntent = intent.getParcelableExtra(
                "com.vallanor.arabicinstrumental.extra.AUTOPLAY_INTENT");

	    // enqueue download from URI received
        downloadFile(uri, overwrite, autoplay, pendingIntent);
	} // if action DOWNLOAD
	else if (action.equals("com.vallanor.arabicinstrumental.AudioCache.action.DELETE")) {
	    // get URI
        String uri = intent.getStringExtra("com.vallanor.arabicinstrumental.extra.FROM_URI");

	    // enqueue file delete using URI received
        deleteCachedFile(uri);
	} // if action DELETE

	// The service is not recreated after being killed unless start requests are still pending.
	return START_NOT_STICKY;
    } // onStartCommand

	@Override
    public boolean onUnbind(Intent intent) {
	    // Returning true makes the system call onRebind when clients bind again.
	    return true;
    } // onUnbind

	@Override
    public IBinder onBind(Intent intent) {
	    // Each bind returns a new binder wrapping this service.
	    return new ServiceBinder<>(this);
    } // onBind

	@Override
    public void onTaskRemoved(Intent rootIntent) {
	    super.onTaskRemoved(rootIntent);
    } // onTaskRemoved

	@Override
    public void onLowMemory() {
	    super.onLowMemory();
    } // onLowMemory

    @Override
    public void onDestroy() {
        // deregister receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        } // if downloaderReceiver is not null

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        } // if saverReceiver is not null

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        } // if loaderReceiver is not null

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        } // if updaterReceiver is not null

        // if any change has been made since last save, then save it now
        saveCurrentIfChanged();

	    // unregister status listener
        if (cache != null) {
            // Listeners are cleared, and the cache dropped, only after the final save above has
            // been started. startSave ignores a null cache, so clearing it earlier would skip that
            // save. The static registry can keep this map after the service is gone, so the
            // listener fields are cleared to stop it calling back into a destroyed service.
            cache.statusListener = null;
            cache.listener = null;
        } // if cache is not null

	    cache = null;
        super.onDestroy();
    } // onDestroy

    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            // The map reaches the saver only through the static registry. The intent it gets
            // carries just the file name, so startSave registers the map under that name first.
            startSave(currentFile, cache);
        } // if lastChangeTime > lastSaveTime
    } // saveCurrentIfChanged

    /**
     * Each call counts as one active download and must be balanced by a decrement in one of the
     * receivers. Otherwise the foreground notification is never stopped.
     */
    private void showForegroundNotification(Notification n) {
        ++activeDownloads;
        // Reposting with the same id replaces the notification instead of adding another. Progress
        // updates reuse this id.
        startForeground(R.id.audio_download_notification, n);
    } // showForegroundNotification

    final void saveCache(String fileName) {
        startSave(fileName, cache);
    } // saveCache

    /**
     * An empty name or a null map is ignored. A request for the file already being saved is
     * dropped until SAVED, CANCELLED or ERROR clears savingFile. On API 26 and above,
     * ContextCompat starts the saver with startForegroundService, so the saver has to call
     * startForeground promptly.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
	    if (fileName != null && fileName.length() > 0 && cache != null) {
	        // only save if file name has changed
	        if (!fileName.equals(savingFile)) {
                // create intent to send to save service
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // register cache
                registerCache(fileName, cache);

                // supply cache file name
                intent.putExtra("com.vallanor.arabicinstrumental.extra.FILENAME", fileName);

                // track which file is being saved, and since when
                savingFile = fileName;
                saveStartTime = System.currentTimeMillis();

                // start service
		        ContextCompat.startForegroundService(this, intent);
            } // if file name is different than currently saving file
        } // if fileName is not empty and cache is not null
    } // startSave

    /**
     * An empty name is ignored. A second request for the file already loading is dropped until a
     * loader broadcast clears loadingFile.
     */
    final void startLoad(String fileName) {
	    if (fileName != null && fileName.length() > 0) {
	        if (!fileName.equals(loadingFile)) {
                // create intent to send to load service
                Intent intent = new Intent(this, AudioCacheLoader.class);

                // supply cache file name
                intent.putExtra("com.vallanor.arabicinstrumental.extra.FILENAME", fileName);

                // store name of file currently being loaded
                loadingFile = fileName;

                // start service
                startService(intent);

                // if the pending load was started, reset it
                if (fileName.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                } // if current file name == pending file name
            } // if file name differs from current loading file
        } // if fileName is not null or length > 0
    } // startLoad

    /**
     * True when the named file is loading or waiting for a save to finish before it loads.
     */
    static boolean hasPendingLoad(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && (fileName.equals(service.loadingFile) || fileName.equals(service.pendingLoadFile));
    } // hasPendingLoad

    // cache management helper methods
    final void selectCache(String uri, boolean doLoad) {
	    // If no map is registered for this name, a new empty map is registered and becomes current
	    // at once, and its contents are then loaded in the background. If a map is found, it gets
	    // this service's listeners and, when doLoad is true, absorbs the current map's entries.
	    // currentFile changes in both cases.
	    AudioCacheMap map = findCache(uri);
	    if (map == null) {
	        // this doesn't seem to be a cache we've seen yet
            // create new cache map and register it
            cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), cacheListener);
            cache.statusListener = cacheStatusListener;

            // set new name
            registerCache(uri, cache);

            // load specified cache file
            startLoad(uri);
        } // if map is null
        else {
            // previous cache found
            map.listener = cacheListener;
            map.statusListener = cacheStatusListener;
            // pre-existing entry found, so merge in changes from current cache
            // if one exists already, but don't try to merge if we've been told not to load
            if (doLoad && cache != null && map != cache) {
                // The call runs on map with cache as the argument, so the registered map is the
                // one that absorbs the entries, and it is kept as current.
                map.mergeFrom(cache);
            } // if registered cache differs from newly-loaded cache
            // set as current cache
            cache = map;
        } // if previous cache found

        // remember the current file
        currentFile = uri;
    } // selectCache

    /**
     * The named file stops being the current cache, and a fresh empty map takes its place. Its map
     * stays registered, since a save of it may already have been started, but no longer calls
     * back into this service.
     */
    final void closeCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && fileName.equals(currentFile)) {
            if (cache != null) {
                cache.statusListener = null;
                cache.listener = null;
            } // if cache is not null
            cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), cacheListener);
            cache.statusListener = cacheStatusListener;
            currentFile = "";
        } // if file is the current one
    } // closeCache

    /**
     * A null map removes the entry, and an empty or null name is ignored. The registry is static,
     * so it is shared by every service instance and outlives onDestroy.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
	    if (fileName != null && fileName.length() > 0) {
	        // initialize registry, if it hasn't yet been done
	        if (cacheRegistry == null) {
	            // The registry is created on first registration. Until then, findCache returns
	            // null for every name.
	            cacheRegistry = new ConcurrentHashMap<>();
            } // if registry is null

            if (cacheRegistry != null) {
                if (cache != null) {
                    // store the cache in the registry under the filename provided
                    cacheRegistry.put(fileName, cache);
                } // if cache is not null
                else {
                    cacheRegistry.remove(fileName);
                } // if cache is null
            } // if cache registry is not null
        } // if filename is valid
    } // registerCache

    /**
     * Returns null for a null or empty name, or if nothing has been registered yet.
     */
    public static AudioCacheMap findCache(String fileName) {
	    return (fileName != null && fileName.length() > 0 && cacheRegistry != null)
                ? cacheRegistry.get(fileName) : null;
    } // findCache

    private boolean hasUnsavedChanges() {
        // Both stamps start at 0, so a fresh service reports no unsaved changes. lastSaveTime is
        // the time the last completed save started. So a change stamped at 1000 followed by a save
        // started at 1100 counts as saved, but a change made while that save was running does not.
        // A change and a save start in the same millisecond count as saved, because the test is
        // strictly greater.
        return (lastChangeTime > lastSaveTime);
    } // hasUnsavedChanges

    private void addPending(String uri) {
        // The set is kept null while empty. The receivers reset it to null whenever their removals
        // empty it.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        } // if set is null
        pendingDownloads.add(uri);
    } // addPending

    final boolean isPending(String uri) {
        // A null URI is never pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    } // isPending

    private NotificationCompat.Builder getNotificationBuilder() {
	    // A single builder is reused, so each notification inherits settings from the last one,
	    // such as the progress bar.
	    if (notificationBuilder == null) {
	        // configure builder
	        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        } // if builder not yet initialized

        return notificationBuilder;
    } // getNotificationBuilder

    // methods to manage downloading & deleting files
    public final boolean enqueueDownload(String uri) {
	    return downloadFile(uri, false, false, null);
    } // enqueueDownload

    /**
     * Returns true if the URI is already pending, already present on disk, or newly queued.
     * Returns false if there is no cache, the URI is empty, or the device is offline. The
     * foreground notification is shown only when a download is started.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay,
                                      PendingIntent pendingIntent) {
	    // A repeated request for a URI still in progress is answered without starting a second
	    // download or changing the counter.
	    if (isPending(uri)) {
	        // already pending, so done
	        return true;
        } // if pending download

	    if (cache != null && uri != null && uri.length() > 0) {
            // URI is a non-empty string
            if (!overwrite && cache.contains(uri)) {
                // file may already be there, so no need to download anything
                String path = cache.getPath(uri);
                // A cache entry alone is not enough: the file at its stored path must still exist.
                // Otherwise the URI is downloaded again.
                if (new File(path).exists()) {
                    // no download necessary, so set status to ready
                    cache.setStatus(uri, CacheItem.Status.READY);

                    // broadcast message to anybody who cares
                    broadcastAlreadyCached(uri, path);

                    return true;
                } // if file exists at stored path
            } // if URI found in cache

            // check for connectivity
            if (ConnectivityChecker.isConnected()) {
                // register "queued" status
                cache.setStatus(uri, CacheItem.Status.QUEUED);

                // ensure location exists
                new File(cache.getDirectory()).mkdirs();

                // first, create local path & update cache entry with it
                String path = cache.createPath(uri);
                // The path is stored in the entry before the downloader starts, and TO_PATH reads
                // it back from the map.
                cache.setPath(uri, path);

                // then, pass message to download service to make sure it gets started
                Intent intent = new Intent(this, FileDownloader.class);

                // supply appropriate data as extras
                intent.putExtra("com.vallanor.arabicinstrumental.extra.FROM_URI", uri);
                intent.putExtra("com.vallanor.arabicinstrumental.extra.TO_PATH",
                        cache.getPath(uri));
                intent.putExtra("com.vallanor.arabicinstrumental.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.vallanor.arabicinstrumental.extra.AUTOPLAY", autoplay);
                // This tag lets FileDownloaderReceiver tell results for the current cache from
                // results for a cache that was replaced while the download ran.
                intent.putExtra("com.vallanor.arabicinstrumental.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                intent.putExtra("com.vallanor.arabicinstrumental.extra.TIMESTAMP",
                        System.currentTimeMillis());
                // the following intent is for playing the file once the download is complete
                if (pendingIntent != null) {
                    intent.putExtra("com.vallanor.arabicinstrumental.extra.AUTOPLAY_INTENT",
                            pendingIntent);
                } // if pendingIntent is not null
                // never overwrite an existing file
                intent.putExtra("com.vallanor.arabicinstrumental.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.vallanor.arabicinstrumental.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);

                // display foreground notification
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                // start service
                startService(intent);

                // remember pending download
                addPending(uri);

                return true;
            } // if we are online
		} // if cache and uri are not null or empty

		return false;
    } // downloadFile

    /**
     * Deletion also requires connectivity. Returns true whenever the URI is in the cache, whether
     * or not a file existed. The actual removal happens in the background, and its result arrives
     * through the callback.
     */
    public final boolean deleteCachedFile(final String uri) {
	    if (cache != null && uri != null && uri.length() > 0) {
	        // URI is a non-empty string
	        // check for connectivity
	        if (ConnectivityChecker.isConnected()) {
                // make sure we've logged this URI
                if (cache.contains(uri)) {
                    // find path
                    final String path = cache.getPath(uri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // On success the entry keeps its place in the map, but its flag is
                            // cleared and its status reset to READY.
                            FileDeleter deleter = new FileDeleter(deleted -> {
                                if (deleted) {
                                    // if deleted, set flag and status accordingly
                                    cache.setFlag(uri, false);
                                    cache.setStatus(uri, CacheItem.Status.READY);
                                    // broadcast message to anybody who cares
                                    broadcastDeleted(uri, path);
                                } // if deleted
                                else {
                                    // broadcast error message
                                    broadcastErrorMessage(uri, getString(R.string
                                            .unable_to_delete_file, path));
                                } // if not deleted
                            });
                            // execute deletion in background
                            deleter.execute(path);
                        } // if file exists
                        else {
                            // If the file is already gone, the entry is reset the same way, but
                            // nothing is broadcast.
                            cache.setFlag(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                        } // if file does NOT exist
                    } // if path is not empty

                    return true;
                } // if file exists in cache
		    } // if we are online
        } // if cache and uri are not null or empty

		return false;
    } // deleteCachedFile

    // other cache operations
    public final boolean isCached(String uri) {
	    // Without a cache these getters return false, "" or CacheItem.empty() instead of throwing.
	    return (cache != null) && cache.contains(uri);
    } // isCached

    public final String getCacheDirectory() {
	    return (cache != null) ? cache.getDirectory() : "";
    } // getCacheDirectory

    // path of a cached file's name inside the cache directory
    public final String getFilePath(String fileName) {
        AudioCacheMap map = (cache != null) ? cache : AudioCacheMap.empty;
        return new File(map.getDirectory(), fileName).getPath();
    } // getFilePath

    public final CacheItem getItem(String uri) {
	    return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    } // getItem

    public final boolean isFileReady(String uri) {
	    return (cache != null) && cache.isReady(uri);
    } // isFileReady

    // methods to update downloaded file data
    public final void setItemFlag(String uri, boolean value) {
	    if (cache != null) {
	        cache.setFlag(uri, value);
        } // if cache is not null
    } // setItemFlag

    public final void setItemSize(String uri, int value) {
	    if (cache != null) {
	        cache.setSize(uri, value);
        } // if cache is not null
    } // setItemSize

    // methods to update download status
    public final void setItemStatus(String uri, CacheItem.Status status) {
	    if (cache != null) {
	        cache.setStatus(uri, status);
        } // if cache is not null
    } // setItemStatus

    public final void setItemSizeAndStatus(String uri, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(uri, size, status);
        } // if cache is not null
    } // setItemSizeAndStatus

    // stored with the item, so it is saved with the cache; counts as a change like a status does
    public final void setPlayPosition(String uri, int ms) {
        if (cache != null) {
            cache.setPlayPosition(uri, ms);
            lastChangeTime = System.currentTimeMillis();
        } // if cache is not null
    } // setPlayPosition

    // method for fetching stored path
    public final String getItemPath(String uri) {
	    return (cache != null) ? cache.getPath(uri) : "";
    } // getItemPath

    // method for fetching cached file name
    public final String getItemName(String uri) {
        return (cache != null) ? cache.getName(uri) : "";
    } // getItemName

    // helper methods to broadcast service status
    private void broadcastStatusChange(String uri, CacheItem.Status status) {
	    Intent intent = new Intent();
	    intent.setAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.STATUS_CHANGE");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status is sent as the enum constant's name.
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.STATUS", status.name());
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.FILE", uri);
	    localBroadcastManager.sendBroadcast(intent);
    } // broadcastStatusChange

    final void broadcastDownloaded(String fromUri, String toPath) {
	    Intent intent = new Intent();
	    intent.setAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.DOWNLOADED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.FROM_URI", fromUri);
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.TO_PATH", toPath);
	    localBroadcastManager.sendBroadcast(intent);
    } // broadcastDownloaded

    private void broadcastAlreadyCached(String fromUri, String toPath) {
	    Intent intent = new Intent();
	    intent.setAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.ALREADY_IN_CACHE");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.FROM_URI", fromUri);
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.TO_PATH", toPath);
	    localBroadcastManager.sendBroadcast(intent);
    } // broadcastAlreadyCached

    final void broadcastLoaded(String fileName) {
	    Intent intent = new Intent();
	    intent.setAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.LOADED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.FILENAME", fileName);
	    localBroadcastManager.sendBroadcast(intent);
    } // broadcastLoaded

    final void broadcastCancelled(String fileName) {
	    Intent intent = new Intent();
	    intent.setAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.CANCELLED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.FILENAME", fileName);
	    localBroadcastManager.sendBroadcast(intent);
    } // broadcastCancelled

    final void broadcastDeleted(String fromUri, String toPath) {
	    Intent intent = new Intent();
	    intent.setAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.DELETED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.FROM_URI", fromUri);
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.TO_PATH", toPath);
	    localBroadcastManager.sendBroadcast(intent);
    } // broadcastDeleted

    /**
     * The FILE extra is empty, so this error is not tied to any file.
     */
    final void broadcastError() {
	    Intent intent = new Intent();
	    intent.setAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.FILE", "");
	    localBroadcastManager.sendBroadcast(intent);
    } // broadcastError

    final void broadcastErrorMessage(String uri, String message) {
	    Intent intent = new Intent();
	    intent.setAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.ERROR_MESSAGE", message);
	    intent.putExtra("com.vallanor.arabicinstrumental.extra.FILE", uri);
	    localBroadcastManager.sendBroadcast(intent);
    } // broadcastErrorMessage

    /**
     * Every map this service creates uses this capacity.
     */
    static int getCacheCapacity() {
	    return 1024;
    } // getCacheCapacity

    /**
     * The flag persists in private SharedPreferences named after this class, under the key
     * "notfound_" plus the file name. apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                } // if editor not null
            } // if prefs not null
        } // if filename is valid
    } // markNotFound

    /**
     * The file name must not be null, since its length is read directly.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            } // if prefs not null
        } // if filename is valid

        return result;
    } // isMarkedNotFound

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.vallanor.arabicinstrumental.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // AudioCache file loaded
                String filename = data.getStringExtra("com.vallanor.arabicinstrumental.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // see if this is a file that we are trying to merge into existing cache
                    boolean mergeAndDelete = data.getBooleanExtra(
                            "com.vallanor.arabicinstrumental.extra.MERGE_AND_DELETE", false);
                    // MERGE_AND_DELETE marks a load of a secondary cache file. Its registered map
                    // absorbs the current map and then becomes the current cache under
                    // currentFile. The secondary file is deleted, flagged as not found, and its
                    // registry entry is removed. loadingFile is neither checked nor cleared on
                    // this path.
                    if (mergeAndDelete) {
                        boolean merged = false;

                        // A file with the current name is skipped, since that would merge the
                        // cache into itself and then delete the current cache file.
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFile)) {
                            AudioCacheMap other = findCache(filename);

                            if (other != null) {
                                // set up private listeners as default for cache
                                other.listener = cacheListener;
                                other.statusListener = cacheStatusListener;
                                if (other != cache && cache != null) {
                                    // merge these caches; contents should be added into "other"
                                    other.mergeFrom(cache);
                                }

                                // set cache to be the other one we just found
                                cache = other;

                                // register current cache for currentFile filename
                                registerCache(currentFile, cache);

                                // delete the loaded file
                                File locFile = getFileStreamPath(filename);
                                final String toPath = locFile.getAbsolutePath();
                                if (locFile.exists()) {
                                    final FileDeleter deleter = new FileDeleter(deleted -> {
                                        // nothing to do after deletion
                                    });
                                    deleter.execute(toPath);
                                } // if file exists locally
                                // The not-found flag is written even when the local file was
                                // already missing, so the secondary file is treated as gone either
                                // way.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0
                                        && cacheRegistry != null) {
                                    // remove registered cache for filename, since the contents have
                                    // already been merged into the pre-existing cache
                                    cacheRegistry.remove(filename);
                                } // if registry is not null and filename is valid

                                merged = true;
                            } // if cache found for the filename
                        } // if filename is valid and doesn't match current file name

                        if (merged) {
                            // The merge counts as a change, so the next conditional save writes
                            // the merged contents to currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        } // if able to merge caches
                    } // if merging contents and deleting keys file
                    else {
                        // just a plain old load
                        if (filename.equals(currentFile)) {
                            // select the loaded cache and merge the current cache into it
                            selectCache(filename, true);

                            // clear the pending load if it was this file
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            } // if current file name == pending file name

                            // now broadcast "loaded" message
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // mark as finished loading
                            loadingFile = "";
                        } // if file name matches current file
                    } // if merge contents & delete file
                } // if fileName is not null or length > 0
            } // if LOADED
            else if ("com.vallanor.arabicinstrumental.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // AudioCache loading was cancelled: broadcast message if file matches
                String filename = data.getStringExtra("com.vallanor.arabicinstrumental.extra.FILENAME");
                // Only the file currently loading is reported, so a late broadcast for an earlier
                // file is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } // if CANCELLED
            else if ("com.vallanor.arabicinstrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // AudioCache file not found
                String filename = data.getStringExtra("com.vallanor.arabicinstrumental.extra.FILENAME");
                boolean mergeAndDelete = data.getBooleanExtra(
                        "com.vallanor.arabicinstrumental.extra.MERGE_AND_DELETE", false);
                // A missing secondary file is only recorded. No error is broadcast, because the
                // current cache is unaffected.
                if (mergeAndDelete) {
                    // just remember what we found out
                    markNotFound(AudioCacheService.this, filename);
                } // if merge&delete and file not found
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } // if FILE_NOT_FOUND
            else if ("com.vallanor.arabicinstrumental.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // AudioCache loading error: broadcast message if file matches
                String filename = data.getStringExtra("com.vallanor.arabicinstrumental.extra.FILENAME");
                boolean mergeAndDelete = data.getBooleanExtra(
                        "com.vallanor.arabicinstrumental.extra.MERGE_AND_DELETE", false);
                // Errors while loading a secondary file for merging are silent.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } // if ERROR
        } // onReceive
    } // AudioCacheLoaderReceiver

    // class for receiving broadcast messages from download service
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            String fileName = data.getStringExtra("com.vallanor.arabicinstrumental.extra.AUDIO_CACHE_FILENAME");
            // Download broadcasts carry the cache file name they were started for, which is
            // currentFile at the time of the request. A broadcast for another cache file is still
            // handled here if the current map reports the URI as ready. Receivers are registered
            // only between onCreate, which sets cache before registering them, and onDestroy,
            // which unregisters them before clearing cache. That is why cache is used here without
            // a null check.
            final boolean forCurrentCache = (fileName != null && fileName.equals(currentFile));
            if ("com.vallanor.arabicinstrumental.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // download file
                String fromUri = data.getStringExtra("com.vallanor.arabicinstrumental.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (forCurrentCache || cache.isReady(fromUri))) {
                    String toPath = data.getStringExtra("com.vallanor.arabicinstrumental.extra.TO_PATH");

                    // register "downloading" status
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // add to pending downloads
                    addPending(fromUri);

                    // broadcast message
                    Intent intent = new Intent();
                    intent.setAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.vallanor.arabicinstrumental.extra.FROM_URI", fromUri);
                    intent.putExtra("com.vallanor.arabicinstrumental.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);
                } // if from URI is non-empty
            } // if DOWNLOADING
            if ("com.vallanor.arabicinstrumental.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // file downloaded
                String fromUri = data.getStringExtra("com.vallanor.arabicinstrumental.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.isReady(fromUri)) {
                        // download complete
                        String toPath = data.getStringExtra("com.vallanor.arabicinstrumental.extra.TO_PATH");

                        // file downloaded, so set flag to true and status to downloaded
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (data.getBooleanExtra("com.vallanor.arabicinstrumental.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = data.getParcelableExtra(
                                    "com.vallanor.arabicinstrumental.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } // try to send pending intent which should start play automatically
                                catch (PendingIntent.CanceledException e) {
                                    // nothing much we can do about this...
                                } // catch PendingIntent.CanceledException
                            } // if pendingIntent is not null
                        } // if auto-play is true

                        // Computed before the URI is removed from pendingDownloads below, because
                        // after removal isPending would always return false and the counter would
                        // not be decremented for downloads that belong to other caches.
                        boolean decrement = forCurrentCache || isPending(fromUri);

                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            } // if set becomes empty
                        } // if pendingDownloads is not null

                        // broadcast message
                        broadcastDownloaded(fromUri, toPath);

                        if (decrement) {
                            --activeDownloads;

                            // ensure that we never go below zero
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // all downloads are complete, so save changes and remove
                                // foreground notification
                                saveCurrentIfChanged();
                                stopForeground(true);
                            } // if no more active downloads
                        } // if decrement
                    } // if for current cache or ready in current cache

                    // Results tagged with another cache file are passed to AudioCacheUpdater,
                    // which updates that file's entry. This runs even when the block above has
                    // already handled the URI because the current map reports it as ready.
                    if (!forCurrentCache) {
                        String path = data.getStringExtra("com.vallanor.arabicinstrumental.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.vallanor.arabicinstrumental.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            // copy extras from intent received
                            if (data != null) {
                                // All received extras are copied first (autoplay flag, pending
                                // intent, paths), and the updater-specific KEY and PATH are then
                                // added on top.
                                updateIntent.putExtras(data.getExtras());
                            }

                            // add update intent-specific data for updater
                            updateIntent.putExtra("com.vallanor.arabicinstrumental.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            updateIntent.putExtra("com.vallanor.arabicinstrumental.extra.KEY", fromUri);
                            updateIntent.putExtra("com.vallanor.arabicinstrumental.extra.PATH", path);

                            // start service
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateIntent);
                        } // if required extras are available
                    } // if cached file is from another cache
                } // if from URI is non-empty
            } // if DOWNLOADED
            else if ("com.vallanor.arabicinstrumental.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // file download progress update
                String fromUri = data.getStringExtra("com.vallanor.arabicinstrumental.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (forCurrentCache || cache.isReady(fromUri))) {
                    // progress update message received
                    long progress = data.getLongExtra("com.vallanor.arabicinstrumental.extra.PROGRESS_BYTES", 0);
                    long total = data.getLongExtra("com.vallanor.arabicinstrumental.extra.TOTAL_BYTES", 0);
                    String toPath = data.getStringExtra("com.vallanor.arabicinstrumental.extra.TO_PATH");
                    String displayName = "";

                    // The notification shows only the last path segment. For example,
                    // /data/files/song.mp3 displays as song.mp3. A path with no separator is shown
                    // whole.
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            displayName = toPath.substring(pos + 1);
                        } else {
                            displayName = toPath;
                        }
                    } // if toPath is not null

                    Notification n = getNotificationBuilder()
                            .setContentText(displayName).setProgress((int) total,
                                    (int) progress, false).build();
                    // Posting under the foreground id updates the foreground notification itself.
                    notificationManager.notify(R.id.audio_download_notification, n);
                } // if from URI is non-empty
            } // if PROGRESS
            else if ("com.vallanor.arabicinstrumental.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // file download operation cancelled
                String fromUri = data.getStringExtra("com.vallanor.arabicinstrumental.extra.FROM_URI");
                // A download started for a cache replaced since is still pending here, and is
                // counted off below without touching the current map.
                if (fromUri != null && fromUri.length() > 0
                        && (forCurrentCache || cache.isReady(fromUri) || isPending(fromUri))) {
                    // register "cancelled" status
                    if (forCurrentCache || cache.isReady(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }

                    // As with DOWNLOADED, this is evaluated before the URI leaves
                    // pendingDownloads.
                    boolean decrement = forCurrentCache || isPending(fromUri);

                    if (decrement) {
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            } // if set becomes empty
                        } // if pendingDownloads is not null

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // all downloads are complete, so save changes and remove
                            // foreground notification
                            saveCurrentIfChanged();
                            stopForeground(true);
                        } // if no more active downloads
                    } // if decrement
                } // if from URI is non-empty
            } // if CANCELLED
            else if ("com.vallanor.arabicinstrumental.FileDownloader.broadcast.ERROR".equals(action)) {
                // error handling for downloads
                String fromUri = data.getStringExtra("com.vallanor.arabicinstrumental.extra.FROM_URI");
                // As with CANCELLED, a pending download for a replaced cache is counted off too.
                if (fromUri != null && fromUri.length() > 0
                        && (forCurrentCache || cache.isReady(fromUri) || isPending(fromUri))) {
                    // register "error" status
                    if (forCurrentCache || cache.isReady(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    }

                    // broadcast specific message or generic error, depending on whether
                    // a specific message was passed to the service
                    String message = data.getStringExtra("com.vallanor.arabicinstrumental.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent intent = new Intent();
                        intent.setAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.vallanor.arabicinstrumental.extra.ERROR_MESSAGE", message);
                        intent.putExtra("com.vallanor.arabicinstrumental.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(intent);
                    } // end of block for broadcasting specific error message
                    else {
                        broadcastError();
                    } // end of block for broadcasting generic error

                    if (forCurrentCache || isPending(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            } // if set becomes empty
                        } // if pendingDownloads is not null

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // all downloads are complete, so save changes and remove
                            // foreground notification
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } // if from same cache or pending
                } // if from URI is non-empty
            } // end of block for handling ERROR
        } // onReceive
    } // FileDownloaderReceiver

    /**
     * Every outcome clears savingFile and starts any pending load, because a load has to wait
     * until the save has finished. Only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.vallanor.arabicinstrumental.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // AudioCache file successfully saved: broadcast message if file matches
                String filename = data.getStringExtra("com.vallanor.arabicinstrumental.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;

                    // broadcast message
                    Intent intent = new Intent();
                    intent.setAction("com.vallanor.arabicinstrumental.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.vallanor.arabicinstrumental.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent);

                    // mark as no longer saving
                    savingFile = "";

                    // check for a pending load and start it from here, since it needs to wait
                    // until the save operation is complete
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    } // end of block for starting pending load
                } // if file name matches saving file
            } // if SAVED
            else if ("com.vallanor.arabicinstrumental.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // AudioCache saving was cancelled: broadcast message if file matches
                String filename = data.getStringExtra("com.vallanor.arabicinstrumental.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    // check for a pending load and start it from here, since it needs to wait
                    // until the save operation is complete
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    } // end of block for starting pending load
                } // if file name matches saving file
            } // if CANCELLED
            else if ("com.vallanor.arabicinstrumental.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // AudioCache saving error: broadcast message if file matches
                String filename = data.getStringExtra("com.vallanor.arabicinstrumental.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // check for a pending load and start it from here, since it needs to wait
                    // until the save operation is complete
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    } // end of block for starting pending load
                } // if file name matches saving file
            } // if ERROR
        } // onReceive
    } // AudioCacheSaverReceiver

    /**
     * This receiver finishes downloads that were forwarded to AudioCacheUpdater. DOWNLOADED is
     * broadcast on success whether or not the key was pending, but the counter changes only for
     * pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.vallanor.arabicinstrumental.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // AudioCache entry successfully updated
                String key = data.getStringExtra("com.vallanor.arabicinstrumental.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = data.getStringExtra("com.vallanor.arabicinstrumental.extra.PATH");
                    boolean autoplay = data.getBooleanExtra(
                            "com.vallanor.arabicinstrumental.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = data.getParcelableExtra(
                                "com.vallanor.arabicinstrumental.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } // try to send pending intent which should start play automatically
                            catch (PendingIntent.CanceledException e) {
                                // nothing much we can do about this...
                            } // catch PendingIntent.CanceledException
                        } // if pendingIntent is not null
                    } // if autoplay == true

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            } // if set becomes empty
                        } // if pendingDownloads is not null
                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // all downloads are complete, so save changes and remove
                            // foreground notification
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } // if pending
                    else {
                        broadcastDownloaded(key, path);
                    }
                } // if key is valid
            } // if SAVED
            else if ("com.vallanor.arabicinstrumental.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = data.getStringExtra("com.vallanor.arabicinstrumental.extra.KEY");
                // A cancelled or failed update changes the counter only for a key this service
                // still counts as pending, and nothing is broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        } // if set becomes empty
                    } // if pendingDownloads is not null

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // all downloads are complete, so save changes and remove
                        // foreground notification
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                } // if key is valid, and pending download
            } // if CANCELLED
            else if ("com.vallanor.arabicinstrumental.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // AudioCache update error
                String key = data.getStringExtra("com.vallanor.arabicinstrumental.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        } // if set becomes empty
                    } // if pendingDownloads is not null

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // all downloads are complete, so save changes and remove
                        // foreground notification
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                } // if key is valid, and isPending
            } // if ERROR
        } // onReceive
    } // AudioCacheUpdaterReceiver
} // AudioCacheService
