package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.os.Environment;

/**
 * The cache's storage check and its two fixed policies. The app has no preference for the
 * policies, so they are constants here.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /**
     * True when external storage, where the cache folder is, is mounted read-write.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The saved mark of an item is kept only while its file exists.
     */
    public static boolean isAutoDelete() {
        return true;
    }

    /**
     * Items left QUEUED, e.g. from a cache loaded back after a restart, start downloading by
     * themselves.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
