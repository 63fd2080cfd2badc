package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.os.AsyncTask;

/**
 * Common type of the background lookups behind the track info dialog, so a screen can hold and
 * cancel whichever one is running.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
