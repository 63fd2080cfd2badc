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

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. CANCEL
 * is caught in onStartCommand() on the main thread, so it can stop work that is already running
 * instead of waiting in the queue. Each status change is also written to SharedPreferences, so the
 * static helpers can report it from any component, even after this service has stopped.
 */
public class Audio302989_PlaylistManager extends IntentService {
    //------------------------------------------------------------------------
    // Constants for getting extras from the playlist manager.
    //------------------------------------------------------------------------
    public static final String EXTRA_FILENAME                 = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID             = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID            = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS        = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS                   = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID              = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.PLAYLIST_ID";

    //------------------------------------------------------------------------
    // All private members of the Audio302989_PlaylistManager class. The member variables
    // that reference tasks are declared volatile so they'll be re-read
    // each time they're used.
    //------------------------------------------------------------------------

    // Current live playlist.
    private static Playlist currentPlaylist;

    // Flag set to true when we want to cancel what we're
    // doing and shut down.
    private volatile boolean cancelled;

    // Playlist load/save task, if one is running.
    private volatile Playlist.PlaylistFileStore fileStore;

    // Playlist expander task, if one is running.
    private volatile Playlist.PlaylistExpander expander;

    // Name of the preferences file holding the status.
    private static final String PREFS_NAME   = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302989.PlaylistManager";

    // Keys for reading preferences.
    private static final String STATUS_PREF  = "STATUS";

    // Status of the current or previous playlist operation.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Keys for intent actions.
    public static final String ACTION_LOAD                    = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302989.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND                  = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302989.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE                    = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302989.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL                  = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302989.PlaylistManager.action.CANCEL";

