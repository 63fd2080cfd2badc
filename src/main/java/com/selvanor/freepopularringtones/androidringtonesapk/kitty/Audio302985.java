/*
 * Shows a list of audio tracks, lets the user play them through a bound AudioService, and caches
 * them through a bound AudioCacheService. The list comes either straight from resource arrays in
 * onCreate or from Audio302985_PlaylistManager, whose load and expand results arrive as
 * broadcasts. PlaylistManagerReceiver swaps in the new list, reconciles it with the player through
 * applyPlaylistToService, and redraws it through refreshList, which also starts a CacheSyncTask.
 * onStart binds both services and registers four receivers, and onStop undoes all of it. Ringtone,
 * notification and alarm requests carry pendingType and pendingIndex across the WRITE_SETTINGS
 * screen and the storage permission prompt before SetRingtoneService is started.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.Manifest;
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
 * Screen class; it listens for clicks on the player control buttons and receives row clicks and
 * context menu requests from PlaylistAdapter, which is built in refreshList with this activity as
 * all three listeners.
 */
public class Audio302985 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sDebugEnabled = true;

    /**
     * Background colour from the toolbar swatch, applied to the music_controls layout; it stays 0
     * until onToolbarSwatchReady gets a colour other than -1.
     */
    private int toolbarColor;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether a parent screen exists.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with R.string.no_track to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * Set only by playerConnection and cleared in onDestroy; nearly every player action checks it
     * for null first, so buttons do nothing until the service connects.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the moment bindService succeeds in onStart, before the connection arrives, so
     * onStop knows an unbind is owed.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; context menu actions fall back to start intents for
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one sync task is kept; syncCache cancels the old one before starting a new one, and
     * onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, restored after layout in onPrepareDialog;
     * onTrackInfoLoaded resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Track info texts filled by onTrackInfoLoaded and painted by onPrepareDialog; all six are
     * saved and restored so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is non-null while progress dialog 3 is meant to
     * be up, and a restored non-null value makes onCreate treat track info as showing.
     */
    AudioItem pendingTrack;
    /**
     * Running track info lookup, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read through isDifferentFromLastBad; a live stream whose url equals this value skips the
     * network lookup. It is saved and restored with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track arrays describe a list that the playlist manager must expand; it decides
     * between the service path and the synchronous resource path, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation; the first autoplay check of track 0 clears it.
     */
    private boolean autoplayPending;
    private boolean retainingInstance;

    /**
     * Created in onCreate from R.id.recycler and used without a null check by playTrackAt and
     * several redraws, so onCreate must run before any of them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null before the menu is built and whenever
     * needRefreshAction removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely; it is set for expandable
     * lists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog (id 2) is meant to be on screen; the dialog's OK and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * List shown on screen; on connect it may be replaced by the service's own instance when the
     * two match, so index and shuffle changes are seen by both.
     */
    private Playlist playlist;
    private AudioCacheBackend cacheBackend;

    /**
     * Resource id used by AppInfo.nameFor for the app name in share texts; -1 means it has not
     * been looked up yet, which onCreate does once.
     */
    int fallbackAppNameRes = -1;

    private int pendingType = -1;  // -1 for none, 1 for ringtone, 2 for notification, 3 for alarm
    /**
     * List position waiting for a permission result; -1 means none. It is set together with
     * pendingType and cleared with it on every exit path.
     */
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so a new shuffle or repeat message replaces the shown one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Found again by updateSeekBar on each call and cleared in onStop, since the seek bar may not
     * exist while the screen is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Gives "audio_event": the lower-cased type name with "_event" appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // -1 means no background colour was found, so the control bar keeps its current
        // background; the foreground is applied in both cases.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * Colours for the control icons and labels; applyToolbarTheme replaces both before the
     * indicators are painted, activeColor for enabled states and inactiveColor for disabled ones.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStop unbinds if either is set, and onStart binds only if neither is.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the context menu entries and for their handlers in onContextItemSelected; all
     * start true here.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Blink phase of the current time label, flipped on each tick of progressBlinker.
     */
    private boolean timeLabelHidden = false;

    /**
     * Created with the activity and used to post dialog removal and the track info result back to
     * this handler's thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Connection to AudioService. The binder is cast to ServiceBinder, so the service must return
     * one from onBind. On connect the shown playlist and the service's playlist are reconciled. An
     * empty service gets this screen's list. An equal list replaces ours, so both sides share one
     * instance. A different non-empty list is left playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder from AudioService must be a ServiceBinder; a different binder type throws
            // ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Paints seek bar, times and play/pause buttons at once from the service's current
            // state, before any broadcast arrives.
            updateSeekBar();

            // A paused player blinks the time label, matching what the Paused broadcast does in
            // AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Reconciliation needs the list, which can still be null while the playlist manager is
            // loading; refreshList then handles autoplay once the list arrives.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 with autoplay off hands the list over without making the
                    // service start playing on its own.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // matches compares content, not identity, so a different list stays with the
                    // service and this screen keeps its own.
                    if (playlist.matches(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance so rows show the
                        // service's current index and cache state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

                // Only on a fresh creation, and by refreshList's rule: a service that plays, or is
                // paused on this list, keeps its track. The flag is cleared so the autoplay in
                // refreshList does not fire again.
                if (autoplayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    autoplayPending = false;
                }
            }

            // Indicators are redrawn after connecting because the toolbar colours or the service's
            // modes may have changed in the meantime.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; bindRequested stays set so onStop still unbinds the
            // connection.
            serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService. On connect it queues a load of "Audio302985_cache.dat"; on
     * disconnect the cache backend is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same ServiceBinder rule as for the player: AudioCacheService must return one from
            // onBind.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // The cache state file for this screen is loaded by the service; its LOADED broadcast
            // reaches AudioCacheServiceReceiver, which syncs the list.
            cacheService.queueLoad("Audio302985_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheBound is cleared so onStop does not unbind a connection the system already
            // dropped.
            cacheBound = false;
            cacheBackend = null;
        }

    };

    /**
     * Blinks the current time label while the player is paused; the Paused broadcast and
     * onServiceConnected start it, and Playing, Preparing, Stopped and onStop stop it and make the
     * label visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility, so two ticks make one full blink; timeLabelHidden
                // tracks which phase was shown last.
                if (timeLabelHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeLabelHidden = !timeLabelHidden;
            }
        }
    });

    /**
     * Polls the player's position once a second while it plays; it posts itself again only while
     * isPlaying is true, so the chain ends on the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the label then shows "0:00"
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar ties the next tick to that view's message
                        // queue; a seek bar replaced in updateSeekBar gets its own chain.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored, so a click on a row
        // that is being removed starts nothing.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        // The group id of each entry is the action code read back in onContextItemSelected, and
        // the item id is the list position, so both must stay in step with that switch.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info (group 6) is offered only when the row has an item; a null item just
                // gets the generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a phone radio; notification and alarm sounds do not.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Cache items (groups 11-19) for a cacheable track, by its cache state: download
            // unless it is cached, queued or downloading; cancel while downloading; play and
            // delete once cached; resume or pause, stop and rewind while it is the player's
            // current track.
            if (item != null && item.isCacheable()) {
                // Without a bound cache service the status is NONE and cached is false, so only
                // the two download entries can appear.
                CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(item.url) : CacheItem.CacheStatus.NONE;
                boolean cached = cacheService != null && item.url != null && item.url.length() > 0 && new File(cacheService.getFilePath(item.url)).exists();
                // current needs the service to hold a matching list, to not be stopped, and the
                // row to be the list's current index. A paused current track that is cached gets
                // resume, stop, rewind and delete, but not play.
                boolean current = isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.isCurrent(position);
                boolean paused = current && audioService.isPaused();
                if (!cached && status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if (status == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                if (cached && !current) {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (paused) {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
                }
                if (current && !paused) {
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (current) {
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                if (cached) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this screen's list and starts it at the list's current index,
            // or 0 without a list; player type 0 is sent with the intent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    playIntent.putExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    playIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise
                // they just move the list's cursor and redraw the rows, and nothing starts
                // playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL advance mode is passed so the list moves as for a user step rather
                    // than an automatic one at track end.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, reading the stored mode rather than the
                // list's, so it works before any list is loaded.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id is the list position set in onCreateContextMenu; -1 marks an entry that did
        // not come from that menu, so it goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm first need WRITE_SETTINGS; without it the
                    // user is sent to the system screen, and onActivityResult continues with the
                    // storage permission step.
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestSetTypeWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestSetTypeWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestSetTypeWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // An item whose description is empty is shared as "listening to"
                                // with the app name instead.
                                String shareText = getTrackDescription(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                        R.string.listening_to,
                                        AppInfo.nameFor(this, fallbackAppNameRes)
                                    );
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // for id 3 reads it to start the lookup and removes the dialog when it
                            // is null.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads are offered only for cacheable items that are not live
                        // streams; the same checks guard both the direct call and the intent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                // With the bound service the call is direct; the third argument
                                // carries autoplay, so the track plays once its download finishes.
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                // Without a bound cache service the request goes out as a start
                                // intent; the AUTOPLAY extra set here is what
                                // AudioCacheServiceReceiver reads to decide whether to play.
                                Intent downloadIntent = new Intent(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel needs the bound service; there is no intent fallback as there is for
                    // download and delete.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    // Play and resume both go through playTrackAt with the same position; the
                    // service receives a fresh play request for that track.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service holds, so a stale menu on another row sends nothing.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        ));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        ));
                    }
                    break;
                case 18:
                    // Rewind seeks the player to 0 when the row is the current track, and resets
                    // the stored cache progress of the row's uri in both cases; the rows are
                    // redrawn only when something was reset.
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                // Without a bound cache service the delete is sent as a start
                                // intent carrying the item's url.
                                Intent deleteIntent = new Intent(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DELETE",
                                    null, 
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                deleteIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass, which decides whether the item counts
                    // as handled.
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean displayTrackInfo = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302985_activity_title);

        // The controls are inflated from a ViewStub; NO_ID leaves the inflated root with the id
        // set in its own layout. The stub is hidden if inflation returns nothing.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // often; the other controls only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonPrev = findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }

        ImageButton buttonNext = findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        ImageButton buttonShuffle = findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }

        ImageButton buttonRepeat = findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a value kept from a previous run of onCreate is not looked up again.
        if (fallbackAppNameRes == -1) {
            fallbackAppNameRes = AppInfo.nameFor(this);
        }

        if (savedInstanceState != null) {
            // A restored dialog state or a lookup still in flight both count as showing track
            // info, which later changes the playlist load age.
            displayTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = displayTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                displayTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is painted at once so the control bar is not blank until the
            // service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay is armed only for a fresh start, never after recreation, so rotating the screen
        // does not restart playback.
        autoplayPending = savedInstanceState == null;

        // If the playlist manager is already loading, this screen only waits for its broadcast;
        // otherwise it starts a load or builds the list itself.
        if (!Audio302985_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio302985_track_types,
                R.array.Audio302985_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // Track info showing or pending loads with a maximum age of 0 instead of one day,
                // passed to the manager's MAX_AGE_MILLISECS extra.
                loadPlaylist(displayTrackInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A plain list is built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes, then shown at once through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio302985/playlist_785904_504518_302985";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio302985_track_files,
                        R.array.Audio302985_track_titles,
                        R.array.Audio302985_track_descriptions,
                        R.array.Audio302985_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh creation recomputes the flag; after recreation the restored value is
            // kept. The refresh spinner runs while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio302985_track_types,
                    R.array.Audio302985_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio302985_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front, even when
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdsHelper.loadAds(this, adLayout);

        // The rotation is recorded when the display is available.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the theme until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Dialog 2 shows the track info; inflating with a null parent is needed because
                // the view goes into the dialog. Closing it by OK or cancel clears
                // showingTrackInfo so it is not restored later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Dialog 3 is an indeterminate progress dialog shown while track info loads; the
                // lookup itself starts in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showDialog(3) builds and prepares a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is repainted from the fields each time it is shown, which is how restored
        // values reach a dialog recreated after rotation.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider and a text; all three are hidden
                // together when the value is null or empty and shown together otherwise. The same
                // rule repeats for album, year, trackInfoShoutcast and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description can be long enough to scroll, so only its section
                        // restores the saved scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            // For a live stream, a null url or the url stored in lastBadUrl skips the network
            // fetch. The dialog then shows the track with empty metadata.
            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                // Live streams use MetadataTask with the stream callback; other items use the
                // track info callback, with an asset task or a remote task.
                if (trackItem.source.isLiveStream()) {
                    if (isDifferentFromLastBad(trackItem.url)) {
                        // pendingTrack is kept while a task runs so onSaveInstanceState can store
                        // it and the lookup restarts after recreation.
                        pendingTrack = trackItem;
                        MetadataTask task = new MetadataTask(new Audio302985_StreamInfoCallback(this, trackItem));
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                    } else {
                        onTrackInfoLoaded(trackItem, DownloadResult.empty());
                    }
                } else {
                    pendingTrack = trackItem;
                    TrackInfoCallback listener = new Audio302985_TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String trackPath = trackItem.url;
                            String folder = playlist.folder;
                            // Assets live under the list's folder when it is set; folder "f" and
                            // url "t.mp3" open "f/t.mp3", and an empty folder opens "t.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackPath : trackPath;
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // A missing asset ends the lookup; the removal is posted so it runs
                            // after this preparation returns rather than during it.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                    }
                }
            } else if (handler != null) {
                // No pending item means there is nothing to look up, so the progress dialog is
                // removed on the next turn of the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics use the screen title and the fixed type "Audio".
        return getString(R.string.Audio302985_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent screen is reachable only when the parent helper finds a declared parent for the
     * "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only for a non-null url that differs from lastBadUrl; a null url never counts as
     * different.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    void onTrackInfoLoaded(final AudioItem trackItem, final DownloadResult metadata) {
        // The task fields are cleared at once, on the calling thread; the dialog change is posted
        // to the handler so it runs on the handler's thread.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Only metadata that is non-null and not the DownloadResult.empty() reference
                    // fills the status text; otherwise the dialog shows the item's own title with
                    // no status.
                    if (metadata != null && metadata != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title from the stream is added under the item's title after a
                            // blank line: title "Radio" and song "X" give "Radio", an empty line,
                            // then "X".
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // The status text stacks online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line, each from its own format
                        // string.
                        trackInfoShoutcast = (
                                metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)
                        ) +
                        lineSeparator + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners
                        ) +
                        lineSeparator + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners
                        ) +
                        lineSeparator + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners
                        ) +
                        lineSeparator + getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate
                        );
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values from a previous track cannot
                    // show; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog only fills
                    // the view while it is true.
                    showDialog(2);
                    isDifferentFromLastBad(trackItem.url);
                }
            });
        }
    }

    /** Clears the lookup state, as the first lines of onTrackInfoLoaded do. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** Called once the track-info fields are filled: the dialog opens at its top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Nothing to clear: onPrepareDialog repaints every view of the dialog from the fields. */
    void clearTrackInfoViews() {
    }

    /**
     * Builds the share text for one item, wrapped in R.string.listening_to. Title "Song",
     * artist "A", year "1999" and no album give "Song (A, 1999)", followed by " " and the url when
     * the item has a public url. Without a title only the url is used, or "" when that is empty
     * too. A null item also gives "".
     */
    private String getTrackDescription(AudioItem item) {
        String description;
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Details are joined with ", " in the order artist, album, year, using only
                    // those present; album "B" and year "2001" without an artist give "Song (B,
                    // 2001)".
                    String details = description + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    description = details + ")";
                }
                // A remote item also carries its url, after a space, so the receiver can open the
                // stream.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        // The text is wrapped in the listening_to format only when non-empty, so callers can test
        // for "" and use their own fallback.
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener gets both buttons and must switch on which; the cancel listener
        // covers back presses and taps outside.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestSetTypeWithPermission(int type, int index) {
        // The request is stored before any prompt, because the permission result and the settings
        // screen come back later with only a request code.
        pendingType = type;
        pendingIndex = index;
        // WRITE_EXTERNAL_STORAGE is still required even with WRITE_SETTINGS; without it the
        // rationale dialog or the system prompt is shown and nothing is set yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, 1 to 3, which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    ActivityCompat.requestPermissions(
                                            Audio302985.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType
                                    );
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission already granted the sound is set at once: type 1 for ringtone, 2
            // for notification and 3 for alarm.
            switch (type) {
                case 1:
                    setAsRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as after an interrupted request, counts as denied and
                // sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every request code, including codes handed to the
        // superclass, so a stale index cannot be used later.
        pendingType = -1;
        pendingIndex = -1;
    }

    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The system WRITE_SETTINGS screen for this package is opened with
                            // request code 50, which onActivityResult checks once the user comes
                            // back.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.kitty"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    private void setAsRingtoneOfType(int index, int type) {
        // Setting a sound needs mounted external storage; without it a toast names the sound type
        // and nothing else happens.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which reports that the selected item could
                // not be read.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot become a ringtone, notification or alarm sound.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // On a device without telephony only the ringtone type is refused;
                        // notification and alarm sounds are still set.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        } else {
                            // The item, the list's folder and the type go to SetRingtoneService,
                            // which does the work and answers with a broadcast that
                            // SetRingtoneReceiver handles.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                    this, 
                    R.string.error_no_playlist, 
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                this, 
                getString(
                    R.string.unable_to_set_no_external_storage, 
                    getTypeName(type)
                ), 
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install time, so this is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 
                Settings.System.canWrite(this) :
                true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // The settings screen returns no useful result code, so permission is checked
                // again; on success the storage step runs with the stored type and index.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestSetTypeWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        // The superclass sees every result, including code 50 handled here.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private void setTrackTitle(String title) {
        statusText = title;
        // The view is looked up lazily and cached; onStop and playTrackAt clear the cache so it is
        // found again.
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a reported
        // PHONE_TYPE_NONE hides ringtone entries.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager to load the saved list file; the answer comes as PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.action.LOAD",
                null,
                this,
                Audio302985_PlaylistManager.class
        );
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", "Audio302985_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.action.SAVE",
                null,
                this,
                Audio302985_PlaylistManager.class
        );
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", "Audio302985_playlist.json");
        // The list is handed to the manager through its static holder before the service is
        // started, so the save writes this instance.
        Audio302985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio302985_PlaylistManager.class
        );
        // The expander built here gives the manager a starting list carrying this screen's folder,
        // modes and class name; the resource arrays go by id in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio302985/playlist_785904_504518_302985";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio302985_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302985_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302985_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302985_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302985_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", "Audio302985_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts at once, or later through startProgressWhenReady if the menu does not
        // exist yet; PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Expanding the action view shows the refresh progress; without a menu item the request is
        // only remembered.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred flag is cleared too, so a menu built later does not start a spinner that
        // was already stopped.
        startProgressWhenReady = false;
    }

    private void setCurrentTimeText(String time) {
        // Lazy lookup, as for the title; the cached view is also the one the blinker toggles.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void applyToolbarTheme(int color) {
        // -1 takes the active colour from the toolbar theme, if there is one; otherwise the given
        // colour is used.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.colorOf(ThemeUtils.themeOf(this, themeId));
            }
        } else {
            activeColor = color;
        }
        // inactiveColor defaults to the active colour and becomes the theme's secondary text
        // colour derived from it when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeOf(this, toolbarTheme), activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour; the two indicator calls at the end
        // repaint them from the stored modes.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar works only while the service holds a list that matches this one;
            // otherwise it is disabled so a drag cannot seek another screen's track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached view was cleared,
                    // as after onStop or playTrackAt.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the polling chain of progressUpdater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        // Do nothing
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                            // Only user drags seek; progress set by the code does not. A drag
                            // while another list plays moves only the label.
                            if (fromTouch && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        // Do nothing
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                // Play and pause visibility follows the service state whenever the bar is enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once and later only handed the new list, which keeps the
            // scroll state.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio302985
                );
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The row saved by savePlaybackState is scrolled into view; a first run scrolls to row
            // 0.
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                int index = state.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Autoplay needs the list and the service at once, so it runs in whichever of
            // refreshList and onServiceConnected sees both first; either one clears the flag.
            if (autoplayPending && playlist != null && audioService != null) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
                autoplayPending = false;
            }
        }
        // The list has changed, so bring its cache items in line.
        syncCache();
    }

    /**
     * Runs the cache sync task for the current list, cancelling one still running.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // The task reads this activity's fields from its background thread, so activity must be
        // set before execute.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Modes live in a named preferences file, separate from the activity's own preferences
        // that hold the list position.
        SharedPreferences state = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            // valueOf turns the stored name back into the enum and throws IllegalArgumentException
            // on a name it does not know.
            repeatMode = Playlist.RepeatMode.valueOf(state.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // With no stored value the list's mode is used, then the service's, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences state = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(state.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The mode goes to the service and the list first, then the indicator and the preferences;
     * commit writes synchronously so the next load reads the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences state = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The shown list is reshuffled at once when shuffle is turned on; turning it off only
            // changes the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service shares this list, its order already matches after the
                    // shuffle above and it is not shuffled a second time; a different service list
                    // with another order is shuffled on its own.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences state = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands a newly loaded list to the player without losing its place. Callers set the playlist
     * field to newPlaylist first, so the isSame test compares the service's list with the new one.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // A service list that is the same object needs no index transfer; a non-matching
                // one means the service is playing something else, and it is left untouched.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the played item is searched in the new list, first as an item,
                    // then by url. Index 3 holding the played track gives index 3 in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found stays -1 and is not applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state so rows and the saved state show playing
                // or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The service always gets the new list, also when it had none before.
            audioService.startIndex = 0;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible, so
            // refreshList can scroll back to it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Player state and current track are stored beside the position under
                        // "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the drawable already set and uses the active colour; any other mode
            // resets the icon and uses the inactive colour.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
            // icon, told apart by colour.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This second setColorFilter call replaces the one just above, so ALL_TRACKS
                    // ends in the active colour.
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is always shown as an action with its icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            // Find the MenuItem you want to change and show the share action button
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is kept only for expandable lists; a spinner requested earlier is
            // started now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument overload finishes the menu with the inflater used here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled so it does not post into a destroyed activity; the service
        // reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also sees them after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = ""; 
                // While the service has a track, the share text is its now-playing text, unless
                // that is the no_track text, plus the url for remote items; otherwise the list's
                // current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getTrackDescription(playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to with the app name, so the share sheet
                // never gets an empty message.
                if (shareText.length() == 0) {
                    shareText = getString(
                        R.string.listening_to,
                        AppInfo.nameFor(this, fallbackAppNameRes)
                    );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction()
                            , null
                            , this
                            , audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the reloaded list can come back
                // to the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload on restart: an EXPANDED status expands again, a SAVED
        // status loads the saved file with one day of allowed age.
        if (playlistExpandable) {
            AdsHelper.refresh();
            PlaylistStatus status = Audio302985_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is up;
        // otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved each time the screen leaves the foreground,
        // so refreshList can scroll back on return.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds to the player and the cache and registers the four receivers while the screen is
     * visible; onStop undoes both. The null checks and flags make a repeated onStart bind and register only once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read from the podcast preferences each time the screen starts.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent playIntent = new Intent(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            playIntent.putExtra(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE",
                    0
            );
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The flag is set at once, so onStop unbinds even before the cache service connects.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The player receiver takes five broadcasts: state, now-playing text, position, track
            // change and error.
            IntentFilter filter = new IntentFilter(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED"
            );
            filter.addAction(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            filter.addAction(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.POSITION_CHANGED"
            );
            filter.addAction(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.TRACK_CHANGED"
            );
            filter.addAction(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // The ringtone receiver takes the two SetRingtoneService results.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver takes loaded, not loaded, saved, expanded and error from the
        // manager for this screen.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache receiver takes loaded, downloaded, already-in-cache and deleted; it treats all
        // four the same way.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.LOADED"
            );
            filter.addAction(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DOWNLOADED"
            );
            filter.addAction(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.ALREADY_IN_CACHE"
            );
            filter.addAction(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DELETED"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Will update seekbar, if enabled
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio302985_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled first, since the cache binding it reads from is released
        // below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // onServiceConnected starts the blinker again for a paused player.
        if (currentTimeView != null && progressBlinker != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // unbindService must match an earlier bindService; bindRequested also covers a bind that
        // never connected.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again and re-reads the title
        // from the service.
        titleView = null;
        seekBar = null;
        // The spinner is stopped here; onRestart or a pending expand can start it again.
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        // The layout is set through this override, which the superclass calls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus mirror the stored modes: the matching shuffle and repeat items are marked
        // checked before the menu opens.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on
                );
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:  // Should never happen
                        id = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares list content with matches, not identity, so an equal list held by the service
        // counts as this screen's own.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this list; exactly one of the two buttons is visible
        // after each call.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and reused with new text on each call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The list's current index is set before the service gets the list, so the list and
            // the intent name the same track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter must hold an item at this position; without it nothing is sent to the
        // service.
        AudioItem selected = adapter != null ? adapter.getItem(position) : null;
        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                // The track index extra picks the track; unlike the play button, no player type
                // extra is added here.
                playIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TRACK_INDEX", position);
                startService(playIntent);
                // The cached title view is cleared so updateSeekBar takes the new title from the
                // service.
                titleView = null;
                // If the service is not bound, the play intent doubles as the bind intent; the
                // connection then paints the controls. A bound service updates them at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays a list matching this one, so another
            // screen's playback cannot change these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.STATE"
                    );
                    intent.getIntExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE",
                            0
                    );
                    // valueOf throws on a missing or unknown state name, so the service must
                    // always send one of the PlayerState names.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        case Preparing:
                            // Preparing shows the new title and the pause button, stops the blink
                            // and resets the time to "0:00" while the track loads.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (currentTimeView != null && progressBlinker != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing calls updateSeekBar, which sets the bar's range and starts
                            // the one-second polling chain.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (currentTimeView != null && progressBlinker != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();  // Blink the time label while paused
                            }
                            break;
                        case Stopped:
                            // Stopped resets bar and time and shows play; the title is cleared
                            // unless it already shows the no_track text.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (currentTimeView != null && progressBlinker != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);   
                            }
                            if (statusText != null &&  
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so the current row's playing marker
                    // follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.SEEK_POSITION",
                                0
                        );
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.NOW_PLAYING_TEXT"
                    );
                    // A missing or empty text shows no_track; while the player is stopped, a new
                    // text blanks the title unless it already shows no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.ERROR".equals(action)) {
                    // A player error is shown in the title line in place of the track name.
                    String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with AUTOPLAY (group 11) plays its track once the file is in
            // the cache; the sync task then brings the list's cache items in line.
            int position = playlist != null ? playlist.indexOf(intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI")) : -1;
            if (position >= 0 && intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false)) {
                playTrackAt(position);
            }
            syncCache();
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            String action = intent.getAction();
            // LOADED and EXPANDED both swap in the manager's list, reapply the stored modes, hand
            // it to the player and redraw.
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist resultPlaylist = null;
                // updateService is decided before the swap, while playlist still holds the old
                // list; the service is given the new list again below only if it had none or held
                // the old one.
                updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                resultPlaylist = Audio302985_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded list is saved again at once; an expanded one is saved by the
                    // manager itself after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are repainted for the new list, and the time blinks again if
                    // the player is paused on it.
                    updateSeekBar();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist resultPlaylist = null;
                updateService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                resultPlaylist = Audio302985_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after any expansion result, also when the manager returned no
                // list.
                stopRefreshAnimation();
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                    "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS"
                );
                if (statusStr != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Synchronizes the cached item states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

        /**
         * Set by syncCache before execute; the background step reads playlist, cacheService and
         * audioService through it.
         */
        Audio302985 activity;

        @Override
        protected final void onPostExecute(Object output) {
            // The result is the Boolean from doInBackground; the rows are redrawn only when a
            // cache item changed and the task was not cancelled.
            Boolean changed = (Boolean) output;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }

        /**
         * Runs off the main thread. For each cached item it clears the saved flag when the file is
         * gone or auto-delete is off. It starts queued downloads when downloads are allowed,
         * and moves any PLAYING or STREAMING item that is not the current track back to STOPPED.
         * The current track then gets STREAMING, PLAYING or PAUSED from the service. The loops
         * stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoDelete = CachePreferences.isAutoDelete();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another list plays, nowPlayingItem is AudioItem.empty(), so no row
                    // counts as the playing item.
                    boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.url;
                            boolean isPlayingItem = audioItem.isSameAs(nowPlayingItem);
                            if (activity.cacheService.contains(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                // Check if this item has lost the external disk cache file
                                if (cacheItem.saved) {
                                    // The saved flag is kept only when auto-delete is on and the
                                    // file exists; otherwise it is cleared and the rows redraw.
                                    boolean diskCacheExists = autoDelete &&
                                            activity.cacheService != null &&
                                            audioUrl != null &&
                                            audioUrl.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(audioUrl)).exists();
                                    if (!diskCacheExists) {
                                        activity.cacheService.setItemSaved(audioUrl, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus cacheState = cacheItem.status;
                                if (downloadEnabled && cacheState == CacheItem.CacheStatus.QUEUED) {
                                    // Item was queued for downloading, so start it now
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.source.isLiveStream()) {
                                            // Queued items are started with autoplay off, so a
                                            // download started here never plays by itself.
                                            activity.cacheService.download(audioUrl, false, false);
                                        }
                                    }
                                }
                                if ((cacheState == CacheItem.CacheStatus.PLAYING ||
                                        cacheState == CacheItem.CacheStatus.STREAMING) &&
                                        (!isSame || !isPlayingItem)) {
                                    // This item should not be in a state of "in-progress"
                                    // Switch to stopped
                                    activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's cache status is set even when it has no cache
                            // entry yet, which lets a streamed track show as STREAMING.
                            if (isSame && isPlayingItem) {
                                // Make sure the correct state is reflected
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the saved-file check runs; statuses are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.url;
                            if (activity.cacheService.contains(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                // Check if this item has lost the external disk cache file
                                if (cacheItem.saved) {
                                    boolean diskCacheExists = autoDelete &&
                                            activity.cacheService != null &&
                                            audioUrl != null &&
                                            audioUrl.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(audioUrl)).exists();
                                    if (!diskCacheExists) {
                                        activity.cacheService.setItemSaved(audioUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // changed reports whether any cache item was updated, which decides the redraw in
            // onPostExecute.
            return changed;
        }

    }

}
