package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Same result as a null track info: only the title and path come from the item, and the rest is
 * blank.
 */
final class Audio303000_ShowBasicTrackInfo implements Runnable {
 final Audio303000 this$0;
 final AudioItem item;

 Audio303000_ShowBasicTrackInfo(Audio303000 audio, AudioItem audioItem) {
 this.this$0 = audio;
 this.item = audioItem;
 }

 @Override
 public final void run() {
 this.this$0.removeDialog(3);
 this.this$0.resetTrackInfoState();
 this.this$0.clearTrackInfoViews();
 this.this$0.trackInfoTitle = this.item.title;
 this.this$0.trackInfoArtist = "";
 this.this$0.trackInfoAlbum = "";
 this.this$0.trackInfoYear = "";
 this.this$0.trackInfoShoutcast = "";
 this.this$0.trackInfoDescription = this.item.description;
 this.this$0.refreshTrackInfoViews();
 this.this$0.showingTrackInfo = true;
 this.this$0.showDialog(2);
 }
}
