/*
 * Exercises the audio cache service against a local HTTP server, one file at a time. Each test
 * builds the service through Robolectric and sends it intents as the system would. It then checks
 * that the next started service is the expected worker before the shared Host runs it. Between
 * them the tests cover a download and the repeat request that finds the file, a delete that
 * outlives the service, saving and reloading the item table, and refusal of a page served as HTML.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix with its trailing dot; short names are appended to it to form the action and
     * extra keys sent to the service.
     */
    private static final String K = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.";
    /**
     * Body of every answer from the setUp server; the downloaded file is compared byte for byte
     * against it.
     */
    private static final byte[] SONG = "not really ogg, but bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host(app);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server listens on a free port and answers under the root path with SONG as
        // audio/ogg; the tests ask for song.ogg under it.
        server = Host.serve("/", "audio/ogg", SONG);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Stop with no delay so the port is closed before the next test starts its own server.
        server.stop(0);
    }

    private AudioCacheService cacheService() {
        // create() runs onCreate only; the service is not bound, so the tests call its methods
        // directly.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Checks that the next started service intent is for the given worker, then lets the host run it. */
    private void runNext(Class<? extends IntentService> worker) throws Exception {
        // peek only looks, leaving the intent queued for the host, so a wrong worker fails here
        // before any of it runs.
        assertEquals(worker.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        host.run();
    }

    private void start(AudioCacheService service, String action, String extra, String value) {
        // Flags 0 and start id 1, as for a first plain start; an extra name such as FROM_URI
        // becomes the key K + "extra.FROM_URI".
        service.onStartCommand(new Intent(K + "AudioCache.action." + action).putExtra(K + "extra." + extra, value), 0, 1);
    }

    @Test
    public void downloadEndsWithTheFileOnDiskAndTheNextRequestFindsItReady() throws Exception {
        AudioCacheService service = cacheService();
        String url = base + "song.ogg";
        start(service, "DOWNLOAD", "FROM_URI", url);
        // FileDownloader is the worker the first DOWNLOAD starts; once the host has run it, the
        // file is complete on disk.
        runNext(FileDownloader.class);

        File file = new File(service.getFilePath(url));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(url));

        // A second DOWNLOAD for a cached url is answered as READY without starting any worker,
        // which the null next service proves.
        start(service, "DOWNLOAD", "FROM_URI", url);
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(url));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillRemovesTheFile() throws Exception {
        // Async task background work then runs inline on the calling thread, so only the results
        // posted to the main thread wait for Host.idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = cacheService();
        String url = base + "song.ogg";
        start(service, "DOWNLOAD", "FROM_URI", url);
        runNext(FileDownloader.class);
        File file = new File(service.getFilePath(url));

        assertTrue(service.deleteCachedFile(url));
        // The service is destroyed before the main thread is idled, and the file must still be
        // gone afterwards.
        service.onDestroy();
        Host.idle();
        assertFalse(file.exists());
    }

    @Test
    public void aCacheLoadedFromNoFileIsSavedOnDestroyAndLoadsBackWithItsItems() throws Exception {
        AudioCacheService first = cacheService();
        // No test_cache.dat exists yet, so the loader starts from an empty table.
        first.queueLoad("test_cache.dat");
        runNext(AudioCacheLoader.class);
        // a.ogg gets a path and the saved flag, which together make isCached true below; b.ogg
        // only gets a status.
        first.setItemPath(base + "a.ogg", "/cache/a.ogg");
        first.setItemSaved(base + "a.ogg", true);
        first.setItemStatus(base + "b.ogg", CacheItem.CacheStatus.QUEUED);
        // onDestroy queues AudioCacheSaver, which writes the table that the second instance loads.
        first.onDestroy();
        runNext(AudioCacheSaver.class);

        AudioCacheService second = cacheService();
        second.queueLoad("test_cache.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(second.isCached(base + "a.ogg"));
        assertEquals("/cache/a.ogg", second.getFilePath(base + "a.ogg"));
        assertEquals(CacheItem.CacheStatus.QUEUED, second.getStatus(base + "b.ogg"));
        // A QUEUED item survives the round trip but, with no saved file, does not count as cached.
        assertFalse(second.isCached(base + "b.ogg"));
    }

    @Test
    public void anHtmlPageIsRefusedAndLeavesNoFile() throws Exception {
        AudioCacheService service = cacheService();
        // A second server answers under its root with an HTML content type and body.
        HttpServer page = Host.serve("/", "text/html; charset=utf-8", "<html></html>".getBytes());
        String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/page.html";
        try {
            start(service, "DOWNLOAD", "FROM_URI", url);
            runNext(FileDownloader.class);
        } finally {
            // Stopped in finally so a failing worker does not leave the port open.
            page.stop(0);
        }

        // A refused download ends as ERROR and leaves neither the target file nor its ".part"
        // partial file.
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
    }
}
