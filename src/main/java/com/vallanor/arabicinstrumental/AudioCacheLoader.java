package com.vallanor.arabicinstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and registers it under
 * that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.vallanor.arabicinstrumental.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.vallanor.arabicinstrumental.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.vallanor.arabicinstrumental.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    } // AudioCacheLoader

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        } // if no intent
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } // if no file
        else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            try (InputStream in = new FileInputStream(file)) {
                map.read(in);
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            } // try
            catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            } // catch unreadable file
        } // if file exists

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent
} // AudioCacheLoader
