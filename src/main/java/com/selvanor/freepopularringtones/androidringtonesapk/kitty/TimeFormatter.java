package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Formats track positions and durations for the player bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below one hour, "h:mm:ss" from one hour on, "0:00" for zero or less. Parts of a
     * second are dropped.
     */
    public static String format(int ms) {
        int seconds = ms <= 0 ? 0 : ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(':');
            if (minutes < 10) {
                text.append('0');
            }
        }
        text.append(minutes).append(':');
        if (seconds % 60 < 10) {
            text.append('0');
        }
        return text.append(seconds % 60).toString();
    }
}
