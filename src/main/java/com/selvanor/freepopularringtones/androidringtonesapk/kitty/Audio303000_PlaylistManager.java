/*
 * Runs playlist work on a single background worker: loading a stored playlist and judging it fresh
 * or stale, expanding the current playlist from four string-array resources, and saving it to a
 * file. Each step records a status in a field and in private shared preferences, so other
 * components can poll it through the static status helpers, and reports its outcome by broadcast.
 * The playlist produced by a successful load or expand is kept in a static field that callers
 * fetch and that expand and save use as input. A cancel request is caught in onStartCommand on the
 * main thread, where it flags the worker and cancels the active file store or expander; onDestroy
 * cancels them the same way.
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

/**
 * An IntentService handles one intent at a time on one worker thread, so LOAD, EXPAND and SAVE
 * never overlap within an instance; the volatile fields are also touched from the main thread
 * during cancel.
 */
public class Audio303000_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
	 * LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL seen in onStartCommand and never cleared, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Each operation stores its new expander or file store here so a cancel from the main thread
	 * can reach whatever is running now.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFileStore fileStore;
	/**
	 * In-memory copy of the last status written by updateStatus; broadcasts and onDestroy read
	 * this rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Every error broadcast carries the current status name, so the status must be set with
	 * updateStatus before calling; filename and playlist id are added only when non-null, so
	 * receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it records ERROR_SAVING and
	 * broadcasts an error without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename)) || (playlist == null)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);

			// The new store becomes the instance's current store, which is why onDestroy and a
			// CANCEL leave it alone while status is SAVING.
			this.fileStore = new Playlist.PlaylistFileStore(playlist);
			if (this.fileStore == null) {
				return;
			}

			try {
				this.fileStore.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Writes the field first, then the preferences; commit is synchronous, so a readStatus call
	 * made right after from another component sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	public Audio303000_PlaylistManager() {
		super("Audio303000_PlaylistManager");
	}

	/**
	 * These helpers read the persisted status, so they work from any context without a reference
	 * to the service; they reflect the last recorded step, not whether the service is still alive.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the playlist only when the file loads and is fresh; every other outcome returns null
	 * and leaves the reason in status (ERROR_LOADING, STALE or NOT_FOUND) for the caller to
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.fileStore = new Playlist.PlaylistFileStore();
		if (this.fileStore == null)
			return playlist;

		try {
			// The clock is read before loading, so time spent reading the file does not add to the
			// age.
			long currentTimeMillisecs = System.currentTimeMillis();
			this.fileStore.load(this, filename);
			// A failure that is not an exception is ERROR_LOADING too; the caller then reports a
			// cancel as CANCELLED_LOADING.
			if ((this.fileStore.isCancelled()) || (this.fileStore.hasError())) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// A non-positive max age means the stored playlist never goes stale
			long ageInMilliseconds = currentTimeMillisecs - this.fileStore.timestamp;
			if (maxAgeMillisecs > 0L) {
				// With the default max age of one day (86,400,000 ms), a timestamp two days old
				// gives an age of 172,800,000 and is stale; a timestamp later than now gives a
				// negative age and is stale too.
				if ((ageInMilliseconds < 0L) || (ageInMilliseconds > maxAgeMillisecs)) {
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			// The playlist is read only after the age check passes.
			playlist = this.fileStore.readPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; the stored text must be an enum name as written by
	 * updateStatus, since valueOf throws on any other.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctxWrapper.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers seed the playlist that EXPAND and SAVE operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is not cancelled; a pending or running load is switched to cancel mode,
	 * and a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.fileStore != null) && ((this.fileStore.isPending()) || (this.fileStore.isRunning()))) {
				this.fileStore.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;
			}
		}
		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; a CANCEL reaches here only after
	 * onStartCommand has acted on it, so its branch does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME");
				// A missing max age defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel outranks whatever status loadPlaylist recorded and replaces it with
					// CANCELLED_LOADING.
					if ((this.cancelled) || ((this.fileStore != null) && (this.fileStore.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast so receivers calling
						// getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedIntent);
					}
				}
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND works on the playlist already in currentPlaylist, from a prior LOAD or
				// setCurrentPlaylist; with none it ends in ERROR_EXPANDING and an error broadcast
				// with no filename or id.
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four ids must name string-array resources; the default of 0 names none,
					// and getStringArray throws for it.
					int filesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding;
					// Saving is skipped only for an empty filename; a null one still reads the
					// flag, and savePlaylist then records ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					else
						saveAfterExpanding = false;

					Playlist expandedPlaylist = null;

					// A cancel that arrived before expansion started ends here without building
					// anything.
					if (this.cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Playlist-level fields are copied onto the expander before expand
								// so the built playlist keeps them.
								this.expander.description = playlist.description;
								this.expander.type = playlist.playlistType;
								this.expander.category = playlist.category;
								this.expander.defaultTrackType = playlist.defaultTrackType;

								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The cancel check comes first, so a cancelled expansion is reported as
					// cancelled even if build returned a playlist.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// The save follows the expanded broadcast and moves status on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and reports a null current playlist or a missing
				// filename as ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
		// reach work already running on the worker instead of waiting its turn.
		if ((intent != null) && ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			// A save is not cancelled; other file-store work is switched to cancel mode.
			if ((this.fileStore != null) && (this.status != PlaylistStatus.SAVING)) {
				this.fileStore.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf asks the service to stop, which leads to onDestroy; the CANCEL intent is
			// still passed to super below and queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
