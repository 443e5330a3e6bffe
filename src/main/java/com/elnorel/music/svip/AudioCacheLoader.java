/*
 * Loads a saved cache file into memory on a worker thread and hands the resulting map to
 * AudioCacheService under the file's name. It then broadcasts LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED, each carrying the starting intent's extras.
 */
package com.elnorel.music.svip;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name. Every result
 * carries FILENAME and MERGE_AND_DELETE as they were given.
 */
public class AudioCacheLoader extends CacheTaskService {

    @Override
    Intent doWork(Intent intent, Task task) {
        String filename = intent.getStringExtra("com.elnorel.music.svip.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // place AudioCacheSaver and AudioCacheUpdater write.
        File file = getFileStreamPath(filename);
        // A file that was merged and deleted before is not read again
        boolean merged = intent.getBooleanExtra("com.elnorel.music.svip.extra.MERGE_AND_DELETE", false)
                && AudioCacheService.isNotFound(this, filename);
        if (merged || !file.exists()) {
            return result("com.elnorel.music.svip.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        }
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(file));
            return result("com.elnorel.music.svip.AudioCacheLoader.broadcast.LOADED", intent);
        } catch (IOException | IllegalArgumentException e) {
            return result("com.elnorel.music.svip.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }

    @Override
    Intent cancelled(Intent intent) {
        return result("com.elnorel.music.svip.AudioCacheLoader.broadcast.CANCELLED", intent);
    }
}
