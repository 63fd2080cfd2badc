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
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String K = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.";
    private static final byte[] SONG = "not really ogg, but bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioCacheService cacheService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Hands the next started service intent, which must be for the given worker, to a real one. */
    private void runNext(Class<? extends IntentService> worker) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(worker.getName(), intent.getComponent().getClassName());
        ServiceController<? extends IntentService> controller = Robolectric.buildService(worker, intent).create();
        try {
            java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(AudioCacheService service, String action, String extra, String value) {
        service.onStartCommand(new Intent(K + "AudioCache.action." + action).putExtra(K + "extra." + extra, value), 0, 1);
    }

    @Test
    public void downloadEndsWithTheFileOnDiskAndTheNextRequestFindsItReady() throws Exception {
        AudioCacheService service = cacheService();
        String url = base + "song.ogg";
        start(service, "DOWNLOAD", "FROM_URI", url);
        runNext(FileDownloader.class);

        File file = new File(service.getFilePath(url));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(url));

        start(service, "DOWNLOAD", "FROM_URI", url);
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(url));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemReady() throws Exception {
        AudioCacheService service = cacheService();
        String url = base + "song.ogg";
        File file = new File(service.generatePath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setItemPath(url, file.getPath());
        service.setItemSaved(url, true);

        start(service, "DELETE", "FROM_URI", url);
        for (int i = 0; i < 200 && service.getStatus(url) != CacheItem.CacheStatus.READY; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(url));
        assertFalse(service.isCached(url));
    }

    @Test
    public void aCacheLoadedFromNoFileIsSavedOnDestroyAndLoadsBackWithItsItems() {
        AudioCacheService first = cacheService();
        first.queueLoad("test_cache.dat");
        runNext(AudioCacheLoader.class);
        first.setItemPath(base + "a.ogg", "/cache/a.ogg");
        first.setItemSaved(base + "a.ogg", true);
        first.setItemStatus(base + "b.ogg", CacheItem.CacheStatus.QUEUED);
        first.onDestroy();
        runNext(AudioCacheSaver.class);

        AudioCacheService second = cacheService();
        second.queueLoad("test_cache.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(second.isCached(base + "a.ogg"));
        assertEquals("/cache/a.ogg", second.getFilePath(base + "a.ogg"));
        assertEquals(CacheItem.CacheStatus.QUEUED, second.getStatus(base + "b.ogg"));
        assertFalse(second.isCached(base + "b.ogg"));
    }

    @Test
    public void anHtmlPageIsRefusedAndLeavesNoFile() {
        AudioCacheService service = cacheService();
        String url = base + "page.html";
        start(service, "DOWNLOAD", "FROM_URI", url);
        runNext(FileDownloader.class);

        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
    }
}
