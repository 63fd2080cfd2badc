package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio303000_TrackInfoCallback implements TrackInfoCallback {
 final Audio303000 this$0;
 final AudioItem item;

 Audio303000_TrackInfoCallback(Audio303000 audio, AudioItem audioItem) {
 this.this$0 = audio;
 this.item = audioItem;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackInfo) {
 // Dialog 3 is removed before dialog 2 is shown.
 this.this$0.removeDialog(3);
 this.this$0.resetTrackInfoState();
 this.this$0.trackInfoTitle = this.item.title;
 // A null trackInfo leaves the fields as empty strings, never null.
 if (trackInfo != null) {
 this.this$0.trackInfoArtist = trackInfo.artist;
 this.this$0.trackInfoAlbum = trackInfo.album;
 this.this$0.trackInfoYear = trackInfo.year;
 } else {
 this.this$0.trackInfoArtist = "";
 this.this$0.trackInfoAlbum = "";
 this.this$0.trackInfoYear = "";
 }
 this.this$0.trackInfoShoutcast = "";
 this.this$0.trackInfoDescription = this.item.description;
 this.this$0.refreshTrackInfoViews();
 // Set before showDialog so the dialog is built from the fields above.
 this.this$0.showingTrackInfo = true;
 this.this$0.clearTrackInfoViews();
 this.this$0.showDialog(2);
 }
}
