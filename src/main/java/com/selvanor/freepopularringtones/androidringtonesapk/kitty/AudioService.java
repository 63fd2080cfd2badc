package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist in the background.
 */
public class AudioService extends android.app.Service {

    /**
     * Mixed-case on purpose: the STATE extra carries name() and readers use valueOf.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
