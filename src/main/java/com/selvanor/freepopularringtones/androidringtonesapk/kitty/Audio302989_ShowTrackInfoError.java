/*
 * A Runnable that closes the activity's track-info download dialog and shows a long toast saying
 * the track info could not be fetched.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.widget.Toast;

final class Audio302989_ShowTrackInfoError implements Runnable {
	final Audio302989 activity;

	Audio302989_ShowTrackInfoError(Audio302989 activity) {
        this.activity = activity;
	}

	@Override
	public final void run() {
        activity.removeDialog(Audio302989.DOWNLOAD_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
