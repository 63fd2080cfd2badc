package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * How a track is played; the names are the entry values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM
}
