package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * The state of a PlaylistManager's last job. Stored with name() in the manager's preferences and
 * in the STATUS extra of its broadcasts, read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
