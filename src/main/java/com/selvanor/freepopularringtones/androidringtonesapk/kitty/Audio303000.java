/*
 * Plays one fixed playlist of audio tracks through a bound AudioService, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, or download it into a cache run by
 * AudioCacheService. When the playlist is built from the resource arrays, onCreate builds it at
 * once. Otherwise the playlist manager service loads it from, expands it into and saves it to a
 * JSON file, and reports back by broadcast. onStart binds both services and registers four
 * receivers, and onStop saves the playlist, unbinds the services and unregisters the receivers.
 * The connection callbacks and the playlist receiver hand the activity's playlist to the service
 * or adopt the service's own. Shuffle and repeat modes live in shared preferences and are read
 * back through getShuffleMode and getRepeatMode wherever a mode is needed.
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
 * Implements the item-click and context-menu listeners of PlaylistAdapter so that updateRecycler
 * can pass this activity three times to the adapter's constructor. The view click listener serves
 * the transport buttons and the two mode indicators.
 */
public class Audio303000
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    /**
     * Hands the base class the class names held in the activity_000_classes string array.
     */
    @Override public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
	/**
	 * The list shown in the recycler and sent to the service. It is replaced whenever a playlist
	 * manager broadcast delivers a list, and onServiceConnected may replace it with the service's
	 * own instance when the two match.
	 */
	private Playlist playlist;
	private AudioCacheBackend cacheBackend;
	/**
	 * Null until audioConnection connects, and set back to null in onDestroy. Every use is
	 * guarded, directly or through isServiceOnPlaylist.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * serviceBinding is set before bindService returns, so a second onStart or playTrack does not
	 * bind again. onStop unbinds when either flag is set, even if the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean freshStart;
	private boolean retaining;

	/**
	 * Holds the result of bindService in onStart and is set again on connect. It decides whether
	 * onStop unbinds cacheConnection.
	 */
	private boolean cacheBound;

	/**
	 * True when the resource arrays describe a playlist that has to be expanded. Such a playlist
	 * comes from the playlist manager and is saved back to its JSON file in onStop, and onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * The list of tracks. onCreate finds it by id without a null check, so the audio_main layout
	 * must contain R.id.recycler.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady records that showRefreshItem was called before the options menu gave
	 * it a refreshItem, and onCreateOptionsMenu replays the call. needRefreshAction decides
	 * whether the refresh item stays in the menu at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView timeCurrent;
	private TextView timeTotal;
	private SeekBar seekBar;
	
	/**
	 * The text last passed to setTrackTitle. It is saved in the bundle so the title survives
	 * recreation, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
	 * no_track string.
	 */
	private String statusText;
	
	// Track info dialog state
	private View trackInfoView;
	/**
	 * Fields that feed the track info dialog (id 2). They are written when a lookup ends, saved
	 * and restored across recreation, and read again by onPrepareDialog each time the dialog is
	 * prepared.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a lookup is pending for this item. It is what onPrepareDialog(3) reads to
	 * choose the lookup, and it is parcelled into the bundle so a recreated activity can resume
	 * the request.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a write from any thread is seen here. A live stream whose uri equals
	 * this value is shown without a server metadata request.
	 */
	volatile String lastBadStreamUrl;
	
	// Ringtone request waiting for a permission
	private int pendingKind = -1;
	/**
	 * Both are -1 when no request waits. pendingKind is 1 for ringtone, 2 for notification and 3
	 * for alarm, and pendingIndex is the playlist position. The pair is kept across the rationale
	 * dialog, the system write-settings screen and the permission result.
	 */
	private int pendingIndex = -1;
	
	// Which context menu and share actions are offered
	private boolean canSetRingtone = true;
	/**
	 * Each flag gates one context menu entry, both when the menu is built and again when the entry
	 * is chosen. showShareAction chooses between a share action shown always in the toolbar and no
	 * share item at all.
	 */
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	
    /**
     * -1 marks the label resource as not yet looked up. onCreate fills it once from
     * AppInfo.nameFor, and the share fallbacks pass it back to AppInfo.
     */
    int appLabelRes = -1;
	private int toolbarColor;
	/**
	 * Flipped by every tick of blinkTimer. It starts false, so the first tick hides the current
	 * time and the second shows it again.
	 */
	private boolean blinkVisible = false;
	
	private final Handler handler = new Handler();	// posts dialog updates to the UI thread

	/**
	 * At most one sweep is referenced at a time: syncCache cancels the previous one before it
	 * starts another, and onStop cancels the last one.
	 */
	private CacheSweepTask cacheSweepTask;
	private SetRingtoneReceiver ringtoneReceiver;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// timeCurrent is found lazily by setCurrentTime, so a tick that comes before the first
			// time update does nothing.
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
	
    // LIFECYCLE METHODS =========================================================================

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		// The base class is called first, so the layout and toolbar it sets up exist before the
		// views are looked up below.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio303000_activity_title);
		
		// Inflate the music controls
		ViewStub stub = findViewById(R.id.music_controls);
		// The stub is absent once it has been inflated, and may be missing from some layouts, so
		// the controls are inflated only when it is found.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id of its own root.
			stub.setInflatedId(View.NO_ID);
			// If inflation returns nothing, the stub is hidden so that it takes no space.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Custom ImageButtons
		if (playButton == null) {
			// The buttons are looked up only when the fields are still null, because
			// updatePlayPauseButtons may already have filled them.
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

		// Custom recycler
		recycler = this.findViewById(R.id.recycler);
		// The row count changes with the playlist, but the recycler's own size does not depend on
		// its content, so layout passes can skip re-measuring it.
		recycler.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		// -1 marks appLabelRes as not yet set.
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.nameFor(this);
		}
		
		// Restore transient data from bundle
		if (savedInstanceState != null) {
			// These keys match the ones written in onSaveInstanceState, and missing keys read back
			// as false, null or 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key name is used as it stands; onSaveInstanceState writes lastBadStreamUrl under
			// the same key.
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status line back before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			
		}
		
		// Load or build the playlist unless the playlist manager is already busy
		freshStart = savedInstanceState == null;
		// freshStart is true only on a fresh start, not on recreation, and lets the first bound
		// service start track 0 once. While the manager is still loading or expanding for an
		// earlier instance, no new load starts here; its broadcast will deliver the playlist.
		if (!Audio303000_PlaylistManager.isLoadingOrExpanding(this)) {
			
			// Asks Playlist whether the types and files arrays need expansion. The answer decides
			// whether the list is loaded by the manager or built right here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio303000_track_types, R.array.Audio303000_track_files);
			if (playlistExpandable) {
				
				needRefreshAction = true;
				// With a track info dialog showing or pending, the load passes a maximum age of 0;
				// otherwise it passes DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms. The manager
				// replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				long maxAge = showingTrackInfo || trackInfoItem != null ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
				
			} else {
				
				// Build the playlist directly from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Tracks are looked up relative to this folder; the asset lookup in
				// onPrepareDialog and the ringtone service both receive it through
				// playlist.folder.
				expander.folder = "Audio303000/playlist_785904_504518_303000";
				
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio303000_track_files,
						R.array.Audio303000_track_titles, R.array.Audio303000_track_descriptions,
						R.array.Audio303000_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				
				// Creates or updates the adapter. On a fresh start it can also start track 0, but
				// only once audioService is connected, which is not yet the case here.
				updateRecycler();

			}
		} else {
			
			// The playlist manager is busy loading or expanding
			if (savedInstanceState == null) {
				// A fresh instance still needs to know whether the list is expandable, even though
				// the busy manager will deliver the list itself. A recreated instance already
				// restored this flag from the bundle.
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio303000_track_types, R.array.Audio303000_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// Show refresh progress while expanding
			if (Audio303000_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
			
		}
		
		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdsHelper.loadAds(this, this.findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) { 
			// rotation keeps its initial -1 when no display is returned.
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the icon color from the toolbar theme.
		// onToolbarSwatchReady later calls it again with a text color.
		applyToolbarColor(-1);
		
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels a pending metadata lookup and clears the item, so nothing is left pending for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}
	
	@Override
	protected void setContentView() {
		// Supplies the audio_main layout to the base class.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
 		return "Audio";
 	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303000_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Lower-cases "Audio" and appends a suffix, which gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
  	
	@Override 
	protected void onStart() {
		super.onStart();
		
		// The play mode read from the preferences replaces the STREAM default each time the
		// activity starts.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service; the flag is set at once, so onStop unbinds even before it connects
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// each one and sets it back to null, so every start and stop pair stays balanced.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.POSITION_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.TRACK_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// The cache service broadcasts when the cache or a file in it changes
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		// Enables or disables the seek bar before the services connect; it is updated again in
		// onServiceConnected.
		updateSeekBar();
		
	}

	@Override public void onBackPressed() { 
		super.onBackPressed();
	}
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override 
	public Object onRetainCustomNonConfigurationInstance() { 
    	// Set while the activity is being recreated for a configuration change, and cleared again
    	// in onPause.
    	retaining = true;
    	return super.onRetainCustomNonConfigurationInstance();
	}
    
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The parcelable is written only when a lookup is pending; getParcelable then returns null
		// on restore when it is absent.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the open dialog only while it is showing. Otherwise the
		// last stored value of trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY(); 
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
	  	// Only an expandable list depends on the manager's file. EXPANDED starts another
	  	// expansion, SAVED reloads the saved file with a one-day maximum age, and any other status
	  	// leaves the list as it is.
	  	if (playlistExpandable) {
			AdsHelper.refresh();
			PlaylistStatus playlistStatus = Audio303000_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				
				expandPlaylist();
				
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				
				// Start loader
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
				
			}
		}
	  	
	}

	@Override protected void onPause() {
		super.onPause();

		// Stores the scroll row, player state and current track before the activity may be killed.
		savePreferences();
		retaining = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
		
	}
	
	@Override protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding, because that operation writes
		// the file itself.
		if (playlistExpandable && !Audio303000_PlaylistManager.isSavingOrExpanding(this)) {
			
			savePlaylistFile();
			
		}
		
		if (cacheSweepTask != null) {
			cacheSweepTask.cancel(true);
			cacheSweepTask = null;
		}
		
		// onServiceConnected starts the blinker again for a paused player.
		stopBlinking();
		// Unbinds when binding has only started, too; the flags are cleared so onStart binds
		// afresh.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		// Both views are looked up again later. Because trackTitleView is null, the next
		// updateSeekBar rewrites the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Collapses the progress view and clears startProgressWhenReady, so a restarted activity
		// does not show progress that no longer applies.
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no color was extracted. The controls then keep their background, but the text
		// color is still applied below.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	// OPTIONS MENU
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Puts the share action permanently in the toolbar with its icon, or removes it from the
		// menu.
		if (showShareAction) {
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
		
		// refreshItem is captured only when the refresh action stays. A showRefreshItem call made
		// before the menu existed is replayed here through startProgressWhenReady.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Update menu
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Checks the submenu entries that match the saved modes, so the checkmarks follow the
		// preferences rather than the last item the user tapped.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int res;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					res = R.id.shuffle_mode_off;
				} else {
					res = R.id.shuffle_mode_on;
				}
				item = sub.findItem(res);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int res;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any mode outside the three known ones checks the "off" entry.
				switch (repeatMode) {
				case OFF: 		res = R.id.repeat_mode_off; break;
				case ONE_TRACK: res = R.id.repeat_mode_single; break;
				case ALL_TRACKS:res = R.id.repeat_mode_all; break;
				default: 		res = R.id.repeat_mode_off; break;
				}
				item = sub.findItem(res);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 

		// Items that change the shuffle mode, or that need a playlist the activity does not have,
		// return false here so the superclass also sees the selection.
		boolean handled = true;
		switch (item.getItemId()) {
	        case R.id.goto_current_track:
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            break;

	        case R.id.refresh:
	        	
	        	savePreferences();
	        	// Rebuilds the playlist through the manager; the refresh progress is shown until
	        	// PLAYLIST_EXPANDED or an expansion error arrives.
	        	expandPlaylist();
	        	getAnalyticsEventName();
	        	getActivityTitleForAnalytics();
	            break;
			
	    	case R.id.share:
	    		
	    		String shareText = EMPTY;
	    		if (audioService != null && audioService.hasTrack()) {
	    			String nowPlayingText = audioService.getNowPlayingText();
	    			// The service's placeholder text no_track does not count as a title.
	    			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
	    				shareText = getString(R.string.listening_to, nowPlayingText);
	    			}
	    			AudioItem audioItem = audioService.getCurrentItem();
	    			if (audioItem != null && audioItem.isRemote()) {
	    				if (shareText.length() > 0) {
	    					shareText += " ";
	    				}
	    				shareText += audioItem.url;
	    			}
	    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    			shareText = nowPlayingText(playlist.getCurrentItem());
	    		}
				// With no title and no url, the app label goes into the listening_to string
				// instead.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.nameFor(this, appLabelRes));
				}
	    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    		shareIntent.setType("text/plain");	
	    		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText); 
	    		startActivity(shareIntent);
	    		break;

		    case R.id.shuffle_mode_on:
		    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		    	handled = false;
		        break;
		    case R.id.shuffle_mode_off:
		    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		    	handled = false;
		        break;
		    case R.id.repeat_mode_off:
		    	// Without a playlist the repeat entries do nothing here and pass on to the
		    	// superclass.
		    	if (playlist != null) {
		    		setRepeatMode(Playlist.RepeatMode.OFF, null);
		    	} else {
		    		handled = false;
		    	}
		        break;
		    case R.id.repeat_mode_all:
		    	if (playlist != null) {
		    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    	} else {
		    		handled = false;
		    	}
		    	break;
		    case R.id.repeat_mode_single:
		    	if (playlist != null) {
		    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    	} else {
		    		handled = false;
		    	}
		    	break;
	    	case R.id.stop:
	    		if (audioService != null) {
					// Asks the service to stop through its own stop action rather than a direct
					// call.
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
	    		break;
	
			default:
				handled = false;
		}
		
	    // A handled item returns true; anything else returns whatever the superclass decides.
	    return handled || super.onOptionsItemSelected(item);
	    
    }

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the service this playlist first, so the index sent in the intent refers
			// to our list. With no playlist the index sent is 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays our list, it moves the track itself. Otherwise only our
				// playlist's position moves and the rows are redrawn; nothing starts playing.
				if (isServiceOnPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServiceOnPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and shows a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF.
				switch (repeatMode) {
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
	
    // LOCAL MEMBERS =============================================================================
    
    private PlayerType playerType = PlayerType.STREAM;
	
    private void loadPlaylist(long maxAgeMillis) {
    	
    	// Asks the playlist manager service to load the JSON file. The answer comes back as
    	// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to playlistReceiver, not as a return value.
    	Intent playlistIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.action.LOAD",
    			null, this, Audio303000_PlaylistManager.class);
    	playlistIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME",
    			"Audio303000_playlist.json");
    	playlistIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.MAX_AGE_MILLISECS",
    			maxAgeMillis);
    	startService(playlistIntent);

    }

    private void savePlaylistFile() {
    	Intent playlistIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.action.SAVE",
    			null, this, Audio303000_PlaylistManager.class);
    	playlistIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME",
    			"Audio303000_playlist.json");
    	// The list is handed over through the manager's static slot before the SAVE action starts,
    	// so the service finds it when it handles the request.
    	Audio303000_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(playlistIntent);
    }
    
	// CONTEXT MENU ==============================================================================
    
	// Builds the context menu for a playlist row
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

		// Each entry's item id is the row position, which is how onContextItemSelected finds the
		// track again. Groups 1 to 4 are ringtone, notification, alarm and share; the others use
		// the CONTEXT_GROUP constants.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			// Create sub menu items
			if (canSetRingtone && isPhoneCapable()) {
				// A device with no telephony never sees the ringtone entry.
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
	        if (canShare) {
	        	menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
	        }
			
			// Cache items for a cacheable track, by its cache state: download unless it is cached,
			// queued or downloading; cancel while downloading; play and delete once cached; resume
			// or pause, stop and rewind while it is the player's current track.
			if (item != null && item.isCacheable()) {
				// Without a bound cache service the status is treated as NONE, so the download
				// entries still appear and go through an intent.
				CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(item.url) : CacheItem.CacheStatus.NONE;
				boolean cached = cachedFileExists(item.url);
				// A track counts as current only when the service plays this playlist, is not
				// stopped and its index is this position.
				boolean current = isServiceOnPlaylist() && !audioService.isStopped() && playlist.isCurrent(position);
				boolean paused = current && audioService.isPaused();
				// Example: a track that is not cached and NONE shows both download entries; once
				// QUEUED they disappear, and while DOWNLOADING only the cancel entry is offered.
				if (!cached && status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(CONTEXT_GROUP_DOWNLOAD_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXT_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
				}
				if (status == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				if (cached && !current) {
					menu.add(CONTEXT_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (paused) {
					menu.add(CONTEXT_GROUP_RESUME, position, Menu.NONE, R.string.audio_context_menu_resume);
				}
				if (current && !paused) {
					menu.add(CONTEXT_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (current) {
					menu.add(CONTEXT_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
					menu.add(CONTEXT_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
				if (cached) {
					menu.add(CONTEXT_GROUP_DELETE_FILE, position, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}

    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
    	
        // The item id is the playlist index set in onCreateContextMenu. -1 is not an index and goes
        // to the superclass.
        int id = mi.getItemId();
        // An item with id -1 carries no playlist position, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(mi);
        }
    
        switch (mi.getGroupId()) {

        // Each sound type first needs permission to write system settings. Once that is granted,
        // requestSetPermission checks the storage permission and then sets the sound.
        case 1:
        	if (canSetRingtone) {
        		if (canWriteSettings()) {
        			requestSetPermission(1, id);
        		} else {
        			requestWriteSettings(1, id);
        		}
        	}
        	break;

        case 2:
        	if (canSetNotification) {
        		if (canWriteSettings()) {
        			requestSetPermission(2, id);
        		} else {
        			requestWriteSettings(2, id);
        		}
        	}
        	break;

        case 3:
        	if (canSetAlarm) {
        		if (canWriteSettings()) {
        			requestSetPermission(3, id);
        		} else {
        			requestWriteSettings(3, id);
        		}
        	}
        	break;

        case 4:
        	if (canShare) {
        		Intent shareIntent;
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(id);
        			if (audioItem != null) {
        				String text = nowPlayingText(audioItem);
        				// An item with no title and no url gives empty text, and the app label is
        				// shared instead.
        				String shareText = text.length() == 0
        						? getString(R.string.listening_to, AppInfo.nameFor(this, appLabelRes)) : text;
        				shareIntent = new Intent(Intent.ACTION_SEND);
        				shareIntent.setType("text/plain");
        				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        			} else {
        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        				shareIntent = null;
        			}
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        			shareIntent = null;
        		}
        		if (shareIntent != null) {
        			startActivity(shareIntent);
        		}
        	}
        	break;
	
    	case CONTEXT_GROUP_TRACK_INFO: 
    		
    		if (playlist != null) {
    			AudioItem audioItem = playlist.getItem(id);
    			if (audioItem != null) {
    				audioItem.source.isLiveStream();
    				// Stores the item before showDialog(3), because onPrepareDialog for the
    				// progress dialog reads it to start the lookup.
    				trackInfoItem = audioItem;
    				showDialog(3);
    			}
    		}
    		break;
    		
	    case CONTEXT_GROUP_DOWNLOAD_PLAY:
	
	    	if (playlist != null) {
	
		    	  AudioItem audioItem = playlist.getItem(id);
		    	  // Live streams and items that cannot be cached are ignored. A bound cache
		    	  // service is called directly; otherwise an intent starts the service with
		    	  // AUTOPLAY set, and the cache receiver plays the track once the file is ready.
		    	  if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
    				  if (cacheService != null) {
    					  cacheService.download(audioItem.url, false, true);
    				  } else {
	    				  Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD", null, 
			        			  	getApplicationContext(), AudioCacheService.class);
			        	  intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", audioItem.url);
			        	  intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", true);
			        	  startService(intent);
    				  }
			        	  
    				  getAnalyticsEventName();
    				  getActivityTitleForAnalytics();
	    		  }
	    	}
	    	
	    	break;
	    	
	    case CONTEXT_GROUP_DOWNLOAD:

	    	if (playlist != null) {
			  
				  AudioItem audioItem = playlist.getItem(id);
				  if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
					  // The same download as above with autoplay off, so the track is only stored.
					  if (cacheService != null) {
						  cacheService.download(audioItem.url, false, false);
					  } else {
		        		  Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD", null, 
		        				  getApplicationContext(), AudioCacheService.class);
						  intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", audioItem.url);
						  intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false);
						  startService(intent);
					  }
				  }
	        }

	    	break;

    	case CONTEXT_GROUP_CANCEL_DOWNLOAD:
    		
    		// Cancelling needs the bound service; there is no intent fallback here.
    		if (playlist != null && cacheService != null) {
    	    	  AudioItem audioItem = playlist.getItem(id);
    	          if (audioItem != null) {
  					  cacheService.cancelDownload(audioItem.url);
    	          }
            }

    		break;
    		
        case CONTEXT_GROUP_DELETE_FILE:
        	
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(id);
	            if (audioItem != null) {
    	    		// Deletes the cached file directly, or through the DELETE action when the
    	    		// cache service is not bound.
    	    		if (cacheService != null) {
	    				  cacheService.deleteCachedFile(audioItem.url);
		    		} else {
		        		  Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DELETE", null, 
			        			  	getApplicationContext(), AudioCacheService.class);
		        		  intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", audioItem.url);
		        		  startService(intent);
		    		}
	            }
        	}
        	break;
        	
        case CONTEXT_GROUP_PAUSE:
        	
        	// Acts only when the selected row is the current track of the service's list, which is
        	// the same condition the menu used to offer the entry.
        	if (audioService != null && playlist != null
        			&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
        		audioService.startIndex = 0;
        		audioService.setAutoPlay(false);
        		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        	}
    		break;
    		
        // Resume and Play take the same path: playTrack starts the service on this row.
        case CONTEXT_GROUP_RESUME:
        	playTrack(id);
        	getAnalyticsEventName();
        	getActivityTitleForAnalytics();
        	break;

        case CONTEXT_GROUP_PLAY:
        	playTrack(id);
        	getAnalyticsEventName();
        	getActivityTitleForAnalytics();
    		break;
        	
        case CONTEXT_GROUP_STOP:
        	if (audioService != null && playlist != null
        			&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
        		audioService.startIndex = 0;
        		audioService.setAutoPlay(false);
        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    	}
    		break;
        	
        case CONTEXT_GROUP_REWIND:
        	if (audioService != null && playlist != null) {
        		boolean changed;
	    		// For the current track the player seeks to 0 and the stored progress is reset.
	    		// For any other row only the stored progress is reset, which needs the cache
	    		// service.
	    		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
    				audioService.startIndex = 0;
    				audioService.setAutoPlay(false);
    				audioService.seekTo(0);
    				if (cacheService != null) {
    					cacheService.setItemProgress(playlist.getItemUri(id), 0);
    				}
    				changed = true;
    			} else if (cacheService != null) {
    				cacheService.setItemProgress(playlist.getItemUri(id), 0);
    				changed = true;
    			} else {
    				changed = false;
    			}
	    		// The rows are redrawn so their progress display shows the reset.
	    		if (changed) {
	    			RecyclerView.Adapter adapter = recycler.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		}
	    	}
        	break;

        default:
        	return super.onContextItemSelected(mi);
        }
    	
        // Every group handled above is consumed here.
        return true;
    }
    
    private static final String EMPTY = "";
    /**
     * These group ids sit apart from the fixed groups 1 to 4 used for the sound and share entries,
     * so onContextItemSelected can route on the group alone.
     */
    private static final int 
		CONTEXT_GROUP_CANCEL_DOWNLOAD	= 13,
    	CONTEXT_GROUP_PAUSE				= 16,
    	CONTEXT_GROUP_DELETE_FILE		= 19,
        CONTEXT_GROUP_DOWNLOAD 			= 12,
        CONTEXT_GROUP_DOWNLOAD_PLAY		= 11,
        CONTEXT_GROUP_REWIND			= 18,
        CONTEXT_GROUP_RESUME			= 15,
        CONTEXT_GROUP_PLAY				= 14,
        CONTEXT_GROUP_STOP				= 17,
        CONTEXT_GROUP_TRACK_INFO		= 6;

    /**
     * Both colors hold the same starting value until applyToolbarColor replaces them during
     * onCreate.
     */
    private int iconColor = -536870913, inactiveIconColor = -536870913;

    /**
     * One Toast is created lazily and reused by showToast.
     */
    private Toast toast = null;

    private int rotation = -1;

    // RINGTONES AND PERMISSIONS =================================================================

    private void requestSetPermission(int kind, int index) {
    	// The request is stored before any dialog opens, so every path below can finish or clear
    	// it.
    	pendingKind = kind;
    	pendingIndex = index;
    	if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		// When Android asks for a rationale, the app's explanation is shown first and the
    		// system request follows only after OK. Cancel, back and any other button clear the
    		// pending request.
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			showPermissionDialog(getString(R.string.file_save_permission_request),
    					new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					switch (which) {
    					case DialogInterface.BUTTON_NEGATIVE:
    						pendingKind = -1;
    						pendingIndex = -1;
    						break;
    					case DialogInterface.BUTTON_POSITIVE:
    						ActivityCompat.requestPermissions(Audio303000.this,
    								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingKind);
    						break;
    					default:
    						pendingKind = -1;
    						pendingIndex = -1;
    						break;
    					}
    				}
    			}, new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					pendingKind = -1;
    					pendingIndex = -1;
    				}
    			});
    		} else {
    			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, kind);
    		}
    	} else {
    		// The permission is already held, so the sound is set at once and the pending request
    		// is cleared. Kinds other than 1 to 3 set nothing.
    		switch (kind) {
    		case 1:
    			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case 2:
    			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case 3:
    			setRingtone(index, RingtoneManager.TYPE_ALARM);
    			break;
    		default:
    			break;
    		}
    		pendingKind = -1;
    		pendingIndex = -1;
    	}
    }

    /**
     * Explains the request and, after OK, opens the system write-settings screen for this package.
     * The answer returns to onActivityResult with request code 50, which resumes from pendingKind
     * and pendingIndex.
     */
    private void requestWriteSettings(int kind, int index) {
    	pendingKind = kind;
    	pendingIndex = index;
    	showPermissionDialog(getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    			case DialogInterface.BUTTON_NEGATIVE:
    				pendingKind = -1;
    				pendingIndex = -1;
    				break;
    			case DialogInterface.BUTTON_POSITIVE:
    				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    				intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.kitty"));
    				startActivityForResult(intent, 50);
    				break;
    			default:
    				pendingKind = -1;
    				pendingIndex = -1;
    				break;
    			}
    		}
    	}, new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			pendingKind = -1;
    			pendingIndex = -1;
    		}
    	});
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener) {
    	// One listener serves both buttons and tells them apart by the which argument. Dismissing
    	// the dialog by other means goes to the cancel listener.
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and a phone-capable device for the ringtone type. Each failure shows its own
     * toast, and only a track that passes them all is sent to SetRingtoneService with its folder
     * and type.
     */
    private void setRingtone(int index, int type) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem audioItem;
    			if (playlist.isValidIndex(index)) {
    				audioItem = playlist.getItem(index);
    			} else {
    				audioItem = null;
    			}
    			if (audioItem != null) {
    				if (audioItem.source.isLiveStream()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
    							Toast.LENGTH_LONG).show();
    				} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				} else {
    					Intent intent = new Intent(this, SetRingtoneService.class);
    					intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.AUDIO_ITEM",
    							audioItem);
    					intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.AUDIO_FOLDER",
    							playlist.folder);
    					intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_TYPE",
    							type);
    					startService(intent);
    				}
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
    				Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Only the three RingtoneManager types reach this method; any other type throws.
     */
    private String getRingtoneTypeName(int type) {
    	String name;
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		name = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		name = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		name = getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return name;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// requestCode is the kind passed to requestSetPermission, mapped the same way as there, so
    	// 3 becomes type 4. Only one permission is requested, so only grantResults[0] is checked.
    	// A denial sets nothing.
    	switch (requestCode) {
    	case 1:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
    		}
    		break;
    	case 2:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
    		}
    		break;
    	case 3:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
    		}
    		break;
    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		break;
    	}
    	// The pending request is cleared after any result, granted or not, and also for request
    	// codes passed on to the superclass.
    	pendingKind = -1;
    	pendingIndex = -1;
    }

    // TRACK INFO DIALOG =========================================================================

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info. Its view is kept in trackInfoView so that onPrepareDialog
        // and onSaveInstanceState can reach its fields and scroll position.
        switch (id) {
        case 2:
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	return new android.support.v7.app.AlertDialog.Builder(this)
        			.setCancelable(true)
        			.setView(trackInfoView)
        			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					// OK and cancel both clear the flag, so the next saved state no longer
        					// records the dialog as open.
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
            
    	// Dialog 3 is an indeterminate progress dialog shown while a lookup runs.
    	case 3:
    		ProgressDialog progress = new ProgressDialog(this);
    		progress.setMessage(getString(R.string.getting_track_info));
    		progress.setIndeterminate(true);
    		// Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
    		// creates it again and onPrepareDialog starts a new lookup.
    		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
    		});
    		return progress;
        default:
            return super.onCreateDialog(id);
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // Every section is rebuilt from the fields: its heading, divider and text are shown
        // together when the field is non-empty, and hidden together otherwise.
        if (id == 2) {
        	if (showingTrackInfo && trackInfoView != null) {
	            TextView titleText = trackInfoView.findViewById(R.id.title_text);
	            if (titleText != null) {
	            	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	            		titleText.setText(trackInfoTitle);
	            	} else {
	            		// An empty or null title falls back to the track_has_no_title string.
	            		titleText.setText(getString(R.string.track_has_no_title));
	            	}
	            }
	            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		            if (artistHeading != null) {
		            	artistHeading.setVisibility(View.VISIBLE);
		            }
		            if (artistLine != null) {
		            	artistLine.setVisibility(View.VISIBLE);
		            }
	            	if (artistText != null) {
	            		artistText.setText(trackInfoArtist);
	            		artistText.setVisibility(View.VISIBLE);
	            	}
	            } else {
		            if (artistHeading != null) {
		            	artistHeading.setVisibility(View.GONE);
		            }
		            if (artistLine != null) {
		            	artistLine.setVisibility(View.GONE);
		            }
	            	if (artistText != null) {
	            		artistText.setVisibility(View.GONE);
	            	}
	            }
	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);
	            TextView albumText = trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		            if (albumHeading != null) {
		            	albumHeading.setVisibility(View.VISIBLE);
		            }
		            if (albumLine != null) {
		            	albumLine.setVisibility(View.VISIBLE);
		            }
	            	if (albumText != null) {
	            		albumText.setText(trackInfoAlbum);
	            		albumText.setVisibility(View.VISIBLE);
	            	}
	            } else {
		            if (albumHeading != null) {
		            	albumHeading.setVisibility(View.GONE);
		            }
		            if (albumLine != null) {
		            	albumLine.setVisibility(View.GONE);
		            }
	            	if (albumText != null) {
	            		albumText.setVisibility(View.GONE);
	            	}
	            }
	            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);
	            TextView yearText = trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
		            if (yearHeading != null) {
		            	yearHeading.setVisibility(View.VISIBLE);
		            }
		            if (yearLine != null) {
		            	yearLine.setVisibility(View.VISIBLE);
		            }
	            	if (yearText != null) {
	            		yearText.setText(trackInfoYear);
	            		yearText.setVisibility(View.VISIBLE);
	            	}
	            } else {
		            if (yearHeading != null) {
		            	yearHeading.setVisibility(View.GONE);
		            }
		            if (yearLine != null) {
		            	yearLine.setVisibility(View.GONE);
		            }
	            	if (yearText != null) {
	            		yearText.setVisibility(View.GONE);
	            	}
	            }
	            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		            if (shoutcastHeading != null) {
		            	shoutcastHeading.setVisibility(View.VISIBLE);
		            }
		            if (shoutcastLine != null) {
		            	shoutcastLine.setVisibility(View.VISIBLE);
		            }
	            	if (shoutcastText != null) {
	            		shoutcastText.setText(trackInfoShoutcast);
	            		shoutcastText.setVisibility(View.VISIBLE);
	            	}
	            } else {
		            if (shoutcastHeading != null) {
		            	shoutcastHeading.setVisibility(View.GONE);
		            }
		            if (shoutcastLine != null) {
		            	shoutcastLine.setVisibility(View.GONE);
		            }
	            	if (shoutcastText != null) {
	            		shoutcastText.setVisibility(View.GONE);
	            	}
	            }
	            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		            if (descriptionHeading != null) {
		            	descriptionHeading.setVisibility(View.VISIBLE);
		            }
		            if (descriptionLine != null) {
		            	descriptionLine.setVisibility(View.VISIBLE);
		            }
	            	if (descriptionText != null) {
	            		descriptionText.setText(trackInfoDescription);
	            		descriptionText.setVisibility(View.VISIBLE);
	
	    				// The saved scroll position is restored only in this branch. The scroll is
	    				// posted so that it runs after layout, when the description's height is
	    				// known.
	    				final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview); 
	    				if (scrollView != null) {
	    					// Wait for layout to finish
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
	    				}
	            	}
	            } else {
		            if (descriptionHeading != null) {
		            	descriptionHeading.setVisibility(View.GONE);
		            }
		            if (descriptionLine != null) {
		            	descriptionLine.setVisibility(View.GONE);
		            }
	            	if (descriptionText != null) {
	            		descriptionText.setVisibility(View.GONE);
	            	}
	            }
        	}
        } else if (id == 3) {
        	final AudioItem audioItem = trackInfoItem;
        	if (audioItem != null) {
	        	if (audioItem.source.isLiveStream()) {
	        		// Live streams fetch server metadata unless their uri equals lastBadStreamUrl.
	        		if (isNewStreamUrl(audioItem.url)) {
	        			trackInfoItem = audioItem;
		        		// The stream's metadata request reports back through
		        		// Audio303000_StreamInfoCallback, and the task is kept so onDestroy or the
		        		// cancel listener can stop it.
		        		MetadataTask metadataTask = new MetadataTask(new Audio303000_StreamInfoCallback(this, audioItem));
		        		trackInfoTask = metadataTask;
		        		metadataTask.execute(audioItem.url);
	        		} else {
	        			// This stream failed before; show the item without metadata
	        			showTrackInfo(audioItem, DownloadResult.empty());
	        		}
	        	} else {
	        		
	        		trackInfoItem = audioItem;
	        		// Clears the pending state first, then posts the dialog changes to the
	        		// handler, which was created on the main thread. Null tags leave artist, album
	        		// and year empty, and the title and description always come from the item.
	        		TrackInfoCallback tagReceiver = new TrackInfoCallback() {
						
						@Override
						public void onTrackInfo(final TrackInfo tags) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										if (tags != null) {
											trackInfoArtist = tags.artist;
											trackInfoAlbum = tags.album;
											trackInfoYear = tags.year;
										} else {
											trackInfoArtist = EMPTY;
											trackInfoAlbum = EMPTY;
											trackInfoYear = EMPTY;
										}
										trackInfoTitle = audioItem.title;
										trackInfoDescription = audioItem.description;
										trackInfoShoutcast = EMPTY;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
	        		
	        		// An asset's path is relative to the playlist folder. For example, url "a.mp3"
	        		// in folder "Audio303000/playlist_785904_504518_303000" opens
	        		// "Audio303000/playlist_785904_504518_303000/a.mp3"; an empty or null folder
	        		// leaves the url unchanged.
	        		if (audioItem.isAsset()) {
		        		// Use the tag extractor
		        		AssetInfoTask assetTask = new AssetInfoTask(tagReceiver);
		        		trackInfoTask = assetTask;
		        		try {
			            	// Asset path, relative to the playlist folder
			            	String filePath = audioItem.url;
			                String folder = playlist.folder;
			                if (folder != null && !"".equals(folder)) {
			                	filePath = folder + "/" + filePath;
			                } 
			                assetTask.execute(getAssets().openFd(filePath));
		        		} catch (IOException ex) {
		        			ex.printStackTrace();
		        			
		        			trackInfoTask = null;
		        			trackInfoItem = null;
		    				if (handler != null) {
		    					handler.post(new Runnable() {
		    						@Override
		    						public void run() {
		    							removeDialog(3);
		    							trackInfoTitle = audioItem.title;
		    							trackInfoDescription = audioItem.description;
		    							trackInfoShoutcast = EMPTY;
		    							trackInfoScrollY = 0;
		    							showingTrackInfo = true;
		    							showDialog(2);
		    						}
		    					});
		    				}
		        		}
	        		} else {
		        		// Use the remote info retriever
		        		RemoteInfoTask remoteTask = new RemoteInfoTask(tagReceiver);
		        		// Tracks that are neither assets nor live streams have their tags read
		        		// from their url by RemoteInfoTask.
		        		trackInfoTask = remoteTask;
		        		remoteTask.execute(audioItem.url);
	        		}
	        	}
        	} else {
        		// No item to look up, so the progress dialog is removed without a lookup.
        		if (handler != null) {
        			handler.post(new Runnable() {
        				@Override
        				public void run() {
        					removeDialog(3);
        				}
        			});
        		}
        	}
        }
    }

    private boolean isNewStreamUrl(String uri) {
    	// A null uri never counts as new, so such a stream is shown without metadata.
    	return uri != null && !uri.equals(lastBadStreamUrl);
    }

    /**
     * Ends a stream lookup: it clears the pending state at once, then on the UI thread replaces
     * the progress dialog with the track info dialog, filled from the result and scrolled to the
     * top.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
    	trackInfoTask = null;
    	trackInfoItem = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    				removeDialog(3);
    				setShoutcastInfo(audioItem, result);
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				showDialog(2);
    				isNewStreamUrl(audioItem.url);
    			}
    		});
    	}
    }

    /** Clears the lookup state, as the first lines of showTrackInfo do. */
    void resetTrackInfoState() {
    	trackInfoTask = null;
    	trackInfoItem = null;
    }

    /** Called once the track-info fields are filled: the dialog opens at its top. */
    void refreshTrackInfoViews() {
    	trackInfoScrollY = 0;
    }

    /** Nothing to clear: onPrepareDialog repaints every view of the dialog from the fields. */
    void clearTrackInfoViews() {
    }

    private void setShoutcastInfo(AudioItem audioItem, DownloadResult result) {
    	// DownloadResult.empty() is compared by identity, so only that shared instance, or null,
    	// falls back to the bare title and empty shoutcast text.
    	if (result != null && result != DownloadResult.empty()) {
    		String newline = System.getProperty("line.separator");
    		// A song title from the server goes below the item title after a blank line. For
    		// example, "Radio" with the song "Tune" becomes "Radio", two line separators, then
    		// "Tune".
    		if (result.getSongTitle().length() > 0) {
    			trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
    		} else {
    			trackInfoTitle = audioItem.title;
    		}
    		trackInfoShoutcast = new StringBuilder()
    				.append(result.online != 0
    						? getString(R.string.metadata_status_online)
    						: getString(R.string.metadata_status_offline))
    				.append(newline)
    				.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
    				.append(newline)
    				.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
    				.append(newline)
    				.append(getString(R.string.metadata_max_listeners, result.maxListeners))
    				.append(newline)
    				.append(getString(R.string.metadata_bitrate, result.bitrate))
    				.toString();
    	} else {
    		trackInfoTitle = audioItem.title;
    		trackInfoShoutcast = "";
    	}
    	// A stream has no tags, so any earlier values are cleared.
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = audioItem.description;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Returning from the system write-settings screen: if the permission is now granted, the
		// stored request goes on to the storage check. Otherwise it is dropped.
		if (requestCode == 50) {
			
			// Return from granting permission to write settings
			if (canWriteSettings()) {
				if (pendingKind != -1 && pendingIndex != -1) {
					requestSetPermission(pendingKind, pendingIndex);
				}
			} else {
				pendingKind = -1;
				pendingIndex = -1;
			}
			
		}
		
		// The superclass is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    // SERVICE FUNCTIONS ================================================
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as the recycler's NO_POSITION of -1, are ignored.
		if (position >= 0) {
    		playTrack(position);
    		
    		getAnalyticsEventName();
            getActivityTitleForAnalytics();
		}
	}
	
    private ServiceConnection audioConnection = new ServiceConnection() {
    	
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
        	
            // The binder is a ServiceBinder; the service instance is taken from it.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Called after audioService is set, so the seek bar can read the duration and
            // position. A player that is already paused starts blinking straight away.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
            	startBlinking();
            }
            
            if (playlist != null && audioService != null) {

            	// Set up the service
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// A service that already holds a non-empty list keeps it. If that list matches
            	// ours, the activity adopts the service's instance so both work on one object; a
            	// non-matching list is left alone. A service with no list, or an empty one,
            	// receives ours.
            	if (servicePlaylist != null && servicePlaylist.size() != 0) {
            		// Adopt the service's playlist if it is the same one
            		if (playlist.matches(servicePlaylist)) {
            			
                		playlist = servicePlaylist;
                		
            			audioService.startIndex = 0;
            			audioService.setAutoPlay(false);
            			
            			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            		    if (playlistAdapter != null) {
            		    	playlistAdapter.setPlaylist(servicePlaylist);
            		    }
            		}
            	} else {
            		// Hand our playlist to the service
            		audioService.setPlaylist(playlist);
                	audioService.startIndex = 0;
            		audioService.setAutoPlay(false);
            	}
            	// On a fresh start only, track 0 plays once if the service is stopped, or paused on
            	// a different playlist, and the flag is then cleared.
            	if (freshStart) {
            		if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
            			playTrack(0);
            		}
            		freshStart = false;
            	}
            }
            // Refreshes the shuffle and repeat icons from the saved preferences.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last value.
            serviceBound = false;
            
        }
        
    };
    
    // CACHE SERVICE ===============================================
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // Once connected, the service is asked to load this activity's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.queueLoad("Audio303000_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the binding flag, so onStop does not unbind a connection that is gone.
            cacheBackend = null;
        }
    };
    
    private AudioCacheServiceReceiver cacheReceiver;
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			// A download asked for with AUTOPLAY plays its track once the file is in the cache;
			// the sweep then brings the list's cache items in line.
			int index = playlist != null ? playlist.indexOf(intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI")) : -1;
			// The uri is matched to a playlist row. For example, a DOWNLOADED broadcast for the
			// third row with AUTOPLAY true plays index 2; a uri that is not in the list gives -1
			// and plays nothing.
			if (index >= 0 && intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false)) {
				playTrack(index);
			}
			// Every cache broadcast starts a new sweep, so the rows reflect the cache after
			// downloads and deletions.
			syncCache();
		}
    	
    }
    
    private AudioServiceReceiver audioReceiver;
    
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) { 

        	String action = intent.getAction();
        	// Broadcasts are ignored unless the service is playing this activity's playlist, so
        	// another list's state never reaches these controls.
        	if (isServiceOnPlaylist()) {
	    		if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED".equals(action)) {
	                String stateString = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.STATE");
	                intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.PLAYER_TYPE", 0);
	                // valueOf throws if the STATE extra is missing or is not the name of a
	                // PlayerState.
	                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
	                switch (playerState) {
	                case Preparing:
	                	
	            		if (audioService != null) {
	                        setTrackTitle(audioService.getNowPlayingText());
	            		}
	            		// Preparing already shows the pause button and resets the bar and time to
	            		// zero before playback actually starts.
	            		updatePlayPauseButtons(true);
	            		stopBlinking();
	                	if (seekBar != null) {
	                		seekBar.setProgress(0);
	                	}
	                	setCurrentTime("0:00");
	                	
	                    break;
	                case Stopped:
	                	resetSeekBar();
	            		updatePlayPauseButtons(false);
	            		stopBlinking();
	                    // A Stopped state clears a real title but leaves the no_track placeholder.
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                    	setTrackTitle("");
	                    }
	                    
	                    break;
	                case Playing:
	                    updateSeekBar();
	                    updatePlayPauseButtons(true);
	                    stopBlinking();
	                    break;
	                case Paused:
	            		updatePlayPauseButtons(false);
	            		startBlinking();
	                    break;
	                default:
	                	break;
	                }
	                // Every state change redraws the rows, so the current row's indicator follows
	                // the player.
	                RecyclerView.Adapter adapter = recycler.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (seekBar != null) {
			            int seekPosition = intent
			                    .getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(seekPosition);
	                    setCurrentTime(TimeFormatter.format(seekPosition));
	            	}
	            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            	String nowPlayingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.NOW_PLAYING_TEXT");
	            	// An empty text is shown as no_track. A real text that arrives while the
	            	// player is stopped replaces any real title with an empty line.
	            	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	            		nowPlayingText = getString(R.string.no_track);
	            	} else if (audioService != null) {
	            		if (audioService.getState() == AudioService.PlayerState.Stopped) {
	            			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	            				nowPlayingText = EMPTY;
	            			}
	            		}
	            	}
            		setTrackTitle(nowPlayingText);
	            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.ERROR".equals(action)) {
	            	String errorMessage = intent.getStringExtra(
	            			"com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.ERROR_MESSAGE");
	            	if (errorMessage != null) {
	            		setTrackTitle(errorMessage);
	            	}
	            }
        	}
        }
    }

    /**
     * Re-posts itself every 1000 ms only while the service is playing, so the loop stops by itself
     * on pause or stop. A position of -1 sets the time to 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) { 

        	String action = intent.getAction();
        	if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.RINGTONE_SET".equals(action)) {
        		
        	} else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.ERROR".equals(action)) {

        	}
        }
    }
    
    private PlaylistManagerReceiver playlistReceiver;
    
    // PLAYLIST ===================================================================================
    
    /*
     * Reacts to the playlist manager's broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	// Stays true only when a service is bound and its list is null or matches the current
        	// playlist. It is computed before the playlist is replaced, so it compares against the
        	// old list.
        	boolean playingSamePlaylist = true;
        	
            String action = intent.getAction();
           	
        	if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		if (audioService == null || (audioService.getPlaylist() != null 
        				&& !audioService.getPlaylist().matches(playlist))) {
        			playingSamePlaylist = false;
        		}

        		// The modes come from the preferences and override whatever the file stored.
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
            	// Read the playlist from the file. 
            	Playlist playlistFromFile = Audio303000_PlaylistManager.getCurrentPlaylist();
            	if (playlistFromFile != null) {
            		playlist = playlistFromFile;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		// Carries the service's current track and state over to the new list before it
            		// is shown.
            		syncServicePlaylist(playlist);
    			
					updateRecycler();
					updateModeIndicators();
					// The loaded list, now carrying the current modes, is written back through the
					// manager.
					savePlaylistFile();
				
					// playingSamePlaylist is false whenever audioService is null, so the service
					// is only dereferenced here when one is bound.
					if (playingSamePlaylist) {
				    	audioService.setPlaylist(playlist);
				    	audioService.startIndex = 0;
					}
        		
					updateSeekBar();

	            	// isServiceOnPlaylist now checks the new list, so blinking starts only if the
	            	// service ended up on it.
	            	if (audioService != null && isServiceOnPlaylist()
	            			&& audioService.getState() == AudioService.PlayerState.Paused) {
	            		startBlinking();
	            	}
            	}
            	
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	
            	// No playlist. Start expander to create one.
            	expandPlaylist();
            	
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		if (audioService == null || (audioService.getPlaylist() != null 
        				&& !audioService.getPlaylist().matches(playlist))) {
        			playingSamePlaylist = false;
        		}

        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
            	// Read the playlist from the file. 
            	Playlist playlistFromFile = Audio303000_PlaylistManager.getCurrentPlaylist();
            	if (playlistFromFile != null) {
            		playlist = playlistFromFile;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		syncServicePlaylist(playlist);
    			
					updateRecycler();
					updateModeIndicators();

					if (playingSamePlaylist) {
				    	audioService.setPlaylist(playlist);
				    	audioService.startIndex = 0;
					}
            	}

        		// Hides the refresh progress even when the manager handed over no list.
        		hideRefreshItem();
            	
        	} else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        		
        		// N/A
        		
        	} else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.broadcast.ERROR".equals(action)) {
        		
            	String statusString = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
            		// valueOf throws if the STATUS extra is not a PlaylistStatus name. Only
            		// ERROR_EXPANDING acts: it hides the refresh progress started by
            		// expandPlaylist.
            		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                    	hideRefreshItem();
                    	break;
                    default:
                    	break;
                    }
                    
                }
        	}

        }
    }

    // Keeps the service's playlist state when the loaded playlist replaces it
    private void syncServicePlaylist(Playlist newPlaylist) {
    	// Callers assign the new list to playlist before calling, so the isSame test below
    	// compares the service's list with the new one. A service list that matches neither
    	// returns early and keeps the service on it.
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.trace();
    			if (!servicePlaylist.isSame(playlist)) {
    				if (!servicePlaylist.matches(newPlaylist)) {
    					return;
    				}
    				// The service's index is kept while it still points at the item the player
    				// holds. Otherwise the player's item is looked up in the new list, first by
    				// item and then by url. For example, a track at index 4 in the old list that
    				// moved to index 2 in the new one sets index 2; a track missing from both
    				// lookups leaves the new list's index unchanged.
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem item = audioService.getCurrentItem();
    					if (item != null) {
    						index = newPlaylist.indexOf(item);
    						if (index == -1) {
    							index = newPlaylist.indexOf(item.url);
    						}
    					} else {
    						index = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// The player state is copied whenever the service had a list, so savePreferences
    			// stores it later.
    			newPlaylist.playerState = audioService.getState();
    		}
    		// Reached whenever a service is bound and the early return did not apply, including
    		// when the service had no list.
    		audioService.setPlaylist(newPlaylist);
    		audioService.startIndex = 0;
    	}
    }


    // SERVICE FUNCTIONS END =============================================================
    // =============================================================


	// GUI ===================================================================================
	
	private void playTrack(int index) {
    	
		// The adapter shares this playlist, so setting the index first also updates the
		// highlighted row. An index the adapter cannot resolve gives no item, and nothing is
		// played.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
    	PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    	AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
        	
        	// The service checks itself whether it is already playing
        	audioService.setPlaylist(playlist);
        	audioService.startIndex = 0;
        	audioService.setAutoPlay(false);

        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TRACK_INDEX", index);
			
            startService(intent);
        	
        	// Clearing the cached title view makes the next updateSeekBar write the new track's
        	// title.
        	trackTitleView = null;
        	// If the service is not bound yet, the same intent also binds it; onServiceConnected
        	// then updates the seek bar. A bound service updates it at once.
        	if (!serviceBound) {
        		serviceBinding = true;
        		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        		
        	} else {
        		updateSeekBar();
        	}
        }
    }
    
    private void updateRecycler() {
    	if (recycler != null) {
	    	// The adapter is created only once. Later calls swap its playlist, so the recycler
	    	// keeps its adapter.
	    	if (recycler.getAdapter() == null) {
	            recycler
	                    .setAdapter(new PlaylistAdapter(this, this, this, playlist,
	                            R.layout.audio_list_row_audio303000));
	    	} else {
	            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler
	                    .getAdapter();
	            if (playlistAdapter != null) {
	            	playlistAdapter.setPlaylist(playlist);
	            }
	    	}
        	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        	if (prefs != null) {
            	// Scrolls to the first fully visible row stored by savePreferences, or to row 0
            	// when nothing was stored.
            	int listIndex = prefs.getInt("listIndex", 0);
	            if (layoutManager != null) {
	            	layoutManager.scrollToPosition(listIndex);
	            }
            }
            // Only reached with a connected service. onServiceConnected clears the same flag, so
            // whichever of the two runs first decides the one autoplay.
            if (freshStart && playlist != null && audioService != null) {
            	boolean playingSamePlaylist = playlist.matches(audioService.getPlaylist());
            	// On a fresh start, track 0 plays when the service is stopped, or when it is
            	// paused on a different playlist. freshStart is cleared either way, so this
            	// happens at most once.
            	if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
            		playTrack(0);
            	}
            	freshStart = false;
            }
        }
        // The list has changed, so bring its cache items in line
        syncCache();
    }
    
	private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
	        // The bar is enabled only while the service plays this playlist; otherwise it is
	        // disabled and left untouched.
	        if (audioService != null && isServiceOnPlaylist()) {
	        	seekBar.setEnabled(true);
	        	if (audioService.hasTrack()) {
		            // The bar's maximum is the duration, so progress values are positions in the
		            // units the service reports. TimeFormatter turns them into the shown times.
		            seekBar.setMax(audioService.getDuration());
		            if (trackTitleView == null) {
	                	setTrackTitle(audioService.getNowPlayingText());
	                }
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The progress loop starts only when playback is running; a paused track
						// shows a fixed position.
						seekBar.postDelayed(progressUpdater, 1000);
					}
	        	} else {
	        		seekBar.setProgress(0);
	        	}
	            // A user drag seeks only while the service plays this playlist, but the current
	            // time label follows the drag either way. Changes made from code are ignored.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	                @Override
	                public void onStopTrackingTouch(SeekBar bar) { }

	                @Override
	                public void onStartTrackingTouch(SeekBar bar) { }

	                @Override
	                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
	                    if (fromUser && audioService != null) {
	                    	if (isServiceOnPlaylist()) {
	                    		audioService.seekTo(progress);
	                    	}
	                        setCurrentTime(TimeFormatter.format(progress));
	                    }
	                }
	                
	            });
	            // Called inside the branch where audioService is known to be non-null.
	            updatePlayPauseButtons(audioService.isPlaying()); 
	        } else {
	        	seekBar.setEnabled(false);
	        }
        }
    }

	private void resetSeekBar() {
		// onStop sets seekBar to null, so the view is looked up again here if needed.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stopping requires the time view, so that the view is left visible rather than in a
		// hidden blink phase.
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
    
    private void setTrackTitle(String title) {
    	// The text is stored even when the view is not found, so onSaveInstanceState still saves
    	// it.
    	this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(title);
        }
    }
    
    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }
    
    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private void showToast(String text) {
    	// Empty and null texts are ignored. The single Toast is reused, so a new message replaces
    	// the one on screen instead of queuing behind it.
    	if (text != null && text.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText(text);
    			toast.show();
    		}
    	}
    }

	private void expandPlaylist() {
		
		// Uses the application context, so the request does not refer to this activity instance.
		Intent playlistIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.Audio303000.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio303000_PlaylistManager.class);
		
		// Hand an unexpanded playlist to the playlist manager
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio303000/playlist_785904_504518_303000";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		
		Audio303000_PlaylistManager.setCurrentPlaylist(expander.build());
		
		playlistIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio303000_track_files);
		playlistIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio303000_track_titles);
		playlistIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio303000_track_descriptions);
		playlistIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio303000_track_types);
		playlistIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.FILENAME",
				"Audio303000_playlist.json");
		playlistIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		
		startService(playlistIntent);

		// Shows the progress in the refresh item, or defers it until the menu exists.
		showRefreshItem();
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Our list is reshuffled whenever SHUFFLE is chosen. The service's list is reshuffled only
		// when its order differs from ours, so a shared instance that was just shuffled is not
		// shuffled a second time; with no playlist of our own it is always reshuffled.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The chosen mode is persisted by name; getShuffleMode reads it back with valueOf.
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value right after
				// this call.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service is given the mode directly, while our list only has its field set.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by name so that getRepeatMode can turn it back into the enum with
				// valueOf.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE only recolors the icon already set, while SEQUENTIAL and any other mode also
		// reset the drawable.
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			// ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the same
			// drawable and differ only in color.
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// -1 takes the icon color from the toolbar theme
	private void applyToolbarColor(int color) {
		// With -1, a toolbar theme supplies the icon color; without a theme the previous iconColor
		// stays. Any other value is used as the icon color directly.
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				iconColor = ThemeUtils.colorOf(ThemeUtils.themeOf(this, themeId));
			}
		} else {
			iconColor = color;
		}
		inactiveIconColor = iconColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// The inactive color is the theme's secondary text color for iconColor. Without a
			// toolbar theme it equals iconColor, so active and inactive indicators look alike.
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeOf(this, themeId), iconColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(iconColor);
		}
		TextView current = findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(iconColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(iconColor);
		}
		// Runs last, so the shuffle and repeat indicators end up colored by their mode rather than
		// with the inactive color set just above.
		updateModeIndicators();
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			
			// Defaults to SEQUENTIAL when nothing is stored. valueOf throws on an unknown name and
			// never returns null, so the fallbacks below run only when getSharedPreferences
			// returns null.
			String preferencesShuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(preferencesShuffleMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;

	}
	
	private Playlist.RepeatMode getRepeatMode() {
		
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			
			// Defaults to OFF when nothing has been stored yet.
			String preferencesRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws if REPEAT_MODE holds a name that is not a RepeatMode
			// constant; setRepeatMode always writes name().
			repeatMode = Playlist.RepeatMode.valueOf(preferencesRepeatMode);
		}
		// Reached only when no preferences object was returned. The mode then comes from the
		// playlist, then from the service, and is OFF when neither exists.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;

	}
	
	private void savePreferences() {
		int firstVisibleItem;
        if (layoutManager != null) {
        	// The first fully visible row is stored, and NO_POSITION (-1) is stored as 0. Nothing
        	// is saved before the layout manager exists.
        	firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (firstVisibleItem == RecyclerView.NO_POSITION) {
        		firstVisibleItem = 0;
        	}
        	
        	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
            	SharedPreferences.Editor editor = prefs.edit();
            	if (editor != null) {
            		editor.putInt("listIndex", firstVisibleItem);
            		if (playlist != null) {
            			// Player state and current track are stored only when a playlist exists.
            			editor.putString("playerState", playlist.playerState.name());
    					editor.putInt("currentTrack", playlist.getCurrentIndex()); 
            		}
            		editor.commit();
            	}
            }
        }
		
	}
	
	private boolean isServiceOnPlaylist() {
		// A null service playlist makes matches decide, so the result depends on how Playlist
		// handles null.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M the write-settings permission was granted at install time, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneCapable() {
		TelephonyManager manager = 
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as phone capable, and only PHONE_TYPE_NONE counts as
		// no phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void showRefreshItem() {
		// Without a menu item yet, the request is remembered so that onCreateOptionsMenu can
		// replay it.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clears the deferred request too, so a menu built later does not show progress that has
		// already ended.
		startProgressWhenReady = false;
	}
	    
	private void updatePlayPauseButtons(boolean isActive) {
		
		// The pause button replaces play only while the service plays this activity's list. For
		// example, a STATE_CHANGED Playing on another list never arrives here, and updateSeekBar
		// passes isPlaying only when the service is on our list.
		boolean showPause = isActive && isServiceOnPlaylist();	// only while the service plays our playlist
		
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (showPause) {
	            playButton.setVisibility(View.GONE);
        	} else {
	            playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (showPause) { 
	            pauseButton.setVisibility(View.VISIBLE);
        	} else {
	            pauseButton.setVisibility(View.GONE);
        	}
        }
	}

	// REGULAR CALLBACK FUNCTIONS ================================================================================
	// ==========================================================================================================
	
	private String nowPlayingText(AudioItem audioItem) {
		// Examples: title "Song", artist "A", album "B" and year "1999" give "Song (A, B, 1999)";
		// with only the year set it is "Song (1999)". A web url is appended after a space. An
		// empty title uses the uri alone, without tags. A non-empty result goes through
		// listening_to.
		String text = EMPTY;
		if (audioItem != null) {
			text = audioItem.title;
			if (text != null && text.length() > 0) {
				
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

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
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			} else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					text = audioItem.url;
				} else {
					text = EMPTY;
				}
			}
		}
        // Any non-empty text is wrapped in the listening_to string, while an empty text stays
        // empty so the callers can fall back to the app label.
        return text.length() == 0 ? EMPTY : getString(R.string.listening_to, text);
	}

	// Brings the cache state of each playlist item in line with the player and the files
	final class CacheSweepTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (playlist != null && cacheService != null) {
				boolean autoDelete = CachePreferences.isAutoDelete();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					// When the service plays another list, the empty item stands in for its track,
					// so no row counts as current.
					AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(current);
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// The saved flag is kept only while auto-delete is on and the file
								// exists. For example, with auto-delete off every saved entry is
								// cleared; with it on, only the entries whose file is gone are
								// cleared.
								if (cacheItem.saved && !(autoDelete && cachedFileExists(uri))) {
									cacheService.setItemSaved(uri, false);
									changed = true;
								}
								CacheItem.CacheStatus state = cacheItem.status;
								// A queued entry is downloaded when auto-download is on, unless
								// the track is a live stream or cannot be cached.
								if (autoDownload && state == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
										cacheService.download(audioItem.url, false, false);
									}
								} else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's entry follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused. A stopped player leaves the
							// entry as it is.
							if (samePlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
										changed = true;
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the saved flags are brought in line with
					// the files.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (cacheService.contains(uri) && cacheService.getItem(uri).saved
									&& !(autoDelete && cachedFileExists(uri))) {
								cacheService.setItemSaved(uri, false);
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
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the sweep was not cancelled. A
			// cancelled sweep is replaced by a newer one that redraws itself.
			if (!isCancelled() && changed && recycler != null) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean cachedFileExists(String uri) {
		// A null or empty uri, or no bound cache service, counts as no cached file. Otherwise the
		// service's path for the uri is checked on disk.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Runs a fresh cache sweep for the current list, cancelling one still running
	private void syncCache() {
		// Cancels a sweep that is still running, so two sweeps never update cache entries at the
		// same time.
		if (cacheSweepTask != null) {
			cacheSweepTask.cancel(true);
		}
		cacheSweepTask = new CacheSweepTask();
		cacheSweepTask.execute();
	}

}
