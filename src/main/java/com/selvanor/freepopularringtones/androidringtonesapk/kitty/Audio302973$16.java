package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Routes download callbacks for one item back to the owning activity.
 */
final class Audio302973$16 implements MetadataTask.DownloadCallback {
    final Audio302973 this$0;
    final AudioItem item;

    Audio302973$16(Audio302973 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        this.this$0.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String string, int status) {
        // Only statuses -3 and -1 replace lastBadHtml; every other status is ignored.
        switch (status) {
            default:
                break;
            case -3:
            case -1:
                this.this$0.lastBadHtml = string;
                break;
        }
    }
}
