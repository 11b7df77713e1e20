package com.vallanor.arabicinstrumental;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, then
 * broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.vallanor.arabicinstrumental.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.vallanor.arabicinstrumental.extra.FILENAME";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    } // AudioCacheSaver

    @Override
    public void onCreate() {
        super.onCreate();
        startSavingForeground(this, NOTIFICATION_ID);
    } // onCreate

    /**
     * Started with startForegroundService, a cache writer shows its notification at once. The
     * channel is the one AudioCacheService creates.
     */
    static void startSavingForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    } // startSavingForeground

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        } // if no intent
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } // try
            catch (IOException e) {
                // reported as ERROR
            } // catch IOException
        } // if map registered

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent
} // AudioCacheSaver
