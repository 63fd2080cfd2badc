package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * The status line of a Shoutcast server's 7.html page.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    /** STREAMSTATUS: non-zero when the stream is on air. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The one result that stands for "nothing found".
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
