package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        Collections.shuffle(items);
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

    private static boolean isHttp(String s) {
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * Builds a playlist. A screen builds it from its track arrays at once (fromResources), or
     * builds the unexpanded list, which carries the folder as its id; the PlaylistManager then
     * expands the arrays on its worker thread, reading each .m3u from that asset folder or over
     * http(s).
     */
    public static class PlaylistExpander {

        /**
         * The application, kept by the screen form, for the manager form to read assets with.
         */
        private static volatile Context appContext;

        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String description;
        public String type;
        public String category;
        /**
         * The track type of an entry whose type is blank.
         */
        public String defaultTrackType;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean pending = true;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context c) {
            appContext = c.getApplicationContext();
            id = null;
            name = null;
        }

        /**
         * The manager form; the id is the asset folder the list came from.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.folder = id;
        }

        /**
         * Reads the four parallel arrays into tracks; playlist entries are left to expand.
         */
        public PlaylistExpander fromResources(Context c, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesArrayRes);
            String[] titles = res.getStringArray(titlesArrayRes);
            String[] descriptions = res.getStringArray(descriptionsArrayRes);
            String[] types = res.getStringArray(typesArrayRes);
            for (int i = 0; i < files.length; i++) {
                AudioItem.SourceType source = AudioItem.SourceType.forTrackType(typeAt(types, i));
                if (source != null && files[i].trim().length() > 0) {
                    items.add(new AudioItem(files[i].trim(), at(titles, i), at(descriptions, i), source));
                }
            }
            pending = false;
            return this;
        }

        /**
         * Keeps every entry and replaces each playlist entry by the tracks its .m3u lists, on the
         * calling thread. Stops once cancelled; a list that cannot be read fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    String file = files[i].trim();
                    String token = typeAt(trackTypes, i);
                    if (file.length() == 0) {
                        continue;
                    }
                    if (AudioItem.TRACK_TYPE_PLAYLIST.equals(token)) {
                        expandList(file, at(descriptions, i));
                    } else {
                        AudioItem.SourceType source = AudioItem.SourceType.forTrackType(token);
                        if (source != null) {
                            items.add(new AudioItem(file, at(titles, i), at(descriptions, i), source));
                        }
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void expandList(String file, String description) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(openList(file), "UTF-8"));
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    String title = line.substring(line.lastIndexOf('/') + 1);
                    int dot = title.lastIndexOf('.');
                    if (dot > 0) {
                        title = title.substring(0, dot);
                    }
                    items.add(new AudioItem(line, title, description, isHttp(line)
                            ? AudioItem.SourceType.REMOTE : AudioItem.SourceType.ASSET));
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private InputStream openList(String file) throws IOException {
            if (isHttp(file)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                return connection.getInputStream();
            }
            if (appContext == null) {
                throw new FileNotFoundException("no context to read the asset " + file);
            }
            return appContext.getAssets().open(folder == null || folder.length() == 0 ? file : folder + "/" + file);
        }

        private String typeAt(String[] types, int i) {
            String token = at(types, i).trim();
            return token.length() == 0 ? defaultTrackType : token;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * The playlist, or null when the expansion was cancelled or failed.
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : folder;
            playlist.name = name != null ? name : className;
            playlist.folder = folder;
            playlist.description = description;
            playlist.playlistType = type;
            playlist.category = category;
            playlist.defaultTrackType = defaultTrackType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * May be called from another thread while expand runs.
         */
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Keeps a playlist as a JSON file in the app's private files. Runs on the calling thread.
     */
    public static class PlaylistFileStore {

        public enum FileStoreCancelMode { CANCEL }

        /**
         * Last-modified time of the loaded file, epoch milliseconds.
         */
        public long timestamp;
        /**
         * Written from the main thread to stop a load under way.
         */
        public volatile FileStoreCancelMode cancelMode;

        private Playlist playlist;
        private volatile boolean running;
        private volatile boolean pending = true;
        private boolean error;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist p) {
            playlist = p;
        }

        /**
         * Reads and parses the file. A missing file throws FileNotFoundException; content that
         * is not a playlist sets hasError.
         */
        public void load(Context c, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                InputStream in = c.openFileInput(filename);
                timestamp = c.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                try {
                    playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                    playlist = null;
                    error = true;
                }
            } finally {
                running = false;
            }
        }

        public Playlist readPlaylist(Context c) {
            return playlist;
        }

        public void save(Context c, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                byte[] json = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode == FileStoreCancelMode.CANCEL;
        }

        public boolean hasError() {
            return error;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("description", p.description);
            json.put("playlistType", p.playlistType);
            json.put("category", p.category);
            json.put("defaultTrackType", p.defaultTrackType);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("playerState", p.playerState.name());
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("url", item.url);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("source", item.source.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.description = json.optString("description", null);
            p.playlistType = json.optString("playlistType", null);
            p.category = json.optString("category", null);
            p.defaultTrackType = json.optString("defaultTrackType", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                        o.optString("description", null), AudioItem.SourceType.valueOf(o.getString("source")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }
    }
}
