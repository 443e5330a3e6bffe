/*
 * Checks that a download started for one cache file, still running when the service switches to
 * another, is written back into the first file by AudioCacheUpdater. It then reopens the first
 * file to confirm the item was recorded with its path and keep flag.
 */
package com.elnorel.music.svip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    @Test
    public void downloadForAnOldCacheFileIsRecordedThere() throws IOException {
        CacheHost host = new CacheHost();
        HttpServer server = DownloadTest.serve();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        // With no @After here, the finally block closes the host and stops the server even when an
        // assertion fails.
        try {
            host.send("START FILENAME=first.cache");
            host.send("DOWNLOAD FROM_URI=" + url + " &");
            host.send("START FILENAME=second.cache");

            assertEquals(1, host.received("AudioCacheUpdater.broadcast.SAVED").size());
            assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADED").size());
            assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
            AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath("first.cache"));
            // The finished item is recorded in first.cache, where the download began, not in
            // second.cache.
            assertTrue(saved.isFileCached(url));

            host.send("START FILENAME=first.cache");
            CacheItem item = host.bind().getItem(url);
            assertTrue(item.keep);
            assertEquals(saved.getFilePath(url), item.path);
        } finally {
            host.close();
            server.stop(0);
        }
    }
}
