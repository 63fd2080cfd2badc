/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread. The
 * resulting playlist lives in a static field that other code reads and replaces through
 * getCurrentPlaylist and setCurrentPlaylist. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is* helpers. Results go out as broadcasts in the default category. CANCEL is acted on in
 * onStartCommand before it is queued: it sets a flag, asks the in-flight file store or expander to
 * stop and stops the service, and onDestroy does the same for work still pending.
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

public class Audio302963_PlaylistManager extends IntentService
{
	final static String BROADCAST_PLAYLIST_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String EXTRA_PLAYLIST_ID = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_FILENAME = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS";
	/**
	 * Static, so it outlives each service instance. Successful LOAD and EXPAND replace it, and
	 * SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The in-flight worker objects are kept in fields so that a cancel arriving on another thread
	 * can reach them.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistFileStore playlistStore;
	/**
	 * Set only by a CANCEL and never cleared here, so later LOAD and EXPAND requests handled by
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio302963_PlaylistManager()
	{
		super("Audio302963_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null on a cancelled or failed load, a stale file, or a missing file. The cancel and
	 * hasError paths set ERROR_LOADING; the caller then reports a cancel as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAgeMillis)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFileStore();
		if (playlistStore == null)
		{
			return null;
		}
		try {
			// The clock is read before the file is loaded, so the age is measured from the start
			// of the load.
			long currentTime = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if ((playlistStore.isCancelled())
					|| playlistStore.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = currentTime - playlistStore.timestamp;
			// A max age of 0 or less turns off the freshness check, and a negative age (timestamp
			// in the future) counts as stale. Example: with the one-day default of 86,400,000 ms,
			// a file written two hours ago has an age of 7,200,000 and is read as FRESH.
			if ((maxLoadAgeMillis <= 0) || ((age >= 0)
					&& (age <= maxLoadAgeMillis))) {
				playlist = playlistStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return playlist;
			}
			setStatus(PlaylistStatus.STALE);
			return null;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Reached only after an IOException, so the value is still null here.
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Because the value comes from preferences,
	 * it reflects the last status this service recorded, not a live check.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null)
				&& (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING plus an error
	 * broadcast. A successful save broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistFileStore(playlist);
		
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes the preference before returning, so a readStatus that follows sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The broadcast carries the status held at the moment of the call, so every caller sets the
	 * status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, and only a running or pending load is given the
		// CANCEL mode.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistStore != null)
				&& ((playlistStore.isRunning()) || 
				(playlistStore.isPending()))) {
			playlistStore.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;
		}
		if ((playlistExpander != null)
				&& ((playlistExpander.isRunning()) || 
				(playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

		// Runs on the worker thread, and requests run in the order they were queued.
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		String filename;
		Playlist playlist;
		if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, a saved playlist older than one day is treated as stale.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((filename == null)
					|| ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancel seen after the load overrides the ERROR_LOADING that loadPlaylist set, so
			// listeners receive CANCELLED_LOADING.
			if ((cancelled)
					|| ((playlistStore != null) && (playlistStore
							.isCancelled()))
							|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist changes only on a fresh load; the status is already
						// FRESH from loadPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			}
		} else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion builds on the playlist already held. Without one, control falls to the end
			// of this branch and reports ERROR_EXPANDING with no playlist id.
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist != null) {
				String playlistId = basePlaylist.id;
				// Each resource id defaults to 0 when its extra is missing.
				int filesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// skipSave is true for an empty filename or when the save flag is false. A null
				// filename with the flag set still reaches savePlaylist, which reports
				// ERROR_SAVING.
				boolean skipSave = ("".equals(filename))
						|| (!intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is stored in the field before the arrays are read, so a
						// CANCEL from onStartCommand can reach it during the expansion.
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);

							// The new playlist inherits description, type, category and default
							// track type from the base playlist.
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.description = basePlaylist.description;
							expander.type = basePlaylist.playlistType;
							expander.category = basePlaylist.category;
							expander.defaultTrackType = basePlaylist.defaultTrackType;
							playlist = expander.
									expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (playlistExpander != null) {
					if (playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcast);
					}
					// The save runs only after the EXPANDED broadcast and the update of the shared
					// playlist, so listeners can act before the file is written.
					if (!skipSave) {
						savePlaylist(playlist, filename);
						return;
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		} else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes the shared playlist; when none is held, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.action.CANCEL".equals(action)) {
			// CANCEL has already done its work in onStartCommand; it is still queued, so it ends
			// up here and does nothing more.
			;
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a
	 * request is still being worked on.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null && status != PlaylistStatus.SAVING) {
					playlistStore.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
