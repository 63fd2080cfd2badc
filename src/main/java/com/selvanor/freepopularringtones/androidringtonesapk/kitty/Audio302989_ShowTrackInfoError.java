package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.widget.Toast;

final class Audio302989_ShowTrackInfoError implements Runnable {
	final Audio302989 activity;

	Audio302989_ShowTrackInfoError(Audio302989 Audio302989) {
        activity = Audio302989;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
