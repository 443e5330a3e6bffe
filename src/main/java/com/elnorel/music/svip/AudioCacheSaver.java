/*
 * Saves one registered cache map to private storage on a worker thread, running as a foreground
 * service while it works. It broadcasts SAVED, ERROR or CANCELLED.
 */
package com.elnorel.music.svip;

import android.content.Intent;

import java.io.IOException;

//Writes the cache map registered under FILENAME to that file in the app's private files
public class AudioCacheSaver extends CacheTaskService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService
        startForeground(R.id.audio_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    Intent doWork(Intent intent, Task task) {
        String filename = intent.getStringExtra("com.elnorel.music.svip.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A name with no registered map gives ERROR rather than an empty file.
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                return result("com.elnorel.music.svip.AudioCacheSaver.broadcast.SAVED", intent);
            } catch (IOException e) {
                // reported as ERROR below
            }
        }
        return result("com.elnorel.music.svip.AudioCacheSaver.broadcast.ERROR", intent);
    }

    @Override
    Intent cancelled(Intent intent) {
        return result("com.elnorel.music.svip.AudioCacheSaver.broadcast.CANCELLED", intent);
    }
}
