/*
 * Each setter creates the entry on first use through itemFor and changes it under the items lock.
 * Status setters then call the listener after the lock is released. Readers return defaults for
 * unknown URIs (status NONE, path "", CacheItem.empty()) without adding an entry. toJson/fromJson
 * and writeToParcel/CREATOR carry the same four fields per entry (uri, path, saved, status) in
 * insertion order. Neither of them carries the listener.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index as a map from song URI to CacheItem. It travels as a Parcelable between
 * AudioCacheService, AudioCacheSaver and AudioCacheLoader, and is stored as JSON. The map is
 * guarded by its own lock, since the screens' sync task reads it off the main thread.
 */
public class AudioCacheMap implements AudioCacheBackend, Parcelable {

    /**
     * A shared empty map: a service never keeps working on it (AudioCacheService.onCreate).
     */
    public static final AudioCacheMap defaultCache = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so JSON and parcel output list URIs in the order they
     * were first added. This map object is also the lock for every access, including the listener
     * field.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Not serialized, so a map rebuilt from JSON or a parcel starts with no listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Callers must hold the items lock. Any setter on an unseen URI inserts a new CacheItem, after
     * which contains returns true for that URI.
     */
    private CacheItem itemFor(String songURI) {
        CacheItem item = items.get(songURI);
        if (item == null) {
            item = new CacheItem();
            items.put(songURI, item);
        }
        return item;
    }

    /**
     * The listener is copied under the lock but called outside it, so the callback runs without
     * the lock held and may call back into the map.
     */
    private void notifyStatus(String songURI, CacheItem.CacheStatus status) {
        CacheListener l;
        synchronized (items) {
            l = listener;
        }
        if (l != null) {
            l.onStatusChanged(songURI, status);
        }
    }

    @Override
    public boolean isCached(String songURI) {
        // True only for an entry whose saved flag is set; a URI that has only a status or path
        // returns false.
        synchronized (items) {
            CacheItem item = items.get(songURI);
            return item != null && item.saved;
        }
    }

    @Override
    public CacheItem.CacheStatus getStatus(String songURI) {
        synchronized (items) {
            CacheItem item = items.get(songURI);
            return item != null ? item.status : CacheItem.CacheStatus.NONE;
        }
    }

    @Override
    public String getFilePath(String songURI) {
        // Both a missing entry and a null path give "", so callers test the length rather than
        // null.
        synchronized (items) {
            CacheItem item = items.get(songURI);
            return item != null && item.path != null ? item.path : "";
        }
    }

    @Override
    public String getFileName(String songURI) {
        // Example: a stored path ".../cache/audio/1a_song.mp3" gives "1a_song.mp3"; an empty path
        // gives "" without building a File.
        String path = getFilePath(songURI);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    @Override
    public String getDirectory() {
        // Rebuilt on each call from the external storage root plus
        // Android/data/<package>/cache/audio; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * The URI's last path segment, reduced to safe characters, behind a hash of the whole URI, so
     * two URIs ending in the same name get different files.
     */
    @Override
    public String generatePath(String songURI) {
        String name = songURI;
        // The query is cut first so its parameters stay out of the file name.
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Example: a URI ending in "/a/Song One.mp3?x=1" becomes "Song One.mp3", and the space
        // becomes "_", giving "Song_One.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String prefix = Integer.toHexString(songURI.hashCode());
        // With hash prefix h the result is "h_Song_One.mp3". A URI ending in "/" leaves an empty
        // name, so the file is just h. toHexString never yields a minus sign, even for a negative
        // hash.
        return new File(getDirectory(), name.length() > 0 ? prefix + "_" + name : prefix).getPath();
    }

    @Override
    public boolean contains(String songURI) {
        // Also true for entries created only by a setter, even with no file on disk.
        synchronized (items) {
            return items.containsKey(songURI);
        }
    }

    @Override
    public void setListener(CacheListener listener) {
        synchronized (items) {
            this.listener = listener;
        }
    }

    /**
     * CacheItem.empty() for a URI that is not in the map.
     */
    @Override
    public CacheItem getItem(String songURI) {
        synchronized (items) {
            CacheItem item = items.get(songURI);
            // A found entry is returned as the live object, so fields changed through it skip the
            // lock and no listener is told.
            return item != null ? item : CacheItem.empty();
        }
    }

    /**
     * The screens only rewind an item to 0, and nothing reads a progress back: there is none to keep.
     */
    @Override
    public void setItemProgress(String songURI, int progress) {
    }

    @Override
    public void setItemStatusProgress(String songURI, int progress, CacheItem.CacheStatus status) {
        // The progress argument is ignored; only the status is stored, exactly as in
        // setItemStatus.
        synchronized (items) {
            itemFor(songURI).status = status;
        }
        notifyStatus(songURI, status);
    }

    @Override
    public void setItemStatus(String songURI, CacheItem.CacheStatus status) {
        synchronized (items) {
            itemFor(songURI).status = status;
        }
        notifyStatus(songURI, status);
    }

    @Override
    public void setItemPath(String songURI, String filePath) {
        // Unlike the status setters, this and setItemSaved notify no listener.
        synchronized (items) {
            itemFor(songURI).path = filePath;
        }
    }

    @Override
    public void setItemSaved(String songURI, boolean saved) {
        synchronized (items) {
            itemFor(songURI).saved = saved;
        }
    }

    /**
     * Output shape: {"items":[{"uri","path","saved","status"},...]}. A null path is dropped by
     * JSONObject.put, and fromJson then reads it back as "".
     */
    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.path)
                        .put("saved", item.saved)
                        .put("status", item.status.name()));
            }
        }
        return new JSONObject().put("items", array);
    }

    /**
     * Throws for content that is not a cache map, including an unknown status name.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // A missing "items" array, or an entry without "uri" or "status", throws JSONException. A
        // missing "saved" reads as false.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = o.optString("path", "");
            item.saved = o.optBoolean("saved");
            try {
                item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
            } catch (IllegalArgumentException e) {
                // Turning valueOf's IllegalArgumentException into JSONException lets
                // AudioCacheLoader's JSONException catch report it as ERROR.
                throw new JSONException("Unknown cache status " + o.getString("status"));
            }
            // A duplicate URI replaces the earlier item but keeps the earlier position in the
            // map's order.
            map.items.put(o.getString("uri"), item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (items) {
            // Layout: the count, then per entry uri, path, saved as 0/1, and the status name.
            // CREATOR must read in exactly this order.
            dest.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                dest.writeString(entry.getKey());
                dest.writeString(item.path);
                dest.writeInt(item.saved ? 1 : 0);
                dest.writeString(item.status.name());
            }
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                String uri = source.readString();
                CacheItem item = new CacheItem();
                item.path = source.readString();
                item.saved = source.readInt() != 0;
                // An unknown status name throws IllegalArgumentException here; it is not converted
                // as it is in fromJson.
                item.status = CacheItem.CacheStatus.valueOf(source.readString());
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
