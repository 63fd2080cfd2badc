package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * One entry of the audio cache: whether its file is saved, where it is and its status.
 */
public class CacheItem {
    public boolean saved;
    public CacheStatus status = CacheStatus.NONE;
    String path = "";

    /**
     * A fresh item that is in no cache: not saved, status NONE, no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }
}
