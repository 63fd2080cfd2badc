package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302985_ShowBasicTrackInfo implements Runnable {

    final Audio302985 this$0;
    final AudioItem val$item;

    Audio302985_ShowBasicTrackInfo(Audio302985 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.clearTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
