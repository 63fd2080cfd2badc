/*
 * The background step builds a MediaMetadataRetriever for the first URL and reads the artist,
 * album and year tags. The post-execute step hands the result to the callback, or null when the
 * source could not be read.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at an http(s) URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback cb) {
        callback = cb;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read; the empty header map sends no extra HTTP headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Released in finally, so the retriever is freed on failure too; a failing release
                // is only logged.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a tag the file lacks.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
