/*
 * Drives the audio cache service end to end against a local HTTP server. Each test starts a cache
 * file with START, sends DOWNLOAD or DELETE commands through CacheHost, then checks the broadcasts
 * it recorded, the items from the bound CacheServiceApi, and the files on disk. JUnit makes a new
 * instance per test, so every test builds its own server and host, and tearDown closes both. The
 * server's path rules select success, refused type, 404 and slow transfers, so one body checks
 * content, errors and cancellation.
 */
package com.elnorel.music.svip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Fixed 100,000-byte payload; both the served length and the byte-for-byte check of the saved
     * file come from it.
     */
    static final byte[] BODY = new byte[100_000];

    static {
        // Seed 1 makes the bytes identical on every run, so a failed comparison is repeatable.
        new Random(1).nextBytes(BODY);
    }

    /**
     * Serves BODY as audio/mpeg on 127.0.0.1, as text/html for paths ending in .html, slowly for
     * paths starting with /slow, and 404 for paths starting with /missing.
     */
    static HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port; callers read it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length must match the bytes the loop below writes.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Ten 10,000-byte chunks; each write takes a full chunk, so BODY.length must stay
                // a multiple of 10,000.
                for (int i = 0; i < BODY.length; i += 10_000) {
                    out.write(BODY, i, 10_000);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        // Ten 50 ms pauses stretch a /slow transfer to about half a second,
                        // keeping it in progress while a test acts on it.
                        Thread.sleep(50);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the sleep cleared.
                Thread.currentThread().interrupt();
            }
        });
        // A pooled executor serves requests on separate threads, so a slow response does not hold
        // up others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    final CacheHost host = new CacheHost();
    final HttpServer server;
    final String url;

    public DownloadTest() throws IOException {
        server = serve();
        // The URL carries the port chosen at bind time; tests derive the page, missing and slow
        // URLs by replacing a.mp3.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    /**
     * Collects the STATUS extra of every status-change broadcast in the order recorded, giving the
     * item's status sequence.
     */
    static List<String> statuses(CacheHost host) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.received("AudioCache.broadcast.STATUS_CHANGE")) {
            statuses.add(intent.getStringExtra("com.elnorel.music.svip.extra.STATUS"));
        }
        return statuses;
    }

    @Test
    public void downloadFillsTheCacheThenSavesIt() throws IOException {
        host.send("START FILENAME=download.cache");
        host.send("DOWNLOAD FROM_URI=" + url + " AUTOPLAY=true AUTOPLAY_INTENT=test.PLAY");

        // One download passes through exactly these states, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(host));
        assertFalse(host.received("FileDownloader.broadcast.PROGRESS").isEmpty());
        // The first DOWNLOADED broadcast names the file written, whose bytes must equal the served
        // body.
        Intent downloaded = host.received("AudioCache.broadcast.DOWNLOADED").get(0);
        File file = new File(downloaded.getStringExtra("com.elnorel.music.svip.extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(host.bind().isFileCached(url));
        assertEquals(1, host.received("test.PLAY").size());
        // The last download's end saves the cache and leaves the foreground
        assertEquals(1, host.received("AudioCache.broadcast.SAVED").size());
        assertTrue(host.app.getFileStreamPath("download.cache").exists());
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void repeatedDownloadIsAlreadyInCacheUnlessOverwrittenOrGone() {
        host.send("START FILENAME=repeat.cache");
        host.send("DOWNLOAD FROM_URI=" + url);
        host.send("DOWNLOAD FROM_URI=" + url);
        // The second request for an already downloaded URL is answered with ALREADY_IN_CACHE
        // instead of a new fetch.
        assertEquals(1, host.received("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        // ALREADY_IN_CACHE starts no download, so it shows no download notification
        assertNull(shadowOf(host.service(AudioCacheService.class)).getLastForegroundNotification());

        // OVERWRITE=true fetches again despite the cached copy, giving a second DOWNLOADED.
        host.send("DOWNLOAD FROM_URI=" + url + " OVERWRITE=true");
        assertEquals(2, host.received("AudioCache.broadcast.DOWNLOADED").size());
        // A download after ALREADY_IN_CACHE still ends the count: the cache is saved again
        assertEquals(2, host.received("AudioCache.broadcast.SAVED").size());

        // With the file gone from disk the item no longer counts as cached, so the next DOWNLOAD
        // fetches again and adds no ALREADY_IN_CACHE.
        new File(host.bind().getFilePath(url)).delete();
        host.send("DOWNLOAD FROM_URI=" + url);
        assertEquals(3, host.received("AudioCache.broadcast.DOWNLOADED").size());
        assertEquals(1, host.received("AudioCache.broadcast.ALREADY_IN_CACHE").size());
    }

    @Test
    public void refusedTypeAndServerErrorMarkTheItemError() {
        // A .html path is served with status 200 but as text/html, while missing.mp3 gets a 404.
        String page = url.replace("a.mp3", "page.html");
        String missing = url.replace("a.mp3", "missing.mp3");
        host.send("START FILENAME=error.cache");
        host.send("DOWNLOAD FROM_URI=" + page);
        host.send("DOWNLOAD FROM_URI=" + missing);

        CacheServiceApi api = host.bind();
        assertEquals(CacheItem.CacheStatus.ERROR, api.getItem(page).status);
        assertEquals(CacheItem.CacheStatus.ERROR, api.getItem(missing).status);
        List<Intent> errors = host.received("AudioCache.broadcast.ERROR");
        // Counted from the end so only the latest two errors are checked; they arrive in send
        // order, the page first and then the 404.
        assertTrue(errors.get(errors.size() - 2).getStringExtra("com.elnorel.music.svip.extra.FILE").contains("text/html"));
        assertTrue(errors.get(errors.size() - 1).getStringExtra("com.elnorel.music.svip.extra.FILE").contains("404"));
        // A refused type leaves no file at the item's path.
        assertFalse(new File(api.getFilePath(page)).exists());
    }

    @Test
    public void stoppedDownloaderCancelsAndRemovesThePartialFile() {
        String slow = url.replace("a.mp3", "slow.mp3");
        host.send("START FILENAME=cancel.cache");
        // With the trailing & the slow download is still in progress when FileDownloader is
        // destroyed below.
        host.send("DOWNLOAD FROM_URI=" + slow + " &");
        host.destroy(FileDownloader.class);

        CacheServiceApi api = host.bind();
        assertEquals(1, host.received("FileDownloader.broadcast.CANCELLED").size());
        assertEquals(CacheItem.CacheStatus.CANCELLED, api.getItem(slow).status);
        // The partial file is removed, and the service still leaves the foreground.
        assertFalse(new File(api.getFilePath(slow)).exists());
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void deleteRemovesOnlyACachedFile() {
        host.send("START FILENAME=delete.cache");
        host.send("DOWNLOAD FROM_URI=" + url);
        CacheServiceApi api = host.bind();
        File file = new File(api.getFilePath(url));

        host.send("DELETE FROM_URI=" + url);
        assertFalse(file.exists());
        assertEquals(1, host.received("AudioCache.broadcast.DELETED").size());
        // Deleting keeps the item but resets it to READY with no cached file.
        assertEquals(CacheItem.CacheStatus.READY, api.getItem(url).status);
        assertFalse(api.isFileCached(url));

        // A second DELETE of an uncached file sends no broadcast, so the received count stays the
        // same.
        int before = host.received.size();
        host.send("DELETE FROM_URI=" + url);
        assertEquals(before, host.received.size());
    }

    @Test
    public void nothingStartsWhenStorageIsNotMounted() {
        host.send("START FILENAME=unmounted.cache");
        // Set after START, so only the calls that follow see unmounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        CacheServiceApi api = host.bind();
        // With storage unmounted, queueing and deleting both return false.
        assertFalse(api.queueDownload(url));
        api.setKeep(url, true);
        assertFalse(api.deleteCache(url));
        host.settle(true);
        // No status change is broadcast, even after settling.
        assertTrue(statuses(host).isEmpty());
    }
}
