package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * The tags read from an audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
