package com.vallanor.arabicinstrumental;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records, keyed by URI, in the order they were added. Past its capacity the eldest
 * record is dropped and its file deleted. The methods are synchronized, since the saver and the
 * updater use a map on their worker threads.
 */
public class AudioCacheMap {
    /** Stands for "no map"; the service treats it like null. */
    public static final AudioCacheMap empty = new AudioCacheMap(0, null);

    public interface Listener {
        void onFileDeleted(String uri, String path, boolean success);
    } // Listener

    public volatile Listener listener;
    public volatile StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> entries;

    public AudioCacheMap(final int capacity, Listener listener) {
        this.listener = listener;
        entries = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                } // if within capacity
                String path = eldest.getValue().path;
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    boolean success = !file.exists() || file.delete();
                    Listener l = AudioCacheMap.this.listener;
                    if (l != null) {
                        l.onFileDeleted(eldest.getKey(), path, success);
                    } // if listener is set
                } // if the entry has a file
                return true;
            } // removeEldestEntry
        };
    } // AudioCacheMap

    public synchronized boolean contains(String uri) {
        return uri != null && entries.containsKey(uri);
    } // contains

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? entries.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    } // getItem

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    } // getStatus

    /**
     * Creates the record if absent. The status listener hears only real changes.
     */
    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = entry(uri);
        if (item.status != status) {
            item.status = status;
            StatusListener l = statusListener;
            if (l != null) {
                l.onStatusChanged(uri, status);
            } // if listener is set
        } // if status changed
    } // setStatus

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    } // getPath

    /** Sets the path and the file name taken from it. */
    public synchronized void setPath(String uri, String path) {
        CacheItem item = entry(uri);
        item.path = path;
        item.fileName = new File(path).getName();
    } // setPath

    public synchronized String getName(String uri) {
        return getItem(uri).fileName;
    } // getName

    /**
     * A path in the cache directory named after the URI's last path segment, with "-1", "-2"...
     * before the extension when a file or another record already uses that name.
     */
    public synchronized String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        } // if no segment
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        File directory = new File(getDirectory());
        File file = new File(directory, name);
        for (int i = 1; file.exists() || isNameUsed(uri, file.getName()); i++) {
            file = new File(directory, base + "-" + i + extension);
        } // while the name is taken
        return file.getPath();
    } // createPath

    private boolean isNameUsed(String uri, String fileName) {
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            if (!e.getKey().equals(uri) && fileName.equals(e.getValue().fileName)) {
                return true;
            } // if another record has this name
        } // for each record
        return false;
    } // isNameUsed

    /** The cache folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.vallanor.arabicinstrumental/files/audio_cache").getPath();
    } // getDirectory

    public synchronized void setFlag(String uri, boolean cached) {
        entry(uri).cached = cached;
    } // setFlag

    public synchronized void setSize(String uri, int size) {
        entry(uri).size = size;
    } // setSize

    public synchronized void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        entry(uri).size = size;
        setStatus(uri, status);
    } // setSizeAndStatus

    public synchronized void setPlayPosition(String uri, int ms) {
        entry(uri).playPosition = ms;
    } // setPlayPosition

    /**
     * True when this map holds the URI as waiting for its download (queued or downloading), so
     * download results tagged with another cache file still apply to it.
     */
    public synchronized boolean isReady(String uri) {
        CacheItem.Status status = getStatus(uri);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    } // isReady

    /**
     * Adds copies of the records of other that this map lacks; this map's records win.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        } // if nothing to merge
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
                CacheItem item = e.getValue();
                CacheItem copy = new CacheItem();
                copy.cached = item.cached;
                copy.status = item.status;
                copy.fileName = item.fileName;
                copy.path = item.path;
                copy.size = item.size;
                copy.playPosition = item.playPosition;
                copies.put(e.getKey(), copy);
            } // for each record of other
        } // synchronized other
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                if (!entries.containsKey(e.getKey())) {
                    entries.put(e.getKey(), e.getValue());
                } // if this map lacks it
            } // for each copy
        } // synchronized this
    } // mergeFrom

    /** Writes every record; read() reads them back. */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeBoolean(item.cached);
            data.writeUTF(item.status.name());
            data.writeUTF(item.fileName);
            data.writeUTF(item.path);
            data.writeInt(item.size);
            data.writeInt(item.playPosition);
        } // for each record
        data.flush();
    } // write

    /**
     * Adds the records written by write(). Throws IOException for a short or unreadable stream
     * and IllegalArgumentException for an unknown status.
     */
    public synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            item.cached = data.readBoolean();
            item.status = CacheItem.Status.valueOf(data.readUTF());
            item.fileName = data.readUTF();
            item.path = data.readUTF();
            item.size = data.readInt();
            item.playPosition = data.readInt();
            entries.put(uri, item);
        } // for each record
    } // read

    // the record for uri, created if absent
    private CacheItem entry(String uri) {
        CacheItem item = entries.get(uri);
        if (item == null) {
            item = new CacheItem();
            entries.put(uri, item);
        } // if absent
        return item;
    } // entry
} // AudioCacheMap
