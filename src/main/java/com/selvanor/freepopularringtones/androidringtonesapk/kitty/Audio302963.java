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
 * Activity that lists the tracks of a playlist and controls their playback
 */

public class Audio302963 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	public static final String AUDIO_EVENT_TYPE = "Audio";
	
	/**
	 * This file holds PLAYLIST_MODE and REPEAT_MODE; the list scroll index and player state go to
	 * getPreferences instead.
	 */
	public static final String PREFS_NAME = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity";
	
	
	/**
	 * These are dialog ids for showDialog. They share the values 2 and 3 with the permission codes
	 * below, but dialog ids and permission request codes are separate numbering spaces.
	 */
	public static final int DOWNLOAD_TRACK_INFO_DIALOG = 3;
	public static final int TRACK_INFO_DIALOG = 2;
	
	
	
	
	private static boolean defaultFlag = true;
	/**
	 * These codes serve both as the sound type passed to requestStoragePermission and as the
	 * runtime permission request code. That is how onRequestPermissionsResult maps them straight
	 * back to a RingtoneManager type, so they must stay distinct from each other.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_CHANNEL_SOUND_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;
	
	
	/**
	 * This must differ from the permission codes above. onActivityResult acts only on this value.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	
	
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
	
	
	
	String trackInfoShoutcast;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoArtist;
	String trackInfoTitle;
	AudioItem pendingInfoItem;
	TrackInfoTask currentTask;
	volatile String lastBadStreamUrl;
	
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private View trackInfoView;
	
	private CacheSyncTask cacheSyncTask;
	
	boolean showingTrackInfo;
	/**
	 * -1 means no sound request is waiting for a permission answer. These two fields are set
	 * together and reset together in every path below.
	 */
	private int pendingItemIndex = -1;
	private int permissionRequestCode = -1;
	
	
	
	private AudioCacheBackend cacheServiceHolder;
	
	private MenuItem refreshMenuItem;
	
	private boolean retainingInstance;
	
	int trackInfoScrollY;
	
	
	
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	
	private Playlist playlist;
	private boolean playlistExpandable;
	int appLabelRes = -1;
	
	
	
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private String statusText;
	
	
	private Toast toast = null;
	
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;
	
	
	/**
	 * An alpha of 0xDF is 223/255, about 87% opaque white. Both colours are replaced by
	 * applyThemeColors, which onCreate calls.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	
	
	
	
	//Playlist behaviour
	private boolean autoRefreshOnStart;
	
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	
	
	//Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	
	
	
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	
	
	private PlayerType playerType = PlayerType.STREAM;
	
	
	/**
	 * A task that makes the progress bar update each second as the player plays the current track
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					//Update seekbar based on service state
					int position = audioService.getCurrentPosition();
					
					// -1 means the service has no position, so the text falls back to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					
					//If still playing, update again in 1 second
					if (audioService.isPlaying())
					{
						// The chain ends as soon as the service stops playing. updateSeekBar posts
						// it again when needed.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	
	/**
	 * Makes the current time text blink while playback is paused
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		private boolean blinkOn = false;
		
		
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				// Visibility alternates on each tick. Callers that stop the blinker set the view
				// VISIBLE themselves, because it may stop in the hidden phase.
				blinkOn = !blinkOn;
			}
		}
	});
	
	
	
	
	/**
	 * Describe the given audio item
	 * 
	 * @param item the audio item
	 * 
	 * @return a description of the item
	 */
	private String describeItem(AudioItem item)
	{
		// Example: title "Song", artist "X", year "1999" and no album give "Song (X, 1999)"; a
		// remote item then gets a space and its URL. An empty title falls back to the URL alone,
		// without details. A null item, or one with neither title nor URL, yields "", so the
		// callers fall back to the app's name.
		String text = "";
		
		if (item != null)
		{
			text = item.title;
			
			if (text == null || text.length() <= 0)
			{
				if (item.url != null && item.url.length() > 0)
				{
					text = item.url;
				}
				else
				{
					text = "";
				}
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean albumSet = (album != null && album.length() > 0);
				boolean artistSet = (artist != null && artist.length() > 0);
				boolean yearSet = (year != null && year.length() > 0);
				
				if (albumSet || artistSet || yearSet)
				{
					text += " (";
					
					if (albumSet)
					{
						text += album;
						
						if (artistSet)
						{
							text += ", " + artist;
						}
						
						if (yearSet)
						{
							text += ", " + year;
						}
					}
					else if (artistSet)
					{
						text += artist;
						
						if (yearSet)
						{
							text += ", " + year;
						}
					}
					else if (yearSet)
					{
						text += year;
					}
					
					text += ")";
				}
				
				// The URL is appended only when a title exists; when the title was empty, the URL
				// was already used in its place.
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					
					text += item.url;
				}
			}
		}
		
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}
	
	
	
	
	/**
	 * Check for file save permission and if it has not yet been granted, request it now
	 * 
	 * @param soundType select one of the following:
	 *  <ul>
	 *  <li>SET_RINGTONE_PERMISSION_REQUEST == ringtone</li>
	 *  <li>SET_NOTIFICATION_CHANNEL_SOUND_PERMISSION_REQUEST == notification sound</li>
	 *  <li>SET_ALARM_SOUND_PERMISSION_REQUEST == alarm sound</li>
	 *  </ul>
	 * @param itemIndex the item to set as sound
	 */
	private void requestStoragePermission(int soundType, final int itemIndex)
	{
		//Make a note of what we are trying to do
		permissionRequestCode = soundType;
		pendingItemIndex = itemIndex;
		
		// Both fields stay set until the asynchronous answer arrives. Every path that ends the
		// request sets them back to -1, which onActivityResult reads as nothing pending.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// The request code is the stored sound type, so
							// onRequestPermissionsResult knows which sound to set once access is
							// granted.
							case DialogInterface.BUTTON_POSITIVE:									
								//Open permission request dialog
								ActivityCompat.requestPermissions(Audio302963.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
		    			
							case DialogInterface.BUTTON_NEGATIVE:
								//Nothing to do - clear out previous settings
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
							
							default:
								//Nothing to do - clear out previous settings
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
	        			}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						//Nothing to do - clear out previous settings
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				
				
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
		    	//Callback: void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
			}
		}
		else
		{
			//We already have permission
			switch (soundType)
			{
				// Permission is already held, so the sound is set now and the pending request is
				// cleared, because no callback will follow.
				case SET_RINGTONE_PERMISSION_REQUEST:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_CHANNEL_SOUND_PERMISSION_REQUEST:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_PERMISSION_REQUEST:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			
			//Nothing more to do
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	
	
	
	/**
	 * Ask the playlist manager to load the saved playlist
	 * 
	 * @param maxAgeMillis the maximum age of the saved playlist (milliseconds)
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.action.LOAD", null, this, Audio302963_PlaylistManager.class);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", "Audio302963_playlist.json");
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	
	
	
	/**
	 * Show track info
	 * 
	 * @param item the item to display
	 * @param result the metadata result
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// All view work is posted through handler, so this can be called from a task callback. The
		// task fields are cleared at once, so a later save does not restore the finished lookup.
		currentTask = null;
		pendingInfoItem = null;
		
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					public void run()
					{
						//Remove dialog
						removeDialog(DOWNLOAD_TRACK_INFO_DIALOG);
						
						
						//Update text
						if (result != null && result != DownloadResult.empty())
						{
							final String sep = System.getProperty("line.separator");
							
							
							//Set title including description
							if (result.getSongTitle().length() > 0)
							{
								// The title and summary are separated by a blank line, that is,
								// two line separators.
								trackInfoTitle = item.title + sep + sep + result.getSongTitle();
							}
							else
							{
								trackInfoTitle = item.title;
							}
							
							
							//Show shoutcast info
							trackInfoShoutcast = result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
							trackInfoShoutcast += sep;
							trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
							trackInfoShoutcast += sep;
							trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
							trackInfoShoutcast += sep;
							trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
							trackInfoShoutcast += sep;
							trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
						}
						else
						{
							//Show just standard title
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						
						// This path leaves artist, album and year empty, so onPrepareDialog hides
						// those sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						
						
						//Flag that we are showing the dialog box
						showingTrackInfo = true;
						
						//Display the new dialog
						showDialog(TRACK_INFO_DIALOG);
						
						
						isNewStreamUrl(item.url);
					}
				});
		}
	}

	/** Clears the lookup state, as the first lines of showTrackInfo do. */
	void resetTrackInfoState()
	{
		currentTask = null;
		pendingInfoItem = null;
	}

	/** Called once the track-info fields are filled: the dialog opens at its top. */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** Nothing to clear: onPrepareDialog repaints every view of the dialog from the fields. */
	void clearTrackInfoViews()
	{
	}
	
	
	
	
	/**
	 * Set the source playlist to the given mode and update the shuffle indicator
	 * 
	 * @param newMode the new mode
	 * @param toastMessage a message to display via Toast, or <code>null</code> to ignore
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		
		Playlist servicePlaylist = null;
		
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
			
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is shuffled only when there is no local playlist or its content
				// differs from the local one, which was shuffled above.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		
		updateShuffleIndicator(newMode);
		
		
		//Play mode
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				// The mode is stored by enum name, and getShuffleMode reads it back with valueOf.
				// valueOf throws for a name no longer in the enum, so renaming a constant breaks
				// stored preferences.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	
	
	
	/**
	 * Update the shuffle indicator to show the given mode
	 * 
	 * @param shuffleMode the shuffle mode to show
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton view;
		
		
		view = findViewById(R.id.indicator_shuffle);
		
		if (view != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// Turning shuffle on only recolours the button; the drawable set by the other
					// branches is kept.
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	
	
	
	/**
	 * Update the repeat indicator
	 * 
	 * @param mode the mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);
		
		if (view != null)
		{
			switch (mode)
			{
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	
	
	
	/**
	 * Set the repeat mode of the current service and playlist object
	 * 
	 * @param repeatMode the new repeat mode
	 * @param toastMessage a message to display via Toast, or <code>null</code> to ignore
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		
		//Repeat mode
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				// Stored by enum name like the shuffle mode; getRepeatMode reads it back with
				// valueOf.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	
	
	
	/**
	 * Display a confirmation dialog box
	 * 
	 * @param message the message to display
	 * @param clickListener the dialog button click listener
	 * @param cancelListener the handler for a dialog cancelled without a button (may be <code>null</code>)
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	
	
	
	/**
	 * Update the play/pause buttons to show the correct ones for the state
	 * 
	 * @param isPlaying one of the following values:
	 * <ul>
	 * <li>true == is playing</li>
	 * <li>false == is not playing, i.e. it is paused</li>
	 * </ul>
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only while playing a list that matches this one, so playback of another
		// list still shows Play here. When both buttons are found, exactly one is visible
		// afterwards.
		final boolean currentPlaylist = (isPlaying && isPlayingCurrentPlaylist());
		
		
		//Update player button
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (currentPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		
		//Update pause button
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (currentPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	
	
	
	/**
	 * Is there a cached file for the given URL?
	 * 
	 * @param url the item URL
	 * 
	 * @return <code>true</code> if the cache service has a file for the URL
	 */
	private boolean hasCachedFile(String url)
	{
		// The check stops before getFilePath, so a missing service or an empty URL returns false
		// without touching the file system.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}
	
	
	
	
	/**
	 * Run the cache sync task for the current list, cancelling one still running
	 */
	private void syncCache()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	
	
	
	/**
	 * Is the given stream URL other than the last one whose Shoutcast status page was bad?
	 * 
	 * @param url the stream URL
	 * 
	 * @return one of the following values:
	 * <ul>
	 * <li>true == another URL</li>
	 * <li>false == the same URL or the URL was <code>null</code></li>
	 * </ul>
	 */
	private boolean isNewStreamUrl(String url)
	{
		//Must actually have some data to work with
		if (url != null)
		{
			//Now look for changes in content
			return (!url.equals(lastBadStreamUrl));
		}
		else
		{
			return false;
		}
	}
	
	
	
	
	/**
	 * Make the service use the given playlist, keeping the current track position where possible
	 * 
	 * @param newPlaylist the playlist to give to the service
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.trace();
				
				// The service may hold its own list object. When that object is not this
				// activity's list, the new list is handed over only if it matches; otherwise the
				// method returns and the service keeps its playlist.
				if (!servicePlaylist.isSame(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					
					// The service's index is kept only while it still points at the item the
					// service is playing. Otherwise the playing item is looked up in the new list,
					// first as an item and then by URL, falling back to -1.
					int index = servicePlaylist.getCurrentIndex();
					
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1, or one past the end, fails this check, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new list takes the service's player state before it replaces the old list in
				// the service.
				newPlaylist.playerState = audioService.getState();
			}
			
			// This is also reached when the service has no playlist yet. startIndex is reset to 0
			// whenever a playlist is handed to the service, as at every other setPlaylist call in
			// this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	
	
	
	/**
	 * Display a 'toast' message on the screen
	 * 
	 * @param text the text to display
	 */
	private void showToast(String text)
	{
		//Must have some text to display
		if (text != null && text.length() > 0)
		{
			//If we do not yet have a toast, try to create one
			if (toast == null)
			{
				// One Toast is created and reused, so a new message replaces the previous text
				// instead of queueing another toast.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			
			//Display the toast
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	
	
	
	/**
	 * Ask the user to allow writing system settings
	 * 
	 * @param soundType select one of the following:
	 *  <ul>
	 *  <li>SET_RINGTONE_PERMISSION_REQUEST == ringtone</li>
	 *  <li>SET_NOTIFICATION_CHANNEL_SOUND_PERMISSION_REQUEST == notification sound</li>
	 *  <li>SET_ALARM_SOUND_PERMISSION_REQUEST == alarm sound</li>
	 *  </ul>
	 * @param itemIndex the item to set as sound
	 */
	private void requestWriteSettings(int soundType, final int itemIndex)
	{
		//Make a note of what we are trying to do
		permissionRequestCode = soundType;
		pendingItemIndex = itemIndex;
		
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						//Open the system settings permission screen
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        // The data URI names this app's package, so the settings screen opens on
				        // this app's entry.
				        intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.kitty"));
				        
				        //Callback: onActivityResult(int requestCode, int resultCode, Intent data) with request code = WRITE_SETTINGS_REQUEST_CODE
				        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						
		    			break;
	    			
					case DialogInterface.BUTTON_NEGATIVE:
						//Nothing to do - clear out previous settings
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
					
					default:
						//Nothing to do - clear out previous settings
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
	    		}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				//Nothing to do - clear out previous settings
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}
	
	
	
	
	/**
	 * Set the total time text to be displayed by the seek bar UI
	 * 
	 * @param text the time text
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	
	
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return AUDIO_EVENT_TYPE;
	}
	
	
	
	
	private static String getEventName()
	{
		return AUDIO_EVENT_TYPE.toLowerCase() + "_event";
	}
	
	
	
	
	/**
	 * Apply the given foreground colour to views that are coloured by the current theme
	 * 
	 * @param color the new colour, or -1 if it should be derived from the current theme
	 */
	private void applyThemeColors(int color)
	{
		
		//If no color was passed in calculate the color from the current theme
		if (color == -1)
		{
			// -1 is also the int value of opaque white, 0xFFFFFFFF, so white passed in is treated
			// as a request to derive the colour from the theme.
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    	
	    	// 0 is not a valid resource id, so activeColor keeps its previous value.
	    	if (resId != 0)
	    	{
	    		this.activeColor = ThemeUtils.colorOf(ThemeUtils.themeOf(this, resId));
	    	}
		}
		else
		{
			activeColor = color;
		}
		
		
		// The inactive colour starts equal to the active one and is only dimmed when the toolbar
		// theme resolves.
		inactiveColor = activeColor;
		
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	
    	if (resId != 0)
    	{
    		inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeOf(this, resId), activeColor);
    	}
    	
    	
    	//Update player button
    	ImageView imageView = findViewById(R.id.play);
		
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		
		imageView = findViewById(R.id.pause);
		
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		
    	TextView view = findViewById(R.id.track_title);
		
		if (view != null)
		{
			view.setTextColor(activeColor);
		}
		
		view = findViewById(R.id.time_current);
		
		if (view != null)
		{
			view.setTextColor(activeColor);
		}
		
		imageView = findViewById(R.id.prev);
		
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		
		imageView = findViewById(R.id.next);
		
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		
		imageView = findViewById(R.id.indicator_shuffle);
		
		if (imageView != null)
		{
			// Shuffle and repeat start in the inactive colour. updateShuffleIndicator and
			// updateRepeatIndicator, called at the end, switch them when a mode is on.
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		
		imageView = findViewById(R.id.indicator_repeat);
		
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		
		view = findViewById(R.id.time_total);
		
		if (view != null)
		{
			view.setTextColor(activeColor);
		}
		
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}


	
	
	/**
	 * Set the track at the given index to be the ringtone, notification sound or alarm sound 
	 * 
	 * @param itemIndex the index of the item to set as sound
	 * @param ringtoneType one of <code>RingtoneManager.TYPE_RINGTONE</code>, <code>RingtoneManager.TYPE_NOTIFICATION</code> or <code>RingtoneManager.TYPE_ALARM</code>
	 */
	private void setAsSound(int itemIndex, int ringtoneType)
	{
		//Confirm that we can access external storage
		// The checks run in this order: storage mounted, playlist present, index valid, item not a
		// live stream, and for ringtones a phone device. Each failure shows a long toast and
		// starts nothing.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			//We can read and write media
			if (playlist != null)
			{
				//Get the item
				AudioItem item = null;
				
				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}
				
				
				if (item != null)
				{
					//Item is available - can it be set as ringtone?
					if (item.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						//Set the item as ringtone - first check to see what kind of device we have
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							//Warn the user that we cannot set a ringtone
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							//Do the actual work in a background service
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The file work happens in SetRingtoneService. Its outcome arrives as
							// RINGTONE_SET or ERROR at SetRingtoneReceiver while this activity is
							// started.
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			//Error - we cannot write to external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	
	/**
	 * Play the given track
	 * 
	 * @param position the position of the track to jump to
	 */
	private void seekToTrack(int position)
	{
		// The local selection is updated first. The service is then given this same list object,
		// with startIndex 0 and no position reset, before the play intent carries the index.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		
		//Get the track
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		
		if (adapter != null)
		{
			track = adapter.getItem(position);
		}
		
		if (track != null)
		{
			//Ask the service to play the selected track
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TRACK_INDEX", position);
				startService(intent);
				
				
				//Reset the title TextView so that it is updated by broadcast receiver
				titleView = null;
				
				// When not yet bound, the play intent is reused to bind, and onServiceConnected
				// then runs updateSeekBar.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					//Start seek bar updates
					updateSeekBar();
				}
			}
		}
	}
	
	
	
	
	/**
	 * Set the current time text to be displayed by the seek bar UI
	 * 
	 * @param text the time text
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	
	
	
	/**
	 * Convert the 'setAsSound' type into a descriptive String value
	 * 
	 * @param type one of the following values:
	 * <ul>
	 * <li>RingtoneManager.TYPE_RINGTONE</li>
	 * <li>RingtoneManager.TYPE_NOTIFICATION</li>
	 * <li>RingtoneManager.TYPE_ALARM</li>
	 * </ul>
	 * 
	 * @return the matching string (from string resources)
	 */
	private String getSoundTypeLabel(int type)
	{
		String soundTypeLabel;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeLabel = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are valid. Any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return soundTypeLabel;
	}
	
	
	
	
	/**
	 * Apply the given title text to the appropriate title view
	 * 
	 * @param newText the new text to be displayed
	 */
	private void setTitleText(String newText)
	{
		//Remember the text so that it can be restored
		statusText = newText;
		
		
		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}
		
		
		if (titleView != null)
		{
			titleView.setText(newText);
		}
	}
	
	
	
	
	/**
	 * Expand the currently loaded playlist manager
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302963_PlaylistManager.class);
		
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		
		// This is the same key the builder in onCreate uses.
		builder.folder = "Audio302963/playlist_785904_504518_302963";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		
		
		//Make sure the new playlist (but not yet expanded) is in memory
		Audio302963_PlaylistManager.setCurrentPlaylist(builder.build());
		
		// The track arrays travel by resource id in the intent, since this builder carries no
		// files. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302963_track_files);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302963_track_titles);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302963_track_descriptions);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302963_track_types);
		
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", "Audio302963_playlist.json");
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		
		startService(intent);
		
		
		//Show refresh indicator
		showRefreshIndicator();
	}
	
	
	
	
	/**
	 * Refresh the list using the current content and preferred settings
	 */
	private void refreshList()
	{
		//Make sure the track list is refreshed
		if (recyclerView != null)
		{
			// The adapter is created once; later calls hand it the current playlist instead of
			// building a new adapter.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302963));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			
			if (settings != null)
			{
				// listIndex is written by savePosition; 0 on the first run.
				int scrollIndex = settings.getInt("listIndex", 0);
				
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(scrollIndex);
				}
			}
			
			
			// This runs once per fresh launch. A stopped service starts track 0, a paused one does
			// so only if it holds another list, and a playing one is left alone. The flag is
			// cleared in every case.
			if (autoRefreshOnStart && playlist != null && audioService != null)
			{
				final boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped())
				{
					//Start the current track at the beginning
					seekToTrack(0);
				}
				else if (audioService.isPaused())
				{
					if (!currentPlaylist)
					{
						//Start the current track at the beginning
						seekToTrack(0);
					}
				}
				
				autoRefreshOnStart = false;
			}
		}
		
		
		//The list has changed, so bring its cache items in line
		syncCache();
	}
	
	
	
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException for an unknown stored name. With OFF as the
			// default the result here is not null, so the fallbacks below run only when prefs is
			// null.
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		
		return result;
	}
	
	
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			// This follows the same rule as getRepeatMode, with SEQUENTIAL as the default.
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	
	
	
	/**
	 * Save the current position of the list
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION (-1) is returned when no row is fully visible, for example in an empty
			// list; it is stored as 0 instead.
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (scrollIndex == RecyclerView.NO_POSITION)
			{
				scrollIndex = 0;
			}
			
			// getPreferences is private to this activity and separate from the PREFS_NAME file
			// that holds the modes.
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", scrollIndex);
					
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	
	
	
	/**
	 * Is the current playlist (our own static playlist) playing?
	 * 
	 * @return one of the following values:
	 * <ul>
	 * <li><code>true</code> - the service holds the current playlist, in any player state</li>
	 * <li><code>false</code> - there is no service or playlist, or the service holds another list</li>
	 * </ul>
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// This is true whenever the service's list matches this one, whatever the player state, so
		// a paused or stopped service on this list also counts.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	
	
	
	/**
	 * Show that the list of tracks is being updated
	 */
	private void showRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// The menu is not built yet; onCreateOptionsMenu checks this flag and starts the
			// indicator then.
			startProgressWhenReady = true;
		}
	}
	
	
	
	
	/**
	 * Hide the progress indicator
	 */
	private void hideRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		// Any deferred start is cleared, so a later menu build does not show the indicator.
		startProgressWhenReady = false;
	}
	
	
	
	
	/**
	 * Update the seekbar to sync with the audio service state
	 */
	private void updateSeekBar()
	{
		// The view is looked up on every call, because onStop clears seekBar.
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			//Sync seek bar and current time with service
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					// The bar's range is the track duration, in the same units
					// getCurrentPosition returns, so position values can be set directly.
					seekBar.setMax(audioService.getDuration());
					
					//Update title view if not yet set
					if (titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}
					
					//Update current time and position
					int position = audioService.getCurrentPosition();
					
					if  (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					
					//Update 'total time'
					int duration = audioService.getDuration();
					
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					
					//If currently playing start the progress bar and timer updates
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				
				//Allow the user to change the position by changing the seekbar
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						// Only user drags seek, and only on this activity's list; the time text
						// follows the thumb in either case.
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								
								
								//Update the time text
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						public void onStartTrackingTouch(SeekBar seekBar) {}
						public void onStopTrackingTouch(SeekBar seekBar) {}
					});
				
				
				//Ensure that correct play/pause button is showing
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				//No track available
				seekBar.setEnabled(false);
			}
		}
	}
	
	
	
	
	/**
	 * Save the state of the playlist
	 */
	private void savePlaylistState()
	{
		Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.action.SAVE", null, this, Audio302963_PlaylistManager.class);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME", "Audio302963_playlist.json");
		// The list is set before startService, so it is in memory when the SAVE action runs.
		Audio302963_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	
	
	
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			seekToTrack(position);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The group id selects the action in onContextItemSelected, and the item id carries the
		// list position: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. Ringtone is
		// offered only on a phone device.
		if (playlist != null && playlist.isValidIndex(position))
		{
			//Get the item so that we can make a more helpful context menu
			AudioItem item = playlist.getItem(position);
			
			
			if (item != null)
			{
				//Add item context menu title
				menu.setHeaderTitle(item.title);
				
				
				//Add menu option for 'Track Info'
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				//Add generic context menu title
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			
			//Add menu options for sounds and sharing
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			
			
			// Cache items (groups 11-19) for a cacheable track, by its cache state: download
			// unless it is cached, queued or downloading; cancel while downloading; play and
			// delete once cached; resume or pause, stop and rewind while it is the player's
			// current track.
			if (item != null && item.isCacheable())
			{
				CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(item.url) : CacheItem.CacheStatus.NONE;
				boolean cached = hasCachedFile(item.url);
				boolean current = isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.isCurrent(position);
				boolean paused = current && audioService.isPaused();
				
				if (!cached && status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
				
				if (status == CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				
				if (cached && !current)
				{
					menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
				}
				
				if (paused)
				{
					menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
				}
				
				if (current && !paused)
				{
					menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				
				if (current)
				{
					menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
				
				if (cached)
				{
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	
	
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	
	
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio302963_activity_title);
	}




	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}




	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}




	@Override
	protected void onToolbarSwatchReady(int primaryColor, int contrastColor)
	{
		// -1 means no swatch colour. The control bar background stays as it is, but the contrast
		// colour is still applied.
		if (primaryColor != -1)
		{
    		//Update the player controls now that a new colour has been set
			this.toolbarColor = primaryColor;
			
			
			//Control bar background color
			LinearLayout layout = findViewById(R.id.music_controls);
			
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(contrastColor);
	}




	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}




	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}




	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}




	@Override
	protected void onUserLeaveHint()
	{
	}
	
	
	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// resultCode is not consulted. The permission itself is checked again on return, and
			// on success the pending sound request continues with requestStoragePermission.
			case WRITE_SETTINGS_REQUEST_CODE:
				//Check if we can write settings now
				if (canWriteSettings())
				{
					//Continue on in set ringtone mode
					if (permissionRequestCode != -1 && pendingItemIndex != -1)
					{
						requestStoragePermission(permissionRequestCode, pendingItemIndex);
					}
				}
				else
				{
					//Nothing more to do
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
				
				break;
			
			default:
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	
	/**
	 * Can the settings be written?
	 * 
	 * @return <code>true</code> if the settings can be written
	 */
	private boolean canWriteSettings()
	{
		boolean writeSettingsPermitted = true;
        
        // Settings.System.canWrite exists only from API 23. On older releases WRITE_SETTINGS is
        // granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
        	writeSettingsPermitted = Settings.System.canWrite(this);
        }
        
        return writeSettingsPermitted;
	}
	
	
	
	
	/**
	 * Does this smartphone have telephony hardware?
	 * 
	 * @return one of the following values:
	 * <ul>
	 * <li><code>true</code> - this device appears to have some regular phone capabilities.</li>
	 * <li><code>false</code> - this appears to be a WiFi-only device with no regular phone capabilities.</li>
	 * </ul>
	 */
	private boolean hasTelephony()
	{
		// The device is treated as a phone when no TelephonyManager is available. Only
		// PHONE_TYPE_NONE marks it as having no phone.
		boolean hasTelephony = true; //Assume that a phone exists
		
		
		//Check telephony configuration
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		if (manager != null)
		{
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}
		
		
		return hasTelephony;
	}




	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean result;
		
		// -1 means the item carries no list position, so it goes to the superclass.
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					//Set as ringtone
					if (ringtoneMenuEnabled)
					{
						// The system settings permission is checked first. Without it, the
						// settings screen is opened and onActivityResult resumes at the storage
						// permission step.
						if (canWriteSettings())
						{
							requestStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
							break;
						}
						
						requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST, itemId);
					}
					
					break;
				case 2:
					//Set as notification sound
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(SET_NOTIFICATION_CHANNEL_SOUND_PERMISSION_REQUEST, itemId);
							break;
						}
						
						requestWriteSettings(SET_NOTIFICATION_CHANNEL_SOUND_PERMISSION_REQUEST, itemId);
					}
					
					break;
				case 3:
					//Set as alarm sound
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(SET_ALARM_SOUND_PERMISSION_REQUEST, itemId);
							break;
						}
						
						requestWriteSettings(SET_ALARM_SOUND_PERMISSION_REQUEST, itemId);
					}
					
					break;
				case 4:
					//Share the selected track
					if (shareMenuEnabled)
					{
						Intent shareIntent;
						
						if (playlist != null)
						{
							AudioItem selected = playlist.getItem(itemId);
							
							if (selected != null)
							{
								String description = describeItem(selected);
								String shareText = description.length() == 0 ? getString(R.string.listening_to, AppInfo.nameFor(this, appLabelRes)) : description;
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					
					break;
				case 6:
					//Show track info
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						
						if (selected != null)
						{
							selected.source.isLiveStream();
							// pendingInfoItem must be set before showDialog, because
							// onPrepareDialog reads it to start the lookup.
							pendingInfoItem = selected;
							showDialog(DOWNLOAD_TRACK_INFO_DIALOG);
						}
					}
					
					break;
				case 11:
					//Download the track and play it
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						
						if (selected != null && selected.isCacheable() && !selected.source.isLiveStream())
						{
							if (cacheService != null)
							{
								// The third argument matches the AUTOPLAY extra of the intent
								// fallback: true here, false for group 12.
								cacheService.download(selected.url, false, true);
							}
							else
							{
								// Without a bound cache service, the same request goes to
								// AudioCacheService as an intent.
								Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", selected.url);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", true);
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					
					break;
				case 12:
					//Download the track
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						
						if (selected != null && selected.isCacheable() && !selected.source.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(selected.url, false, false);
								// break leaves the switch, so the intent fallback runs only when
								// no cache service is bound.
								break;
							}
							
							Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", selected.url);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					
					break;
				case 13:
					//Cancel the download
					if (playlist != null && cacheService != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						
						if (selected != null)
						{
							cacheService.cancelDownload(selected.url);
						}
					}
					
					break;
				case 14:
					seekToTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					seekToTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					//Pause the track if it is the current one
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					
					break;
				case 17:
					//Stop the track if it is the current one
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					
					break;
				case 18:
					//Rewind the track to the start
					if (audioService != null && playlist != null)
					{
						boolean changed;
						
						// Rewinding the current item also seeks the player to 0. For any other
						// item only the stored cache position is reset, which needs the cache
						// service.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
							}
							
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}
						
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				case 19:
					//Delete the downloaded file
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						
						if (selected != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(selected.url);
								break;
							}
							
							Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", selected.url);
							startService(intent);
						}
					}
					
					break;
				default:
					return super.onContextItemSelected(item);
			}
			
			// Every handled group reports true, even when its guard let nothing happen.
			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}




	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		
		//Activity title
		setToolbarTitle(R.string.Audio302963_activity_title);
		
		
		//Create player controls
		ViewStub stub = findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own root id instead of taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		
		//Set button listeners
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button;
		
		
		button = findViewById(R.id.prev);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		
		button = findViewById(R.id.next);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		
		button = findViewById(R.id.indicator_shuffle);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		
		button = findViewById(R.id.indicator_repeat);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		
		// The layout must contain R.id.recycler. It is dereferenced without a null check here and
		// in later handlers.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		
		
		if (appLabelRes == -1)
		{
			appLabelRes = AppInfo.nameFor(this);
		}
		
		
		boolean lookupPending = false;
		
		
		//Read state of any live lookup
		if (savedInstanceState != null)
		{
			// These keys must match the ones written in onSaveInstanceState.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			
			//Restore the URL of the last bad status page
			this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			
			
			//Track info lookup that was in progress
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A lookup still pending at save time sets lookupPending, which makes the
			// loadPlaylist call below pass a max age of 0.
			if (pendingInfoItem != null)
			{
				lookupPending = true;
			}
			
			
			//Track info
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			
			//Title status text
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			
			
			//Restore other state
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		
		// Only a fresh launch plays track 0 automatically; a recreated activity keeps whatever the
		// service was doing.
		autoRefreshOnStart = (savedInstanceState == null);
		
		
		// No second load is started while the manager is busy; its result arrives through
		// PlaylistManagerReceiver.
		if (!Audio302963_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio302963_track_types, R.array.Audio302963_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				//Accept a saved playlist up to a day old unless a track info lookup is active
				loadPlaylist(!showingTrackInfo && !lookupPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				//Expand static playlist if there is no alternative
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				
				builder.folder = "Audio302963/playlist_785904_504518_302963";
				builder = builder.fromResources(this, R.array.Audio302963_track_files, R.array.Audio302963_track_titles, R.array.Audio302963_track_descriptions, R.array.Audio302963_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				
				// With no expandable list, the playlist is built synchronously here from the track
				// arrays.
				playlist = builder.build();
				
				refreshList();
			}
		}
		else
		{
			// The flags are recomputed only on a fresh launch; a recreated instance restored them
			// above.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio302963_track_types, R.array.Audio302963_track_files);
			}
			
			//Show that expanding is in progress
			if (Audio302963_PlaylistManager.isExpanding(this))
			{
				showRefreshIndicator();
			}
		}
		
		//Allow adjustment of media volume using keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		
		//Load advertisement (if any)
		AdsHelper.loadAds(this, findViewById(R.id.contentAdLayout));
		
		
		//Get display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		
		//Apply theme colours
		applyThemeColors(-1);
	}
	
	
	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				
				android.support.v7.app.AlertDialog.Builder trackInfoBox = new android.support.v7.app.AlertDialog.Builder(this);
				
				dialog = trackInfoBox.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
					        public void onClick(DialogInterface dialog, int id)
					        {
					        	showingTrackInfo = false;
					        }
					    }).setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
				    }).create();
				break;
			case DOWNLOAD_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				
				//Make sure the progress dialog cancel button stops the lookup immediately
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
			            {
							// Cancelling interrupts the task and drops pendingInfoItem, so a later
							// save does not restore the lookup. removeDialog discards the cached
							// dialog, so the next showDialog builds a fresh one.
							public void onCancel(DialogInterface dialog)
							{
								//Cancel current task
	            				if (currentTask != null)
	            				{
	            					//Cancel the current task
	            					currentTask.cancel(true);
	            					currentTask = null;
	            					
	            					pendingInfoItem = null;
		            				
		            				
		            				//Remove the progress dialog
		            				removeDialog(DOWNLOAD_TRACK_INFO_DIALOG);
	            				}
							}
			            });
				break;
			default:
				//Call base class method
				dialog = super.onCreateDialog(id);
				break;
		}
		

		return dialog;
	}
	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		
		//Toggle the visibility of certain action bar items
		if (shareActionVisible)
		{
			//Show share option as action bar item
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			
	    	if (shareMenuItem != null)
	    	{
	    		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		
	    		
    			if (shareMenuItem != null)
    			{
    				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
    			}
	    	}
		}
		else
		{
			//Remove share option from action bar
			menu.removeItem(R.id.share);
		}
		
		
		// refreshMenuItem is kept only when the refresh action exists. A deferred indicator
		// request from showRefreshIndicator is honoured here.
		if (needRefreshAction)
		{
			//Show the refresh action
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady)
			{
				showRefreshIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			
			//Remove refresh action
			menu.removeItem(R.id.refresh);
		}
		
		
		//Call base class method
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		

		//Cancel current task
		if (currentTask != null)
		{
			//Cancel the current task
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingInfoItem = null;
		
		
		//Clear object references
		audioService = null;
	}
	
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		

		switch (item.getItemId())
		{
			case R.id.refresh:
				savePosition();
				
				
				//Refresh the playlist definition
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				
				result = true;
				break;
			case R.id.share:
				//Share info
				String shareText = "";
				
				// The text is chosen in priority order: the service's title plus a remote URL,
				// else the selected local item, else a generic line. The no_track placeholder is
				// never shared as a title.
				if (audioService != null && audioService.hasTrack())
				{
					final String title = audioService.getNowPlayingText();
					
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}

					
					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.isRemote())
					{
						//Append the URL
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						
						shareText += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeItem(playlist.getCurrentItem());
				}
				
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.nameFor(this, appLabelRes));
				}
				
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				result = true;
				break;
			case R.id.stop:
				//Stop the currently playing track
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				result = true;
				break;
			case R.id.shuffle_mode_on:
				//Turn on shuffling
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				
				// Returning false lets the superclass also see the item through the final return.
				result = false;
				break;
			case R.id.shuffle_mode_off:
				//Turn off shuffling
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else
				{
					result = false;
				}
				
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else
				{
					result = false;
				}
				
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else
				{
					result = false;
				}
				
				break;
			default:
				//Call superclass method
				return super.onOptionsItemSelected(item);
		}
		
		
		return (result || super.onOptionsItemSelected(item));
	}
	
	
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		//Save current list position
		savePosition();
		
		retainingInstance = false;
	}
	
	
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		//Called before the dialog is shown
		
		super.onPrepareDialog(id, dialog);
		
		// This runs before every showing, so the fields set by showTrackInfo and the task
		// listeners are copied into the reused view each time. An empty field hides its heading,
		// line and text.
		if (id == TRACK_INFO_DIALOG)
		{
			//Update contents of the track info view
			if (showingTrackInfo && trackInfoView != null)
			{
				
				//Title
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				
				//Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				
				//Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				
				//Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				
				//Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				
				//Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						
						//Restore scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text has been applied
							// to the view.
							scrollView.post(
								new Runnable()
								{
							        public void run()
							        {
							            scrollView.scrollTo(0, trackInfoScrollY);
							        }
								});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DOWNLOAD_TRACK_INFO_DIALOG)
		{
			// The lookup is chosen by item kind. Live streams use MetadataTask on the URL, assets
			// use AssetInfoTask on a file descriptor, and anything else uses RemoteInfoTask.
			final AudioItem item = pendingInfoItem;
			
			if (item != null)
			{
				//Get the title and artist
				if (item.source.isLiveStream())
				{
					if (isNewStreamUrl(item.url))
					{
						//Start download to get the raw page HTML
						pendingInfoItem = item;
						
						//Kick off search for info
						currentTask = new MetadataTask(new Audio302963_StreamInfoCallback(this, item));
						
						((MetadataTask) currentTask).execute(item.url);
					}
					else
					{
						//Show that we cannot get any info for this URL
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else
				{
					//Start download to get the details
					pendingInfoItem = item;
					
					
					TrackInfoCallback listener = 
						new Audio302963_TrackInfoCallback(this, item);
						
					
					if (item.isAsset())
					{
						currentTask = new AssetInfoTask(listener);
						
						try
						{
							//Get file descriptor for asset
							String filename = item.url;
							String folder = playlist.folder;
							
							// Asset paths are relative to the playlist folder. For example, folder
							// "sounds" and url "a.mp3" open "sounds/a.mp3"; a null or empty folder
							// uses the url alone.
							if (folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}
							
							((AssetInfoTask) currentTask).execute(getAssets().openFd(filename));
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the dialog still appears, showing
							// only the item's title and description.
							e.printStackTrace();
							currentTask = null;
							pendingInfoItem = null;
							
							if (handler != null)
							{
								handler.post(new Audio302963_ShowBasicTrackInfo(this, item));
							}
						}
					}
					else
					{
						currentTask = new RemoteInfoTask(listener);
						
						((RemoteInfoTask) currentTask).execute(item.url);
					}
				}
			}
			else
			{
				//Remove 'Looking' dialog
				if (handler != null)
				{
					// There is nothing to look up, so the progress dialog is removed by a posted
					// message after this prepare call returns.
					handler.post(
						new Runnable()
						{
							public void run()
							{
								removeDialog(DOWNLOAD_TRACK_INFO_DIALOG);
							}
						});
				}
			}
		}
	}
	
	
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		//Update shuffle mode options' check status
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleModeMenuItem != null)
		{
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				int itemId;
				
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_off;
				}
				else
				{
					itemId = R.id.shuffle_mode_on;
				}
				
				
				MenuItem item = subMenu.findItem(itemId);
				
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		
		//Update repeat mode options' check status
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatModeMenuItem != null)
		{
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int itemId;
				
				switch (repeatMode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				
				
				MenuItem item = subMenu.findItem(itemId);
				
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_PERMISSION_REQUEST:
			{
				// If request is granted, continue with setting as ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					//Set the selected track as the device ringtone
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			
			case SET_NOTIFICATION_CHANNEL_SOUND_PERMISSION_REQUEST:
			{
				// If request is granted, continue with setting as notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					//Set the selected track as the device notification sound
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			
			
			case SET_ALARM_SOUND_PERMISSION_REQUEST:
			{
				// If request is granted, continue with setting as alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					//Set the selected track as the device alarm sound
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			
			default:
				//Call superclass method
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		
		//Clear the pending request whatever the result
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		//Support refresh of static playlist definition
		if (playlistExpandable)
		{
			//Reset advertisements
			AdsHelper.refresh();
			
			//Check playlist state to see if we should expand now or load the saved playlist
			PlaylistStatus status = Audio302963_PlaylistManager.readStatus(this);
			
			// EXPANDED starts a fresh expansion of the definition; SAVED loads the stored file.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}




	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		//Track information
		if (pendingInfoItem != null)
		{
			// This is saved only while a lookup is running. onCreate uses its presence to decide
			// the max age of the saved playlist it asks for.
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		//Save scroll position
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll position is read from the live view only while the dialog is showing;
			// otherwise the last stored value is written.
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		//Save track info
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		
		
		//Save other state
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		
		//Save title status
		outState.putString("StatusText", statusText);
	}
	
	
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		
		// Both flags are checked, so a bind already in progress is not started twice;
		// onServiceConnected sets serviceBound.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			
			Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.audio.action.START", null, this, AudioService.class);
			
			
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		
		//Bind the cache service; the flag is set at once, so onStop unbinds even before it connects
		if (!cacheServiceBound)
		{
			cacheServiceBound = bindService(new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		

		// Receivers are created once per start and cleared in onStop, so a non-null field means
		// the receiver is already registered.
		if (audioServiceReceiver == null)
		{
			//Setup receiver for broadcasts from audio playback service
			IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		
		if (ringtoneReceiver == null)
		{
			//Setup receiver for broadcasts from ringtone setting service
			IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		
		if (playlistReceiver == null)
		{
			//Setup receiver for broadcasts from playlist manager
			IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		
		if (cacheReceiver == null)
		{
			//Setup receiver for broadcasts from the cache service when the cache or a file in it changes
			IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, intentFilter);
		}
		
		
		//Prepare display for user to start - update seekbar, booleans, etc.
		updateSeekBar();
	}




	@Override
	protected void onStop()
	{
		super.onStop();
		

		//Make sure the playlist state is saved
		if (playlistExpandable && !Audio302963_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistState();
		}
		
		
		//Cancel current task
		if (cacheSyncTask != null)
		{
			//Cancel the current task
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		
		//Stop the blinker; onServiceConnected starts it again for a paused player
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
		
		//Unbind media player service
		if (serviceBound || serviceBinding)
		{
			//Do not stop the service because onStop can be called when playback is still in progress!
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		
		//Unbind cache service
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		
		//Release audio service receiver so that it can be reused
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		
		//Release ringtone setter receiver so that it can be reused
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		
		//Release playlist manager receiver so that it can be reused
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		
		//Release cache service receiver so that it can be reused
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		
		
		//Reset the title text view so that it will be populated again
		titleView = null;
		
		
		//Reset the seek bar slider so that it will be populated in onStart()
		seekBar = null;
		
		
		//Clear progress indicator if previously shown
		hideRefreshIndicator();
	}




	/**
     * Defines callbacks for client binding, passed to bindService()
     */
	private ServiceConnection playerServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			//Service has now been bound
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			
			//Update UI about current status
			updateSeekBar();
			
			
			// A service that is already paused when bound starts the blinker here; the receiver
			// handles later state changes.
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				//Start the blinker
				if (blinker != null)
				{
					blinker.start();
				}
			}
			
			
			if (playlist != null)
			{
				//If we have loaded a playlist in this activity, make sure that it is being used by the service
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					
					
					//If a source playlist exists
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						//If the playlist is the same as our static playlist, use it
						if (playlist.matches(servicePlaylist))
						{
							playlist = servicePlaylist;
							
							
							audioService.startIndex = 0;
							
							//Do not start playback at the preferred position when the selected track is played
							audioService.setAutoPlay(false);
							
							
							//Make sure that the list UI is refreshed using the media playlist
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						//Make the app-level playlist the same as this activity's playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						
						//Do not start playback at the preferred position when the selected track is played
						audioService.setAutoPlay(false);
					}
					
					
					// On a fresh launch, track 0 starts once both the service and the playlist are
					// present, by the same rule as in refreshList: the service is stopped, or
					// paused on another list.
					if (autoRefreshOnStart)
					{
						//Start the current track at the beginning
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
						{
							seekToTrack(0);
						}
						
						autoRefreshOnStart = false;
					}
				}
			}
			

			
			//Keep playlist preferences in sync with service preferences
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
    };




	/**
     * Defines callbacks for client binding, passed to bindService()
     */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			//Service has now been bound
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;


			cacheService.queueLoad("Audio302963_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			//Remove reference
			cacheServiceBound = false;
			cacheServiceHolder = null;
		}
    };




	/**
	 * Audio Service Broadcast receiver class to handle communication with audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			
			//Only consider broadcasts when we are playing the current playlist
			if (isPlayingCurrentPlaylist())
			{
				if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.STATE");
					intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
					
					
					// valueOf throws if the STATE extra is missing or is not a PlayerState name.
					final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
					
					switch (playerState)
					{
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							
							//Stop the blinker
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							break;
						case Preparing:
							//Update view
							if (audioService != null)
							{
								setTitleText(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);
							
							//Stop the blinker
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							
							//Reset progress indicator
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							
							setCurrentTimeText("0:00");
							
							break;
						case Paused:
							updatePlayPauseButtons(false);
							
							//Start the blinker
							if (blinker != null)
							{
								blinker.start();
							}
							
							break;
						case Stopped:
							//Retrieve SeekBar if lost
							if (seekBar == null)
							{
								seekBar = findViewById(R.id.seekbar);
							}
							

							//Reset progress indicator
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							
							
							setCurrentTimeText("0:00");
							
							updatePlayPauseButtons(false);
							
							//Stop the blinker
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							
							//Clear track title?
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTitleText("");
							}
							
							break;
						default:
							break;
					}


					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.SEEK_POSITION", 0);
						
						//Reset progress indicator
						seekBar.setProgress(position);
						
						
						//Reset time indicator
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					//Update text
					String newText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.NOW_PLAYING_TEXT");
					
					
					if (newText == null || newText.length() == 0)
					{
						newText = getString(R.string.no_track);
					}
					else
					{
						//Clear the given text if stopped and a status text is set
						if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							newText = "";
						}
					}
					
					
					setTitleText(newText);
				}
				else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.ERROR_MESSAGE");
					
					if (message != null)
					{
						setTitleText(message);
					}
				}
			}
		}
	}
	
	
	
	
	/**
	 * A receiver for broadcast messages from the AudioCacheService class
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A download asked for with AUTOPLAY (group 11) plays its track once the file is in
			// the cache; the sync task then brings the list's cache items in line.
			int position = playlist != null ? playlist.indexOf(intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI")) : -1;
			
			if (position >= 0 && intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false))
			{
				seekToTrack(position);
			}
			
			syncCache();
		}
	}
	
	
	
	
	/**
	 * A receiver for broadcast messages from the SetRingtoneService class
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			
			if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_SET".equals(action))
			{	
				
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.ERROR".equals(action))
			{
				
			}
		}
	}
	
	
	
	
	/**
	 * A receiver for broadcast messages from the PlaylistManager class
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			
			if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is decided before playlist is replaced. The service is updated only if it
				// has no playlist or holds one that matches the old local list, so a service
				// playing some other list keeps it.
				boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
				
				
				//Find the current playlist to see if it was loaded
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio302963_PlaylistManager.getCurrentPlaylist();
				
				if (managerPlaylist != null)
				{
					//Now update the main playlist
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;


					syncServicePlaylist(playlist);


					//Make sure list is refreshed
					refreshList();
					
					
					//Make sure that the shuffle and repeat indicators are showing the correct mode
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					
					//Save the static playlist for later retrieval
					savePlaylistState();
					
					
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					//Make sure the seek bar looks correct
					updateSeekBar();

					
					
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						//Start the blinker
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This follows the same rule as the loaded case: the service check is made against
				// the old local list before it is replaced.
				boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
				
				
				//Find the current playlist to see if it was expanded
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio302963_PlaylistManager.getCurrentPlaylist();
				
				if (managerPlaylist != null)
				{
					//Now update the main playlist
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					
					syncServicePlaylist(playlist);
					
					
					//Make sure list is refreshed
					refreshList();
					
					
					//Make sure that the shuffle and repeat indicators are showing the correct mode
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				
				// The indicator is hidden even when no playlist came back, so the spinner never
				// stays on after an expansion ends.
				hideRefreshIndicator();
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				//Nothing to do
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//Expand the playlist definition
				expandPlaylist();
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio302963.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS");
				
				if (statusName != null)
				{
					// valueOf throws for a status name not in PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}




	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				//Play the currently selected track
				if (audioService != null)
				{
					//Set current playlist as service playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());


					//Add intent extras
					final int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);

					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				//Pause the current track
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				//Stop the currently playing track
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					//Call method within service to jump to previous track
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// When the service holds another list, previous and next only move the local
					// selection and redraw the list; no playback starts.
					playlist.previous();
						
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}

				}
				else
				{
					//Notify user that no playlist is available
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					//Call method within service to jump to next track
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}

				}
				else
				{
					//Notify user that no playlist is available
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (repeatMode)
				{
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




	/**
	 * A task to synchronise the cache with the state of the current playlist in the background
	 * 
	 * Saved flags and status values of cache items are updated.
	 */	
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * The Activity using the sync task
		 */
		Audio302963 activity;





		/**
		 * This runs on a worker thread and reads the activity's fields directly. Nothing is
		 * changed when playlist or cacheService is missing.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean cacheItemChanged = false;
			
			
			//Make sure that a playlist is available
			if (activity.playlist == null || activity.cacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}	
			}
			else
			{
				boolean autoDelete = CachePreferences.isAutoDelete();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				
				//Update each item in the playlist
				if (activity.audioService != null)
				{
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					final boolean servicePlaylistActive = activity.playlist.matches(servicePlaylist);
					AudioItem currentServiceItem;
					
					if (servicePlaylistActive)
					{
						currentServiceItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// With another list in the service, currentItem is only used together with
						// servicePlaylistActive, which is false, so no item is treated as current.
						currentServiceItem = AudioItem.empty();
					}
					
					
					int trackCount = activity.playlist.size();
					
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
						{
							break;
						}
						
						//Get the item from the playlist
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							final String itemUrl = item.url;
							final boolean currentItem = item.isSameAs(currentServiceItem);
	
							if (activity.cacheService.contains(itemUrl))
							{	
								CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
								
								//Clear the saved flag unless auto-delete is on and the file is present
								if (cacheItem.saved && !(autoDelete && activity.hasCachedFile(itemUrl)))
								{
									activity.cacheService.setItemSaved(itemUrl, false);
									cacheItemChanged = true;
								}
								
								
								CacheItem.CacheStatus status = cacheItem.status;
								
								// Queued items start downloading only with auto-download on, and
								// only if they are cacheable and not live.
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
								{
									//Start the download
									if (item.isCacheable() && !item.source.isLiveStream())
									{
										activity.cacheService.download(item.url, false, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
								{
									// An item marked playing or streaming that is not the
									// service's current item is reset to STOPPED.
									if (!servicePlaylistActive || !currentItem)
									{
										//Mark this item as stopped
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
										cacheItemChanged = true;
									}
								}
							}
							
							
							// This runs whether or not the URL is in the cache.
							if (servicePlaylistActive && currentItem)
							{
								//Update the current cache item's status
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.PLAYING);
									}
									
									cacheItemChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.PAUSED);
									cacheItemChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the saved flags are synchronised.
					int trackCount = activity.playlist.size();
					
					
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
						{
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							final String itemUrl = item.url;
							
							//Clear the saved flag unless auto-delete is on and the file is present
							if (activity.cacheService.contains(itemUrl) && activity.cacheService.getItem(itemUrl).saved && !(autoDelete && activity.hasCachedFile(itemUrl)))
							{
								activity.cacheService.setItemSaved(itemUrl, false);
								cacheItemChanged = true;
							}
						}
					}
				}
			}
			
			
			// The Boolean tells onPostExecute whether any cache entry changed.
			return cacheItemChanged;
		}




		/**
		 * AsyncTask does not call onPostExecute after cancel, so there is nothing to update here.
		 */
		@Override
		protected final void onCancelled()
		{
		}




		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			
			
			//Only update UI if not cancelled and one or more cache items changed
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					//Update UI
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
