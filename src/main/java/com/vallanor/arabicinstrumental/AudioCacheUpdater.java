package com.vallanor.arabicinstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked as
 * downloaded at PATH in AUDIO_CACHE_FILENAME and that file is saved. Broadcasts SAVED or ERROR
 * with every extra it got. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED =
            "com.vallanor.arabicinstrumental.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.vallanor.arabicinstrumental.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.vallanor.arabicinstrumental.extra.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    } // AudioCacheUpdater

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startSavingForeground(this, NOTIFICATION_ID);
    } // onCreate

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        } // if not an update
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                // the registered map if any, else the one in the file, else a new one
                AudioCacheMap map = AudioCacheService.findCache(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    File file = getFileStreamPath(fileName);
                    if (file.exists()) {
                        try (InputStream in = new FileInputStream(file)) {
                            map.read(in);
                        } // try with stream
                    } // if file exists
                } // if not registered

                map.setFlag(key, true);
                map.setPath(key, path);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.write(out);
                } // try with stream
                result = "SAVED";
            } // try
            catch (IOException | IllegalArgumentException e) {
                // reported as ERROR
            } // catch
        } // if extras complete

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent
} // AudioCacheUpdater
