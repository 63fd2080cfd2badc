package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Same result as a null track info: only the title and path come from the item, and the rest is
 * blank.
 */
final class Audio303000$18 implements Runnable {
 final Audio303000 this$0;
 final AudioItem item;

 Audio303000$18(Audio303000 audio, AudioItem audioItem) {
 this.this$0 = audio;
 this.item = audioItem;
 }

 @Override
 public final void run() {
 this.this$0.removeDialog(3);
 Audio303000.access$5100(this.this$0);
 Audio303000.access$5300(this.this$0);
 this.this$0.infoTitle = this.item.title;
 this.this$0.infoArtist = "";
 this.this$0.infoAlbum = "";
 this.this$0.infoGenre = "";
 this.this$0.infoComment = "";
 this.this$0.infoPath = this.item.path;
 Audio303000.access$4900(this.this$0);
 this.this$0.infoDialogRequested = true;
 this.this$0.showDialog(2);
 }
}
