/*
 * Callback that removes dialog 3, fills the activity's track-info fields and shows dialog 2. Title
 * and description always come from the item, while artist, album and year come from the TrackInfo
 * result.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302985_TrackInfoCallback implements TrackInfoCallback {

    final Audio302985 activity;
    final AudioItem item;

    Audio302985_TrackInfoCallback(Audio302985 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        // A null result is treated as having no metadata, so the dialog still opens with artist,
        // album and year left empty.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoViews();
        activity.showDialog(2);
    }
}
