package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302985$18 implements Runnable {

    final Audio302985 this$0;
    final AudioItem val$item;

    Audio302985$18(Audio302985 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio302985.access$5100(this$0);
        Audio302985.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio302985.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
