package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes that move it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the index moves forward: MANUAL when the user asks for the next track, AUTOMATIC when a
     * track has ended.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * The asset sub-folder of the tracks, e.g. "Audio302963/playlist_785904_504518_302963".
     */
    public String folder;
    public String id;
    public String name;
    public String description;
    public String playlistType;
    public String category;
    public String defaultTrackType;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /**
     * True when some entry of the definition is a playlist, so the list must be expanded in the
     * background rather than built at once.
     */
    public static boolean isExpandable(Context c, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(trackTypesArrayRes);
        String[] files = res.getStringArray(trackFilesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TRACK_TYPE_PLAYLIST.equals(types[i].trim()) && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug hook, called before the service's copy of the list is synced; does nothing.
     */
    public static void trace() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: same id and folder and the same tracks, in any order.
     */
    public boolean matches(Playlist other) {
        if (other == null || !equal(id, other.id) || !equal(folder, other.folder)
                || other.size() != size()) {
            return false;
        }
        List<String> mine = urls();
        List<String> theirs = other.urls();
        Collections.sort(mine);
        Collections.sort(theirs);
        return mine.equals(theirs);
    }

    public boolean isSame(Object other) {
        return this == other;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && urls().equals(other.urls());
    }

    /**
     * Puts the tracks in random order; the current track stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, new Random());
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves back one track; from the first track it wraps to the last under ALL_TRACKS and stays
     * otherwise.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0 && currentIndex < items.size()) {
            currentIndex--;
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves forward one track. A track that ends under ONE_TRACK plays again; past the last track
     * the index wraps to the first under ALL_TRACKS, a MANUAL move stays on the last, and an
     * AUTOMATIC one leaves no current track.
     */
    public void advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (mode != AdvanceMode.MANUAL && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        } else if (currentIndex < 0 || currentIndex + 1 < items.size()) {
            currentIndex = Math.max(currentIndex + 1, 0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (mode == AdvanceMode.MANUAL) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = -1;
        }
    }

    private List<String> urls() {
        List<String> urls = new ArrayList<String>();
        for (AudioItem item : items) {
            urls.add(item.url);
        }
        return urls;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
