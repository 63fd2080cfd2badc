/*
 * Runs a screen that lists audio tracks in a RecyclerView under a row of player controls. Playback
 * is handed to a bound AudioService and downloads to a bound AudioCacheService. onCreate builds
 * the views and either starts the playlist manager service, whose broadcasts later deliver the
 * list, or builds the list straight from resource arrays. onStart binds both services and
 * registers four receivers, and onStop saves the list, unbinds and unregisters them again. The
 * playlist field, the service's playlist and the manager's current playlist are kept in step by
 * the service connection, playTrack and syncServicePlaylist, and CacheStatusTask keeps the cache
 * entries in line with them. Setting a sound passes through write-settings access, then storage
 * permission, then SetRingtoneService, while track details are fetched behind a progress dialog
 * and shown in a managed dialog whose fields survive recreation.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener of the player controls and as the item-click and context-menu
 * listener of the PlaylistAdapter rows. Each of these paths ends in playTrack, in an intent to one
 * of the services, or in one of the numbered context menu groups that onContextItemSelected
 * decodes.
 */
public class Audio302990 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of the screen; only isParentReachable consults it.
     */
    private static AndromoActivity.ParentHelper activityHelper;

    private static boolean autoPlayEnabled;

    static {
        autoPlayEnabled = true;
        activityHelper = new AndromoActivity.ParentHelper();
    }

    /**
     * Stays -1 until onCreate fills it from AppInfo.nameFor; it then feeds AppInfo.nameFor for
     * the share fallback text.
     */
    int appLabelRes;

    /**
     * Holds the last toolbar colour other than -1 passed to onToolbarSwatchReady, which paints the
     * music controls background with it.
     */
    private int toolbarColor;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view could not be found,
     * so it can be saved under "StatusText" and put back in onCreate. The Stopped handling and the
     * now-playing handling compare it with the no_track string before they blank the title.
     */
    private String statusText;

    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * scroll view while the dialog shows, onPrepareDialog scrolls back to it once the description
     * has been laid out, and every new lookup result resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are written by fillTrackInfo, carried across recreation in the bundle
     * and drawn by onPrepareDialog, where a null or empty one hides its whole section; only the
     * title never hides and shows the track_has_no_title text instead.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line stream statistics built by fillTrackInfo from a download result, or the empty
     * string when no result was available.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose details are being fetched. A non-null value means a lookup is pending; it is
     * saved as a Parcelable so that, after recreation, the restored progress dialog makes
     * onPrepareDialog start the fetch again.
     */
    AudioItem gettingTrackInfo;

    /**
     * Fetch in flight for gettingTrackInfo, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with a track's uri by differsFromLastBadStream, and saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadStreamUrl;

    /**
     * True when the track type and file arrays call for the playlist manager to expand the list.
     * It decides whether the refresh action appears, whether onRestart reloads and whether onStop
     * saves the playlist, and it is saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Set only when onCreate runs without a saved bundle, meaning a fresh launch. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first finds both a playlist and a service may
     * start track 0, and then clears the flag so it fires at most once.
     */
    private boolean pendingFirstPlay;

    private boolean retainingConfig;

    private int displayRotation;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu; null until the menu is built and while needRefreshAction
     * keeps the item out. Expanding its action view is how refresh progress is shown and
     * collapsing it hides that progress again.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that progress was asked for before refreshMenuItem existed, so onCreateOptionsMenu
     * can show it once the item is there; it is saved in the bundle so a rotation keeps the
     * request.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while info dialog 2 is meant to be on screen; its OK button and a cancel clear it.
     * While it is true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. Playlist manager broadcasts replace it, and onServiceConnected
     * swaps in the service's own instance when the two match, so later index changes land in the
     * very list the service plays.
     */
    private Playlist playlist;

    private AudioCacheBackend cacheBackend;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * pendingRequestCode and pendingItemIndex carry an unfinished set-sound request across the
     * write-settings screen and the permission dialog. The code is the action (1 ringtone, 2
     * notification, 3 alarm) and doubles as the permission request code; the index is the playlist
     * position. -1 in either means nothing is pending.
     */
    private int pendingRequestCode;

    private int pendingItemIndex;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode each time the screen
     * becomes visible.
     */
    private PlayerType playerType;

    /**
     * A single Toast created on first use and reused; each showToast call replaces its text and
     * shows it again.
     */
    private Toast toast;

    /**
     * primaryColor tints the controls and the active mode indicators, secondaryColor the inactive
     * indicators; applyThemeColors assigns both from the theme or from the swatch colour.
     */
    private int primaryColor;

    private int secondaryColor;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind that has not connected yet is still undone.
     */
    private boolean serviceBound;

    private boolean serviceBinding;

    /**
     * Holds the return value of bindService for the cache service instead of waiting for the
     * connection callback; the disconnect callback sets it false again.
     */
    private boolean cacheBound;

    /**
     * The four context menu flags gate both their entries in onCreateContextMenu and the matching
     * branches in onContextItemSelected, so an entry cannot act while its flag is off.
     */
    private boolean ringtoneMenuEnabled;

    private boolean notificationMenuEnabled;

    private boolean alarmMenuEnabled;

    private boolean shareMenuEnabled;

    /**
     * Decides whether onCreateOptionsMenu keeps the share action pinned in the toolbar or removes
     * it.
     */
    private boolean shareActionEnabled;

    /**
     * Blink phase of the current-time label: when true, the next tick makes it visible, when false
     * invisible.
     */
    private boolean blinkOn;

    /**
     * Created with the looper of the thread that constructs the activity; showTrackInfo and the
     * asset failure path post their dialog changes through it.
     */
    private final Handler handler;

    private ServiceConnection audioServiceConnection;

    private ServiceConnection cacheServiceConnection;

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    /**
     * Flashes the current-time label while playback of this list is paused.
     */
    private BlinkTimer blinker;

    /**
     * Moves the seek bar and the current-time label once a second while the service is playing.
     */
    private Runnable progressUpdater;

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Last cache status task started by syncCache; it is cancelled when a new one starts and in
     * onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Root of the inflated track info layout; onPrepareDialog fills its views and
     * onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;

    /**
     * The -1 values mean "not set yet". appLabelRes is resolved in onCreate, the pending codes mark
     * no request, and displayRotation waits until onCreate reads the display.
     */
    public Audio302990() {
        this.appLabelRes = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        // On connect, the service's list and this screen's list are reconciled before the mode
        // indicators are redrawn, because on a fresh launch playback may start from here.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder has to be a ServiceBinder whose service field yields an AudioService;
                // any other binder makes this cast throw ClassCastException.
                audioService = (AudioService) ((ServiceBinder) service).service.get();
                serviceBound = true;
                // audioService is assigned before updateSeekBar runs, since that method reads the
                // duration, position and now-playing text from it.
                updateSeekBar();
                // A player that is already paused when this screen binds makes the current time
                // blink at once.
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
                // When the service holds a non-empty list that matches this one, this screen
                // adopts the service's instance so both share one current index and player state.
                // A null or empty service list gets this screen's list instead. A non-empty list
                // that does not match is left alone and keeps playing.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // The adapter is pointed at the same instance so the highlighted row
                            // follows what the service plays.
                            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // This only happens on a fresh launch, and it runs whichever branch above was
                    // taken. Track 0 starts once the service is connected if the player is stopped
                    // or paused on another source, and the flag is then cleared so a later
                    // reconnect does not restart playback.
                    if (pendingFirstPlay) {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                            playTrack(0);
                        }
                        pendingFirstPlay = false;
                    }
                }
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes; audioService keeps its last reference until onDestroy
                // clears it.
                serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Uses the same binder pattern as the audio service connection.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
                cacheBound = true;
                // Asks the cache service to load this screen's stored cache data, named by its
                // file.
                audioCacheService.queueLoad("Audio302990_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheBackend = null;
            }
        };
        // Each tick flips the current-time label between VISIBLE and INVISIBLE.
        // stopBlinking always leaves it VISIBLE.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The label may not have been looked up yet; ticks that arrive before then change
                // nothing.
                if (Audio302990.this.currentTimeView != null) {
                    if (Audio302990.this.blinkOn) {
                        Audio302990.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio302990.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio302990.this.blinkOn = !Audio302990.this.blinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Ends the update chain once the service reference is gone.
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 means the player has none, and the label then reads 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar one second later only while the
                    // service is playing, so a pause or stop ends the chain; updateSeekBar starts
                    // it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row that has left the adapter,
     * are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one playlist row from the enabled action flags and, for
     * cacheable items, from the cache service's status for the item, the file on disk and the
     * player state.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        // Each entry's group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share,
        // 6 track info) and its item id carries the playlist position. onContextItemSelected reads
        // both back. Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(position)) {
            // A valid index can still yield a null item; the generic header is then used, and the
            // track info and cache entries are left out.
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Cache items (groups 11-19) for a cacheable track, by its cache state: download
            // unless it is cached, queued or downloading; cancel while downloading; play and
            // delete once cached; resume or pause, stop and rewind while it is the player's
            // current track.
            if (item != null && item.isCacheable()) {
                // Without a bound cache service the status counts as NONE, so download entries can
                // still appear.
                final CacheItem.CacheStatus status = this.audioCacheService != null ? this.audioCacheService.getStatus(item.url) : CacheItem.CacheStatus.NONE;
                // cached looks for the actual file on disk rather than at the cache status.
                final boolean cached = this.isCachedFileOnDisk(item.url);
                // current means the service plays this list, is not stopped and this row is the
                // list's current one; isPlayingCurrentPlaylist has already made sure audioService
                // is not null before it is used here.
                final boolean current = this.isPlayingCurrentPlaylist() && !this.audioService.isStopped() && this.playlist.isCurrent(position);
                final boolean paused = current && this.audioService.isPaused();
                // For example, a row that is not current, not on disk and DOWNLOADING gets only
                // the cancel entry of this group, while a cached row that is paused as the current
                // track gets resume, stop, rewind and delete.
                if (!cached && status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING) {
                    contextMenu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if (status == CacheItem.CacheStatus.DOWNLOADING) {
                    contextMenu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                if (cached && !current) {
                    contextMenu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (paused) {
                    contextMenu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
                }
                if (current && !paused) {
                    contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (current) {
                    contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                if (cached) {
                    contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Builds the share text: the title, then the non-empty values among artist, album and year in
     * brackets separated by commas, then the uri for web items. For example, title "Rain", artist
     * "Duo", no album and year "1999" give "Rain (Duo, 1999)". Without a title the uri alone is
     * used. A non-empty result is wrapped by listening_to; an empty one stays "".
     */
    private String describeItem(AudioItem item) {
        String text;
        // A null item gives the empty string, which callers turn into the app-name fallback.
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }
                // Brackets are added only when at least one of the three values is present, and
                // commas appear only between present values, e.g. album "Live" alone gives "Rain
                // (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items get their uri after one space, so the earlier example becomes "Rain
                // (Duo, 1999)" followed by a space and the uri.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else {
                // Without a title the uri is used as it is, even for local items, and no brackets
                // are built.
                final String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        // listening_to wraps any non-empty text, so an item with neither title nor uri returns ""
        // and lets callers fall back to the app name.
        return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * This is the second step of setting a sound, after write-settings access. The pending action
     * and item are recorded first, so the asynchronous permission reply can finish the job. When
     * storage access is already granted, it acts at once and clears the
     * pending state.
     */
    private void ensureStoragePermission(int pendingRequestCode, int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request goes through a confirm dialog first.
            // The positive button requests the permission. The negative button, any
            // other button, or a cancel drops the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio302990.this.pendingRequestCode = -1;
                                Audio302990.this.pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request reuses the stored code, so
                                // onRequestPermissionsResult sees 1, 2 or 3 again and knows which
                                // sound type to set.
                                ActivityCompat.requestPermissions(Audio302990.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio302990.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio302990.this.pendingRequestCode = -1;
                                Audio302990.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio302990.this.pendingRequestCode = -1;
                        Audio302990.this.pendingItemIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale the system permission dialog is shown straight away, with
                // the action code as request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Codes outside 1 to 3 do nothing here but still clear the pending state below.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives as a
     * broadcast to PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist. onCreate passes one day or 0, and onRestart one day.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.action.LOAD", null, this, Audio302990_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", "Audio302990_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Copies the item and optional stream statistics into the fields shown by the track info dialog.
    private void fillTrackInfo(final AudioItem item, final DownloadResult result) {
        // DownloadResult.empty() is compared by reference, so only that exact object counts as no
        // result and clears the statistics.
        if (result != null && result != DownloadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // A song title from the result goes below the item title after a blank line, e.g.
            // "Radio", two line separators, then "Song".
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }
            // Builds five lines from the result: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each through its own string resource.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    result.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    result.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    result.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so their sections stay hidden in the dialog
        // whatever the item holds.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup with its result. The pending state is cleared at once, while the dialog swap
     * is posted to the handler so it runs on that looper whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a new one and it is not restored later.
                    Audio302990.this.removeDialog(3);
                    Audio302990.this.fillTrackInfo(item, result);
                    // A new result always opens the dialog scrolled to the top.
                    Audio302990.this.trackInfoScrollY = 0;
                    Audio302990.this.showingTrackInfo = true;
                    Audio302990.this.showDialog(2);
                    Audio302990.this.differsFromLastBadStream(item.url);
                }
            });
        }
    }

    /** Clears the lookup state, as the first lines of showTrackInfo do. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /** Called once the track-info fields are filled: the dialog opens at its top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Nothing to clear: onPrepareDialog repaints every view of the dialog from the fields. */
    void clearTrackInfoViews() {
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException, and that includes the toast texts in setRingtoneFromItem.
     */
    private String getTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Returns true for any non-null uri that differs from lastBadStreamUrl. While lastBadStreamUrl
     * is null, every live stream is fetched.
     */
    private boolean differsFromLastBadStream(final String uri) {
        return uri != null && !uri.equals(this.lastBadStreamUrl);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the
     * service's path for that uri exists. It touches the disk on every call, including the calls
     * CacheStatusTask makes from its background thread.
     */
    private boolean isCachedFileOnDisk(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Runs the cache status task for the current list, cancelling one still running.
     */
    private void syncCache() {
        if (this.cacheStatusTask != null) {
            // cancel(true) makes the old task's loop stop at its next isCancelled check and keeps
            // its onPostExecute from redrawing the rows.
            this.cacheStatusTask.cancel(true);
        }
        this.cacheStatusTask = new CacheStatusTask();
        // activity has to be set before execute, since doInBackground reads everything through it.
        this.cacheStatusTask.activity = this;
        this.cacheStatusTask.execute();
    }

    /**
     * This is the first step of setting a sound while the app may not write system settings. The
     * positive button opens the system screen for this package with request 50, and
     * onActivityResult then continues with ensureStoragePermission. The negative button, any
     * other button, and a cancel drop the pending state.
     */
    private void requestWriteSettings(int pendingRequestCode, int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio302990.this.pendingRequestCode = -1;
                        Audio302990.this.pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings screen for this package;
                        // onActivityResult then asks canWriteSettings again, whatever the user did
                        // on that screen.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.kitty"));
                        Audio302990.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio302990.this.pendingRequestCode = -1;
                        Audio302990.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio302990.this.pendingRequestCode = -1;
                Audio302990.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected when possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // When the service already holds this screen's list, the index hunt is skipped and
                // only the state copy and hand-over below run. Otherwise a service list that does
                // not match the new one makes the method return, and nothing is handed over.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own current index is trusted only when it is set and
                    // still points at the service's current item. Otherwise the item is looked up
                    // in the new list, first as an item, then by its uri. Example: the service's
                    // index reads -1 while its current item sits at 5 in the new list, so the new
                    // list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that stays -1 leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets savePreferences record it along with the current
                // index.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no list at all, so the new list is always handed
            // over in that case.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Looks the label up on first use and does nothing when the layout has none, for example when
     * the controls stub did not inflate.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * index is the playlist index and type is a RingtoneManager sound type. The checks run in this
     * order: external storage is "mounted", a playlist exists, the index is valid, the item is not
     * a live stream, and a ringtone needs telephony. Only an item that passes all of them is sent to
     * SetRingtoneService, together with the playlist folder.
     */
    private void setRingtoneFromItem(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // getTypeName puts the sound type's name into the message, so a type
                        // outside the three RingtoneManager values throws here too.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the sound type travel as extras;
                        // SetRingtoneService does the actual work and answers by broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a repeat mode to the service, this list and the indicator, then stores its enum name
     * under "REPEAT_MODE", which every later getSavedRepeatMode call reads. commit writes
     * synchronously, so the next read sees the new value. A null or empty message skips the toast,
     * as the menu items pass.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setRepeatMode for shuffle, stored under "PLAYLIST_MODE". Turning shuffle on
     * reorders this list and, when needed, the service's list; turning it off only changes the
     * mode fields and leaves the order as it is.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled as well only when this list is null or hasSameOrder
            // says the orders differ; when the service holds this very list, it was already
            // shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is kept even when the view is missing, so the title survives recreation
        // through the bundle.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * color -1 means primaryColor comes from the toolbar theme; when that theme attribute does not
     * resolve, primaryColor keeps its previous value. secondaryColor starts equal to primaryColor
     * and is then derived from the theme and primaryColor.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.primaryColor = ThemeUtils.colorOf(ThemeUtils.themeOf(this, toolbarThemeId));
            }
        }
        else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeOf(this, toolbarThemeId), this.primaryColor);
        }
        // Play, pause, prev, next, the title and both time labels take primaryColor; the shuffle
        // and repeat indicators take secondaryColor until updateModeIndicators retints the active
        // ones.
        final ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        final TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        final ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
        this.updateModeIndicators();
    }

    /**
     * Makes index current in this list, then, if the adapter has an item there and the service is
     * known, hands the list over and sends the play intent with TRACK_INDEX. Without a service
     * only the current index moves and nothing plays.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the title view reference makes the next updateSeekBar fetch the now-playing
            // text again.
            this.trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; otherwise the seek bar is
            // refreshed right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. The
     * expander's list, with folder, saved modes and class name, reaches the manager through
     * setCurrentPlaylist before the intent starts, and the manager is told to save after
     * expanding. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio302990_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio302990/playlist_785904_504518_302990";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.className = this.getClass().getName();
        Audio302990_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302990_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302990_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302990_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302990_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", "Audio302990_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise points the existing one at the current
     * list, then scrolls back to the saved position and brings the cache entries in line.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio302990));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // listIndex is the first fully visible row stored by savePreferences, or 0 when
                // none was stored.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Second route for the first play of a fresh launch, used when the service connected
            // before the list existed. Track 0 starts when the player is stopped, or paused on a
            // different list; a player paused on this same list stays paused. Either way the flag
            // clears.
            if (this.pendingFirstPlay && this.playlist != null && this.audioService != null) {
                final boolean sameSource = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameSource) {
                    this.playTrack(0);
                }
                this.pendingFirstPlay = false;
            }
        }
        // The list has changed, so bring its cache items in line.
        this.syncCache();
    }

    /**
     * Reads the mode stored by setRepeatMode, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. Because getString
     * returns the default when the key is absent, the fallback chain below runs only when no
     * SharedPreferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getSavedRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL, with the
     * same valueOf rule and fallback chain.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list's scroll position and, with a playlist, the player state name and current
     * index in this activity's own preferences; does nothing before the layout manager exists.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list matches this screen's; most service commands and every
     * AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the method reports
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Does nothing until the label has been looked up; otherwise it stops the timer and leaves the
     * label visible whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being
     * present.
     */
    private boolean hasTelephony() {
        // "phone" is the TELEPHONY_SERVICE name; a device without a phone radio reports
        // PHONE_TYPE_NONE.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the menu exists, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any remembered request, so a later menu build shows no progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Re-finds the seek bar on every call because onStop clears the reference. The bar is enabled
     * and filled only while the service plays this list; otherwise it is disabled and left as it
     * was.
     */
    private void updateSeekBar() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when the title view reference was cleared, as
                    // playTrack and onStop do.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows "0:00" as total time.
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    // Restarts the once-a-second updater while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set anew on each call. A user drag seeks only while the service
                // still plays this list, but the label follows the thumb either way; programmatic
                // progress changes are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio302990.this.audioService != null) {
                            if (Audio302990.this.isPlayingCurrentPlaylist()) {
                                Audio302990.this.audioService.seekTo(progress);
                            }
                            Audio302990.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands this list to the manager through setCurrentPlaylist before starting the SAVE intent,
     * so the SAVE action works on this list, under the same file name startPlaylistLoad reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.action.SAVE", null, this, Audio302990_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", "Audio302990_playlist.json");
        Audio302990_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Draws the indicators from the saved modes, not from the playlist or service fields.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * Pause shows only when playing is true and the service plays this screen's list; otherwise
     * play shows.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor and ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses secondaryColor; SHUFFLE only switches the
     * tint to primaryColor and keeps whatever drawable is set.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio302990_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen opened by requestWriteSettings. The
     * result code is ignored and canWriteSettings is asked again. With access and a request still
     * pending, the storage step follows; without access the pending request is dropped. Every
     * request code also reaches super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.ensureStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands this list to the service and asks it to start the list's current index, or 0
        // when there is no list, with PLAYER_TYPE 0. With no service known nothing happens, and
        // this button does not bind one.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        // Prev and next go to the service when it plays this list. Otherwise they only move this
        // list's current index and redraw the rows, and nothing starts playing; with no list a
        // toast says so.
        if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The shuffle button toggles between the two modes, taking the saved mode as the current
        // one, and toasts the new state.
        if (id == R.id.indicator_shuffle) {
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        else {
            if (id != R.id.indicator_repeat) {
                return;
            }
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a
            // saved ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
            final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
            switch (savedRepeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * getItemId holds the playlist index set in onCreateContextMenu, and -1 goes straight to
     * super. Groups 1 to 3 first need write-settings access and then storage permission. Unknown
     * groups go to super, and every other group returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    // With write-settings access already granted, the flow goes straight to the
                    // storage step; otherwise the system screen comes first and onActivityResult
                    // resumes from there.
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettings(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettings(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettings(3, itemId);
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent;
                    if (this.playlist != null) {
                        // Share sends plain text: the item's description, or the listening_to text
                        // with the app name when describeItem returns "".
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.describeItem(item);
                            final String text = description.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.nameFor(this, this.appLabelRes))
                                    : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLiveStream();
                        // Recording the item and showing dialog 3 is all that happens here;
                        // onPrepareDialog starts the fetch for gettingTrackInfo.
                        this.gettingTrackInfo = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Download and play. A bound cache service gets the call directly, with its
                    // last argument true where group 12 passes false, matching the AUTOPLAY extra
                    // of the intent path. Without a bound service the intent starts
                    // AudioCacheService, and AudioCacheServiceReceiver plays the track when the
                    // broadcast carries AUTOPLAY.
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.url, false, true);
                        }
                        else {
                            final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", item.url);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.url, false, false);
                            break;
                        }
                        final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", item.url);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                break;
            }
            case 13: {
                // Cancelling works only through a bound cache service; otherwise the entry does
                // nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            }
            case 14: {
                // Play and resume both go through playTrack, which makes the row current and sends
                // the play intent.
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop are checked again here and act only when this row is the current
                // one of the list the service plays.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    // Rewind: for the playing row the player seeks to 0 and the cached progress is
                    // reset; for any other row only the cached progress is reset, which needs a
                    // bound cache service. Rows are redrawn only when something changed.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Delete goes to the bound cache service, or else through a DELETE intent
                        // to AudioCacheService.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.url);
                            break;
                        }
                        final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", item.url);
                        this.startService(intent);
                    }
                }
                break;
            }
            default: {
                // Groups this screen's context menu did not create go to super.
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio302990_activity_title);
        // The controls live in a ViewStub. NO_ID keeps the inflated layout's own id instead of
        // giving it the stub's, and a failed inflate hides the stub.
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout has to contain R.id.recycler, since the calls below use it directly.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance, for the share fallback text.
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppInfo.nameFor(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info fields, the title text, the refresh flags and the expandable
        // flag written by onSaveInstanceState.
        if (bundle != null) {
            final boolean wasShowing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadStreamUrl = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a lookup was pending or the info dialog was showing.
            restoringTrackInfo = this.gettingTrackInfo != null ? true : wasShowing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        this.pendingFirstPlay = (bundle == null);
        // If the manager is not already loading for this screen, an expandable list is loaded from
        // its saved file with the max age below, and a fixed one is built straight from the
        // resource arrays and shown. If a load is already running, as after a rotation, the result
        // comes by broadcast; the flags are recomputed only without a bundle.
        if (!Audio302990_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio302990_track_types, R.array.Audio302990_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // The max age is normally one day. It is 0
                // while the track info dialog is showing or being restored.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.startPlaylistLoad(maxAgeMillis);
            }
            else {
                // A fixed list is built in place from the four resource arrays with the saved
                // modes, so no broadcast is needed.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio302990/playlist_785904_504518_302990";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio302990_track_files, R.array.Audio302990_track_titles, R.array.Audio302990_track_descriptions, R.array.Audio302990_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getSavedShuffleMode();
                resourceExpander.repeatMode = this.getSavedRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio302990_track_types, R.array.Audio302990_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows progress again while an expansion is still running.
            if (Audio302990_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.loadAds(this, this.findViewById(R.id.contentAdLayout));
        // Rotation of the default display at creation time; "window" is the WINDOW_SERVICE name.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady passes a colour.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows the track info and 3 the indeterminate progress of a lookup. Each
     * is created once per id until removeDialog drops it, while onPrepareDialog runs on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio302990.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio302990.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog; with no
                // task stored, a cancel leaves the state as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio302990.this.trackInfoTask != null) {
                            Audio302990.this.trackInfoTask.cancel(true);
                            Audio302990.this.trackInfoTask = null;
                            Audio302990.this.gettingTrackInfo = null;
                            Audio302990.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Share is pinned to the toolbar with its icon, or removed. The refresh item is kept only
     * while needRefreshAction is set, and any progress asked for earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.goto_current_track) {
            // goto_current_track only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistAdapter
            // can scroll back to it.
            this.savePreferences();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
        }
        else if (itemId == R.id.repeat_mode_all) {
            // Repeat items are handled only with a playlist; without one they fall through to
            // super.
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.share) {
            // The share text prefers the service's now-playing text, ignoring the no_track
            // placeholder, followed by the uri of a remote current item. Without a service track
            // it describes this list's current item, and with neither it uses the app name.
            String text = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                final String nowPlaying = this.audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, nowPlaying);
                }
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.url;
                }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.describeItem(this.playlist.getCurrentItem());
            }
            String shareText;
            if (text.length() == 0) {
                shareText = this.getString(R.string.listening_to, AppInfo.nameFor(this, this.appLabelRes));
            }
            else {
                shareText = text;
            }
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle items return false, so super also receives them.
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
        }
        else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are stored each time the screen leaves the
        // foreground.
        this.savePreferences();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each
        // section's heading, line and text are shown together when its text is non-empty, and are
        // all GONE otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Unlike the other sections, the title is never hidden; an empty one shows the
                    // track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so the scroll view has
                        // laid out the new text first; with no description the offset is not
                        // applied.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio302990.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Each time dialog 3 is shown, a fetch starts for gettingTrackInfo. Live streams whose
            // uri differs from lastBadStreamUrl get stream info, bundled files get asset info, and
            // anything else gets remote info. With no pending item, the dialog removes itself.
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (this.differsFromLastBadStream(item.url)) {
                        this.gettingTrackInfo = item;
                        // The stream fetch reports through a callback built with this activity and
                        // the item.
                        final MetadataTask streamInfoTask = new MetadataTask(new Audio302990_StreamInfoCallback(this, item));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.url);
                    }
                    else {
                        this.showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    this.gettingTrackInfo = item;
                    final TrackInfoCallback trackInfoCallback = new Audio302990_TrackInfoCallback(this, item);
                    // Bundled assets are opened inside the playlist folder; e.g. folder "music"
                    // and uri "a.mp3" give "music/a.mp3", while a null or empty folder leaves the
                    // uri as it is.
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String uri = item.url;
                            final String folder = this.playlist.folder;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(this.getAssets().openFd(path));
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the lookup ends at once and the info
                            // dialog shows the item's own fields with no stream result.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio302990.this.removeDialog(3);
                                        Audio302990.this.fillTrackInfo(item, DownloadResult.empty());
                                        Audio302990.this.showingTrackInfo = true;
                                        Audio302990.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.url);
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio302990.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the saved modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int checkedId;
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                final MenuItem checkedItem = shuffleMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                int checkedId;
                switch (savedRepeatMode) {
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from ensureStoragePermission. A denial or an empty result array
     * does nothing. The pending state is cleared for every request code, including those passed on
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only the first grant result counts, since a single permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable lists only: refreshes ads, then picks up work the manager finished while the
     * screen was stopped. A status of EXPANDED expands again, SAVED reloads with a one-day max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdsHelper.refresh();
            final PlaylistStatus readStatus = Audio302990_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the pending lookup item is stored only when present.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The offset is read from the live view only while the info dialog shows; otherwise the
        // key is left out and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service with BIND_AUTO_CREATE unless it is already bound or binding. Each
     * of the four receivers is registered once here and removed in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The play mode is read again on every start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Binding uses the START action with PLAYER_TYPE 0; the connection callback does the
            // rest.
            final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag is set at once, so onStop unbinds even before the cache service connects.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each filter takes the DEFAULT category. The receiver fields double as registered flags,
        // so a second onStart without onStop does not register twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        // With no service known yet the bar is disabled until onServiceConnected refreshes it.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving.
        if (this.playlistExpandable && !Audio302990_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // onServiceConnected starts the blinker again for a paused player.
        this.stopBlinking();
        // Both bindings and all four receivers are released here, mirroring onStart.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Cached view references are cleared so later calls look them up again; clearing
        // trackTitleView also makes updateSeekBar refresh the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A toolbarColor of -1 keeps the current bar background. textColor goes to applyThemeColors,
     * where -1 means the colour is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A download asked for with AUTOPLAY (group 11) plays its track once the file is in
            // the cache; the status task then brings the list's cache items in line.
            final int position = Audio302990.this.playlist != null ? Audio302990.this.playlist.indexOf(intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI")) : -1;
            // The FROM_URI extra is looked up in this list; no list or no match gives -1 and
            // nothing plays.
            if (position >= 0 && intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false)) {
                Audio302990.this.playTrack(position);
            }
            Audio302990.this.syncCache();
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Has to be set before execute; every field is read through it.
         */
        Audio302990 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            // Without a list or a bound cache service the task reports no change.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean autoDeleteEnabled = CachePreferences.isAutoDelete();
                final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so rows compare against an empty item.
                    final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // The loop stops at the next row once the task is cancelled.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // The saved flag is cleared when auto-delete is off or the cached
                                // file is gone.
                                if (cacheItem.saved && !(autoDeleteEnabled && this.activity.isCachedFileOnDisk(uri))) {
                                    this.activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // With auto download on, QUEUED entries of downloadable tracks are
                                // started here; that does not count as a change.
                                if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the current item of
                                    // this list in the service is set to STOPPED. Example: after a
                                    // switch from track 2 to track 4, entry 2 becomes STOPPED and
                                    // entry 4 is set below.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as it
                            // is.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service, only the saved flags are cleaned up.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            if (this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).saved && !(autoDeleteEnabled && this.activity.isCachedFileOnDisk(uri))) {
                                this.activity.audioCacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // Rows are redrawn on the main thread only when something changed and the task was not
            // cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored while the service plays some other list.
            if (Audio302990.this.isPlayingCurrentPlaylist()) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.STATE");
                    intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a state name that is not a PlayerState, null included.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing shows pause, stops any blink and resets progress to 0:00 under
                        // the new now-playing title.
                        case Preparing: {
                            if (Audio302990.this.audioService != null) {
                                Audio302990.this.setTrackTitle(Audio302990.this.audioService.getNowPlayingText());
                            }
                            Audio302990.this.updatePlayPauseButtons(true);
                            Audio302990.this.stopBlinking();
                            if (Audio302990.this.seekBar != null) {
                                Audio302990.this.seekBar.setProgress(0);
                            }
                            Audio302990.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the bar and shows play; the title is blanked unless it
                        // already reads no_track.
                        case Stopped: {
                            Audio302990.this.resetSeekBar();
                            Audio302990.this.updatePlayPauseButtons(false);
                            Audio302990.this.stopBlinking();
                            if (Audio302990.this.statusText != null && !Audio302990.this.statusText.equals(Audio302990.this.getString(R.string.no_track))) {
                                Audio302990.this.setTrackTitle("");
                            }
                            break;
                        }
                        // Playing refreshes the bar, which also restarts the once-a-second
                        // updater.
                        case Playing: {
                            Audio302990.this.updateSeekBar();
                            Audio302990.this.updatePlayPauseButtons(true);
                            Audio302990.this.stopBlinking();
                            break;
                        }
                        // Paused shows play and starts the blink.
                        case Paused: {
                            Audio302990.this.updatePlayPauseButtons(false);
                            Audio302990.this.startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows are redrawn after any state change so the current row shows the new
                    // state.
                    final RecyclerView.Adapter adapter = Audio302990.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio302990.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.SEEK_POSITION", 0);
                        Audio302990.this.seekBar.setProgress(position);
                        Audio302990.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty text arriving while the player
                    // is stopped blanks the title instead, unless the title already reads
                    // no_track.
                    String nowPlayingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio302990.this.getString(R.string.no_track);
                    }
                    else if (Audio302990.this.audioService != null && Audio302990.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio302990.this.statusText != null && !Audio302990.this.statusText.equals(Audio302990.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio302990.this.setTrackTitle(nowPlayingText);
                }
                else if (!"com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED matches none of the branches and changes nothing; only ERROR
                    // puts its message in the title.
                    final String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio302990.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // attachToService is decided against the list this screen held before the broadcast:
            // false when there is no service or the service holds a list that does not match it.
            boolean attachToService = true;
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio302990.this.audioService == null
                        || Audio302990.this.audioService.getPlaylist() != null && !Audio302990.this.audioService.getPlaylist().matches(Audio302990.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio302990.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio302990.this.getSavedShuffleMode();
                // The loaded list is the manager's current playlist; the saved modes are laid over
                // whatever it carried.
                final Playlist currentPlaylist = Audio302990_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio302990.this.playlist = currentPlaylist;
                    Audio302990.this.playlist.repeatMode = repeatMode;
                    Audio302990.this.playlist.shuffleMode = shuffleMode;
                    // Order: service sync, adapter, indicators, then a save of the list, and only
                    // then the optional hand-over and the seek bar refresh.
                    Audio302990.this.syncServicePlaylist(Audio302990.this.playlist);
                    Audio302990.this.refreshPlaylistAdapter();
                    Audio302990.this.updateModeIndicators();
                    Audio302990.this.savePlaylist();
                    if (attachToService) {
                        Audio302990.this.audioService.setPlaylist(Audio302990.this.playlist);
                        Audio302990.this.audioService.startIndex = 0;
                    }
                    Audio302990.this.updateSeekBar();
                    // A player paused on this list makes the time blink again.
                    if (Audio302990.this.audioService != null && Audio302990.this.isPlayingCurrentPlaylist()
                            && Audio302990.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio302990.this.startBlinking();
                    }
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built from resources instead.
                Audio302990.this.expandPlaylist();
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion finished: same steps as a load but without a save here, since
                // expandPlaylist asked the manager to save after expanding; progress is hidden
                // even when no list came back.
                if (Audio302990.this.audioService == null
                        || Audio302990.this.audioService.getPlaylist() != null && !Audio302990.this.audioService.getPlaylist().matches(Audio302990.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio302990.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio302990.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio302990_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio302990.this.playlist = currentPlaylist;
                    Audio302990.this.playlist.repeatMode = repeatMode;
                    Audio302990.this.playlist.shuffleMode = shuffleMode;
                    Audio302990.this.syncServicePlaylist(Audio302990.this.playlist);
                    Audio302990.this.refreshPlaylistAdapter();
                    Audio302990.this.updateModeIndicators();
                    if (attachToService) {
                        Audio302990.this.audioService.setPlaylist(Audio302990.this.playlist);
                        Audio302990.this.audioService.startIndex = 0;
                    }
                }
                Audio302990.this.hideRefreshProgress();
            }
            else if (!"com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. An ERROR with ERROR_EXPANDING status hides the
                // progress, and valueOf throws for a status name that is not a PlaylistStatus.
                final String status = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio302990.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
