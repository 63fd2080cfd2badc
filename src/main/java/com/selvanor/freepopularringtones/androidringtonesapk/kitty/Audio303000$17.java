package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio303000$17 implements TrackInfoCallback {
 final Audio303000 this$0;
 final AudioItem item;

 Audio303000$17(Audio303000 audio, AudioItem audioItem) {
 this.this$0 = audio;
 this.item = audioItem;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackInfo) {
 // Dialog 3 is removed before dialog 2 is shown.
 this.this$0.removeDialog(3);
 Audio303000.access$5100(this.this$0);
 this.this$0.infoTitle = this.item.title;
 // A null trackInfo leaves the fields as empty strings, never null.
 if (trackInfo != null) {
 this.this$0.infoArtist = trackInfo.artist;
 this.this$0.infoAlbum = trackInfo.album;
 this.this$0.infoGenre = trackInfo.genre;
 } else {
 this.this$0.infoArtist = "";
 this.this$0.infoAlbum = "";
 this.this$0.infoGenre = "";
 }
 this.this$0.infoComment = "";
 this.this$0.infoPath = this.item.path;
 Audio303000.access$4900(this.this$0);
 // Set before showDialog so the dialog is built from the fields above.
 this.this$0.infoDialogRequested = true;
 Audio303000.access$5300(this.this$0);
 this.this$0.showDialog(2);
 }
}
