package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Same result as a null track info: only the title and description come from the item, and the rest is
 * blank.
 */
final class Audio303000_ShowBasicTrackInfo implements Runnable {
 final Audio303000 activity;
 final AudioItem item;

 Audio303000_ShowBasicTrackInfo(Audio303000 audio, AudioItem audioItem) {
 this.activity = audio;
 this.item = audioItem;
 }

 @Override
 public final void run() {
 this.activity.removeDialog(3);
 this.activity.resetTrackInfoState();
 this.activity.clearTrackInfoViews();
 this.activity.trackInfoTitle = this.item.title;
 this.activity.trackInfoArtist = "";
 this.activity.trackInfoAlbum = "";
 this.activity.trackInfoYear = "";
 this.activity.trackInfoShoutcast = "";
 this.activity.trackInfoDescription = this.item.description;
 this.activity.refreshTrackInfoViews();
 this.activity.showingTrackInfo = true;
 this.activity.showDialog(2);
 }
}
