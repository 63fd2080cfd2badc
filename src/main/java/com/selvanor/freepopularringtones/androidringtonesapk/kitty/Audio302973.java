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
 * Acts as the click listener for its own control buttons and as the row-click and context-menu
 * callback of the PlaylistAdapter it creates in refreshList, so taps on the controls and on rows
 * arrive in this class's methods.
 */
public class Audio302973 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentHelper appHelper = new AndromoActivity.ParentHelper();
    private static boolean firstRun = true;
    /**
     * Resource id of the app's label, filled in onCreate from AppInfo.nameFor and used when share
     * text falls back to the app name.
     */
    int appLabelRes = -1;

    /**
     * The bound player, null until playerConnection first connects and cleared in onDestroy. Uses
     * are guarded by null checks or by isPlayingCurrentPlaylist, which is false without it.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which keeps
     * onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Bound cache service, set in cacheConnection. While it is null, download and delete fall back
     * to start intents, while cancel and rewinding a non-current track do nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * -1 in both means no request is pending; they are always set and cleared as a pair. The type
     * is a sound code (1–3), the position a playlist index.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    /**
     * The same null-means-unregistered rule holds for these three receivers as for
     * audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * True when the track arrays call for expansion, so the list is loaded, expanded and saved
     * through the playlist manager service instead of being built in onCreate; it is restored from
     * saved state across restarts.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh creation. Whichever of refreshList and playerConnection first has both a
     * playlist and a bound player decides whether to start track 0, then clears it, so this
     * automatic start happens at most once.
     */
    private boolean pendingFirstPlay;
    /**
     * At most one sync runs: syncCache cancels the previous task before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean configChanging;
    /**
     * The refresh menu item, or null before the menu exists or when the menu dropped it;
     * expandRefreshAction and collapseRefreshAction both tolerate null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that came before the menu was built;
     * onCreateOptionsMenu honours it, and it is saved across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * Track whose info lookup is pending or running. SHOW_INFO sets it before showing the progress
     * dialog, onPrepareDialog reads it to pick a lookup task, and onSaveInstanceState keeps it so
     * it survives a restart.
     */
    AudioItem pendingItem;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel;
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View infoDialogView;
    /**
     * The running lookup (stream metadata, asset or remote), cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the info dialog, read from the live view on save and applied by
     * onPrepareDialog after layout.
     */
    int infoScrollY;
    /**
     * Text of the info dialog's sections, filled by showTrackInfo, painted by onPrepareDialog and
     * carried across restarts; a null or empty value hides its section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * volatile, so a write from any thread is visible to the others. isNotLastBadStream compares
     * stream paths against it.
     */
    volatile String lastBadStreamUrl;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
     * false, it removes the item.
     */
    private boolean shareInMenu = true;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so each new message replaces the text of the same toast
     * object.
     */
    private Toast toast = null;

    /**
     * Starting tints for the controls and for the active and inactive mode indicators;
     * applyToolbarTheme replaces both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Looked up again in each updateSeekBar and cleared in onStop; progressUpdater stops
     * rescheduling itself once it is null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Together with bindRequested this guards against binding twice: bindRequested is set when
     * bindService is called, serviceBound when the connection arrives, and onStop unbinds if
     * either is set, clearing both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Views cached on first lookup. titleView is nulled by playTrackAt and onStop so that the next
     * updateSeekBar reloads the title from the player.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text put in the title view, kept so it survives a restart and so the stopped-state
     * handlers can tell whether the no_track text is showing.
     */
    private String statusText;

    /**
     * Context-menu switches for the three sound types and for sharing. All start true, and both
     * onCreateContextMenu and onContextItemSelected check them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Phase of the blinking elapsed-time view while paused; flipped on each tick of blinkHelper.
     */
    private boolean blinkOn = false;
    /**
     * Posts track-info results and error runnables onto the thread that created the activity,
     * where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * The track list; refreshList gives it a PlaylistAdapter on first use and later only swaps the
     * adapter's playlist.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown. It can be replaced by the player's own instance in playerConnection or by
     * the manager's cached playlist in PlaylistManagerReceiver, so a reference taken earlier may
     * no longer be the one shown.
     */
    private Playlist playlist;
    private AudioCacheBackend lastLoadTask;

    private int screenRotation = -1;
    /**
     * Background colour taken from the toolbar swatch and applied to the controls bar.
     */
    private int toolbarColor;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds,
     * for example 86,400,000 for one day or 0. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.action.LOAD", null,
                this, Audio302973_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", "Audio302973_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Takes a lookup result and shows it: the posted code closes the progress dialog, fills the
     * dialog fields and shows the info dialog, whose views onPrepareDialog paints. Clearing
     * trackInfoTask and pendingItem first means a later save no longer records a lookup as
     * pending.
     */
    void showTrackInfo(final AudioItem item,
                               final DownloadResult metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, rather than dismissDialog, discards the progress dialog so the
                    // next lookup gets a fresh one from onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Both null and the empty() value, compared by reference, count as no metadata.
                    if (metadata != null && metadata != DownloadResult.empty()) {
                        // Got some metadata
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is placed below the track title after a blank
                        // line; for example, track "Evening Mix" and song "Blue Hour" give
                        // "Evening Mix", an empty line, then "Blue Hour".
                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // An online value of 0 reads as offline; any other value as online.
                        builder.append(metadata.online != 0? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        builder.append(newline);
                        // Each statistics line comes from a formatted string resource; current and
                        // unique listeners share one line.
                        builder.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));
                        infoShoutcast = builder.toString();
                    } else {
                        // Not a Shoutcast server or no metadata
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections for every lookup that ends in this method.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog through onCreateDialog the first time and runs
                    // onPrepareDialog on every show, which paints the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadStream(item.url);
                }
            });
        }
    }

    /** Clears the lookup state, as the first lines of showTrackInfo do. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** Called once the track-info fields are filled: the dialog opens at its top. */
    void refreshTrackInfoViews() {
        infoScrollY = 0;
    }

    /** Nothing to clear: onPrepareDialog repaints every view of the dialog from the fields. */
    void clearTrackInfoViews() {
    }

    /**
     * True whenever the bound player holds a playlist that matches this one, whatever the player's
     * state: stopped, paused or playing. False without a player or without a local playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean currentPlaylist = false;
        if (audioService != null && playlist != null) {
            currentPlaylist = playlist.matches(audioService.getPlaylist());
        }
        return currentPlaylist;
    }

    /**
     * Applies the mode to the local and the player's playlist, updates the indicator, stores the
     * mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // Without a local playlist the player's list is always reshuffled; otherwise
                    // it is reshuffled only when hasSameOrder reports a different order from the
                    // local list just shuffled.
                    boolean playlistsSame = playlist != null? servicePlaylist.hasSameOrder(playlist) : false;
                    if (!playlistsSame) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save and notify
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", MODE_PRIVATE);
        // The mode is stored by enum name in a named preferences file shared with the repeat mode;
        // getShuffleMode reads it back, and commit writes it before returning.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeKey = "PLAYLIST_MODE";
                editor.putString(modeKey, mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so menu changes show no toast; the indicator button passes
        // a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and anything else reset the
     * shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL when unset; an unknown stored name makes
     * valueOf throw IllegalArgumentException. The playlist, player and SEQUENTIAL fallbacks apply
     * only if getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeKey = "PLAYLIST_MODE";
            String modeStr = prefs.getString(modeKey, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same sequence as setShuffleMode, but the player is told through its setRepeatMode method
     * instead of through its playlist, and nothing is reshuffled.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeKey = "REPEAT_MODE";
                editor.putString(modeKey, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors getShuffleMode, with OFF as the default and the same fallback order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeKey = "REPEAT_MODE";
            String modeStr = prefs.getString(modeKey, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, tinted
     * inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelling the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A playing flag counts only when the player holds this playlist, so a list the player isn't
     * using shows Play. Exactly one of Play and Pause is visible once both views are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null path other than lastBadStreamUrl; a null path or the remembered one gives
     * false.
     */
    private boolean isNotLastBadStream(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the location
     * cacheService.getFilePath maps the path to.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Records the request, then asks the user. OK opens the system screen for letting this package
     * change system settings, which returns through onActivityResult with
     * REQUEST_SYSTEM_PERMISSIONS; the other button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.kitty"));
                                startActivityForResult(intent, REQUEST_SYSTEM_PERMISSIONS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                }
        );
    }

    /**
     * Finds the total-time view on first use and ignores the call if the layout lacks it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A color of -1 takes the toolbar theme's text colour, and is left as is when the theme
     * attribute is unset; any other value is used directly. The inactive colour is the theme's
     * secondary text colour derived from the active one, or equals the active colour without a
     * toolbar theme. The shuffle and repeat indicators start inactive; updateShuffleIndicator and
     * updateRepeatIndicator, called at the end, recolour them by mode.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.colorOf(ThemeUtils.themeOf(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeOf(this, themeId),
                    this.activeColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView view = findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.activeColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(this.activeColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(this.activeColor);
        }
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu is prepared, so
     * changes made with the indicator buttons show up. Any shuffle mode other than SEQUENTIAL
     * checks the on entry; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back from the system settings screen. resultCode is not used; canWriteSettings is asked
     * again. With permission and a recorded request the flow continues to the storage-permission
     * step; without permission the recorded request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_PERMISSIONS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    // As a convenience, go ahead and do what the user asked before.
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // The user has requested a ringtone, notification sound, or alarm sound
    private void setRingtoneWithPermission(int type, int position) {
        // The type (1–3) and position (the track's index in the playlist) stay pending until the
        // request ends, because the permission callbacks only receive a request code. The sound
        // type is used as that request code, so onRequestPermissionsResult can tell which sound to
        // set.
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        // Three outcomes: a rationale dialog when the system suggests explaining, a direct
        // permission request, or, with storage already granted, the sound is set at once and the
        // pending pair cleared. The first two finish in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound code 1–3, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio302973.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the sound code to the RingtoneManager type; a code outside 1–3 sets nothing but
            // still clears the pending pair.
            switch (type) {
                case RINGTONE :
                    setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND :
                    setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND :
                    setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * The request code is the sound code, and the track comes from pendingPermissionPosition,
     * which is why setRingtoneWithPermission stores it. Example: choosing alarm for the track at
     * index 4 requests with code 3 and, if granted, calls setAsSystemSound(4, TYPE_ALARM). A
     * denial or an empty result array sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        // Cleared after every result, including codes handed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check and the answer is true; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no manager the
     * device is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, position indexes an
     * item, the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows a long toast. Otherwise the item, the playlist folder and the type go to
     * SetRingtoneService, whose outcome arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSystemSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // This device does not have telephony services.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // We cannot write to the media
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText, for the elapsed-time view that blinkHelper also
     * toggles.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302973_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Accepts the three RingtoneManager types that setAsSystemSound is called with here; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the id of the tapped view; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent;
                    // Play hands this playlist to the player and starts it at the playlist's
                    // current index with player type 0. For example, after stepping to index 5
                    // with Next while the player held another list, Play starts at track 5, not at
                    // 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int seekPosition = 0;
                    if (playlist != null) {
                        seekPosition = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TRACK_INDEX", seekPosition);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist being true also guarantees audioService is non-null for
                // the intent below. When the player holds another list, only the local cursor
                // moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // This playlist is not playing; just move to the previous track
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // This playlist is not playing; just move to the next track
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, message);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other stored mode
                // changes nothing.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeat, message);
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeat, message);
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeat, message);
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local cursor, then looks the item up through the adapter; without an item or a
     * bound player nothing more happens. The player gets this playlist, auto-play off and the
     * track index by intent.
     */
    private void playTrackAt(int position) {
        PlaylistAdapter adapter;
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        adapter = (PlaylistAdapter) this.recycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TRACK_INDEX",
                        position);
                startService(intent);
                // Forgetting the title view makes the next updateSeekBar reload the title from the
                // player.
                titleView = null;
                // If the player isn't connected yet, binding uses the same intent; bindRequested
                // makes onStop unbind even if the connection never arrives, and onServiceConnected
                // then refreshes the seek bar.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The group id carries the command and the item id the track position, which
     * onContextItemSelected decodes. The header is the track title, or a generic title when the
     * position yields no item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                String title;
                title = getString(R.string.audio_context_menu_track_info);
                contextMenu.add(ContextMenuGroup.SHOW_INFO, position, Menu.NONE, title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, matching the check in setAsSystemSound.
            if (ringtoneAllowed && hasTelephony()) {
                String title = getString(R.string.audio_context_menu_ringtone);
                contextMenu.add(ContextMenuGroup.RINGTONE, position, Menu.NONE, title);
            }
            if (notificationAllowed) {
                String title = getString(R.string.audio_context_menu_notification_sound);
                contextMenu.add(ContextMenuGroup.NOTIFICATION, position, Menu.NONE, title);
            }
            if (alarmAllowed) {
                String title = getString(R.string.audio_context_menu_alarm_sound);
                contextMenu.add(ContextMenuGroup.ALARM, position, Menu.NONE, title);
            }
            if (shareAllowed) {
                String title = getString(R.string.audio_context_menu_share);
                contextMenu.add(ContextMenuGroup.SHARE, position, Menu.NONE, title);
            }
            // Cache items for a cacheable track, by its cache state: download unless it is
            // cached, queued or downloading; cancel while downloading; play and delete once
            // cached; resume or pause, stop and rewind while it is the player's current track.
            if (item != null && item.isCacheable()) {
                CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(item.url) : CacheItem.CacheStatus.NONE;
                boolean cached = hasCachedFile(item.url);
                // current means the player holds this list, is not stopped and this row is the
                // list's current track; isPlayingCurrentPlaylist being true also makes
                // audioService non-null here. Example: a cached track that is current and paused
                // gets Resume, Stop, Rewind and Delete, but neither Play nor Pause nor the
                // download items.
                boolean current = isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.isCurrent(position);
                boolean paused = current && audioService.isPaused();
                if (!cached && status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING) {
                    contextMenu.add(ContextMenuGroup.DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(ContextMenuGroup.DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if (status == CacheItem.CacheStatus.DOWNLOADING) {
                    contextMenu.add(ContextMenuGroup.CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                if (cached && !current) {
                    contextMenu.add(ContextMenuGroup.PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (paused) {
                    contextMenu.add(ContextMenuGroup.RESUME, position, Menu.NONE, R.string.audio_context_menu_resume);
                }
                if (current && !paused) {
                    contextMenu.add(ContextMenuGroup.PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (current) {
                    contextMenu.add(ContextMenuGroup.STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                    contextMenu.add(ContextMenuGroup.REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                if (cached) {
                    contextMenu.add(ContextMenuGroup.DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Each context item encodes the command in its group id and the track position in its item id
     * (see onCreateContextMenu). An item id of -1 and unknown groups go to the superclass. Known
     * groups report handled even when the command is disallowed or does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        int position;
        boolean handled = false;
        position = item.getItemId();
        if (position != -1) {
            groupId = item.getGroupId();
            switch (groupId) {
                case ContextMenuGroup.RINGTONE :
                    if (ringtoneAllowed) {
                        // Without write-settings access the user is first sent to the system
                        // screen; with it, the flow moves straight to the storage-permission step.
                        // When both are granted, the path ends in setAsSystemSound.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;

                case ContextMenuGroup.NOTIFICATION :
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
                        }
                    }
                    handled = true;
                    break;

                case ContextMenuGroup.ALARM :
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND, position);
                        }
                    }
                    handled = true;
                    break;

                case ContextMenuGroup.SHARE :
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                // buildNowPlayingText already wraps the text in the listening_to
                                // string; an empty result falls back to the same string with the
                                // app name.
                                String text = buildNowPlayingText(shareItem);
                                if (text.length() == 0) {
                                    String appName = AppInfo.nameFor(this, appLabelRes);
                                    text = getString(R.string.listening_to, appName);
                                }
                                // Sent as plain text with ACTION_SEND, without a chooser.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                case ContextMenuGroup.SHOW_INFO :
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            infoItem.source.isLiveStream();
                            // pendingItem must be set before showDialog, since onPrepareDialog
                            // reads it to choose and start the lookup.
                            pendingItem = infoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case ContextMenuGroup.DOWNLOAD_AND_PLAY : {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Live streams and non-cacheable tracks are skipped. With a bound cache
                        // service the download starts directly with play on; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true is started, and AudioCacheServiceReceiver
                        // plays the track when a cache broadcast names it with AUTOPLAY set.
                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                            if (cacheService != null) {
                                String path = track.url;
                                boolean getInfo = false;
                                boolean play = true;
                                cacheService.download(path, getInfo, play);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", track.url);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }

                case ContextMenuGroup.DOWNLOAD : {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Same as download-and-play, with playback off.
                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                            if (cacheService != null) {
                                String path = track.url;
                                boolean getInfo = false;
                                boolean play = false;
                                cacheService.download(path, getInfo, play);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", track.url);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case ContextMenuGroup.CANCEL_DOWNLOAD : {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    handled = true;
                    break;
                }

                // Play and Resume both go through playTrackAt, which sends the play action for
                // this position.
                case ContextMenuGroup.PLAY :
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case ContextMenuGroup.RESUME :
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case ContextMenuGroup.PAUSE :
                    // Acts only when this row is the current track of the list the player holds;
                    // otherwise the selection is still reported as handled.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseService = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseService);
                    }
                    handled = true;
                    break;

                case ContextMenuGroup.STOP :
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopService = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopService);
                    }
                    handled = true;
                    break;

                case ContextMenuGroup.REWIND : {
                    if (audioService != null && playlist != null) {
                        boolean changed = true;
                        // For the player's current track, seek to 0 and reset the stored progress;
                        // for another track only the stored progress in the cache service is
                        // reset. Without a cache service a non-current track cannot be rewound,
                        // and the rows are not redrawn.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        } else {
                            // Cannot rewind paused track: No cache service
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case ContextMenuGroup.DELETE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                // With a bound cache service the file is deleted directly;
                                // otherwise a DELETE intent is started, and a DELETED broadcast,
                                // which cacheReceiver listens for, triggers a resync.
                                cacheService.deleteCachedFile(track.url);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Wires the control buttons and the list, restores dialog and refresh state from
     * savedInstanceState, then chooses how the playlist arrives: wait for a manager that is
     * already busy, ask the manager to load an expandable list, or build the list at once from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean hasShownInfo = false;
        setToolbarTitle(R.string.Audio302973_activity_title);
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation gives no view, the stub is
        // hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsView = musicControlsStub.inflate();
            if (controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recycler = findViewById(R.id.recycler);
        // Enable some optional optimizations ...
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // -1 marks the app label as not yet read.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.nameFor(this);
        }
        // A saved bundle restores the info-dialog fields, the pending lookup item and the refresh
        // flags; hasShownInfo records whether a dialog was up or a lookup was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            hasShownInfo = showingTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString(KEY_LAST_BAD_STREAM_URL);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                hasShownInfo = true;
            }
            infoTitle = savedInstanceState.getString(KEY_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(KEY_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_NOW_PLAYING_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }
        pendingFirstPlay = (savedInstanceState == null);
        if (!Audio302973_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302973_track_types,
                    R.array.Audio302973_track_files);
            if (playlistExpandable) {
                // Load the cached playlist or expand as necessary
                needRefresh = true;
                // When a track-info dialog was
                // showing or being fetched before the restart, a maximum age of 0 is passed
                // instead.
                long maxAge = (!showingTrackInfo && !hasShownInfo)? DateUtils.DAY_IN_MILLIS : 0L;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS (86,400,000 ms); a restart
                // with the info dialog up passes 0.
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built here with the stored shuffle and repeat modes and
                // shown at once, without the manager service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio302973/playlist_785904_504518_302973";
                builder = builder.fromResources(this, R.array.Audio302973_track_files,
                        R.array.Audio302973_track_titles, R.array.Audio302973_track_descriptions,
                        R.array.Audio302973_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // The playlist manager is already working on this playlist
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed; after a restart the saved ones stand.
                boolean expandable = Playlist.isExpandable(this, R.array.Audio302973_track_types,
                        R.array.Audio302973_track_files);
                playlistExpandable = expandable;
                needRefresh = expandable;
            }
            // If the manager is expanding, the refresh progress is shown; before the menu exists
            // this only sets startProgressWhenReady.
            if (Audio302973_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads
        LinearLayout adBlock = findViewById(R.id.contentAdLayout);
        AdsHelper.loadAds(this, adBlock);
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // Applies the theme's colours now; onToolbarSwatchReady may apply swatch colours later.
        applyToolbarTheme(-1);
    }

    /**
     * Called once per id until removeDialog, after which onPrepareDialog fills the dialog on each
     * show. Closing the info dialog by OK or cancel clears showingTrackInfo; cancelling the
     * progress dialog cancels a running lookup and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO :
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO :
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Builds the menu from its resource, then adjusts the share and refresh items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Place the share icon directly on the Action bar
        if (shareInMenu) {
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
        if (needRefresh) {
            // The refresh item stays only when needRefresh is set; a progress request made before
            // the menu existed is honoured now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the pending item and the player reference once the
     * activity ends.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles share, repeat and shuffle choices, jump-to-current, refresh and stop; other ids go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        int id = item.getItemId();
        // Share text comes from the player when it has a track: listening_to with the now-playing
        // text unless that equals no_track, plus the path of a remote item, so "Rain" on a remote
        // track gives the listening_to text, a space and the path. Without a player track it uses
        // the playlist's current item, and finally the app name.
        if (id == R.id.share) {
            String inviteMessage = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    String none = getString(R.string.no_track);
                    if (!trackTitle.equals(none)) {
                        inviteMessage = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem listeningTo = audioService.getCurrentItem();
                if (listeningTo != null && listeningTo.isRemote()) {
                    if (inviteMessage.length() > 0) {
                        inviteMessage += " ";
                    }
                    inviteMessage += listeningTo.url;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    inviteMessage = buildNowPlayingText(currentItem);
                }
            }
            if (inviteMessage.length() == 0) {
                String appName = AppInfo.nameFor(this, appLabelRes);
                inviteMessage = getString(R.string.listening_to, appName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, inviteMessage);
            startActivity(shareIntent);
            selected = true;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat entries apply only with a playlist, and silently, since no message is passed.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                selected = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                selected = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                selected = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.goto_current_track) {
            // Always answers with a toast that there is no current track.
            Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
            selected = true;
        } else if (id == R.id.refresh) {
            // Saves the scroll position before re-expanding the list through the manager service.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            selected = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopService = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopService);
            }
            selected = true;
        }
        return selected? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Stored in this activity's own preferences (getPreferences), separate from the shared file
     * holding the shuffle and repeat modes. findFirstCompletelyVisibleItemPosition returns NO_POSITION when
     * no row is fully visible; 0 is stored then.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index;
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                index = 0;
            } else {
                index = topIndex;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is stored by enum name, together with the current track
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * For the info dialog, each of artist, album, year, stream statistics and description shows
     * its heading, rule and text together when its value is non-empty and hides all three
     * otherwise; an empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView view = infoDialogView.findViewById(R.id.title_text);
                if (view != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        view.setText(infoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = infoDialogView.findViewById(R.id.artist_heading);
                View horizontalView = infoDialogView.findViewById(R.id.artist_line);
                TextView textView = infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalView != null) {
                        horizontalView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (horizontalView != null) {
                        horizontalView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = infoDialogView.findViewById(R.id.album_heading);
                horizontalView = infoDialogView.findViewById(R.id.album_line);
                textView = infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalView != null) {
                        horizontalView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (horizontalView != null) {
                        horizontalView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = infoDialogView.findViewById(R.id.year_heading);
                horizontalView = infoDialogView.findViewById(R.id.year_line);
                textView = infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalView != null) {
                        horizontalView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (horizontalView != null) {
                        horizontalView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                horizontalView = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalView != null) {
                        horizontalView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (horizontalView != null) {
                        horizontalView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = infoDialogView.findViewById(R.id.description_heading);
                horizontalView = infoDialogView.findViewById(R.id.description_line);
                textView = infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalView != null) {
                        horizontalView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out; it
                        // happens only when a description is shown.
                        final ScrollView scrollView = infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (horizontalView != null) {
                        horizontalView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog, starts the lookup for pendingItem: MetadataTask for live
            // streams, AssetInfoTask for bundled assets and RemoteInfoTask for other paths, each
            // reporting to a callback. A missing item posts an error runnable instead.
            AudioItem trackForExtraction = pendingItem;
            if (trackForExtraction != null) {
                if (trackForExtraction.source.isLiveStream()) {
                    // A stream whose path equals lastBadStreamUrl is answered at once with empty
                    // metadata rather than fetched again.
                    if (isNotLastBadStream(trackForExtraction.url)) {
                        pendingItem = trackForExtraction;
                        Audio302973_StreamInfoCallback taskHandler = new Audio302973_StreamInfoCallback(this, trackForExtraction);
                        MetadataTask metadataTask = new MetadataTask(taskHandler);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(trackForExtraction.url);
                    } else {
                        // This stream failed the last time, so there is
                        // obviously no info
                        showTrackInfo(trackForExtraction, DownloadResult.empty());
                    }
                } else {
                    pendingItem = trackForExtraction;
                    Audio302973_TrackInfoCallback taskHandler = new Audio302973_TrackInfoCallback(this, trackForExtraction);
                    if (trackForExtraction.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskHandler);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = trackForExtraction.url;
                            String folder = playlist.folder;
                            // Asset paths are joined to the playlist folder, e.g. folder "f" and
                            // path "a.mp3" give "f/a.mp3"; a null or empty folder leaves the path
                            // alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            AssetFileDescriptor assetFile = getAssets().openFd(assetPath);
                            assetInfoTask.execute(assetFile);
                        } catch (IOException e) {
                            // If the asset can't be opened, the lookup state is cleared and basic
                            // info is posted instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio302973_ShowBasicTrackInfo(this, trackForExtraction));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskHandler);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(trackForExtraction.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio302973_ShowTrackInfoError(this));
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or hands the existing one the current playlist, scrolls to
     * the row saved as listIndex (0 if none), may start the first playback, then resyncs the
     * cache.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio302973);
                recycler.setAdapter(adapter);
            } else {
                // Just notify
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // On a fresh creation with a playlist and a player, track 0 starts if the player is
            // stopped or paused on another list. Paused on this list, or playing, leaves the
            // player alone; either way the chance is used up.
            if (pendingFirstPlay && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // Start playback
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
                pendingFirstPlay = false;
            }
        }
        // The list has changed, so bring its cache items in line
        syncCache();
    }

    /**
     * Runs the cache sync task for the current list, cancelling one still running.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Puts the playlist in the manager's static slot and asks the manager to write the file; the
     * PLAYLIST_SAVED answer needs no action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.action.SAVE", null,
                this, Audio302973_PlaylistManager.class);
        saveIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", "Audio302973_playlist.json");
        Audio302973_PlaylistManager.setCachedPlaylist(playlist);
        startService(saveIntent);
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncWithService(Playlist loaded) {
        // Carries the player's position into a freshly loaded list. A player list that is neither
        // the local instance nor a match for the loaded one is left alone, and the method returns
        // without handing the player anything.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The player's list index is trusted only if that entry is the item the player
                    // reports as current; otherwise the current item is looked up in the loaded
                    // list by item, then by path. A track at index 3 before and at index 5 after
                    // loading moves the loaded cursor to 5; an index of -1 leaves the cursor
                    // unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            trackIndex = loaded.indexOf(nowPlaying);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOf(nowPlaying.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes the player's state and then becomes the player's playlist.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Only expandable playlists are touched. EXPANDED re-runs the expansion; SAVED reloads the
     * file with a maximum age of one day. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsHelper.refresh();
            PlaylistStatus status = Audio302973_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Seeds the manager's static playlist slot with an expander built without resource arrays,
     * carrying the folder, modes and class name, then sends EXPAND with the four track arrays and
     * the file name; SAVE_AFTER_EXPANDING asks the manager to write the file. The answer,
     * PLAYLIST_EXPANDED or an ERROR, collapses the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio302973_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio302973/playlist_785904_504518_302973";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio302973_PlaylistManager.setCachedPlaylist(playlistExpander.build());

        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302973_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302973_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302973_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302973_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", "Audio302973_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Records the info dialog state and refresh flags for onCreate. The pending item goes in only
     * while a lookup is running, and the scroll offset only while the info dialog is up, so
     * otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_STREAM_URL, lastBadStreamUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(KEY_INFO_TITLE, infoTitle);
        outState.putString(KEY_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_INFO_ARTIST, infoArtist);
        outState.putString(KEY_INFO_YEAR, infoYear);
        outState.putString(KEY_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_NOW_PLAYING_TEXT, statusText);
    }

    /**
     * Binds both services, registers the four receivers and refreshes the seek bar. The player is
     * bound with a START action and player type 0 unless already bound or a bind is in flight;
     * onStop undoes the bindings and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Music service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache service; the flag is set at once, so onStop unbinds even before it connects
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            // Broadcasts from the cache service when the cache or a file in it changes
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        // If the player hasn't connected yet, the seek bar is disabled here; onServiceConnected
        // calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list, cancels the cache sync, stops blinking, unbinds
     * both services, unregisters the four receivers and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on the way out unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio302973_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // onServiceConnected starts the blinker again for a paused player
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbind from the music service
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind still in flight, since bindRequested alone is enough to
            // reach here.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Forgetting the views ends progressUpdater's one-second loop, which needs seekBar, and
        // makes the next start look them up afresh.
        titleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item's action view; if the menu isn't built yet, the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // This is OK if the menu or action has not been created yet
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the text in statusText before showing it, so the last title is saved even when the
     * view is missing.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Enabled only while the player holds this list. With a track, the bar's maximum is the
     * duration and its progress the current position, both shown through TimeFormatter, with -1
     * shown as 0:00; while playing, progressUpdater is scheduled one second later. Dragging seeks
     * only when the change comes from the user and the player holds this list.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar progressBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // User action
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * binder.service.get() yields the running service. When the service already holds a
     * non-empty playlist that matches this one, the activity adopts the service's instance so
     * both work on one object. Otherwise the service is given the activity's playlist. Track 0
     * starts here only on a fresh creation whose playlist was ready before the service connected.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player starts the blinking of the elapsed time, as the Paused broadcast
            // does.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (Audio302973.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service is already using a playlist
                    boolean replace = Audio302973.this.playlist.matches(servicePlaylist);
                    if (replace) {
                        Audio302973.this.playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio302973.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingFirstPlay) {
                    // Playlist just loaded and service just launched:
                    // Play the first track in the list if the service is stopped, or paused on
                    // another list, as refreshList does
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    pendingFirstPlay = false;
                }
            }
            // Indicators are refreshed from the stored modes now that the player is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; bindRequested and audioService stay, so onStop still
        // unbinds.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is asked to load its data file; its LOADED broadcast
     * reaches cacheReceiver, which resyncs the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.queueLoad("Audio302973_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            lastLoadTask = null;
        }
    };

    /**
     * A vibrant swatch of -1 leaves the controls background as is; the text swatch goes to
     * applyToolbarTheme, where -1 means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int textSwatch) {
        if (vibrantSwatch != -1) {
            this.toolbarColor = vibrantSwatch;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textSwatch);
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible; it runs while paused
     * and is stopped, with the view forced visible, on Preparing, Stopped, Playing and in onStop.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Gives the title with optional "(artist, album, year)" details and, when shareable, the path.
     * Without a title, the path is used alone, with no details. Title "Rain", artist "Kai" and
     * album "Blue" give "Rain (Kai, Blue)" before it is placed into the listening_to string. A
     * null item, or one with neither title nor path, gives "", so the callers use the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                String osPath = item.url;
                if (osPath != null && osPath.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Details keep the artist, album, year order and skip empty ones: album "Blue" and
                // year "1999" give "Rain (Blue, 1999)", and a year alone gives "Rain (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // Remote items add their path after a space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Synchronizes the cache states of the playlist items with the files and the player
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are read; it is set before execute and read
         * from the background thread.
         */
        Audio302973 activity;

        /**
         * Returns whether any cache entry changed; with no playlist or no cache service it does
         * nothing and returns false. With a player it also reconciles play statuses; without one
         * it only checks files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoDelete = CachePreferences.isAutoDelete();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrentTrack is only read together
                    // with isPlaylistSame, so the value used here never takes effect.
                    AudioItem nowPlaying = isPlaylistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Check the cache status of each file
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked per item, so syncCache and onStop can end a long
                        // pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            boolean isCurrentTrack = item.isSameAs(nowPlaying);
                            // Check the state
                            if (activity.cacheService.contains(path)) {
                                CacheItem itemState = activity.cacheService.getItem(path);
                                // An entry counted as cached is marked uncached when auto-delete
                                // is off or its file is gone.
                                if (itemState.saved && !(autoDelete && activity.hasCachedFile(path))) {
                                    // The item was cached, but its file is not available
                                    activity.cacheService.setItemSaved(path, false);
                                    updated = true;
                                }
                                CacheItem.CacheStatus itemStatus = itemState.status;
                                // With auto-download on, a queued cacheable track that is not a
                                // live stream is downloaded without info or playback.
                                if (autoDownload && itemStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING) {
                                    // Stale PLAYING or STREAMING statuses become STOPPED unless
                                    // the item is the player's current track of this list.
                                    if (!isPlaylistSame || !isCurrentTrack) {
                                        // The saved state says it is playing, but it is either not
                                        // the current playlist or not its currently playing track
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Translate actual playing state to service state
                            if (isPlaylistSame && isCurrentTrack) {
                                // The current track's status follows the real player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Example: the player
                                // streaming track 2 of this list marks track 2 STREAMING and turns
                                // any other PLAYING or STREAMING entry to STOPPED.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Just check the disk cache state
                    int itemCount = activity.playlist.size();
                    // Without a player, only saved entries whose file check fails are marked
                    // unsaved.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            if (activity.cacheService.contains(path)
                                    && activity.cacheService.getItem(path).saved
                                    && !(autoDelete && activity.hasCachedFile(path))) {
                                // The item was cached, but its file is not available
                                activity.cacheService.setItemSaved(path, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        /**
         * Redraws the list only if the pass was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean)result;
            if (!isCancelled() && updated) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Reads the player position, shows it and reposts itself one second later while the player is
     * playing; it stops when the player stops playing, when the player reference is null or when
     * seekBar has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            } else if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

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

    /**
     * Updates the controls from player broadcasts, ignoring all of them while the player holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED".equals(action)) {
                    String name = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.STATE");
                    intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
                    // The state name is turned back into the enum; an unknown name makes valueOf
                    // throw.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(name);
                    switch (state) {
                        // Preparing shows the new title and the Pause button, stops blinking and
                        // resets the elapsed time.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar and time, shows Play, stops blinking and clears
                        // the title unless it shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            String none = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(none)) {
                                setTitleText("");
                            }
                            break;

                        // Playing re-reads position and duration through updateSeekBar, which
                        // restarts the one-second progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows Play and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so they reflect the new state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While stopped, new text blanks the title unless
                    // no_track is showing; for example, a stopped player announcing "Rain" while
                    // the title shows "Rain" leaves it empty.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTitleText(text);
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.TRACK_CHANGED".equals(action)) {
                    // Ignored
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title.
                    String error = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTitleText(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's answers: a loaded or expanded list replaces the local one, a failed
     * load starts an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced below. The service is refreshed
                // only when it has no playlist, or holds one that matches the old local playlist.
                // A service playing a different list keeps it.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist chkServicePlaylist = audioService.getPlaylist();
                    updateService = (chkServicePlaylist == null || chkServicePlaylist.matches(playlist));
                }
                // Stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio302973_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the player's position is carried into the list before
                    // refreshList may start playback and before the list is saved.
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // updateService is true only when audioService was non-null, so the call below
                    // is guarded.
                    if (updateService) {
                        // Now that the loaded playlist is ready to use,
                        // "refresh" the service with it
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && Audio302973.this.isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            // Reflect the fact that the service is paused
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays, whose answer
                // arrives here as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if (audioService != null) {
                    Playlist chkServicePlaylist = audioService.getPlaylist();
                    updateService = (chkServicePlaylist == null || chkServicePlaylist.matches(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio302973_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same steps as a load, without saving, since the expansion was asked to save
                    // afterwards.
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        // Now that the expanded playlist is ready to use,
                        // "refresh" the service with it
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Refresh progress ends whether or not a playlist came back.
                collapseRefreshAction();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // Only ERROR_EXPANDING needs handling: it ends the refresh progress that
                    // expandPlaylist began.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SYSTEM_PERMISSIONS = 50;

    /**
     * Keys under which onSaveInstanceState stores the state that onCreate reads back.
     */
    private static final String KEY_LAST_BAD_STREAM_URL = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NOW_PLAYING_TEXT = "StatusText";

    /**
     * Sound codes used for pendingPermissionType and as storage-permission request codes.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    /**
     * Groups for the context menu
     */
    private interface ContextMenuGroup {
        /**
         * Values are the group ids given to context items and read back in onContextItemSelected;
         * the first three equal the sound codes but are separate constants.
         */
        int RINGTONE = 1;
        int NOTIFICATION = 2;
        int ALARM = 3;
        int SHARE = 4;
        int SHOW_INFO = 6;
        /**
         * Groups from here on are added only for cacheable tracks, by their cache and play state.
         */
        int DOWNLOAD_AND_PLAY = 11;
        int DOWNLOAD = 12;
        int CANCEL_DOWNLOAD = 13;
        int PLAY = 14;
        int RESUME = 15;
        int PAUSE = 16;
        int STOP = 17;
        int REWIND = 18;
        int DELETE = 19;
    }

}
