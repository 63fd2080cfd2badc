package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302985_TrackInfoCallback implements TrackInfoCallback {

    final Audio302985 this$0;
    final AudioItem val$item;

    Audio302985_TrackInfoCallback(Audio302985 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.clearTrackInfoViews();
        this$0.showDialog(2);
    }
}
