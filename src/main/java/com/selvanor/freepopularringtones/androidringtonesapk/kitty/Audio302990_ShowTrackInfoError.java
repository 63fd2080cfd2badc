/*
 * Closes the screen's dialog 3 and shows a long toast saying the track info could not be fetched;
 * the track-info fields and dialog 2 are left untouched.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.widget.Toast;

final class Audio302990_ShowTrackInfoError implements Runnable {
	final Audio302990 screen;

	Audio302990_ShowTrackInfoError(Audio302990 screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		screen.removeDialog(3);
		// Removes dialog 3 first.
		Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
