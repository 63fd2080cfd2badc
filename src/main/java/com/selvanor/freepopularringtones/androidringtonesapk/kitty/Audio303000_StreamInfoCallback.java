package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Hands a finished download to the activity for this item.
 */
final class Audio303000_StreamInfoCallback implements MetadataTask.DownloadCallback {
 final Audio303000 this$0;
 final AudioItem item;

 Audio303000_StreamInfoCallback(Audio303000 audio, AudioItem audioItem) {
 this.this$0 = audio;
 this.item = audioItem;
 }

 @Override
 public final void onDownloadComplete(DownloadResult result) {
 this.this$0.showTrackInfo(this.item, result);
 }

 @Override
 public final void onDownloadStatus(String message, int code) {
 // Only codes -1 and -3 record the message; every other code is ignored.
 switch (code) {
 default:
 return;
 case -1:
 this.this$0.lastBadHtml = message;
 return;
 case -3:
 this.this$0.lastBadHtml = message;
 }
 }
}
