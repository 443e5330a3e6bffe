/*
 * Writes a finished download into a cache file on a worker thread while running as a foreground
 * service. It works on the registered map if there is one, and otherwise on a copy read from disk
 * or on a new map. It then broadcasts SAVED, ERROR or CANCELLED.
 */
package com.elnorel.music.svip;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not current: KEY is marked downloaded to
 * PATH in the cache AUDIO_CACHE_FILENAME, and that cache file is written.
 */
public class AudioCacheUpdater extends CacheTaskService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService
        startForeground(R.id.audio_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    Intent doWork(Intent intent, Task task) {
        String filename = intent.getStringExtra("com.elnorel.music.svip.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elnorel.music.svip.extra.KEY");
        File file = getFileStreamPath(filename);
        try {
            // The registered map, else the one in its file, else a new one
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read here is not registered, so the change reaches memory only through the
                // file.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            map.setFilePath(key, intent.getStringExtra("com.elnorel.music.svip.extra.PATH"));
            map.setKeep(key, true);
            // Status is set last, after path and keep, so a listener on a registered map sees the
            // item already complete.
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // The whole map is rewritten, not only this item.
            map.write(file);
            return result("com.elnorel.music.svip.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | IllegalArgumentException e) {
            return result("com.elnorel.music.svip.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    @Override
    Intent cancelled(Intent intent) {
        return result("com.elnorel.music.svip.AudioCacheUpdater.broadcast.CANCELLED", intent);
    }
}
