/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be
 * fetched, leaving the track-info fields unchanged.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.widget.Toast;

final class Audio303000_ShowTrackInfoError implements Runnable {
 final Audio303000 activity;

 Audio303000_ShowTrackInfoError(Audio303000 audio) {
 this.activity = audio;
 }

 @Override
 public final void run() {
 this.activity.removeDialog(3);
 Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
