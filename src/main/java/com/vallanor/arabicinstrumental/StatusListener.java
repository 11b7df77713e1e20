/*
 * Callback that reports a new cache status for one URI.
 */
package com.vallanor.arabicinstrumental;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
} // StatusListener
