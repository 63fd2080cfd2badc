package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Holds the owning screen and the item that was requested. A successful download is passed to
 * Audio302990.showTrackInfo.
 */
final class Audio302990_StreamInfoCallback implements MetadataTask.DownloadCallback {
	final Audio302990 screen;
	final AudioItem item;

	Audio302990_StreamInfoCallback(Audio302990 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult data) {
		screen.showTrackInfo(item, data);
	}

	@Override
	public final void onDownloadStatus(String url, int code) {
		// Only codes -1 and -3 keep the stream url in lastBadStreamUrl. Other codes are
		// ignored.
		switch (code) {
		default:
			break;

		case -1: // fall through
		case -3:
			screen.lastBadStreamUrl = url;
			break;
		}
	}
}
