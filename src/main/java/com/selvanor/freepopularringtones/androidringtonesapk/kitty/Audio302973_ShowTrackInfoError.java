package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.widget.Toast;

final class Audio302973_ShowTrackInfoError implements Runnable {
    final Audio302973 screen;

    Audio302973_ShowTrackInfoError(Audio302973 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(Audio302973.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
