package com.vallanor.arabicinstrumental;

/**
 * One record of the audio cache: whether the file is on storage, what is happening to it, where it
 * is, and where playback stopped.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    } // Status

    public boolean cached;
    public Status status = Status.NONE;
    /** Name of the file inside the cache directory. */
    public String fileName = "";
    public String path = "";
    public int size;
    /** Stored play position in ms. */
    public int playPosition;

    public static CacheItem empty() {
        return new CacheItem();
    } // empty
} // CacheItem
