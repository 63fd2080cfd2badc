/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeps the
 * result in a static current playlist, and records progress as a status in private shared
 * preferences. A LOAD reads a file store and checks its age. An EXPAND builds a larger playlist
 * from the current one plus four string-array resources and may then save it. A SAVE writes the
 * current playlist out. Each outcome is announced with a broadcast, and other components poll the
 * stored status through the static readers. A CANCEL intent is acted on at once in onStartCommand,
 * which flags the worker and cancels the active file store or expander.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager.
 */
public class Audio302990_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and read by other classes through getCurrentPlaylist; it is
     * replaced after a successful load or expansion and is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store for the load or save in progress so that a cancel can reach it.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and key that setStatus writes, so any component can see
        // the worker's last status; valueOf throws IllegalArgumentException if the stored text is
        // not an enum constant name, and setStatus stores name().
        SharedPreferences prefs = context.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()
                            )
                        );
        }
        return status;
    }
    
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, so both report true
        // during an expansion.
        return PlaylistStatus.LOADING.equals(status) ||
            PlaylistStatus.EXPANDING.equals(status);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return PlaylistStatus.EXPANDING.equals(readStatus(context));
    }
    
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING.equals(status) ||
            PlaylistStatus.EXPANDING.equals(status);
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    public Audio302990_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio302990_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // The fileStore is not cancelled while SAVING, so a save in progress can finish writing.
        if (status != PlaylistStatus.SAVING &&
            fileStore != null && (fileStore.isRunning() || fileStore.isPending()))
            fileStore.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;

        // The expander is cancelled whatever the status, unlike the file store.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a CANCEL takes effect
            // while onHandleIntent is still busy with an earlier request on the worker thread.
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                // A save in progress is left to finish, as in onDestroy.
                if (fileStore != null && status != PlaylistStatus.SAVING)
                    fileStore.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME");
                // Defaults to one day; a value of zero or less turns off the staleness check in
                // loadPlaylist.
                final long maxAge = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, whose filename extra is left out when the name is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: even a playlist that was read
                    // successfully is discarded and CANCELLED_LOADING is reported.
                    if (cancelled ||
                        (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist already see it; the status stays FRESH, as
                            // loadPlaylist left it.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        // The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A snapshot of the shared playlist, so later changes to currentPlaylist do not
                // affect this expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                String sourceId = null;
                if (sourcePlaylist != null)
                {
                    sourceId = sourcePlaylist.id;
                    // Resource ids default to 0 when absent, and getStringArray then throws
                    // Resources.NotFoundException, so callers must supply all four arrays.
                    final int filesId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist later reports
                    // ERROR_SAVING for it; an empty filename skips the save.
                    final boolean afterExpansionSave =
                        !"".equals(filename) &&
                        intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before the expander exists ends the request here.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // during the expansion.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null)
                            {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                final Playlist.PlaylistExpander activeExpander = expander;
                                // The expander takes the description, type, category and default
                                // track type of the playlist being expanded.
                                activeExpander.description = sourcePlaylist.description;
                                activeExpander.type = sourcePlaylist.playlistType;
                                activeExpander.category = sourcePlaylist.category;
                                activeExpander.defaultTrackType = sourcePlaylist.defaultTrackType;
                                // expand is given the four resource arrays and build yields the
                                // resulting playlist; playlist stays null when resources are
                                // unavailable.
                                playlist = activeExpander.
                                    expand(files, titles, descriptions, trackTypes).
                                    build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (playlist != null)
                    {
                        // The status goes to EXPANDED, then, if a save follows, to SAVING and
                        // finally to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source playlist before receivers are told, as on the
                            // LOAD path.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // Save the expanded playlist if we were asked to:
                        if (afterExpansionSave)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        // Reached when resources were unavailable or build returned null; the
                        // source id is still sent.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }
                else
                {
                    // There is no current playlist, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again itself; setting it here first means a null
                // playlist or a bad filename goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling handled in onStartCommand().
            }
        }
   }

    /**
     * Returns a playlist only on the FRESH path; every other outcome returns null and is told
     * apart by the status it leaves: ERROR_LOADING, STALE or NOT_FOUND. The new store is kept in
     * fileStore so that a cancel can reach it during load.
     */
    private Playlist loadPlaylist(String filename, long staleTtlMillis)
    {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null)
        {
            try
            {
                // Taken before load so that the time spent reading the file does not count toward
                // the age.
                final long now = System.currentTimeMillis();

                fileStore.load(this, filename);

                if (fileStore.isCancelled() || fileStore.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else
                {
                    final long age = now - fileStore.timestamp;

                    // Example: with the one-day default and a file stamped two days ago, the age
                    // exceeds the limit and the result is STALE without the playlist being read; a
                    // timestamp in the future gives a negative age and is also STALE.
                    if (staleTtlMillis > 0L && (age < 0L || age > staleTtlMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED and returns on success; a null playlist, a null or empty filename,
     * or an IOException each fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist toBeSaved, String filename)
    {
        if (toBeSaved != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field while the status is SAVING, so onDestroy and CANCEL leave this
            // store running.
            fileStore = new Playlist.PlaylistFileStore(toBeSaved);
            if (fileStore == null)
            {
                // Shouldn't ever get here, but in case:
                return;
            }
            try
            {
                fileStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);

                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field for this service and stores the same value for readStatus; commit writes
     * synchronously, so the new status is stored before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reports the current status, so callers set the error status before calling; the filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302990.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(errorIntent);
    }

}
