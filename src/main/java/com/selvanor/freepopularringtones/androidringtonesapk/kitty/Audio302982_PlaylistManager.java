/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, keeps the
 * resulting playlist in a static field and reports each outcome by broadcast. Every step records
 * progress through setStatus, which writes both the status field and a SharedPreferences entry, so
 * the static helpers can answer from any ContextWrapper. A load reads a file through a
 * PlaylistFileStore and rejects it when older than a maximum age. An expand builds a new playlist
 * from four string array resources through a PlaylistExpander and can save it afterwards, and a
 * save writes currentPlaylist to a named file. Expand needs currentPlaylist to be set first, by a
 * load or by setCurrentPlaylist.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302982_PlaylistManager extends IntentService
{
	/**
	 * Also used as the name of the SharedPreferences file holding the status, so readStatus and
	 * setStatus must keep using the same name; broadcast and request action names append a suffix
	 * to it.
	 */
	private static final String ACTION_PREFIX          = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302982.PlaylistManager";
	private static final String PLAYLIST_SAVED_ACTION  = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION           = ACTION_PREFIX + ".broadcast.ERROR";
	private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	/**
	 * The stored value is PlaylistStatus.name(), parsed back with valueOf, so renaming an enum
	 * constant breaks reading a value stored under the old name.
	 */
	private static final String PREF_STATUS            = "STATUS";
	
	/**
	 * LOAD, SAVE and EXPAND are handled in onHandleIntent; CANCEL is acted on in onStartCommand.
	 */
	private static final String LOAD_ACTION          = ACTION_PREFIX + ".action.LOAD";
	private static final String SAVE_ACTION          = ACTION_PREFIX + ".action.SAVE";
	private static final String EXPAND_ACTION        = ACTION_PREFIX + ".action.EXPAND";
	private static final String CANCEL_ACTION        = ACTION_PREFIX + ".action.CANCEL";

	/**
	 * Package-visible so other classes can build request intents and read the extras of the
	 * broadcasts.
	 */
	static final String EXTRA_FILENAME            = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID         = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID        = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID       = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID  = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS              = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS";
	/**
	 * A max age of zero or less turns off the age check in loadPlaylistFile; when the extra is
	 * absent, one day is used.
	 */
	static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * 24 * 3600 * 1000 = 86,400,000; the L suffixes keep the product in long arithmetic.
	 */
	private static final long MILLISECS_PER_DAY = 24L * 3600L * 1000L;
	
	/**
	 * Static so the playlist outlives any one service instance. It is replaced only through
	 * setCurrentPlaylist; other classes read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// The status is also stored in SharedPreferences, so that it can be read
	// without a reference to the Service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	// The ongoing work.  Keep references so that the work can be cancelled.
	private volatile Playlist.PlaylistFileStore storage;
	private volatile Playlist.PlaylistExpander expander;
	// Use a boolean as well as the above object references, since they may not exist if the user cancels the task before the work is started.
	private volatile boolean cancelled;

	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public Audio302982_PlaylistManager()
	{
		super("Audio302982_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches
	 * work that onHandleIntent is still doing for an earlier request.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if((intent != null) && (CANCEL_ACTION.equals(intent.getAction())))
		{
			// Never cleared, so once set it applies to every later load or expand handled by this
			// instance, including work whose store or expander did not exist yet.
			cancelled = true;

			// Ask the ongoing loading and expanding to stop; a save runs to its end, as in onDestroy.
			if(storage != null && status != PlaylistStatus.SAVING)
				storage.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;

			if(expander != null)
				expander.cancel();

			// Asks the system to stop the service, which leads to onDestroy; the cancel intent is
			// still passed to super below and is a no-op in onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(LOAD_ACTION.equals(action))
			{
				// LOADING is stored before the filename check, so an empty filename still shows a
				// load attempt that then ends in ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS,MILLISECS_PER_DAY);

				if(filename != null && !"".equals(filename))
				{
					final Playlist loaded_playlist = loadPlaylistFile(filename,maxAgeInMilliSeconds);
					// Cancellation is checked only after the load returns; expander may still
					// refer to an earlier expansion on this instance, and its cancelled state also
					// marks this load as cancelled.
					if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename,null);
					}
					else
					{
						if(loaded_playlist != null)
						{
							if(loaded_playlist != null)
							{
								final Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(PLAYLIST_LOADED_ACTION);
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist see the loaded playlist. Status stays
								// as loadPlaylistFile left it, FRESH.
								setCurrentPlaylist(loaded_playlist);
								broadcast_intent.putExtra(EXTRA_FILENAME,filename);
								sendBroadcast(broadcast_intent);
							}
						}
						else
						{
							// Status holds whatever loadPlaylistFile last set, such as STALE,
							// NOT_FOUND or ERROR_LOADING, and is sent so receivers can tell these
							// apart.
							final Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast_intent.putExtra(EXTRA_STATUS,status.name());
							broadcast_intent.putExtra(EXTRA_FILENAME,filename);
							sendBroadcast(broadcast_intent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename,null);
				}
			}
			else if(EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// The local reference is rebuilt or nulled below while currentPlaylist keeps the
				// original until expansion succeeds.
				Playlist playlist = currentPlaylist;
				if(playlist != null)
				{
					// Kept for error broadcasts, because the local playlist may be set to null.
					final String original_playlist_id = playlist.id;
					// All four resource ids must be supplied: a missing one gives 0, for which
					// Resources.getStringArray throws Resources.NotFoundException, and this method
					// does not catch it.
					final int files_res_id        = intent.getIntExtra(EXTRA_FILES_RES_ID       , 0); 
					final int titles_res_id       = intent.getIntExtra(EXTRA_TITLES_RES_ID      , 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID , 0);
					final String filename         = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; with the flag set, save_after
					// is true, savePlaylist rejects the null name and reports ERROR_SAVING.
					final boolean save_after      = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,playlist.id);
						playlist = null;
					}
					else if(playlist != null)
					{
						final Resources resources = getResources();
						if(resources != null)
						{
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);

							if(expander != null)
							{
								// Expand the playlist with the tracks listed in the given array resources.
								final String[] files        = resources.getStringArray(files_res_id);
								final String[] titles       = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(descriptions_res_id);
								final String[] track_types  = resources.getStringArray(track_types_res_id);
								// Copies the source playlist's metadata, so the built playlist
								// keeps it along with the id and name passed to the constructor.
								expander.description = playlist.description;
								expander.type = playlist.playlistType;
								expander.category = playlist.category;
								expander.defaultTrackType = playlist.defaultTrackType;
								playlist = expander.expand(files, titles, descriptions, track_types).build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					// A cancel seen by the expander is reported here; when only the flag was set
					// before expansion began, the branch above already broadcast it and the
					// !cancelled test below prevents a second report.
					if( (expander != null && expander.isCancelled()) 
					   )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,original_playlist_id);
					}
					else if(!cancelled)
					{ 
						if(playlist != null)
						{
							// EXPANDED is stored before the optional save, which then moves the
							// status to SAVING and on to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if(playlist != null)
							{
								final Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(PLAYLIST_EXPANDED_ACTION);
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast_intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
								sendBroadcast(broadcast_intent);
							}
							if(save_after)
								savePlaylist(playlist,filename);
						}
						else
						{
							// Reached when getResources returned null and the local playlist was
							// cleared.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null,original_playlist_id);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null,null);
				}
			}
			else if(SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(CANCEL_ACTION.equals(action))
				; // Cancelling is handled in onStartCommand().
		}
	}

	/**
	 * Runs after a cancel's stopSelf or once the IntentService has finished its queue.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel ongoing loading, but don't interrupt saving, so that no half-written file is left behind.
		if(status != PlaylistStatus.SAVING  && storage != null &&
				(storage.isRunning() || storage.isPending()))
			storage.cancelMode = Playlist.PlaylistFileStore.FileStoreCancelMode.CANCEL;

		// Also cancel an ongoing expansion.
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Stores SAVED and broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty
	 * filename or an IOException all end in ERROR_SAVING with an error broadcast carrying the
	 * filename. Exceptions other than IOException are not caught.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean save_successful = false;
		if( (playlist != null) 
		        &&
		   (filename != null && !"".equals(filename)) )
		{
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so the cancel paths can see it, though both skip a store while
			// status is SAVING.
			storage = new Playlist.PlaylistFileStore(playlist);
			if(storage == null)
				return;
			else 
			{
				try 
				{
					storage.save(this,filename);
					save_successful = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast_intent = new Intent();
					broadcast_intent.setAction(PLAYLIST_SAVED_ACTION);
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast_intent.putExtra(EXTRA_FILENAME,filename);
					sendBroadcast(broadcast_intent);
				}
				catch (final IOException e) 
				{
					// Only logged; the failure is reported by the shared check below, since
					// save_successful stays false.
					e.printStackTrace();
				}
			}
		}
		if(!save_successful)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename,null);
		}
	}

	/**
	 * Returns null unless the file opens without cancel or error and is not too old. A cancelled
	 * or failed open sets ERROR_LOADING; the caller then reports a cancel as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylistFile(final String filename,final long maxAgeInMillisecs)
	{
		Playlist loaded_playlist = null;
		// Assigned to the field before loading so a cancel arriving mid-load can reach it.
		storage = new Playlist.PlaylistFileStore();
		if(storage != null)
		{
			try
			{
				// Taken before load, so the time spent reading the file does not count toward the
				// age.
				final long current_time = System.currentTimeMillis();
				storage.load(this,filename);
				if(storage.isCancelled() || storage.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else
				{
					// Example with the default one-day limit: current time 1,000,000,000 and
					// timestamp 900,000,000 give 100,000,000 ms, above 86,400,000, so STALE. A
					// negative age, from a timestamp in the future, is also STALE.
					final long elapsed_time = (current_time - storage.timestamp);
					if(maxAgeInMillisecs > 0L 
							&&
							(
									elapsed_time < 0L 
									||
									elapsed_time > maxAgeInMillisecs
							)
					  )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loaded_playlist = storage.readPlaylist(this);
						// FRESH is stored even if readPlaylist returns null, and the caller then
						// broadcasts PLAYLIST_NOT_LOADED with status FRESH.
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(final FileNotFoundException fe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException ie)
			{
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded_playlist;
	}

	/**
	 * Reads the stored status by file name, so any ContextWrapper in the app can call it without a
	 * service reference; UNKNOWN if nothing is stored yet. valueOf throws IllegalArgumentException
	 * for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus ret_val = PlaylistStatus.UNKNOWN;
		final SharedPreferences status_prefs = context.getSharedPreferences(ACTION_PREFIX,Context.MODE_PRIVATE);
		if(status_prefs != null)
		{
			if(status_prefs.contains(PREF_STATUS))
				ret_val = PlaylistStatus.valueOf(status_prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		return ret_val;
	}

	/**
	 * commit() writes synchronously, so the stored status is up to date before any broadcast that
	 * follows.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences status_prefs = getSharedPreferences(ACTION_PREFIX,Context.MODE_PRIVATE);
		if(status_prefs != null)
		{
			final SharedPreferences.Editor prefs_editor = status_prefs.edit();
			if(prefs_editor != null)
			{
				prefs_editor.putString(PREF_STATUS,status.name());
				prefs_editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is always added from the current status; filename and playlist id are added
	 * only when non-null, so receivers must expect either to be absent.
	 */
	private void sendErrorBroadcast(final String filename, final String currentPlaylistId)
	{
		final Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(ERROR_ACTION);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_STATUS,status.name());
		if(filename != null)
			broadcast_intent.putExtra(EXTRA_FILENAME,filename);
		if(currentPlaylistId != null)
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID,currentPlaylistId);
		sendBroadcast(broadcast_intent);
	}

	/**
	 * These helpers read the stored status, so they reflect the last setStatus call made by any
	 * instance of the service.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Used by the service after a successful load or expand; other classes can call it to provide
	 * the playlist that an expand starts from.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
