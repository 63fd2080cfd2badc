package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302973$18 implements Runnable {
    final Audio302973 this$0;
    final AudioItem item;

    Audio302973$18(Audio302973 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        this.this$0.clearTrackInfoViews();
        this.this$0.infoTitle = item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
