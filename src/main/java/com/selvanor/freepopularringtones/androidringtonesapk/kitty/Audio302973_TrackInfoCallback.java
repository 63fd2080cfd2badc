package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302973_TrackInfoCallback implements TrackInfoCallback {
    final Audio302973 screen;
    final AudioItem item;

    Audio302973_TrackInfoCallback(Audio302973 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.screen.removeDialog(Audio302973.DIALOG_GETTING_TRACK_INFO);
        this.screen.resetTrackInfoState();
        this.screen.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank rather than left
        // over.
        if (trackInfo != null) {
            this.screen.infoArtist = trackInfo.artist;
            this.screen.infoAlbum = trackInfo.album;
            this.screen.infoYear = trackInfo.year;
        } else {
            this.screen.infoArtist = "";
            this.screen.infoAlbum = "";
            this.screen.infoYear = "";
        }
        this.screen.infoShoutcast = "";
        this.screen.infoDescription = item.description;
        this.screen.refreshTrackInfoViews();
        this.screen.showingTrackInfo = true;
        this.screen.clearTrackInfoViews();
        this.screen.showDialog(Audio302973.DIALOG_TRACK_INFO);
    }
}
