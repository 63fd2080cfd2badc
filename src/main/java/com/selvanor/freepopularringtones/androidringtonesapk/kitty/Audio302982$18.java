package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302982$18 implements Runnable {
    final Audio302982 this$0;
    final AudioItem item;

    Audio302982$18(Audio302982 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio302982.resetInfoState(this.this$0);
        Audio302982.updateTrackInfoView(this.this$0);
        this.this$0.infoTitle = item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = item.description;
        Audio302982.updateInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
