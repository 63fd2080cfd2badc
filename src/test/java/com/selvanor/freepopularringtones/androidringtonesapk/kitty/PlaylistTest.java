/*
 * Covers three parts of Playlist. PlaylistExpander builds items from parallel arrays of urls,
 * titles, descriptions and kinds, fetching and expanding the entries marked "playlist".
 * PlaylistFileStore saves to and loads from app files. previous and advance move the current index
 * under each RepeatMode. urls flattens a playlist into one string for comparison, and three builds
 * a fixed three-item asset list.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String FOLDER = "Audio302963/playlist_785904_504518_302963";
    private final Context app = RuntimeEnvironment.getApplication();

    private static String urls(Playlist p) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            // Each item adds its url, " asset" when isAsset holds, " remote" when isCacheable
            // holds, then a semicolon.
            s.append(item.url).append(item.isAsset() ? " asset" : "").append(item.isCacheable() ? " remote" : "").append(';');
        }
        return s.toString();
    }

    @Test
    public void expandsAListServedOverHttp() throws Exception {
        // M3U body: a header, a blank line, an #EXTINF line, one absolute http URL and one bare
        // file name.
        HttpServer server = Host.serve("/more.m3u", "audio/x-mpegurl",
                "#EXTM3U\n\n#EXTINF:1,x\nhttp://127.0.0.1/a.ogg\nb.ogg\n".getBytes("UTF-8"));
        try {
            String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/more.m3u";
            Playlist p = new Playlist.PlaylistExpander(FOLDER, "n")
                    .expand(new String[] {"tone1.ogg", list}, new String[] {"One", "More"},
                            new String[] {"", ""}, new String[] {"asset", "playlist"}).build();
            // The list entry is replaced in place by its two entries: the http URL becomes a
            // cacheable item and bare b.ogg an asset.
            assertEquals("tone1.ogg asset;http://127.0.0.1/a.ogg remote;b.ogg asset;", urls(p));

            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander(FOLDER, "n")
                    .expand(new String[] {list.replace("more", "gone")}, new String[] {""}, new String[] {""}, new String[] {"playlist"});
            assertNull(missing.build());
        } finally {
            server.stop(0);
        }
    }

    private static Playlist three(Playlist.RepeatMode mode) {
        Playlist p = new Playlist();
        for (String url : new String[] {"a.ogg", "b.ogg", "c.ogg"}) {
            p.items.add(new AudioItem(url, url, "", AudioItem.SourceType.ASSET));
        }
        p.repeatMode = mode;
        return p;
    }

    @Test
    public void savedAndLoadedPlaylistKeepsItemsModesAndCurrentIndex() throws Exception {
        Playlist.PlaylistFileStore missing = new Playlist.PlaylistFileStore();
        try {
            // A file never written throws FileNotFoundException instead of setting the error flag.
            missing.load(app, "list.json");
            fail("a missing file loads");
        } catch (FileNotFoundException expected) {
        }

        // Every saved field gets a non-default value, so a field lost in saving would show after
        // loading.
        Playlist p = three(Playlist.RepeatMode.ALL_TRACKS);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.folder = FOLDER;
        p.id = "id";
        p.getItem(1).artist = "Artist";
        p.setCurrentIndex(2);
        new Playlist.PlaylistFileStore(p).save(app, "list.json");

        Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        store.load(app, "list.json");
        // load reads the file and readPlaylist builds the Playlist; timestamp matches the file's
        // lastModified.
        Playlist loaded = store.readPlaylist(app);
        assertEquals(app.getFileStreamPath("list.json").lastModified(), store.timestamp);
        assertTrue(loaded.hasSameOrder(p) && loaded.matches(p));
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());

        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistFileStore bad = new Playlist.PlaylistFileStore();
        // Content that is not JSON does not throw; load records the failure, seen through
        // hasError.
        bad.load(app, "bad.json");
        assertTrue(bad.hasError());
    }

    @Test
    public void previousAndAdvanceFollowTheRepeatMode() {
        Playlist off = three(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(0);
        // OFF: previous at 0 stays at 0, a manual advance from the last index stays at 2, and an
        // automatic one gives -1, no current track.
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, off.getCurrentIndex());

        Playlist one = three(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK: an automatic advance repeats index 1, but a manual one moves on to 2.
        one.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: 2 advances to 0, and previous from 0 returns to 2.
        all.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }
}
