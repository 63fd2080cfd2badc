package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * One entry of the audio cache: whether its file is saved, where it is, its status and progress.
 */
public class CacheItem {
    public boolean saved;
    public CacheStatus status = CacheStatus.NONE;
    String path = "";
    int progress;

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
