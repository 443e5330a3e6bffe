/*
 * The interface a bound client gets through LocalBinder to read and change cache items and to
 * start, queue or delete downloads.
 */
package com.elnorel.music.svip;

import android.app.PendingIntent;

//The calls that a bound client makes on AudioCacheService
public interface CacheServiceApi {

    interface StatusListener {
        /**
         * The first argument carries the item key, since AudioCacheMap.setItemStatus passes the
         * key it was given.
         */
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }

    void setStatusListener(StatusListener listener);

    boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean queueDownload(String url);

    boolean deleteCache(String url);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isFileCached(String key);

    String getFilePath(String key);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setKeep(String key, boolean keep);

    void setProgress2(String key, int progress2);
}