    // Keys for broadcast actions.
    public static final String BROADCAST_PLAYLIST_LOADED      = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302989.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED       = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302989.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED    = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302989.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR                = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302989.PlaylistManager.broadcast.ERROR";

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager()
    //
    // Default constructor. Enables the superclass.
    //----------------------------------------------------------------
    public Audio302989_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio302989_PlaylistManager");
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.getCurrentPlaylist().
    //
    // Called by other classes if they need to get access to the
    // current playlist. Useful when the load was done in one
    // class and expanding in another.
    //----------------------------------------------------------------
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives the service instance within the process. It is null
        // until a load or expand succeeds or setCurrentPlaylist() is called.
        return currentPlaylist;
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.readStatus().
    //
    // Reads the status of the playlist manager from the
    // SharedPreferences object.
    //    Parameters:    The current context.
    //    Returns:       The status of the playlist manager.
    //----------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Status to return.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Open the stored preferences.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored strings must match PlaylistStatus constant names. valueOf() rejects any other
        // string, so renaming a constant affects statuses saved earlier.
        if (settings != null && settings.contains(STATUS_PREF)) {
            // Read the status.
            result = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.setCurrentPlaylist().
    //
    // Static method for setting the current playlist.
    //
    //    Parameters:    playlist: The playlist to set as the
    //                   current playlist.
    //----------------------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.isExpanding().
    //
    // Static method for checking if the playlist manager is busy
    // expanding a playlist.
    //
    //    Parameters:    context: The current context.
    //    Returns:       Whether the task is expanding a playlist.
    //----------------------------------------------------------------
    static boolean isExpanding(ContextWrapper context) {
        // Reads the saved preference, not the instance field. The result is the last status
        // written, even if the service is no longer running.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.isLoadingOrExpanding().
    //
    // Static method for checking if the playlist manager is busy
    // loading or expanding.
    //
    //    Parameters:    context: The current context.
    //    Returns:       Whether the task is busy.
    //----------------------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        // Read the status.
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.isSavingOrExpanding().
    //
    // Static method for checking if the playlist manager is busy
    // saving or expanding.
    //
    //    Parameters:    context: The current context.
    //    Returns:       Whether the task is busy.
    //----------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper context) {

        // Read the status.
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.onCreate().
    //
    // Called when the playlist manager instance is created.
    //----------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.onDestroy().
    //
    // Called when the playlist manager is about to be destroyed.
    // Stops any running tasks.
    //----------------------------------------------------------------
    @Override
    public void onDestroy() {

        // If a save is being done then allow it to complete, otherwise cancel the file store.
        if (status != PlaylistStatus.SAVING && fileStore != null &&
           (fileStore.isRunning() || fileStore.isPending())) {
            // A save in progress is left to finish. Any other file store work is stopped by
            // setting its cancel mode, not by calling a method.
            fileStore.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;
        }

        // Cancel any playlist expander.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.onHandleIntent().
    //
    // Handle an incoming intent, in this case for one of the
    // playlist manager actions.
    //
    //    Parameters:    intent: The intent object.
    //----------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored. Unknown actions, and CANCEL (already handled in
        // onStartCommand), change no status.
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD needs a non-empty filename. Otherwise the status becomes ERROR_LOADING and an
            // error is broadcast. The maximum age defaults to 86400000 ms (24 h × 3600 s × 1000
            // ms). A value of zero or less turns off the age check.
            if (ACTION_LOAD.equals(action)) {

                // Set the status.
                setStatus(PlaylistStatus.LOADING);

                // Get the filename of the playlist file, if there is one.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the maximum age, one day by default.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Attempt to load a playlist. If the filename is null or empty then the load fails.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist() sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, the
                    // last also when load() reports cancelled or failed.
                    Playlist playlistFromCache = loadPlaylist(filename, maxAgeMillisecs);

                    // Only report the result if nothing was cancelled in the meantime.
                    if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        // The result is reported only when no cancel flag is set on this service,
                        // the file store or the expander. Otherwise the status becomes
                        // CANCELLED_LOADING.
                        if (playlistFromCache != null) {
                            // Send a broadcast to say the playlist loaded OK.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Store the playlist and pass on the filename.
                            Audio302989_PlaylistManager.currentPlaylist = playlistFromCache;
                            broadcastIntent.putExtra(Audio302989_PlaylistManager.EXTRA_FILENAME, filename);

                            // Sent after currentPlaylist is updated, so receivers calling
                            // getCurrentPlaylist() get the loaded playlist.
                            sendBroadcast(broadcastIntent);
                        } else {

                            // Send a broadcast to say the playlist failed to load.
                            Intent broadcastIntent = new Intent();
                            // EXTRA_STATUS tells receivers why nothing loaded, for example STALE
                            // versus NOT_FOUND.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Include the status so the UI can handle differential display.
                            broadcastIntent.putExtra(Audio302989_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Audio302989_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {

                        // Set the status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Send a broadcast to say the load was cancelled.
                        broadcastError(filename, null);
                    }
                } else {

                    // Set the status.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Send a broadcast to say the load failed.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Set the status.
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist.
                Playlist playlist = Audio302989_PlaylistManager.currentPlaylist;

                // A current playlist is required.
                if (playlist != null) {
                    // Captured before expanding, so every error broadcast below names the playlist
                    // that was asked for.
                    String playlistId = playlist.id;

                    // Get resource IDs and the name of a file to store the playlist in.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four resource IDs must be supplied. 0 is not a valid resource ID, and
                    // getStringArray() throws Resources.NotFoundException for it.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get the filename of the file to write to.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Default to no saving after expanding.
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test. savePlaylist() then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // If the task was cancelled while we were waiting, don't do any work.
                    Playlist expandedPlaylist = null;
                    // The cancel flag is checked once, before expanding. A cancel that arrives
                    // during expand() is detected afterwards through expander.isCancelled().
                    if (cancelled) {

                        // Set the status.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Send a broadcast to say the playlist expanding failed.
                        broadcastError(null, playlist.id);
                        return;

                    } else {

                        if (playlist != null) {

                            // Load all the resources as string arrays.
                            Resources res = getResources();
                            // The expander is kept in a field so that onStartCommand() and
                            // onDestroy() can cancel it while expand() runs.
                            if (res != null) {

                                // Create an object to do the expanding.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {

                                    // Get the resources.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Copy the playlist's settings to the expander.
                                    expander.description = playlist.description;
                                    expander.type = playlist.playlistType;
                                    expander.category = playlist.category;
                                    expander.defaultTrackType = playlist.defaultTrackType;

                                    // Expand the playlist.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                                } else {
                                    // Ignore - could not create a playlist to play.
                                }
                            }
                        }
                    }

                    // Report the result of the expanding.
                    if (expander != null && expander.isCancelled()) {

                        // Set the status.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Send a broadcast to say the playlist expanding failed.
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist == null) {

                        // Set the status.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Send a broadcast to say the playlist expanding failed.
                        broadcastError(null, playlistId);
                    } else {

                        // Set the status.
                        setStatus(PlaylistStatus.EXPANDED);

                        // If the expanded playlist has content then broadcast it.
                        if (expandedPlaylist != null) {
                            // Send a broadcast to say the playlist has expanded OK.
                            Intent broadcastIntent = new Intent();
                            // currentPlaylist is replaced before the broadcast is sent.
                            // EXTRA_PLAYLIST_ID carries the expanded playlist's id.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the expanded playlist as the current playlist.
                            Audio302989_PlaylistManager.currentPlaylist = expandedPlaylist;
                            // Let the broadcast listeners/receivers know which playlist the expanded version corresponds to.
                            broadcastIntent.putExtra(Audio302989_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Save the playlist to disk if required.
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. savePlaylist() then writes SAVING
                            // and then SAVED or ERROR_SAVING, so the saved status no longer reads
                            // EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {

                    // Set the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Send a broadcast to say there is no playlist to expand.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Set the status.
                setStatus(PlaylistStatus.SAVING);

                // Get the filename of the file to write to.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the current playlist.
                savePlaylist(Audio302989_PlaylistManager.currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.loadPlaylist().
    //
    // Internal routine to load a playlist from a saved file,
    // unless the file is too old.
    //
    //    Parameters:    filename: The filename to load from.
    //                   maxAgeMillisecs: If the local file is
    //                   older than this, it is treated as stale
    //                   and not loaded.
    //    Returns:       The loaded playlist, or null if none.
    //----------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Loaded playlist to return.
        Playlist result = null;

        // Create the object to handle the loading.
        fileStore = new Playlist.PlaylistFileStore();

        // The new file store replaces any earlier one, so cancel requests reach this load.
        if (fileStore != null) {

            // FileNotFoundException is a subclass of IOException, so its catch must come first or
            // it would never be reached.
            try {

                // Set up the object with the details it needs to determine if
                // the playlist file is too old.
                long nowMillisecs = System.currentTimeMillis();
                // The current time is taken before load(), so time spent opening the file does not
                // count toward the file's age.
                fileStore.load(this, filename);

                // Example with maxAge 86400000: a file modified 90000000 ms ago is STALE, and one
                // modified 3600000 ms ago is loaded. A negative age, meaning a timestamp in the
                // future, is also STALE. FRESH is set only after readPlaylist() returns without throwing.
                if (!fileStore.isCancelled() &&
                    !fileStore.hasError()) {

                    // Work out the age of the file.
                    long fileAgeInMillisecs = nowMillisecs - fileStore.timestamp;

                    // If a max age has been specified, check the age of the file to determine whether
                    // it is still fresh.
                    if (maxAgeMillisecs <= 0 || (fileAgeInMillisecs >= 0 && fileAgeInMillisecs <= maxAgeMillisecs)) {

                        // File is no older than the max age, so load it to create the playlist.
                        result = fileStore.readPlaylist(this);

                        // There was no error loading the playlist so set the status to fresh.
                        setStatus(PlaylistStatus.FRESH);
                    } else {

                        // Set the status.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {

                    // A cancel is then reported as CANCELLED_LOADING by the caller.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {

                // Could not open the file.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {

                // There was an error reading the file.
                ioe.printStackTrace();
                // The result stays null, and receivers see ERROR_LOADING in the broadcast status.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the file is stale, missing or unreadable, or when load() reports cancelled
        // or failed.
        return result;
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.savePlaylist().
    //
    // Internal routine to save a playlist for future reloading
    // from disk. Handles any errors internally.
    //
    //    Parameters:    playlist: The playlist to save.
    //                   filename: Name of the file to save to
    //                   (excluding the path) if save required.
    //----------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String filename) {

        // To save, there must be a playlist and filename.
        boolean error = false;
        // Fails with a null playlist (for example, SAVE before any load), or with a null or empty
        // filename. The error broadcast leaves out the filename when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {

            // Set the status.
            setStatus(PlaylistStatus.SAVING);

            // Create the object to handle the saving. New playlist 'wraps' the playlist
            // we need to save.
            fileStore = new Playlist.PlaylistFileStore(playlist);
            // While the status is SAVING, onDestroy() leaves this file store running so the save
            // completes.
            if (fileStore != null) {

                try {
                    // Save the file.
                    fileStore.save(this, filename);

                    // Set the status.
                    setStatus(PlaylistStatus.SAVED);

                    // Send a broadcast to say the playlist saved OK.
                    Intent broadcastIntent = new Intent();
                    // SAVED is written before the broadcast, so receivers calling readStatus() see
                    // it.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {

                    // Error saving the file.
                    ioe.printStackTrace();
                    // The flag routes this failure into the shared ERROR_SAVING path below.
                    error = true;
                }
            }
        }

        // This is the single failure path. The status must be set before broadcastError(), which
        // reads the status field.
        if (error) {
            // Set the status.
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Send a broadcast to say there was an error saving the playlist.
            broadcastError(filename, null);
        }
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.onStartCommand().
    //
    // Called when the playlist manager is started with
    // startService(). This is where we capture cancel intents.
    //
    //    Parameters:    intent: The incoming intent.
    //                   flags: Flags passed to us.
    //                   startId: request for this playlist
    //                   manager.
    //    Returns:       How we would like to be re-started if
    //                   sticky.
    //----------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued. This lets CANCEL take effect while
        // onHandleIntent() is busy with earlier work.
        if (intent != null) {
            final String action = intent.getAction();
            // The cancelled flag is never reset. It stays set for the rest of this instance's
            // life.
            if (ACTION_CANCEL.equals(action)) {

                // Set the cancelled flag, the playlist manager itself
                // to stop, and any filestore to stop unless it is saving.
                cancelled = true;
                if (fileStore != null && status != PlaylistStatus.SAVING) {
                    fileStore.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service whatever start IDs are pending. IntentService's onDestroy()
                // then quits its looper, so queued intents are dropped.
                stopSelf();
            }
        }

        // The CANCEL intent is queued as well. onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.setStatus().
    //
    // Sets the status of the current, or last, playlist operation.
    //
    //    Parameters:    status: The new status.
    //----------------------------------------------------------------
    private void setStatus(PlaylistStatus status) {
        // The instance field is what broadcasts report. The preference is what the static helpers
        // read.
        this.status = status;

        // Store the status in the preferences.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                // commit() writes synchronously, so a readStatus() call that follows sees the new
                // value.
                editor.commit();
            }
        }
    }

    //----------------------------------------------------------------
    // Audio302989_PlaylistManager.broadcastError().
    //
    // Sends a broadcast to say the current playlist operation failed.
    //
    //    Parameters:    filename: The filename of the playlist
    //                   file involved.
    //                   playlistId: The ID of the playlist the
    //                   service was expanding.
    //----------------------------------------------------------------
    private void broadcastError(String filename, String playlistId) {

        // Send a broadcast to say the operation failed.
        Intent broadcastIntent = new Intent();
        // EXTRA_STATUS comes from the status field, so callers must call setStatus() before this
        // method.
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Include the status so the UI can handle differential display.
        broadcastIntent.putExtra(Audio302989_PlaylistManager.EXTRA_STATUS, status.name());

        // Include the optional relevant fields, if supplied.
        if (filename != null) {
            broadcastIntent.putExtra(Audio302989_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio302989_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
