/*
 * Checks how the cache service writes its map to a private file and reads it back: conditional and
 * forced saves, reload after the service is gone, merging an old file once, saving on destroy, and
 * a load held behind a pending save. Tests act through CacheHost commands and the bound
 * CacheServiceApi. They judge results by counting recorded broadcasts and by the files in the
 * app's storage.
 */
package com.elnorel.music.svip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    final CacheHost host = new CacheHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Number of broadcasts recorded so far for an action; tests compare counts taken before and
     * after a step.
     */
    int count(String action) {
        return host.received(action).size();
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedCache() {
        host.send("START FILENAME=save.cache");
        // Changing an item marks the cache as changed, so the first conditional save writes.
        host.bind().setStatus("uri", CacheItem.CacheStatus.QUEUED);
        host.send("SAVE_CACHE ONLY_IF_CHANGED=true");
        assertEquals(1, count("AudioCache.broadcast.SAVED"));
        assertTrue(host.app.getFileStreamPath("save.cache").exists());

        // Nothing changed since the last save, so ONLY_IF_CHANGED skips it, while a plain
        // SAVE_CACHE writes anyway.
        host.send("SAVE_CACHE ONLY_IF_CHANGED=true");
        assertEquals(1, count("AudioCache.broadcast.SAVED"));
        host.send("SAVE_CACHE");
        assertEquals(2, count("AudioCache.broadcast.SAVED"));
    }

    @Test
    public void savedCacheComesBackInANewProcess() {
        host.send("START FILENAME=restart.cache");
        CacheServiceApi api = host.bind();
        api.setStatus("uri", CacheItem.CacheStatus.DOWNLOADED);
        api.setKeep("uri", true);
        api.setProgress2("uri", 7);
        api.getItem("uri").path = "/music/a.mp3";
        host.send("SAVE_CACHE");
        // A new process: no service, nothing registered
        host.destroy(AudioCacheService.class);
        // Registering null for the file name leaves no map in memory, so the next START must load
        // it from disk.
        AudioCacheService.registerMap("restart.cache", null);

        host.send("START FILENAME=restart.cache");
        // The reloaded item keeps the path, status, keep flag and progress2 it was saved with.
        assertEquals(1, count("AudioCache.broadcast.LOADED"));
        CacheItem item = host.bind().getItem("uri");
        assertEquals("/music/a.mp3", item.path);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.keep);
        assertEquals(7, item.progress2);

        host.send("LOAD_CACHE");
        assertEquals(2, count("AudioCache.broadcast.LOADED"));
        int errors = count("AudioCache.broadcast.ERROR");
        // Starting on a file that was never written adds exactly one ERROR; the count is taken
        // first so that earlier errors are not mixed in.
        host.send("START FILENAME=never-saved.cache");
        assertEquals(errors + 1, count("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileInOnce() throws IOException {
        // Builds and writes an old cache file directly, without the service.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setItemStatus("old-uri", CacheItem.CacheStatus.DOWNLOADED);
        old.write(host.app.getFileStreamPath("old.cache"));
        host.send("START FILENAME=current.cache");

        host.send("@AudioCacheLoader FILENAME=old.cache MERGE_AND_DELETE=true");
        assertEquals(1, count("AudioCache.broadcast.LOADED"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.bind().getItem("old-uri").status);
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "old.cache"));

        int notFound = count("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // A second merge of the deleted file reports FILE_NOT_FOUND and loads nothing more, so the
        // old items are folded in only once.
        host.send("@AudioCacheLoader FILENAME=old.cache MERGE_AND_DELETE=true");
        assertEquals(notFound + 1, count("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        assertEquals(1, count("AudioCache.broadcast.LOADED"));
    }

    @Test
    public void destroyedServiceSavesItsChanges() {
        host.send("START FILENAME=destroy.cache");
        host.bind().setStatus("uri", CacheItem.CacheStatus.QUEUED);
        host.destroy(AudioCacheService.class);
        // Destroying the service with an unsaved change makes AudioCacheSaver write the file.
        assertEquals(1, count("AudioCacheSaver.broadcast.SAVED"));
        assertTrue(host.app.getFileStreamPath("destroy.cache").exists());
    }

    @Test
    public void loadOfAFileBeingSavedWaitsForTheSave() {
        host.send("START FILENAME=wait.cache");
        AudioCacheService service = host.service(AudioCacheService.class);
        // Calling onStartCommand directly queues the save and the load back to back, before either
        // can run.
        service.onStartCommand(new Intent("com.elnorel.music.svip.AudioCache.action.SAVE_CACHE"), 0, 100);
        service.onStartCommand(new Intent("com.elnorel.music.svip.AudioCache.action.LOAD_CACHE"), 0, 101);
        // While the save is pending, no AudioCacheLoader has been started.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            assertFalse(started.getComponent().getClassName().endsWith("AudioCacheLoader"));
        }

        host.settle(true);
        // After settling, the save finishes before the load, and only one LOADED is sent.
        assertTrue(host.actions().indexOf("AudioCacheSaver.broadcast.SAVED") < host.actions().indexOf("AudioCacheLoader.broadcast.LOADED"));
        assertEquals(1, count("AudioCache.broadcast.LOADED"));
    }
}
