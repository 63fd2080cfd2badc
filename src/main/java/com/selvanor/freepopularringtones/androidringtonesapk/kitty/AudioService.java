package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist in the background. Screens bind to it (action audio.action.START)
 * to hand over their playlist and read its state, and start it with its play, pause, stop,
 * previous and next actions. Asset tracks are opened from the playlist's asset folder, a remote
 * file from the audio cache when it is there, other remote files and live streams by URL. When a
 * track ends the playlist moves on by its repeat mode. Each change is broadcast: STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service {

    private static final String K = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.";

    /**
     * Mixed-case on purpose: the STATE extra carries name() and readers use valueOf.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * The screens set it to 0 before each start: every track starts at its beginning.
     */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The track in the player, or being prepared for it; null when none.
     */
    private AudioItem currentItem;
    private boolean prepared;
    /**
     * The current remote track plays from its file in the audio cache.
     */
    private boolean fromCache;
    private PlayerState state = PlayerState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(K + "extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        } else if (getNextAction().equals(action)) {
            skip(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        currentItem = null;
        state = PlayerState.Stopped;
        super.onDestroy();
    }

    public String getPlayAction() {
        return K + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return K + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return K + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return K + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return K + "audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    /**
     * The screens only turn auto play off: a track starts when a screen asks for it.
     */
    public void setAutoPlay(boolean autoPlay) {
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean hasTrack() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the current track is played from the network rather than from the app.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && !fromCache;
    }

    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    /**
     * The current track's title, its URL when it has none, or the no_track text.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * The playlist's mode while there is one, else the mode last set.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays track index, or the list's current track for an invalid index. The track already in
     * the player resumes instead of starting over.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        if (player != null && item.isSameAs(currentItem)) {
            if (state == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    setState(PlayerState.Preparing);
                }
            }
            return;
        }
        prepareTrack(item);
    }

    /**
     * Pausing while a track is prepared keeps it from starting when it is ready.
     */
    private void pause() {
        if (state == PlayerState.Playing && hasTrack()) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        broadcast(new Intent(K + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(K + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        stopSelf();
    }

    /**
     * Moves to the next or previous track; it plays unless the service is stopped.
     */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        alignIndex();
        if (forward) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
        } else {
            playlist.previous();
        }
        AudioItem item = playlist.getCurrentItem();
        if (state != PlayerState.Stopped && item != null) {
            prepareTrack(item);
        } else {
            broadcast(new Intent(K + "broadcast.TRACK_CHANGED"));
        }
    }

    /**
     * At the end of a track the list advances by its repeat mode: the same track again
     * (ONE_TRACK), the next one, the first after the last (ALL_TRACKS), or none, which stops.
     */
    private void onTrackEnded() {
        if (playlist == null) {
            stop();
            return;
        }
        alignIndex();
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        AudioItem next = playlist.getCurrentItem();
        if (next == null) {
            stop();
        } else {
            prepareTrack(next);
        }
    }

    /**
     * Points the list's index at the track in the player, where the list still holds it.
     */
    private void alignIndex() {
        int index = playlist.indexOf(currentItem);
        if (index >= 0) {
            playlist.setCurrentIndex(index);
        }
    }

    private void prepareTrack(final AudioItem item) {
        releasePlayer();
        currentItem = item;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer ready) {
                if (ready != player) {
                    return;
                }
                prepared = true;
                if (state == PlayerState.Preparing) {
                    ready.start();
                    setState(PlayerState.Playing);
                }
                broadcastPosition(ready.getCurrentPosition());
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer completed) {
                if (completed == player) {
                    onTrackEnded();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer failed, int what, int extra) {
                if (failed == player) {
                    fail(item);
                }
                return true;
            }
        });
        broadcast(new Intent(K + "broadcast.TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        broadcast(new Intent(K + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(K + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // The audio cache keeps a remote track's file at the path it generates for the URL.
                String cached = AudioCacheMap.defaultCache.generatePath(item.url);
                fromCache = item.isCacheable() && new File(cached).exists();
                mp.setDataSource(fromCache ? cached : item.url);
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /**
     * Stopped is sent before the error, so a screen clearing its title on Stopped keeps the
     * message.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        String name = item.title != null && item.title.length() > 0 ? item.title : item.url;
        broadcast(new Intent(K + "broadcast.ERROR").putExtra(K + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, name)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(K + "broadcast.STATE_CHANGED")
                .putExtra(K + "extra.STATE", newState.name())
                .putExtra(K + "extra.CURRENT_ITEM", currentItem));
    }

    private void broadcastPosition(int ms) {
        broadcast(new Intent(K + "broadcast.POSITION_CHANGED").putExtra(K + "extra.SEEK_POSITION", ms));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
