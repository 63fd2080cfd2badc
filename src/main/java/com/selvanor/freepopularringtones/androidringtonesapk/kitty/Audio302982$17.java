package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302982$17 implements TrackInfoCallback {
    final Audio302982 this$0;
    final AudioItem item;

    Audio302982$17(Audio302982 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank rather than left
        // over.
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
        this.this$0.trackInfoDescription = item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearTrackInfoViews();
        this.this$0.showDialog(2);
    }
}
