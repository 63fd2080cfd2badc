package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302973_ShowBasicTrackInfo implements Runnable {
    final Audio302973 screen;
    final AudioItem item;

    Audio302973_ShowBasicTrackInfo(Audio302973 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(Audio302973.DIALOG_GETTING_TRACK_INFO);
        this.screen.resetTrackInfoState();
        this.screen.clearTrackInfoViews();
        this.screen.infoTitle = item.title;
        this.screen.infoArtist = "";
        this.screen.infoAlbum = "";
        this.screen.infoYear = "";
        this.screen.infoShoutcast = "";
        this.screen.infoDescription = item.description;
        this.screen.refreshTrackInfoViews();
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(Audio302973.DIALOG_TRACK_INFO);
    }
}
