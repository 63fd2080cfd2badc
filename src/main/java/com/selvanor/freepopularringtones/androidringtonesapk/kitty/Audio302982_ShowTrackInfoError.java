package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.widget.Toast;

final class Audio302982_ShowTrackInfoError implements Runnable {
    final Audio302982 screen;

    Audio302982_ShowTrackInfoError(Audio302982 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(Audio302982.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
