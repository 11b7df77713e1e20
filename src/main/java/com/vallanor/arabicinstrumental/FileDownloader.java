package com.vallanor.arabicinstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URI to a file per start intent (one at a time), reporting DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR by local broadcast. Each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.vallanor.arabicinstrumental.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.vallanor.arabicinstrumental.FileDownloader.broadcast.";
    private static final String EXTRA = "com.vallanor.arabicinstrumental.extra.";
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * URIs whose download is to stop. Marked on the main thread in onStartCommand, read by the
     * worker's download loop, and cleared when the cancel intent itself reaches the worker (every
     * download queued before it has ended by then).
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    } // FileDownloader

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelled.add(uri);
            } // if uri is set
        } // if CANCEL
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        } // if no intent
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(uri);
        } // if CANCEL
        else if (intent.getAction() == null) {
            download(intent, uri);
        } // if download
    } // onHandleIntent

    private void download(Intent request, String uri) {
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        send(reply(request, "DOWNLOADING"));

        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // the file is there already and must not be overwritten
            send(reply(request, "DOWNLOADED"));
            return;
        } // if existing file kept

        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            if (cancelled.contains(uri)) {
                send(reply(request, "CANCELLED"));
                return;
            } // if cancelled before starting

            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            } // if accept header given
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, getString(R.string.download_error_http, code));
                return;
            } // if not OK

            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(
                    EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                String lowerType = type.toLowerCase(Locale.US);
                for (String t : refused) {
                    if (lowerType.startsWith(t.toLowerCase(Locale.US))) {
                        sendError(request, getString(R.string.download_error_unacceptable_type, type));
                        return;
                    } // if type refused
                } // for each refused type
            } // if type and refused types known

            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long reported = 0;
            boolean stopped = false;
            File parent = part.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            } // if there is a parent folder
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled.contains(uri)) {
                        stopped = true;
                        break;
                    } // if cancelled while running
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        send(reply(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    } // if a step was passed
                } // while data
            } // try with streams

            if (stopped) {
                part.delete();
                send(reply(request, "CANCELLED"));
            } // if stopped
            else if (part.renameTo(target)) {
                send(reply(request, "DOWNLOADED"));
            } // if file in place
            else {
                throw new IOException("Unable to rename " + part + " to " + target);
            } // if rename failed
        } // try
        catch (IOException e) {
            part.delete();
            sendError(request, (e.getMessage() != null) ? e.getMessage() : e.toString());
        } // catch IOException
        finally {
            if (connection != null) {
                connection.disconnect();
            } // if connection opened
        } // finally
    } // download

    private Intent reply(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        return intent;
    } // reply

    private void sendError(Intent request, String message) {
        send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    } // sendError

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    } // send
} // FileDownloader
