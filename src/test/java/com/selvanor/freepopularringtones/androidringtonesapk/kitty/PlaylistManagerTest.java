package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each of the seven PlaylistManagers through LOAD (no file), EXPAND with saving, and LOAD again.
 * The managers read the track arrays from their own resources, here the test's TestArrays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String K = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.";
    private static Resources arrays;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audio302963", (Supplier<IntentService>) () -> new Audio302963_PlaylistManager() {
                @Override public Resources getResources() { return arrays; } },
                (Consumer<Playlist>) Audio302963_PlaylistManager::setCurrentPlaylist},
            {"Audio302973", (Supplier<IntentService>) () -> new Audio302973_PlaylistManager() {
                @Override public Resources getResources() { return arrays; } },
                (Consumer<Playlist>) Audio302973_PlaylistManager::setCachedPlaylist},
            {"Audio302982", (Supplier<IntentService>) () -> new Audio302982_PlaylistManager() {
                @Override public Resources getResources() { return arrays; } },
                (Consumer<Playlist>) Audio302982_PlaylistManager::setCurrentPlaylist},
            {"Audio302985", (Supplier<IntentService>) () -> new Audio302985_PlaylistManager() {
                @Override public Resources getResources() { return arrays; } },
                (Consumer<Playlist>) Audio302985_PlaylistManager::setCurrentPlaylist},
            {"Audio302989", (Supplier<IntentService>) () -> new Audio302989_PlaylistManager() {
                @Override public Resources getResources() { return arrays; } },
                (Consumer<Playlist>) Audio302989_PlaylistManager::setCurrentPlaylist},
            {"Audio302990", (Supplier<IntentService>) () -> new Audio302990_PlaylistManager() {
                @Override public Resources getResources() { return arrays; } },
                (Consumer<Playlist>) Audio302990_PlaylistManager::setCurrentPlaylist},
            {"Audio303000", (Supplier<IntentService>) () -> new Audio303000_PlaylistManager() {
                @Override public Resources getResources() { return arrays; } },
                (Consumer<Playlist>) Audio303000_PlaylistManager::setCurrentPlaylist},
        });
    }

    private final String screen;
    private final Supplier<IntentService> manager;
    private final Consumer<Playlist> setCurrentPlaylist;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String screen, Supplier<IntentService> manager, Consumer<Playlist> setCurrentPlaylist) {
        this.screen = screen;
        this.manager = manager;
        this.setCurrentPlaylist = setCurrentPlaylist;
    }

    /** Runs one request the way the device would: a fresh service handles it on its worker. */
    private List<String> run(String action, boolean extras) {
        Intent intent = new Intent(K + screen + ".PlaylistManager.action." + action);
        intent.putExtra(K + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        if (extras) {
            intent.putExtra(K + "PlaylistManager.extra.FILES_RES_ID", TestArrays.FILES);
            intent.putExtra(K + "PlaylistManager.extra.TITLES_RES_ID", TestArrays.TITLES);
            intent.putExtra(K + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", TestArrays.DESCRIPTIONS);
            intent.putExtra(K + "PlaylistManager.extra.TRACK_TYPES_RES_ID", TestArrays.TYPES);
            intent.putExtra(K + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        }
        shadowOf(app).clearBroadcastIntents();
        IntentService service = ServiceController.of(manager.get(), intent).create().get();
        invoke(service, intent);
        List<String> sent = new ArrayList<String>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sent.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        return sent;
    }

    /** onHandleIntent is protected in IntentService, so the call goes through reflection. */
    private static void invoke(IntentService service, Intent intent) {
        try {
            java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String status() {
        return app.getSharedPreferences(K + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    @Test
    public void loadsNothingThenExpandsAndSavesThenLoadsTheFreshFile() {
        arrays = new TestArrays(app.getResources(), "tone1.ogg", "tone2.ogg", "more.m3u");

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run("LOAD", false));
        assertEquals("NOT_FOUND", status());

        Playlist.PlaylistExpander screenBuilder = new Playlist.PlaylistExpander(app);
        screenBuilder.folder = TestArrays.FOLDER;
        setCurrentPlaylist.accept(screenBuilder.build());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run("EXPAND", true));
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run("LOAD", false));
        assertEquals("FRESH", status());
    }
}
