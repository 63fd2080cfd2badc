/*
 * Exercises AudioService under Robolectric against a two-track asset playlist. setUp binds the
 * service through Host, which makes every track last 1000 ms, then builds the playlist with
 * PlaylistExpander and hands it to the service. send delivers a start intent carrying a track
 * index and drains the main looper so that posted work and broadcasts have run. lastBroadcast and
 * playedState read back the newest broadcast of a kind, and the tests move the looper clock
 * forward to make a track end.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra and broadcast name the tests build or match.
     */
    private static final String K = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Host's constructor fixes each track at 1000 ms, which is why getDuration is 1000 and
        // idling 1001 ms ends a track; with no actions, bind only creates the service.
        service = new Host(app).bind(AudioService.class);
        playlist = new Playlist.PlaylistExpander("Audio302963/playlist_785904_504518_302963", "test")
                .expand(new String[] {"tone1.ogg", "tone2.ogg"}, new String[] {"Tone One", "Tone Two"},
                        new String[] {"", ""}, new String[] {"asset", "asset"})
                .build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Pause and stop pass -1 as the index; startId is 1.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(K + "extra.TRACK_INDEX", index), 0, 1);
        // Without idling, broadcasts the service posts to the main looper would not yet be
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String name) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the most recent broadcast of that name wins; returns null when none
        // was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((K + "broadcast." + name).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private String playedState() {
        Intent state = lastBroadcast("STATE_CHANGED");
        AudioItem item = state.getParcelableExtra(K + "extra.CURRENT_ITEM");
        // Gives "Stopped null" when the state carries no current item.
        return state.getStringExtra(K + "extra.STATE") + " " + (item != null ? item.url : null);
    }

    @Test
    public void playsTheChosenTrackMovesOnByRepeatModeAndPausesAndStops() {
        // With ALL_TRACKS, the end of index 1, the last track, wraps to index 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 1);
        assertEquals("Playing tone2.ogg", playedState());
        assertEquals("Tone Two", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        // 1001 ms passes the 1000 ms length, so completion fires and the next track starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals("Playing tone1.ogg", playedState());
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getPauseAction(), -1);
        assertEquals("Paused tone1.ogg", playedState());
        assertTrue(service.isPaused());

        send(service.getStopAction(), -1);
        // After stop the current item is gone and the now-playing text falls back to the no_track
        // string.
        assertEquals("Stopped null", playedState());
        assertEquals(app.getString(R.string.no_track),
                lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(K + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void theLastTrackEndingWithRepeatOffStops() {
        // The repeat mode is left as built, so the end of the last track stops playback, leaving
        // no item and position -1.
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals("Stopped null", playedState());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aMissingAssetStopsAndBroadcastsTheError() {
        // The tests expect this folder to lack tone1.ogg, so playback fails, the service stops and
        // the error carries unable_to_play formatted with the track title.
        playlist.folder = "Audio302963/none";
        send(service.getPlayAction(), 0);
        assertEquals("Stopped null", playedState());
        assertEquals(app.getString(R.string.unable_to_play, "Tone One"),
                lastBroadcast("ERROR").getStringExtra(K + "extra.ERROR_MESSAGE"));
    }
}
