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
        Audio302982.resetInfoState(this.this$0);
        this.this$0.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank rather than left
        // over.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = item.description;
        Audio302982.updateInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio302982.updateTrackInfoView(this.this$0);
        this.this$0.showDialog(2);
    }
}
