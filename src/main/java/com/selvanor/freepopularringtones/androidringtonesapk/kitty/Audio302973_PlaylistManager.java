/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread,
 * around one playlist held in a static field. Each step writes its state to SharedPreferences
 * under "STATUS", so other components can poll it through the static getStatus and is* helpers.
 * Each outcome is also sent as a broadcast: loaded, not loaded, saved, expanded or error.
 * Expanding builds a new playlist from four string-array resources named in the intent, replaces
 * the cached one and can then save it. A CANCEL intent acts at once in onStartCommand on the main
 * thread, setting flags the worker checks after loading and before and after expanding.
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

public class Audio302973_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static getter and setter; LOAD and a successful EXPAND
     * replace it, and SAVE writes whatever it holds.
     */
    private static Playlist cachedPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFileStore storage;
    private volatile Playlist.PlaylistExpander expander;

    public Audio302973_PlaylistManager() {
        super("Audio302973_PlaylistManager");
        // Each new instance starts at UNKNOWN in memory, while the persisted status may still hold
        // the last value an earlier instance wrote.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Status
     * records which; a cancel is then reported as CANCELLED_LOADING by the caller.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;

        this.storage = new Playlist.PlaylistFileStore();
        if (this.storage == null)
            return playlist;

        try {
            // The time is taken before load, so time spent reading the file does not add to the
            // computed age.
            long currentTime = System.currentTimeMillis();
            this.storage.load(this, playlistFilename);
            if (this.storage.isCancelled() || this.storage.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            long age = currentTime - this.storage.timestamp;
            // A maxAge of zero or less turns the age check off, and a timestamp in the future
            // gives a negative age and counts as stale. For example, with maxAge 86,400,000 and a
            // file written 90,000,000 ms ago, age > maxAge gives STALE and the playlist is never
            // read.
            if (maxAge > 0 && (age < 0 || age > maxAge))
                setStatus(PlaylistStatus.STALE);
            else {
                playlist = this.storage.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first or
            // it would be unreachable.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Lets any component read the last persisted status without binding to the service. valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends the save here, and the error broadcast
        // carries the filename as given, possibly null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the store exists, so a concurrent CANCEL or onDestroy sees SAVING
        // and leaves the save to finish.
        setStatus(PlaylistStatus.SAVING);

        this.storage = new Playlist.PlaylistFileStore( playlist);
        if (this.storage == null)
            return;

        try {
            this.storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // PLAYLIST_SAVED is sent only when save returned without throwing.
            Intent intent = new Intent();
            intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so any receiver of a broadcast sent after this call reads the
     * new status through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The extra is taken from the current status field, so callers set the error status first, as
     * every caller here does.
     */
    private void broadcastError(String filename, String uniqueId) {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
        if (uniqueId != null)
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.PLAYLIST_ID", uniqueId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status once and compares it with both states.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file store that is running or pending is cancelled unless a save is under way. A live
        // expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isRunning() || this.storage.isPending()))
            this.storage.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and the status is left as it was.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);

            String playlistFilename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME");
            // Without the extra, maxAge defaults to one day, which is 86,400,000 ms.
            long maxAge = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            Playlist playlist = loadPlaylist(playlistFilename, maxAge);

            // Cancellation is checked even after a successful load, and then the result is dropped
            // and cachedPlaylist is left unchanged. This also counts an expander still held from
            // an earlier EXPAND in the same instance.
            if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            // The broadcast carries the status loadPlaylist set, such as NOT_FOUND, STALE or
            // ERROR_LOADING, so receivers can tell why no playlist came back.
            if (playlist == null) {
                Intent notloadedIntent = new Intent();
                notloadedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notloadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS", this.status.name());
                notloadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", playlistFilename);
                sendBroadcast(notloadedIntent);
            }
            else {
                // The status stays FRESH, as loadPlaylist set it.
                cachedPlaylist = playlist;
                if (cachedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", playlistFilename);
                    sendBroadcast(loadedIntent);
                }
            }
        }
        else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME");
            // Saves whatever is cached at the time, and savePlaylist sets SAVING again before it
            // writes.
            savePlaylist(cachedPlaylist, filename);
        }
        else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND needs a playlist already cached, either by an earlier LOAD or through
            // setCachedPlaylist.
            Playlist playlist = cachedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist != null ? playlist.id : null;
            // A missing id extra leaves 0, and getStringArray(0) throws
            // Resources.NotFoundException, which is not caught here.
            int filenamesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME");
            // Saving needs SAVE_AFTER_EXPANDING true and a filename that is not empty. A null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean savePlaylist = !"".equals(filename) &&
                    intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;
            // A CANCEL received before this point stops the work before any resource is read.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, (playlist != null) ? playlist.id : null);
                return;
            }
            else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander gets the id and name here, then the description, type, category
                    // and default track type are copied from the cached playlist before expand
                    // runs.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        String[] filenames = res.getStringArray(filenamesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        
                        this.expander.description = playlist.description;
                        this.expander.type = playlist.playlistType;
                        this.expander.category = playlist.category;
                        this.expander.defaultTrackType = playlist.defaultTrackType;
                        expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // An expander cancellation wins even when build returned a playlist, and then the
            // cached playlist is not replaced.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // The cache is replaced before the broadcast, so receivers that call
                // getCachedPlaylist get the expanded playlist.
                cachedPlaylist = expandedPlaylist;
                if (cachedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    expandedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(expandedIntent);
                }

                // The save runs after the EXPANDED broadcast on the same worker thread, moving the
                // status on to SAVING and then SAVED or ERROR_SAVING.
                if (savePlaylist)
                    savePlaylist(expandedPlaylist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.action.CANCEL".equals(action)) {
            // nop
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
     * instead of waiting behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302973.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                // As in onDestroy, a store that is saving is not cancelled.
                if (this.storage != null && this.status != PlaylistStatus.SAVING)
                    this.storage.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;
                if (this.expander != null)
                    this.expander.cancel();

                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed to IntentService's queue. The CANCEL branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
