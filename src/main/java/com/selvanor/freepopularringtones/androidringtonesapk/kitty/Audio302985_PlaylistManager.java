/*
 * Loads, expands and saves a single playlist that is held in a static field shared by the whole
 * process, running each request on the IntentService worker thread. onHandleIntent dispatches
 * LOAD, EXPAND and SAVE actions. LOAD reads a Playlist.PlaylistFileStore and rejects it when too
 * old, EXPAND builds a fuller playlist from four string-array resources and may save it, and SAVE
 * writes the current playlist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which getStatus and the is* helpers read back, and reports its outcome as a
 * broadcast. CANCEL is acted on in onStartCommand on the main thread, so it can flag work that the
 * worker thread is still doing.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302985_PlaylistManager extends IntentService {

    //
    // Internal state
    //
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; it stays UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and kept here so a CANCEL arriving mid-load can reach the
     * running store.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set it stays true for the rest of this service instance, so every later LOAD or EXPAND
     * it handles reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio302985_PlaylistManager() {
        super("Audio302985_PlaylistManager");
    }

    /**
     * Set only after a successful load or expansion, and before the matching broadcast, so
     * receivers can fetch it through getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // A store that is saving is left to finish; only a load is told to cancel through
                // cancelMode.
                if(fileStore != null && status != PlaylistStatus.SAVING) {
                    fileStore.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Follows the same rule as CANCEL: a save in progress is never cancelled on destroy, while
        // a running or pending load or expansion is.
        if(status != PlaylistStatus.SAVING && fileStore != null &&
                (fileStore.isRunning() || fileStore.isPending()))
        {
            fileStore.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;
        }
        if(expander != null &&
                (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.action.LOAD".equals(action))
            {
                    setStatus(PlaylistStatus.LOADING);
                    String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME");
                    // Defaults to one day; a value of 0 or less turns off the age check in
                    // loadPlaylist.
                    long maxAge = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                    // An empty or missing filename fails at once without creating a file store, so
                    // the error broadcast then carries no FILENAME extra when it was null.
                    if(filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    } else {
                        Playlist playlist = loadPlaylist(filename, maxAge);

                        // Cancellation is checked before the result, so a cancelled load reports
                        // CANCELLED_LOADING even though loadPlaylist left ERROR_LOADING, and any
                        // playlist it returned is dropped.
                        if(cancelled ||
                                (fileStore != null && fileStore.isCancelled()) ||
                                (expander != null && expander.isCancelled()))
                        {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if(playlist == null) {
                            // The STATUS extra tells receivers why nothing loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent appIntent = new Intent();
                            appIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            appIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            appIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS", status.name());
                            appIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(appIntent);
                        } else {
                            if(playlist != null) {
                                Intent appIntent = new Intent();
                                appIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                appIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist replaces the shared one, and the status
                                // stays FRESH as set by loadPlaylist.
                                setCurrentPlaylist(playlist);
                                appIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(appIntent);
                            }
                        }
                    }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.action.EXPAND".equals(action))
            {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Intents run one at a time in arrival order, so a LOAD queued before this
                    // EXPAND has already finished and set the playlist used here.
                    Playlist playlist = getCurrentPlaylist();
                    if(playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        String playlistId = playlist.id;
                        Playlist expandedPlaylist = null;
                        // Each id must name a string-array resource; the four arrays are passed to
                        // the expander unchanged.
                        int filesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME");
                        // An empty filename turns saving off, but a null one keeps the flag, and
                        // savePlaylist then ends in ERROR_SAVING.
                        boolean savePlaylist = "".equals(filename) ? false :
                                intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                        // Checked before any resources are read, so a cancel that arrived earlier
                        // skips the expansion entirely.
                        if(cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }
                        else if(playlist == null) {
                            expandedPlaylist = null;
                        } else {
                            Resources resources = this.getResources();
                            if(resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can call
                                // cancel on it while expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if(expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Playlist-level metadata is copied from the current playlist;
                                    // only the track lists come from the resources.
                                    expander.description = playlist.description;
                                    expander.type = playlist.playlistType;
                                    expander.category = playlist.category;
                                    expander.defaultTrackType = playlist.defaultTrackType;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // As with loading, a cancelled expansion is reported as cancelled even if
                        // a playlist was built.
                        if(expander != null && expander.isCancelled()) {
                            // The expansion was cancelled
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if(expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            // EXPANDED is set first; a following save moves the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if(expandedPlaylist != null) {
                                Intent appIntent = new Intent();
                                appIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                appIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                // Unlike the load broadcast, this one identifies the result by
                                // playlist id rather than by filename.
                                appIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(appIntent);
                            }
                            // Save the expanded playlist
                            if(savePlaylist) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.action.SAVE".equals(action))
            {
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME");
                    // With no current playlist, or no filename, this ends as ERROR_SAVING with an
                    // error broadcast.
                    savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.action.CANCEL".equals(action)) {
                    // handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file is read and fresh; otherwise it returns null and the
     * status tells why: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFileStore();

        try {
            if(fileStore != null) {
                // Taken before reading, so the time spent in load does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if(!fileStore.isCancelled() && !fileStore.hasError()) {
                    long age = now - fileStore.timestamp;
                    // With the default one-day maxAge of 86,400,000 ms, a file stamped 25 hours
                    // ago gives age 90,000,000 and is STALE; a timestamp later than now gives a
                    // negative age and is STALE too.
                    if(maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the age check passes, so a stale file is
                        // never parsed.
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    // A cancel is then reported as CANCELLED_LOADING by the caller.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves only a non-null playlist under a non-empty filename; every other path, including an
     * IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, CANCEL and onDestroy leave this store alone.
            setStatus(PlaylistStatus.SAVING);
            try {
                if(null == (fileStore = new Playlist.PlaylistFileStore(playlist))) {
                    return;
                }
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent appIntent = new Intent();
                appIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.PLAYLIST_SAVED");
                appIntent.addCategory(Intent.CATEGORY_DEFAULT);
                appIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(appIntent);

                // Returning here keeps a successful save out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is taken from the current field, so callers set the status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent appIntent = new Intent();
        appIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager.broadcast.ERROR");
        appIntent.addCategory(Intent.CATEGORY_DEFAULT);
        appIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            appIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            appIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(appIntent);
    }

    /**
     * Returns UNKNOWN until setStatus has written once; the stored string is always a
     * PlaylistStatus name written by setStatus, so valueOf maps it back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302985.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, since an expansion can end by saving the playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
}
