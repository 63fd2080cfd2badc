/*
 * Drives each of the seven Audio screens through the same user actions, with the test Host binding
 * the real player and cache services and running the services the screens start. Helpers launch a
 * screen, lay out its list so rows exist, and reach the toolbar and row context menus. After each
 * action, host.run lets the resulting service work finish before the assertions read the player,
 * the cache, preferences, dialogs or the started intents. Tracks come either from the assets the
 * screen expands at first launch or from a list that saveList writes where the screen loads it.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each Audio screen driven as a user drives it, with the real services run by the test host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Package prefix with its trailing dot; service actions, broadcast names, extras and the
     * preference file name are built on it.
     */
    private static final String K = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // One run per screen class; the name pattern labels each run with its class, which reaches
        // type through the constructor.
        return Arrays.asList(new Object[][] {{Audio302963.class}, {Audio302973.class}, {Audio302982.class},
            {Audio302985.class}, {Audio302989.class}, {Audio302990.class}, {Audio303000.class}});
    }

    private final Class<? extends AndromoActivity> type;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<? extends AndromoActivity> controller;

    public AudioScreenTest(Class<? extends AndromoActivity> type) {
        this.type = type;
    }

    @Before
    public void setUp() {
        // Async task work runs inline, so lookups such as track info finish within the same
        // host.run or idle call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new Host per test; the player and cache are bound through it with the actions the
        // screens use, so the test can read both directly.
        host = new Host(app);
        player = host.bind(AudioService.class, K + "audio.action.START", K + "audio.action.PLAY");
        cache = host.bind(AudioCacheService.class, K + "AudioCache.action.START");
    }

    private AndromoActivity start() throws Exception {
        return start(type);
    }

    private AndromoActivity start(Class<? extends AndromoActivity> screen) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        // setup() takes the activity through create, start, post-create, resume and visible;
        // host.run then runs whatever the screen started, such as the playlist expansion.
        controller = Robolectric.buildActivity(screen, launcher).setup();
        host.run();
        return controller.get();
    }

    private String folder() {
        String name = type.getSimpleName();
        // Asset folder of the screen's list: Audio302963 gives
        // "Audio302963/playlist_785904_504518_302963", since substring(5) drops the "Audio"
        // prefix.
        return name + "/playlist_785904_504518_" + name.substring(5);
    }

    private static List<String> urls(AndromoActivity screen) {
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < rows.getItemCount(); i++) {
            // Reads the adapter, not the views, so rows off screen are counted too.
            urls.add(rows.getItem(i).url);
        }
        return urls;
    }

    private static View row(AndromoActivity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // this exact 480 by 800 pass findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(AndromoActivity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Runs a toolbar menu action by id without running the service work it starts, so a caller can
     * inspect the queued intent first.
     */
    private static void pick(AndromoActivity screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private void menu(AndromoActivity screen, int id) throws Exception {
        pick(screen, id);
        host.run();
    }

    private static Menu contextMenu(AndromoActivity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row view fills the builder through its own context menu listener, giving the same
        // items a long press would.
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static MenuItem group(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            // The first item with the group id wins; null when the menu has no such group, which
            // the absence checks rely on.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(AndromoActivity screen, int position, int group) throws Exception {
        // Delivered as a context menu selection through the activity, the route the framework
        // takes when an item is tapped.
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, group(contextMenu(screen, position), group));
        host.run();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listAppearsAfterExpansionAndComesFromTheSavedFileAfterARestart() throws Exception {
        List<String> tracks = Arrays.asList("tone1.ogg", "tone2.ogg", "tone3.ogg");
        // On first launch there is no saved list, so the three tracks come from expanding the
        // assets.
        assertEquals(tracks, urls(start()));
        controller.pause().stop().destroy();
        host.run();
        // Clears the first launch's broadcasts so the checks below see only those sent by the
        // restart.
        shadowOf(app).clearBroadcastIntents();

        assertEquals(tracks, urls(start()));
        List<String> sent = new ArrayList<String>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sent.add(broadcast.getAction());
        }
        // The restart must load the saved list and must not expand the folder again.
        assertTrue(sent.contains(K + type.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertFalse(sent.contains(K + type.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsActOnThePlayer() throws Exception {
        AndromoActivity screen = start();
        // Row 1 is tone2.ogg in the asset list.
        row(screen, 1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals("tone2.ogg", player.getCurrentItem().url);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(player.getCurrentItem().title, text(screen.getWindow().getDecorView(), R.id.track_title));

        click(screen, R.id.next);
        assertEquals("tone3.ogg", player.getCurrentItem().url);
        click(screen, R.id.prev);
        assertEquals("tone2.ogg", player.getCurrentItem().url);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 500 would; Host.idle then lets the resulting work
        // reach the player before the position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.idle();
        assertEquals(500, player.getCurrentPosition());
        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Starts a fresh screen whose player connection arrives only after its list is built. */
    private void startWithALateConnection() throws Exception {
        // Binding by the player's START action now fails, so the new screen builds its list with
        // no player connection.
        shadowOf(app).declareActionUnbindable(K + "audio.action.START");
        AndromoActivity screen = start();
        for (Field field : type.getDeclaredFields()) {
            // Each ServiceConnection field of the screen class whose name does not start with
            // "cache" is handed the player's binder, as a late onServiceConnected would; only
            // fields declared on the class itself are searched.
            if (field.getType() == ServiceConnection.class && !field.getName().startsWith("cache")) {
                field.setAccessible(true);
                ((ServiceConnection) field.get(screen)).onServiceConnected(new ComponentName(app, AudioService.class),
                        player.onBind(new Intent(app, AudioService.class)));
            }
        }
        // Runs the service work that the late connection started.
        host.run();
    }

    @Test
    public void aFreshScreenLeavesThePlayerOnTheTrackItPlays() throws Exception {
        AndromoActivity screen = start();
        row(screen, 1).performClick();
        host.run();
        controller.pause().stop().destroy();
        host.run();

        // The new screen, connecting while the player is already playing, must leave the track
        // alone.
        startWithALateConnection();
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals("tone2.ogg", player.getCurrentItem().url);
    }

    @Test
    public void aFreshScreenLeavesAnotherListPlaying() throws Exception {
        // Plays from a different screen so that the running list differs from this screen's;
        // Audio302963 uses Audio302973 instead.
        AndromoActivity screen = start(type == Audio302963.class ? Audio302973.class : Audio302963.class);
        row(screen, 1).performClick();
        host.run();
        Playlist other = player.getPlaylist();
        controller.pause().stop().destroy();
        host.run();

        startWithALateConnection();
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        // The player must keep the other screen's list rather than take this screen's.
        assertTrue(other.matches(player.getPlaylist()));
    }

    /** The visibilities a view takes over a second, looked at every quarter second. */
    private static Set<Integer> visibilities(View view) {
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            // Advances the main looper's clock 250 ms per step, so timers posted on it fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            seen.add(view.getVisibility());
        }
        return seen;
    }

    @Test
    public void timeLabelBlinksOnlyWhilePaused() throws Exception {
        AndromoActivity screen = start();
        View time = screen.findViewById(R.id.time_current);
        assertTrue(player.isPlaying());
        // While playing, the label is visible at every look.
        assertEquals(Collections.singleton(View.VISIBLE), visibilities(time));
        click(screen, R.id.pause);
        // Once paused, the label takes both a visible and a hidden value within the second.
        assertEquals(2, visibilities(time).size());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeTheIndicatorAndThePreference() throws Exception {
        AndromoActivity screen = start();
        // The same preference file is read for every screen class.
        SharedPreferences prefs = app.getSharedPreferences(K + "AudioActivity", 0);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // Colour filter of the shuffle indicator while shuffle is off; switching shuffle on must
        // change it, and switching it off must restore it.
        Object off = shuffle.getColorFilter();
        click(screen, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(off, shuffle.getColorFilter());

        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // One tap moves repeat to ONE_TRACK, which must show in the stored name, the drawable and
        // the player itself.
        click(screen, R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void optionsMenuSharesStopsRefreshesAndOpensThePreferences() throws Exception {
        AndromoActivity screen = start();
        menu(screen, R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must include the player's now-playing text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(player.getNowPlayingText()));

        menu(screen, R.id.stop);
        assertTrue(player.isStopped());

        // pick, not menu, so the queued EXPAND intent can be checked before the host runs it.
        pick(screen, R.id.refresh);
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".PlaylistManager.action.EXPAND"));
        host.run();
        // After expansion the list holds the three asset tracks again.
        assertEquals(3, urls(screen).size());

        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
        // A data source set from a file descriptor then reads as "asset@" plus its offset, so the
        // metadata registered below matches the source the track info lookup opens from the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The start offset of tone1.ogg inside the package asset file identifies that source.
        long offset = app.getAssets().openFd(folder() + "/tone1.ogg").getStartOffset();
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kitty");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        AndromoActivity screen = start();

        // Group 6 on row 0 is the entry that opens the info dialog, as the showing dialog
        // confirms.
        choose(screen, 0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith(title(screen, 0)));
        assertEquals("Kitty", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Tones", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2026", text(info.getWindow().getDecorView(), R.id.year_text));
    }

    /** Saves a list holding the given tracks where the screen's manager loads it from. */
    private void saveList(AudioItem... tracks) throws Exception {
        // The expander supplies the list's folder setting; the tracks are appended before the file
        // store writes the json file the screen's manager reads at launch.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.folder = folder();
        Playlist list = builder.build();
        list.items.addAll(Arrays.asList(tracks));
        new Playlist.PlaylistFileStore(list).save(app, type.getSimpleName() + "_playlist.json");
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStatusOfItsServer() throws Exception {
        // The status page is served on the stream's own host; its body carries the "Live Song"
        // title and the 128 that the bitrate line must show.
        HttpServer server = Host.serve("/7.html", "text/html",
                "<html><body>3,1,9,100,5,128,Live Song</body></html>".getBytes("UTF-8"));
        try {
            // The saved list holds only this live stream, so it is row 0.
            saveList(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "",
                    AudioItem.SourceType.LIVE_STREAM));
            AndromoActivity screen = start();
            choose(screen, 0, 6);
        } finally {
            // Stopped only after choose, since the info lookup fetches the status page during it.
            server.stop(0);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(text(info, R.id.title_text).contains("Live Song"));
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        // The status view must be made visible for a live stream.
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aRemoteTrackIsDownloadedPlayedFromTheCacheAndDeletedFromItsRowMenu() throws Exception {
        byte[] song = "a song, downloaded".getBytes("UTF-8");
        HttpServer server = Host.serve("/song.ogg", "audio/ogg", song);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.ogg";
        AndromoActivity screen;
        try {
            saveList(new AudioItem("tone1.ogg", "Tone", "", AudioItem.SourceType.ASSET),
                    new AudioItem(url, "Song", "", AudioItem.SourceType.REMOTE));
            screen = start();
            Menu asset = contextMenu(screen, 0);
            // An asset row offers no item in groups 11 to 19, the range that holds the cache
            // entries used below.
            for (int group = 11; group <= 19; group++) {
                assertNull(group(asset, group));
            }
            // Group 12 on the remote row downloads it into the cache while the server is still up.
            choose(screen, 1, 12);
        } finally {
            server.stop(0);
        }
        File file = new File(cache.getFilePath(url));
        // The file is placed directly in the cache directory.
        assertEquals(cache.getDirectory(), file.getParent());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url).status);

        // Streaming from the url now fails, so the Playing state below proves that playback came
        // from the cached file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not to be streamed"));
        // Group 14 plays the remote track.
        choose(screen, 1, 14);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(url, player.getCurrentItem().url);

        // Group 19 deletes the cached copy.
        choose(screen, 1, 19);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // The sync run on DELETED marks the track the player plays from its file as PLAYING, not STREAMING.
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getItem(url).status);
    }

    private static String title(AndromoActivity screen, int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position).title;
    }

    private Uri ringtone() {
        // Reads the actual default ringtone setting, which stays null until a track is set.
        return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void setAsRingtoneWithThePermissionsSetsTheTrack() throws Exception {
        // Both storage and settings write permissions are granted, so no permission request is
        // made.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        AndromoActivity screen = start();
        // Called directly rather than through choose, so the SetRingtoneService intent can be
        // checked before the host runs it.
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, group(contextMenu(screen, 0), 1));
        Intent request = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        assertEquals("tone1.ogg", ((AudioItem) request.getParcelableExtra(K + "SetRingtoneService.AUDIO_ITEM")).url);
        host.run();
        try (Cursor row = app.getContentResolver().query(ringtone(),
                new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The entry that the default ringtone points at must be flagged as a ringtone.
            assertEquals(1, row.getInt(0));
        }
    }

    @Test
    public void setAsRingtoneWithStorageDeniedSetsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AndromoActivity screen = start();
        choose(screen, 0, 1);
        // The request code of the permission request the menu choice made; the denial is answered
        // with it, as the system would.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        host.run();
        // With storage denied nothing is written, so no default ringtone is set.
        assertNull(ringtone());
    }

    @Test
    public void shareFromARowSendsTheTrackText() throws Exception {
        AndromoActivity screen = start();
        // Group 4 on row 1 shares that row's track.
        choose(screen, 1, 4);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(title(screen, 1)));
    }

    @Test
    public void withoutTelephonyTheRowMenuOffersNoRingtone() throws Exception {
        // With no phone type, the row menu must leave out group 1, the ringtone entry used above,
        // while still offering groups 2 and 6.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Menu menu = contextMenu(start(), 0);
        assertNull(group(menu, 1));
        assertFalse(group(menu, 2) == null || group(menu, 6) == null);
    }
}
