/*
 * Runs a playlist screen: it obtains a playlist, lists it in a RecyclerView, and drives playback
 * through a bound AudioService while a bound AudioCacheService handles cached track files. Lists
 * come from resource arrays or from Audio302982_PlaylistManager, which is started by LOAD, EXPAND
 * or SAVE intents, exchanges lists through a static slot and answers by broadcast. onStart binds
 * both services and registers four receivers, and onStop saves an expandable list, unbinds and
 * unregisters. The receivers push player, cache and playlist changes into the seek bar, title,
 * buttons and rows. Context menu actions set ringtones after permission steps, share a track, show
 * its info or manage its cached copy.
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
 * The activity is its own click listener for every control button and its own item-click and
 * context-menu listener for the playlist adapter, so all user input arrives in onClick,
 * onItemClick, onCreateContextMenu and onContextItemSelected.
 */
public class Audio302982 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult reacts only to this code.
     */
    private static final int WRITE_SETTINGS_CODE = 50;
    /**
     * These three codes serve three roles at once: context menu group ids, values kept in
     * pendingType, and storage-permission request codes. saveWithPermission and
     * onRequestPermissionsResult both switch on them, so renumbering one means changing it
     * everywhere it is matched.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Ids for the managed dialogs: showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them to build or fill the info dialog and the progress dialog
     * shown while info is fetched.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * File name passed to the playlist manager by load, expand and save alike, so all three act on
     * the same stored list.
     */
    private static final String PLAYLIST_FILE = "Audio302982_playlist.json";
    /**
     * Folder given to every playlist built here. setAsRingtone passes the playlist's folder to
     * SetRingtoneService, and the asset branch of onPrepareDialog puts it in front of the item
     * url.
     */
    private static final String PLAYLIST_FOLDER = "Audio302982/playlist_785904_504518_302982";

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only caller here.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays null until the first binding
     * completes, which is why nearly every use is guarded by a null check.
     */
    private AudioService playerService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; onStop
     * unbinds whenever it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one cleanup task is kept: syncCache cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheCleanupTask cacheCleanupTask;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position. It stays null until that dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved in onSaveInstanceState, reset to 0 for new
     * info, and applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo fields are filled by fillTrackInfo, saved and restored with the instance
     * state, and turned into visible or hidden sections by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is requested from the context menu; onPrepareDialog starts the fetch for it.
     * It survives recreation under "GettingTrackInfo", and a non-null value there makes onCreate
     * treat track info as being restored.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask; // Set while track info is being fetched
    /**
     * Volatile, so a value written on one thread is seen by the main thread that reads it. It is
     * compared in differsFromLastBadStream and saved under "LastBad7Html".
     */
    volatile String lastBadStreamUrl;
    /**
     * Decides whether onStop saves the list and whether onRestart refreshes it; kept across
     * recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. onServiceConnected and updateTrackList each
     * test it, because the service and the playlist can arrive in either order.
     */
    private boolean pendingFirstPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item held only while the menu exists and needRefresh is true; startRefreshing
     * and stopRefreshing expand or collapse it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh that began before the menu existed, so onCreateOptionsMenu can start the
     * spinner once refreshItem is available. It is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set true when an expandable list is
     * loaded in onCreate.
     */
    private boolean needRefresh;
    boolean showingTrackInfo; // True while the track info dialog is showing
    /**
     * The activity's own list. onServiceConnected may replace it with the service's instance when
     * the two match, and the playlist receiver replaces it with each list the manager delivers.
     */
    private Playlist playlist;
    private AudioCacheBackend cacheBackend;
    /**
     * The seek bar and text views are looked up lazily. onStop clears seekBar and titleView, and
     * playTrack clears titleView, so the next use looks them up again and updateSeekBar refreshes
     * the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with the application's label resource.
     */
    int appLabelRes = -1;
    /**
     * Hold a ringtone request across the permission dialogs and the settings screen: pendingType
     * is one of the three request codes and pendingIndex a list position, with -1 in both meaning
     * nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * on screen.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors, which onCreate calls before any icon is
     * tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindPending covers the gap between bindService and onServiceConnected: onStart does not bind
     * a second time while it is set, and onStop unbinds a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for which ringtone, share and share-icon entries the menus offer; each starts true
     * and nothing here changes them.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareIcon = true;
    /**
     * The visibility to apply on the next blink tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created as a field, so it posts to the thread that builds the activity; showTrackInfo and
     * onPrepareDialog use it to change dialogs from a posted Runnable.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 remains if no display is returned.
     */
    private int rotation = -1;

    /**
     * Runs when the player service binds. It adopts or supplies the playlist, starts the first
     * track on a fresh launch, and brings the seek bar and mode icons up to date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service instance, reached through ServiceBinder's service
            // field.
            playerService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // The seek bar can only be enabled now that the service is known; updateSeekBar also
            // posts progress updates if a track is playing.
            updateSeekBar();
            // A player paused before this screen bound resumes blinking its time label at once.
            if (playerService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (playerService != null)) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service's non-empty list matches this one, the service's instance
                    // is adopted so activity and service share one current index and player state;
                    // autoplay stays off so binding alone starts nothing.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, gets this screen's list without
                    // starting playback.
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                }
                // The service connection and the playlist (see updateTrackList) can arrive in
                // either order. Whichever of the two finds both present starts the first track by
                // the same rule, and clearing pendingFirstPlay keeps it from happening twice.
                if (pendingFirstPlay) {
                    // Example: on a fresh launch with the service stopped, track 0 starts; if the
                    // service is paused on this same list it is left paused.
                    if ((playerService.isStopped()) || ((playerService.isPaused()) && (!playlist.matches(playerService.getPlaylist())))) {
                        playTrack(0);
                    }
                    pendingFirstPlay = false;
                }
            }
            // The service may hold different modes, so the icons are redrawn from the stored
            // preferences.
            updateModeIcons();
        }

        // Only the flag is cleared; playerService keeps its reference until onDestroy, so code
        // guarded by a null check alone can still reach the service.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // As soon as the cache service binds it is asked to load the cache data file for this
            // screen.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.queueLoad("Audio302982_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping cacheBackend on disconnect means no reference to the lost service's backend
            // is kept.
            cacheBackend = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Called by BlinkTimer on each tick between start and stop. With blinkVisible starting
        // false, the first tick hides the label and the second shows it.
        @Override
        public final void run() {
            // timeCurrent is looked up lazily, so a tick can arrive before it exists; the tick
            // then changes nothing.
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service reports playing, and stops rescheduling
     * once it does not; updateSeekBar and the Playing state start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();
                    // A position of -1 means the service has none, so the label shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Always yields "audio_event", built from the activity type name in lower case.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text. Example: title "Song", artist "Band", no album and year "1999" give
     * "Song (Band, 1999)". When isRemote() is true the url follows after a space. Without a title
     * only the url is used, and a null item gives "". A non-empty result is passed through the
     * listening_to format string.
     */
    private String nowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;

            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Example with only an album: title "Song" and album "Best" give "Song (Best)";
                // with no artist, album or year the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Only remote items get their url added, so a shared message for a stream carries
                // its address.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String address = item.url;

                if ((address != null) && (address.length() > 0)) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        // Callers check for "" and use the app name instead, so an empty string must stay empty
        // rather than be formatted.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a ringtone, after the write-settings check. The request is recorded
     * first because the permission dialog and system prompt return later through listeners and
     * onRequestPermissionsResult. With storage permission held, the request code is mapped to a
     * RingtoneManager type and acted on at once.
     */
    private void saveWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, an explanation dialog comes first and only its
            // OK button issues the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used as the request code, so the answer arrives
                                // in onRequestPermissionsResult under the same case that asked for
                                // it.
                                ActivityCompat.requestPermissions(Audio302982.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending request, so a later
                                // permission result has no row to act on.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No rationale needed: ask right away, with the ringtone kind as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Example: request code 2 maps to TYPE_NOTIFICATION; any other code sets nothing but
            // still clears the pending fields below.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished on this path, so nothing stays pending for a later callback.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is in milliseconds.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        // The intent names the manager class explicitly, so only that service handles the LOAD
        // action.
        Intent loadIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.action.LOAD", null, this, Audio302982_PlaylistManager.class);
        loadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the fields that onPrepareDialog shows. DownloadResult.empty() is compared by identity
     * and treated like null: no extra text and an empty stream section. Example: title "Song" with
     * info text "Live" gives "Song", two line separators, then "Live". Artist, album and year are
     * always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult info) {
        // Without stream info, the title falls back to the item's own title and the stream section
        // is emptied so onPrepareDialog hides it.
        if ((info != null) && (info != DownloadResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines for the stream section: online or offline, current and unique listeners,
            // peak, maximum and bitrate; online is any non-zero value.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, whatever the fetch returned.
        trackInfoDescription = item.description;
    }

    /**
     * Callback target once info has been fetched. The lookup state is cleared at once, and the
     * dialog work is posted to the handler so it runs in order on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // for it calls onCreateDialog and onPrepareDialog again and starts a new
                    // fetch.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // The flag has to be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadStream(item.url);
                }
            });
        }
    }

    /** Clears the lookup state, as the first lines of showTrackInfo do. */
    void resetTrackInfoState() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** Called once the track-info fields are filled: the dialog opens at its top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Nothing to clear: onPrepareDialog repaints every view of the dialog from the fields. */
    void clearTrackInfoViews() {
    }

    /**
     * Shuffle keeps its current drawable and takes the active tint; sequential and any other mode
     * reset the plain shuffle drawable with the inactive tint.
     */
    void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, stores it, and shows message
     * as a toast when it is non-empty. Turning shuffle on reorders the list immediately.
     */
    void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // With no activity list only the service's list and the stored preference change.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)) {
                // The service's list is shuffled only when hasSameOrder reports a different order
                // from this screen's list, or when there is no screen list; otherwise the second
                // shuffle is skipped.
                boolean differentPlaylist = (playlist == null) || (!servicePlaylist.hasSameOrder(playlist));
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The same preference file holds both modes, and getShuffleMode and getRepeatMode read
        // from it. commit writes synchronously, so a read right after sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and OFF share the plain repeat drawable and differ only in tint; ONE_TRACK
     * switches to the repeat-one drawable.
     */
    void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter with activeColor on the next line is the one left in
                    // place.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stored under "REPEAT_MODE" in the same file as the shuffle mode. A null or empty message skips
     * the toast, as the options menu does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, while the activity's list takes it as a
        // field, so both follow the change even when they are different instances.
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument, and a back
     * press or outside tap goes to onCancelListener instead.
     */
    private void showPermissionDialog(String permissionDescription, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(permissionDescription).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only if playing is true and the service is playing this screen's
     * list; otherwise play shows. Example: the service playing another screen's list gives a
     * visible play button here.
     */
    void updatePlayButtons(boolean playing) {
        boolean show = (playing) && (isPlayingCurrent());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound, since the file path comes from it; otherwise true
     * when a file exists at the path the service gives for the url.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadStreamUrl; null gives false. In onPrepareDialog,
     * a remote url equal to lastBadStreamUrl skips the metadata fetch.
     */
    private boolean differsFromLastBadStream(String url) {
        if (url != null) {
            if (!url.equals(lastBadStreamUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * First step when the app may not write system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult carries the stored request on to
     * saveWithPermission.
     */
    private void requestWriteSettings(int pendingType, int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app
                                // whose permission is shown.
                                settingsIntent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.kitty"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio302982.this.pendingType = -1;
                                Audio302982.this.pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio302982.this.pendingType = -1;
                        Audio302982.this.pendingIndex = -1;
                    }
                });
    }

    // Hands a freshly loaded playlist to the player service, keeping the playing track and state
    private void applyPlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens, and the service keeps its present list.
        if ((playerService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = playerService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.trace();
                // When the service's list is not the screen's current list and does not match the
                // new one, the service is playing something else and is left untouched.
                if (!oldPlaylist.isSame(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the service's current item;
                    // otherwise that item is looked up in the new list, first as an item, then by
                    // url.
                    int playingIndex = oldPlaylist.getCurrentIndex();
                    if ((playingIndex == -1) || (!AudioItem.areSame(oldPlaylist.getItem(playingIndex), playerService.getCurrentItem()))) {
                        AudioItem track = playerService.getCurrentItem();
                        if (track != null) {
                            // Example: the playing track was at index 3 and sits at index 5 in the
                            // new list; indexOf returns 5 and the new list's current index becomes
                            // 5.
                            playingIndex = newPlaylist.indexOf(track);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOf(track.url);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new list takes over the service's player state so rows and controls show the
                // same playing or paused state.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored, so callers may pass a message that is optional.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the active and inactive colors and tints the controls. The transport buttons, title and
     * time labels get the active color and the mode icons the inactive one, before updateModeIcons
     * retints the mode icons by their current state.
     */
    private void applyThemeColors(int themeColor) {
        ImageView imageView;
        TextView textView;
        int themeId;
        // -1 means no color was given, as in onCreate; the active color then comes from the
        // toolbar theme when its attribute resolves to a non-zero id.
        if (themeColor == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.colorOf(ThemeUtils.themeOf(this, themeId));
            }
        } else {
            this.activeColor = themeColor;
        }
        // The inactive color starts as the active one and is replaced by the theme's secondary
        // text color when the toolbar theme resolves.
        this.inactiveColor = this.activeColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeOf(this, themeId), this.activeColor);
        }
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }
        // An active mode ends up drawn in the active color, since updateModeIcons overrides the
        // inactive tint just applied.
        updateModeIcons();
    }

    /**
     * type is a RingtoneManager type (1, 2 or 4), not a request code. SetRingtoneService does the
     * work; this method only checks preconditions and reports failures with a toast. External
     * storage must be mounted, the position must be valid, and remote sources are rejected.
     */
    private void setAsRingtone(int pos, int type) {
        // Checks run in order, each failure giving its own long toast: storage mounted, a playlist
        // present, a valid row, an item not a live stream, and telephony for phone ringtones only.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                } else {
                    item = null;
                }
                if (item != null) {
                    // typeLabel names the kind being set in the message, for example the
                    // notification sound label for TYPE_NOTIFICATION.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only a phone ringtone needs telephony. Notification and alarm sounds are
                    // allowed on devices without a phone radio.
                    if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // The item, the playlist folder and the RingtoneManager type go to
                        // SetRingtoneService, which does the copying and setting; its result comes
                        // back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // typeLabel throws for anything other than the three RingtoneManager types; every
            // caller here passes one of those constants.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * The label is looked up on first use, and the call changes nothing if the layout has no such
     * view.
     */
    void setTotalTime(String totalTime) {
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    /**
     * Starts the track at index: the list's current index moves, the service receives the list,
     * and a play intent with TRACK_INDEX goes to it. No adapter, an adapter without that row, or
     * no bound service means nothing is started.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track;
        if (adapter != null) {
            // The track comes from the adapter, so playback needs the adapter to have been set up
            // by updateTrackList first.
            track = adapter.getItem(index);
        } else {
            track = null;
        }
        if (track != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startIndex = 0;
                playerService.setAutoPlay(false);
                Intent startIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Clearing titleView makes the next updateSeekBar look the view up and fill the
                // title from the service's now-playing text.
                titleView = null;
                // If the service is not bound yet, the same intent is used to bind;
                // onServiceConnected then updates the seek bar in place of the call below.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    void setCurrentTime(String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    /**
     * Gives the label used in ringtone error messages for a RingtoneManager type.
     */
    private String typeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The text is also kept in statusText, so it is saved as "StatusText" and shown again after
     * recreation.
     */
    void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The template playlist, carrying the folder and current modes, goes into the
     * static setCurrentPlaylist slot before the service starts, so the manager finds it when it handles
     * the intent. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        // Built with the application context; the manager answers with PLAYLIST_EXPANDED or an
        // ERROR status.
        Intent addTracks = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302982_PlaylistManager.class);
        // The template gets the same folder and modes as the list onCreate builds from resources.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio302982_PlaylistManager.setCurrentPlaylist(builder.build());
        addTracks.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302982_track_files);
        addTracks.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302982_track_titles);
        addTracks.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302982_track_descriptions);
        addTracks.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302982_track_types);
        addTracks.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        addTracks.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(addTracks);
        startRefreshing();
    }

    /**
     * Hands the current list to the view: the adapter is created on first call with this activity
     * as click and context-menu listener, and swapped on later calls. The stored scroll position
     * is restored, and a fresh launch may start the first track.
     */
    private void updateTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302982);
                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // "listIndex" is written by savePosition; 0 is used when nothing is stored.
                int startIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(startIndex);
                }
            }

            // On a fresh launch the first track starts only if the service is stopped, or paused
            // on a different list. A service playing or paused on this list is left alone.
            // pendingFirstPlay is cleared either way.
            if ((pendingFirstPlay) && (playlist != null) && (playerService != null)) {
                // matchesTrackList compares this list with the service's list; a different list
                // counts as not matching, so a paused service on another list lets the first track
                // start here.
                boolean matchesTrackList = playlist.matches(playerService.getPlaylist());
                if ((playerService.isStopped()) || ((playerService.isPaused()) && (!matchesTrackList))) {
                    playTrack(0);
                }
                pendingFirstPlay = false;
            }
        }
        // The list has changed, so bring its cache items in line
        syncCache();
    }

    /**
     * Runs the cache cleanup task for the current list, cancelling one still running.
     */
    private void syncCache() {
        // cancel(true) makes isCancelled true, which the loops in doInBackground test on each item
        // and onPostExecute checks before redrawing.
        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
        }
        cacheCleanupTask = new CacheCleanupTask();
        // doInBackground reads the activity field, so it is set before execute.
        cacheCleanupTask.activity = this;
        cacheCleanupTask.execute();
    }

    /**
     * The stored name is read with OFF as default. valueOf returns a constant or throws for an
     * unknown name, so the fallback chain below applies when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (playerService != null) {
                    repeatMode = playerService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the stored "PLAYLIST_MODE" name, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (playerService != null) {
                    shuffleMode = playerService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 if none is fully visible, together with the list's
     * player state name and current index, in the activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a list exists and the service's list matches it;
     * playback broadcasts and seek bar use depend on this.
     */
    private boolean isPlayingCurrent() {
        return ((playerService != null) && (playlist != null) && (playlist.matches(playerService.getPlaylist())));
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned; from API 23 the
     * system's per-app setting decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called for every state but Paused: the blinking stops and the label is made visible, so it
     * is not left hidden. timeCurrent must already have been looked up.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (timeCurrent != null)) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a null manager gives
     * true.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * If the menu is not built yet, the request is kept in startProgressWhenReady and
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared too, so a later menu creation does not restart a finished
     * refresh.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Used when the player stops: progress goes to 0 and the label to 0:00, looking the bar up if
     * onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up on every call because onStop clears the field. The bar is disabled
     * unless the service is playing this screen's list. Its maximum is the track duration, in the
     * same units as getCurrentPosition and seekTo. A progress update is posted only while playing.
     */
    void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((playerService == null) || (!isPlayingCurrent())) {
                seekBar.setEnabled(false);
                return;
            } else {
                seekBar.setEnabled(true);
            }
            if (playerService.hasTrack()) {
                seekBar.setMax(playerService.getDuration());
                // titleView is null after onStop or playTrack, and the title is only refreshed
                // from the service in that case.
                if (titleView == null) {
                    setTrackTitle(playerService.getNowPlayingText());
                }
                int progress = playerService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // The duration is read again for the total label; -1 from the service shows 0:00.
                progress = playerService.getDuration();
                if (progress != -1) {
                    setTotalTime(TimeFormatter.format(progress));
                } else {
                    setTotalTime("0:00");
                }
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces any earlier one on each call. Only user drags act: they seek
            // the service when it plays this list and always update the time label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && playerService != null) {
                        if (isPlayingCurrent()) {
                            playerService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            // Called after the early return above, so the buttons are set only when the bar exists
            // and this list is playing.
            updatePlayButtons(playerService.isPlaying());
        }
    }

    /**
     * As in expandPlaylist, the playlist goes into the static setCurrentPlaylist slot before the service
     * starts. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveTracks = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.action.SAVE", null, this, Audio302982_PlaylistManager.class);
        saveTracks.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio302982_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveTracks);
    }

    /**
     * The blink timer runs only while paused; stopBlinking ends it and makes the label visible
     * again.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both icons are drawn from the stored preferences, not from the list fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Row taps play that row; a negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos >= 0) {
            playTrack(pos);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu. Each entry's group id is the action and its item id the row position,
     * so onContextItemSelected gets the row back from getItemId. Groups 1 to 3 are the permission
     * codes, 4 share, 6 info, and 11 to 19 cache actions.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, matching the check in setAsRingtone.
            if ((showRingtone) && (hasTelephony())) {
                menu.add(PERMISSION_REQUEST_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(PERMISSION_REQUEST_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(PERMISSION_REQUEST_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Cache items for a cacheable track, by its cache state: download unless it is
            // cached, queued or downloading; cancel while downloading; play and delete once
            // cached; resume or pause, stop and rewind while it is the player's current track.
            if ((item != null) && (item.isCacheable())) {
                // With the cache service unbound every track reads as NONE and as not cached, so
                // only the download entries can appear.
                CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getStatus(item.url) : CacheItem.CacheStatus.NONE;
                boolean cached = hasCachedFile(item.url);
                // A row is current only if this list is playing, the service is not stopped and
                // the row is the list's current index.
                boolean current = isPlayingCurrent() && (!playerService.isStopped()) && (playlist.isCurrent(position));
                boolean paused = current && (playerService.isPaused());
                if ((!cached) && (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if (status == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                // Example: a cached, current and paused row gets Resume, Stop, Rewind and Delete,
                // but no Play or Download.
                if (cached && (!current)) {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (paused) {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
                }
                if (current && (!paused)) {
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

    /**
     * Used both in analytics calls and as the activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302982_activity_title);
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
     * Parent activity class names come from a string resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The shared static helper decides reachability, with "material" passed as its second
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if the permission is now granted and a request is
     * pending, it continues to the storage-permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    saveWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play and pause go to the service as intents, prev and next move the
     * service or only the list, and the shuffle and repeat indicators cycle their modes with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (playerService != null) {
                // The service always gets this screen's list first, so pressing play takes over
                // playback even if another list was loaded.
                playerService.setPlaylist(this.playlist);
                playerService.startIndex = 0;

                Intent startIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                // The current index is sent, or 0 without a list.
                startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // If the service is playing this list it moves tracks itself; otherwise only the
            // list's current index moves and the rows redraw, with no playback started.
            if (isPlayingCurrent()) {
                if (id == R.id.prev) {
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                } else {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                }
            } else {
                if (playlist != null) {
                    if (id == R.id.prev) {
                        playlist.previous();
                    } else {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                    }

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, reading the stored mode rather than the list
            // field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
            // new mode.
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; -1 is passed to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case PERMISSION_REQUEST_RINGTONE:
                if (showRingtone) {
                    // For all three kinds, write-settings permission comes first and storage
                    // permission second; requestWriteSettings leads to onActivityResult, which
                    // then calls saveWithPermission.
                    if (canWriteSettings()) {
                        saveWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (showNotification) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                if (showShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String message = nowPlayingText(track);
                            // A track with neither title nor url gives an empty text, so the
                            // message falls back to the app name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.nameFor(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.source.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog for the
                        // progress dialog reads it to start the fetch.
                        pendingInfoItem = track;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem trackToCache = playlist.getItem(position);
                    if ((trackToCache != null) && (trackToCache.isCacheable()) && (!trackToCache.source.isLiveStream())) {
                        // The bound service is called directly with last argument true, where the
                        // intent path below sets AUTOPLAY true.
                        if (cacheService != null) {
                            cacheService.download(trackToCache.url, false, true);
                        } else {
                            // Unbound: the cache service is started with a DOWNLOAD intent
                            // carrying the url and the AUTOPLAY extra.
                            Intent downloadAndPlay = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadAndPlay.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", trackToCache.url);
                            downloadAndPlay.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", true);
                            startService(downloadAndPlay);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackToCache = playlist.getItem(position);
                    if ((trackToCache != null) && (trackToCache.isCacheable()) && (!trackToCache.source.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(trackToCache.url, false, false);
                            // This break leaves the switch, skipping the intent path, so the
                            // method still returns true.
                            break;
                        }
                        Intent download = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", trackToCache.url);
                        download.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false);
                        startService(download);
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem trackToCache = playlist.getItem(position);
                    if (trackToCache != null) {
                        cacheService.cancelDownload(trackToCache.url);
                    }
                }
                break;
            case 14:
                // Play on a cached row and Resume on a paused current row both go through
                // playTrack with that row.
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and Stop act only on the row that is current in the list the service is
                // playing; other rows do nothing.
                if ((playerService != null) && (playlist != null)
                        && (playlist.matches(playerService.getPlaylist())) && (playlist.isCurrent(position))) {
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;
            case 17:
                if ((playerService != null) && (playlist != null)
                        && (playlist.matches(playerService.getPlaylist())) && (playlist.isCurrent(position))) {
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;
            case 18:
                // Rewind on the current row seeks the service to 0 and resets cached progress; on
                // other rows it resets cached progress only, and only if the cache service is
                // bound. Rows redraw when something changed.
                if ((playerService != null) && (playlist != null)) {
                    boolean modified;
                    if ((playlist.matches(playerService.getPlaylist())) && (playlist.isCurrent(position))) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        modified = true;
                    } else {
                        modified = false;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem trackToDelete = playlist.getItem(position);
                    if (trackToDelete != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackToDelete.url);
                            // As in download, the bound path breaks out, and the DELETE intent is
                            // only for an unbound cache service.
                            break;
                        }
                        Intent delete = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", trackToDelete.url);
                        startService(delete);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true; unknown groups returned through super above.
        return true;
    }

    /**
     * Sets up the screen in order: controls inflated and wired, list view prepared, app label
     * resolved, saved state restored, the playlist source chosen, then ads, rotation and theme
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio302982_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        trackList = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that row changes do not alter its own size.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.nameFor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored if a fetch was running or the dialog was
            // showing.
            restoringTrackInfo = pendingInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingFirstPlay = savedInstanceState == null;
        // With no manager work running, an expandable playlist is loaded from its saved file. The
        // maximum age is one day, or 0 while track info is being restored. A fixed
        // playlist is built from resources at once.
        if (!Audio302982_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302982_track_types, R.array.Audio302982_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start with no dialog gives a maximum age of DAY_IN_MILLIS,
                // 86,400,000 ms.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built from the four resource arrays with the stored modes and
                // shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio302982_track_files,
                        R.array.Audio302982_track_titles,
                        R.array.Audio302982_track_descriptions,
                        R.array.Audio302982_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                updateTrackList();
            }
        } else {
            // While the manager is busy, a fresh launch computes the expandable flag itself; after
            // recreation the restored flags stand. The result arrives by broadcast once onStart
            // has registered the receiver.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio302982_track_types, R.array.Audio302982_track_files);
            }
            if (Audio302982_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.loadAds(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors use the theme; onToolbarSwatchReady applies colors again once
        // the toolbar swatch is known.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog uses the layout that onPrepareDialog fills,
     * and its OK button or cancel clears showingTrackInfo so it is not shown again after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and forgets the item; with
                // no task nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned as a toolbar icon or removed; the refresh item is kept only while
     * needRefresh is true, and a deferred spinner is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareIcon) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A running info fetch is cancelled so its callback has no task to finish, and the service
     * reference is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        this.playerService = null;
    }

    /**
     * Handles the options menu. Some cases return false even after acting, so the superclass also
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateTrackList can restore it when the
                // expanded list arrives.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat changes apply only when a list exists; the null message means no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // Share text from the player: listening_to with the now-playing text, unless it is
                // the no-track string, then the url of a remote item. Example: "Song" playing from
                // a remote url u gives the formatted text, a space, then u.
                if ((playerService != null) && playerService.hasTrack()) {
                    String nowPlaying = playerService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a player track, the list's current item is described by
                    // nowPlayingText.
                    shareText = nowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.nameFor(this, this.appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the superclass also receives the shuffle items after the
                // mode is set.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position and player state are stored whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. The info dialog's five sections each
     * appear with heading, line and text when their field is non-empty and are hidden otherwise;
     * the progress dialog starts the info fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Without the flag or the inflated view nothing is filled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty title shows a placeholder string rather than a blank line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingUnderline = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingUnderline != null) {
                        headingUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingUnderline != null) {
                        headingUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                headingUnderline = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingUnderline != null) {
                        headingUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingUnderline != null) {
                        headingUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                headingUnderline = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingUnderline != null) {
                        headingUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingUnderline != null) {
                        headingUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingUnderline != null) {
                        headingUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingUnderline != null) {
                        headingUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                headingUnderline = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingUnderline != null) {
                        headingUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; only the description
                            // section restores the scroll position.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingUnderline != null) {
                        headingUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Starts the fetch for the item chosen in the context menu. A remote item gets stream
            // metadata, unless its url equals lastBadStreamUrl; then the dialog is shown without it.
            // Assets are read through an AssetFileDescriptor, and other local items by url.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (differsFromLastBadStream(item.url)) {
                        pendingInfoItem = item;
                        // The task is kept in infoTask so cancelling the progress dialog or
                        // onDestroy can stop it; its callback ends in showTrackInfo.
                        MetadataTask metadataTask = new MetadataTask(new Audio302982_StreamInfoCallback(this, item));
                        infoTask = metadataTask;
                        metadataTask.execute(item.url);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoCallback onInfoDownloaded = new Audio302982_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(onInfoDownloaded);
                        infoTask = assetInfoTask;
                        try {
                            String url = item.url;
                            String folder = playlist.folder;
                            // Example: folder "f" and url "a.mp3" give "f/a.mp3"; a null or empty
                            // folder uses the url alone.
                            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch clears the lookup state and removes the
                            // progress dialog through the handler.
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other local items are read by url in a RemoteInfoTask with the same
                        // callback.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onInfoDownloaded);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.url);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * opens; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        int checkedId;
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem subMenuItem = shuffleSubMenu.findItem(checkedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                switch (getRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(checkedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made with one of the three codes, using the row saved in
     * pendingIndex. The pending fields are cleared afterwards, whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int permReqCode, String[] permissions, int[] permResults) {
        switch (permReqCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // An empty array means the request was interrupted.
                if ((permResults.length > 0) && (permResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    // An empty array counts as refusal, so no ringtone is set.
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if ((permResults.length > 0) && (permResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if ((permResults.length > 0) && (permResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(permReqCode, permissions, permResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. A playlist the manager had expanded
        // is expanded again. A saved one is reloaded with a maximum age of one day,
        // the same as in onCreate.
        if (this.playlistExpandable) {
            // The ads refresh only on this expandable path.
            AdsHelper.refresh();
            // The manager's last status decides: EXPANDED expands again, SAVED reloads the file,
            // and any other status refreshes nothing.
            PlaylistStatus oldStatus = Audio302982_PlaylistManager.readStatus(this);
            if (oldStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (oldStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change keeps this instance's non-config data; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back; the keys have to match those reads exactly. The info scroll
     * is taken from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with the START action unless a binding exists or is pending, binds
     * the cache service, registers the four receivers once each, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The play mode is read from preferences each time the screen starts.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent bindIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache service; the flag is set at once, so onStop unbinds even before it connects
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only while its field is null; onStop unregisters it and nulls
        // the field, so it is registered once per start.
        if (serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        if (cacheReceiver == null) {
            // Broadcasts from the cache service when the cache or a file in it changes
            IntentFilter cacheFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }
        // The seek bar is refreshed even before the service connects; with no service it is only
        // disabled.
        updateSeekBar();
    }

    /**
     * Undoes onStart in order: save the list, cancel the cleanup task, stop blinking, unbind both
     * services, unregister the receivers, forget cached views, and stop the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // No save is sent while the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio302982_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }
        // stopBlinking stops the blink timer and shows the time label; onServiceConnected
        // starts the timer again for a paused player.
        stopBlinking();
        // A binding still pending is unbound too, so a late onServiceConnected does not reach a
        // stopped screen.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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
        // Cleared so the next start looks the views up again and updateSeekBar refreshes the
        // title.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * A color of -1 leaves the controls' background unchanged; textColor goes to applyThemeColors,
     * where -1 means the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that holds the controls stub, the list and the ad container used in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; onReceive
     * compares the action with both names and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded list replaces the activity's
     * list and goes to the player service, NOT_LOADED leads to an expand, and ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list field is replaced, so it tests whether the service has
                // no list or plays the previous list.
                boolean shouldApply = (Audio302982.this.playerService != null)
                        && ((Audio302982.this.playerService.getPlaylist() == null)
                        || (Audio302982.this.playerService.getPlaylist().matches(Audio302982.this.playlist)));
                // The modes are read first so the new list takes the stored shuffle and repeat
                // modes, not those saved in the file.
                Playlist.RepeatMode oldRepeat = Audio302982.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffle = Audio302982.this.getShuffleMode();
                Playlist newList = Audio302982_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio302982.this.playlist = newList;
                    Audio302982.this.playlist.repeatMode = oldRepeat;
                    Audio302982.this.playlist.shuffleMode = oldShuffle;
                    Audio302982.this.applyPlaylist(Audio302982.this.playlist);
                    Audio302982.this.updateTrackList();
                    Audio302982.this.updateModeIcons();
                    // The loaded list is saved back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    Audio302982.this.savePlaylist();
                    if (shouldApply) {
                        Audio302982.this.playerService.setPlaylist(Audio302982.this.playlist);
                        Audio302982.this.playerService.startIndex = 0;
                    }
                    Audio302982.this.updateSeekBar();
                    // A service paused on this list brings back the blinking time label.
                    if ((Audio302982.this.playerService != null) && (Audio302982.this.isPlayingCurrent())
                            && (Audio302982.this.playerService.getState() == AudioService.PlayerState.Paused)) {
                        Audio302982.this.startBlinking();
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded list, it is rebuilt from resources by an
                // expand, which also saves it.
                Audio302982.this.expandPlaylist();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, without the save here, since expandPlaylist
                // already asked the manager to save; the spinner stops even if no list arrived.
                boolean playerServicePlaysThisList = (Audio302982.this.playerService != null)
                        && ((Audio302982.this.playerService.getPlaylist() == null)
                        || (Audio302982.this.playerService.getPlaylist().matches(Audio302982.this.playlist)));
                Playlist.RepeatMode oldRepeat = Audio302982.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffle = Audio302982.this.getShuffleMode();
                Playlist newList = Audio302982_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio302982.this.playlist = newList;
                    Audio302982.this.playlist.repeatMode = oldRepeat;
                    Audio302982.this.playlist.shuffleMode = oldShuffle;
                    Audio302982.this.applyPlaylist(Audio302982.this.playlist);
                    Audio302982.this.updateTrackList();
                    Audio302982.this.updateModeIcons();
                    if (playerServicePlaysThisList) {
                        Audio302982.this.playerService.setPlaylist(Audio302982.this.playlist);
                        Audio302982.this.playerService.startIndex = 0;
                    }
                }
                Audio302982.this.stopRefreshing();
            } else if (!"com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs nothing. For ERROR, the status name is turned into a
                // PlaylistStatus, and only ERROR_EXPANDING acts, by stopping the spinner.
                String statusString = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Audio302982.this.stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the cache service's LOADED, DOWNLOADED, ALREADY_IN_CACHE and DELETED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with AUTOPLAY (group 11) plays its track once the file is in
            // the cache; the cleanup task then brings the list's cache items in line.
            int position = (playlist != null) ? playlist.indexOf(intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI")) : -1;
            // The row is found by the FROM_URI url; without a list, or if the url is not in it,
            // the position is -1 and nothing plays.
            if ((position >= 0) && (intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false))) {
                playTrack(position);
            }
            syncCache();
        }
    }

    /**
     * Applies player broadcasts to the controls: state changes set buttons, progress and blinking,
     * position changes move the bar, text changes set the title, and errors show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.STATE");
                intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
                // Preparing clears progress and shows the pause button, Stopped resets progress
                // and the title, Playing restarts progress updates, and Paused starts the blinking
                // label.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows the no-track
                        // string.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the rows redraw so the playing row's look follows the
                // player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label only while the seek bar is known.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows the no-track string; a non-empty text while stopped,
                // with a title other than no-track showing, becomes "".
                if ((text != null) && (text.length() != 0)) {
                    if ((playerService != null) && (playerService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs nothing here; an ERROR with a message shows it as the title.
                String message = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs off the main thread and reads the activity's fields directly, so activity must be
     * assigned before execute. It brings cache flags into line with the current settings. Saved
     * marks are cleared when autoDelete is off or the file is gone. Queued items are downloaded
     * when autoDownload is on. PLAYING, STREAMING or PAUSED status is moved to the item the
     * service is actually playing. Returns whether anything changed.
     */
    final class CacheCleanupTask extends AsyncTask {
        /**
         * Set by syncCache before execute; doInBackground reads the activity's playlist and
         * service fields through it.
         */
        Audio302982 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a list or a bound cache service there is nothing to compare, and false is
            // returned.
            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                boolean autoDelete = CachePreferences.isAutoDelete();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.playerService != null) {
                    boolean playingThisList = this.activity.playlist.matches(this.activity.playerService.getPlaylist());
                    // When another list plays, AudioItem.empty() is used as current; the status
                    // changes below also require playingThisList.
                    AudioItem current = playingThisList ? this.activity.playerService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemKey = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (this.activity.cacheService.contains(audioItemKey)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(audioItemKey);
                                // Example: with autoDelete on, a saved item keeps its flag only
                                // while its file exists; with autoDelete off every saved flag is
                                // cleared.
                                if (cacheItem.saved && ((!autoDelete) || (!this.activity.hasCachedFile(audioItemKey)))) {
                                    this.activity.cacheService.setItemSaved(audioItemKey, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus itemStatus = cacheItem.status;
                                if (autoDownload && (itemStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if ((audioItem.isCacheable()) && (!audioItem.source.isLiveStream())) {
                                        this.activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if (((itemStatus == CacheItem.CacheStatus.PLAYING)
                                        || (itemStatus == CacheItem.CacheStatus.STREAMING))
                                        && ((!playingThisList) || (!isCurrent))) {
                                    this.activity.cacheService.setItemStatus(audioItemKey, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of this list then takes STREAMING, PLAYING or PAUSED
                            // from the service, or keeps its status if the service is stopped.
                            if ((playingThisList) && (isCurrent)) {
                                if (this.activity.playerService.isPlaying()) {
                                    if (this.activity.playerService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(audioItemKey, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(audioItemKey, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.playerService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(audioItemKey, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service, only the saved flags are corrected.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemKey = audioItem.url;
                            if ((this.activity.cacheService.contains(audioItemKey))
                                    && (this.activity.cacheService.getItem(audioItemKey).saved)
                                    && ((!autoDelete) || (!this.activity.hasCachedFile(audioItemKey)))) {
                                this.activity.cacheService.setItemSaved(audioItemKey, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows redraw only for an uncancelled run that changed something and while the list view
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
