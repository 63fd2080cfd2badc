package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * The cache index: for each song URI, whether a file for it is on disk, where, and the item's
 * current status. AudioCacheMap keeps it; AudioCacheService exposes it.
 */
public interface AudioCacheBackend {

    /**
     * True when the item is marked saved, i.e. its file was downloaded.
     */
    boolean isCached(String songURI);

    CacheItem.CacheStatus getStatus(String songURI);

    /**
     * The stored path, "" if there is none.
     */
    String getFilePath(String songURI);

    String getFileName(String songURI);

    /**
     * The folder the cached files go to.
     */
    String getDirectory();

    /**
     * A path in the cache folder for a new download of the URI.
     */
    String generatePath(String songURI);

    boolean contains(String songURI);

    void setListener(CacheListener listener);

    CacheItem getItem(String songURI);

    void setItemProgress(String songURI, int progress);

    void setItemStatusProgress(String songURI, int progress, CacheItem.CacheStatus status);

    /**
     * Sets the status and tells the listener.
     */
    void setItemStatus(String songURI, CacheItem.CacheStatus status);

    void setItemPath(String songURI, String filePath);

    void setItemSaved(String songURI, boolean saved);

    interface CacheListener {
        void onStatusChanged(String songURI, CacheItem.CacheStatus status);
    }
}
