package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is found (an asset file, a remote file or a live stream) and
 * the text shown for it.
 */
public class AudioItem implements Parcelable {

    /** Entry of a *_track_types array: a file under assets/&lt;folder&gt;/. */
    public static final String TRACK_TYPE_ASSET = "asset";
    /** Entry of a *_track_types array: an http(s) URL of an audio file. */
    public static final String TRACK_TYPE_REMOTE = "remote";
    /** Entry of a *_track_types array: a Shoutcast stream URL. */
    public static final String TRACK_TYPE_LIVE = "live";
    /** Entry of a *_track_types array: an .m3u list, expanded into its tracks. */
    public static final String TRACK_TYPE_PLAYLIST = "playlist";

    /**
     * The kind of track.
     */
    public enum SourceType {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The kind named by a track-type token; null for a playlist entry or an unknown token.
         */
        static SourceType forTrackType(String token) {
            if (TRACK_TYPE_ASSET.equals(token)) {
                return ASSET;
            }
            if (TRACK_TYPE_REMOTE.equals(token)) {
                return REMOTE;
            }
            if (TRACK_TYPE_LIVE.equals(token)) {
                return LIVE_STREAM;
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", SourceType.ASSET);

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public SourceType source;

    public AudioItem(String url, String title, String description, SourceType source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String sourceName = in.readString();
        source = sourceName == null ? null : SourceType.valueOf(sourceName);
    }

    /**
     * A placeholder that is never the same as any track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && a.isSameAs(b);
    }

    /**
     * True when the url is http(s), so it can be shared as a link.
     */
    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    /**
     * A remote file (not a stream) may be downloaded to the cache.
     */
    public boolean isCacheable() {
        return source == SourceType.REMOTE && isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && source == other.source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
