package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Receives the tags found by an AssetInfoTask or RemoteInfoTask, on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param info the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
