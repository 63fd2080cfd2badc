/*
 * Routes MetadataTask download callbacks for one AudioItem to its Audio302973 screen: a finished
 * download goes to showTrackInfo with the captured item, and some failure statuses record the
 * failing URL.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302973_StreamInfoCallback implements MetadataTask.DownloadCallback {
    final Audio302973 screen;
    final AudioItem item;

    Audio302973_StreamInfoCallback(Audio302973 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        this.screen.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String url, int status) {
        // Only statuses -3 and -1 replace lastBadStreamUrl; every other status is ignored.
        switch (status) {
            default:
                break;
            case -3:
            case -1:
                // Each such status overwrites the earlier URL, and nothing here clears it.
                this.screen.lastBadStreamUrl = url;
                break;
        }
    }
}
