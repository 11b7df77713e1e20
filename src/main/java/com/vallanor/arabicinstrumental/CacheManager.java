package com.vallanor.arabicinstrumental;

import android.app.PendingIntent;

/**
 * The cache operations AudioCacheService offers its clients.
 */
public interface CacheManager {
    boolean enqueueDownload(String uri);

    boolean downloadFile(String uri, boolean overwrite, boolean autoplay,
                         PendingIntent pendingIntent);

    boolean deleteCachedFile(String uri);

    boolean isCached(String uri);

    CacheItem getItem(String uri);

    void setItemFlag(String uri, boolean value);

    void setItemStatus(String uri, CacheItem.Status status);
} // CacheManager
