/*
 * Handles a metadata download about one audio item: a finished result is passed with that item to
 * the activity's showTrackInfo, while status reports may record a failing url on the activity.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio303000_StreamInfoCallback implements MetadataTask.DownloadCallback {
 final Audio303000 activity;
 final AudioItem item;

 Audio303000_StreamInfoCallback(Audio303000 audio, AudioItem audioItem) {
 this.activity = audio;
 this.item = audioItem;
 }

 @Override
 public final void onDownloadComplete(DownloadResult result) {
 this.activity.showTrackInfo(this.item, result);
 }

 @Override
 public final void onDownloadStatus(String url, int code) {
 // Only codes -1 and -3 record the url; every other code is ignored.
 switch (code) {
 default:
 return;
 case -1:
 this.activity.lastBadStreamUrl = url;
 return;
 case -3:
 this.activity.lastBadStreamUrl = url;
 }
 }
}
