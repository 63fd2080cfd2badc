package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.widget.Toast;

final class Audio303000_ShowTrackInfoError implements Runnable {
 final Audio303000 this$0;

 Audio303000_ShowTrackInfoError(Audio303000 audio) {
 this.this$0 = audio;
 }

 @Override
 public final void run() {
 this.this$0.removeDialog(3);
 // 1 is the value of Toast.LENGTH_LONG.
 Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
 }
}
