/*
 * Robolectric tests of the cache's client API and of AudioCacheMap.merge. The first test binds to
 * AudioCacheService through CacheHost and checks that only a status change reaches the listener
 * and the broadcasts. The second builds two maps by hand to cover each merge case.
 */
package com.elnorel.music.svip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheApiTest {

    final CacheHost host = new CacheHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        host.send("START FILENAME=api.cache");
        CacheServiceApi api = host.bind();
        List<String> heard = new ArrayList<>();
        api.setStatusListener((key, status) -> heard.add(key + " " + status));

        api.setStatus("uri", CacheItem.CacheStatus.QUEUED);
        api.setKeep("uri", true);
        api.setProgress2("uri", 42);
        // Waits for any broadcasts and tasks these calls started, so the recorded statuses are
        // complete.
        host.settle(true);

        // Only setStatus reaches the listener; keep and progress2 change without an event.
        assertEquals(List.of("uri QUEUED"), heard);
        assertEquals(List.of("QUEUED"), DownloadTest.statuses(host));
        CacheItem item = api.getItem("uri");
        assertEquals(CacheItem.CacheStatus.QUEUED, item.status);
        assertEquals(42, item.progress2);
        assertTrue(api.isFileCached("uri"));
        assertFalse(api.hasItem("other"));
    }

    @Test
    public void mergeReplacesItemsUnlessOnlyThisOneIsKept() throws IOException {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        AudioCacheMap other = new AudioCacheMap(null);
        // A real temporary file, so the deletion done by merge can be seen on disk.
        File old = File.createTempFile("old", ".mp3");

        other.setItemStatus("new", CacheItem.CacheStatus.DOWNLOADED);
        map.setFilePath("both", old.getPath());
        map.setKeep("both", true);
        other.setFilePath("both", "/elsewhere.mp3");
        other.setKeep("both", true);
        map.setFilePath("mine", "/mine.mp3");
        map.setKeep("mine", true);
        other.setFilePath("mine", "/theirs.mp3");

        map.merge(other);

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getItem("new").status);
        // The key both is kept on each side with different paths, so theirs wins and the old file
        // is deleted and reported.
        assertEquals("/elsewhere.mp3", map.getFilePath("both"));
        assertFalse(old.exists());
        assertEquals(List.of("both " + old.getPath() + " true"), deleted);
        // The key mine is kept here but not there, so this map's item stays.
        assertEquals("/mine.mp3", map.getFilePath("mine"));
    }
}
