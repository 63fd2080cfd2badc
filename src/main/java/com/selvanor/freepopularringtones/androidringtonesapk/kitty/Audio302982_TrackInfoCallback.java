package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302982_TrackInfoCallback implements TrackInfoCallback {
    final Audio302982 screen;
    final AudioItem item;

    Audio302982_TrackInfoCallback(Audio302982 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.screen.removeDialog(Audio302982.TRACK_INFO_PROGRESS_DIALOG);
        this.screen.resetTrackInfoState();
        this.screen.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank rather than left
        // over.
        if (trackInfo != null) {
            this.screen.trackInfoArtist = trackInfo.artist;
            this.screen.trackInfoAlbum = trackInfo.album;
            this.screen.trackInfoYear = trackInfo.year;
        } else {
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoAlbum = "";
            this.screen.trackInfoYear = "";
        }
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = item.description;
        this.screen.refreshTrackInfoViews();
        this.screen.showingTrackInfo = true;
        this.screen.clearTrackInfoViews();
        this.screen.showDialog(Audio302982.TRACK_INFO_DIALOG);
    }
}
