package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302982_ShowBasicTrackInfo implements Runnable {
    final Audio302982 screen;
    final AudioItem item;

    Audio302982_ShowBasicTrackInfo(Audio302982 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(Audio302982.TRACK_INFO_PROGRESS_DIALOG);
        this.screen.resetTrackInfoState();
        this.screen.clearTrackInfoViews();
        this.screen.trackInfoTitle = item.title;
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = item.description;
        this.screen.refreshTrackInfoViews();
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(Audio302982.TRACK_INFO_DIALOG);
    }
}
