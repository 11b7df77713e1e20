/*
 * onHandleIntent does all the work on the IntentService's worker thread, one request at a time: it
 * reads the item, folder and sound type, and directoryFor maps the type to a public folder. It
 * removes any MediaStore row for the target path, then copies the bytes from openTrack into the
 * new file. Next it inserts a fresh row flagged for that type and sets it as the default. Every
 * outcome, success or any exception, is sent through broadcast, which delivers it only inside the
 * app.
 */
package com.vallanor.arabicinstrumental;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to
 * MediaStore and makes it the default sound of that type. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * The request extras and both result actions share this prefix, so callers filter on
     * RINGTONE_SET and ERROR and read TITLE, RINGTONE_TYPE or ERROR_MESSAGE from them.
     */
    static final String PREFIX = "com.vallanor.arabicinstrumental.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String TITLE = PREFIX + "TITLE";
    static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    } // SetRingtoneService

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type gives 0, which matches none of TYPE_RINGTONE (1), TYPE_NOTIFICATION (2)
        // or TYPE_ALARM (4). directoryFor then throws "Invalid sound type: 0", and that is
        // reported as ERROR.
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        try {
            String fileName = item.isUrl() ? Uri.parse(item.location).getLastPathSegment()
                    : new File(item.location).getName();
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // If the folder cannot be made, opening the FileOutputStream below throws, and the
            // request ends as ERROR.
            dir.mkdirs();
            File file = new File(dir, fileName);
            String path = file.getAbsolutePath();

            // Drop the entry of an earlier copy first (newer systems delete its file with it).
            ContentResolver resolver = getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

            // try-with-resources closes both streams before the MediaStore row is inserted, so the
            // row points at a complete file.
            try (InputStream in = openTrack(item, folder);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            // An empty or null title falls back to the file name, and that value is both stored
            // and broadcast.
            String title = TextUtils.isEmpty(item.title) ? fileName : item.title;
            // The extension is the text after the last dot, lower-cased: "Darbuka.MP3" gives
            // "mp3". A name with no dot gives index -1 + 1 = 0, so the whole name is looked up,
            // and a lookup with no MIME type stores null.
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            // Only the flag that matches the chosen type is true, so the sound appears in that
            // type's picker alone.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri uri = resolver.insert(contentUri, values);
            // A failed insert is turned into an exception, so it reaches the same ERROR broadcast
            // as every other failure.
            if (uri == null) {
                throw new IOException("Could not add " + path + " to the media store");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(RINGTONE_SET);
            result.putExtra(RINGTONE_TYPE, type);
            result.putExtra(TITLE, title);
            broadcast(result);
        }
        catch (Exception e) {
            Intent result = new Intent(ERROR);
            result.putExtra(RINGTONE_TYPE, type);
            // Exceptions without a message, such as a NullPointerException, report their toString,
            // so ERROR_MESSAGE is never null.
            result.putExtra(ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(result);
        }
    } // onHandleIntent

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid sound type: " + type);
        }
    } // directoryFor

    // An asset (under the playlist's folder), a URL, or a local file path / file: URI.
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Order matters: URLs are checked first, then assets, and anything else is treated as a
        // local path.
        if (item.isUrl()) {
            return new URL(item.location).openStream();
        }
        if (item.isAsset()) {
            // The asset path is the item's location under the playlist folder: folder "audio" with
            // location "oud.mp3" opens "audio/oud.mp3". An empty folder opens the location as it
            // is.
            return getAssets().open(TextUtils.isEmpty(folder)
                    ? item.location : folder + "/" + item.location);
        }
        return new FileInputStream(item.location.regionMatches(true, 0, "file:", 0, 5)
                ? Uri.parse(item.location).getPath() : item.location);
    } // openTrack

    private void broadcast(Intent intent) {
        // A receiver matches only if its filter lists every category on the intent, so receivers
        // of these results must declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    } // broadcast
} // SetRingtoneService
