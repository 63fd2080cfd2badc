/*
 * Fills the activity's track-info fields for one audio item and shows dialog 2 after removing
 * dialog 3. Title and description come from the item, and artist, album and year come from the
 * received track info, or are empty strings when it is null.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio303000_TrackInfoCallback implements TrackInfoCallback {
 final Audio303000 activity;
 final AudioItem item;

 Audio303000_TrackInfoCallback(Audio303000 audio, AudioItem audioItem) {
 this.activity = audio;
 this.item = audioItem;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackInfo) {
 this.activity.removeDialog(3);
 this.activity.resetTrackInfoState();
 this.activity.trackInfoTitle = this.item.title;
 if (trackInfo != null) {
 this.activity.trackInfoArtist = trackInfo.artist;
 this.activity.trackInfoAlbum = trackInfo.album;
 this.activity.trackInfoYear = trackInfo.year;
 } else {
 this.activity.trackInfoArtist = "";
 this.activity.trackInfoAlbum = "";
 this.activity.trackInfoYear = "";
 }
 // The shoutcast field is blanked on this path whatever the track info holds.
 this.activity.trackInfoShoutcast = "";
 this.activity.trackInfoDescription = this.item.description;
 this.activity.refreshTrackInfoViews();
 this.activity.showingTrackInfo = true;
 this.activity.clearTrackInfoViews();
 this.activity.showDialog(2);
 }
}
