package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Download callback for one item; the finished result is passed on to the owner together with that
 * item.
 */
final class Audio302985_StreamInfoCallback implements MetadataTask.DownloadCallback {

	final Audio302985 activity;
	final AudioItem item;
	
	Audio302985_StreamInfoCallback(final Audio302985 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult) {
		activity.onTrackInfoLoaded(item, downloadResult);
	}
	
	@Override
	public final void onDownloadStatus(final String url, final int code) {
		// Only codes -1 and -3 store the given url in lastBadUrl; all other codes are ignored.
		switch (code) {
		case -1:
		case -3:
			activity.lastBadUrl = url;
			break;
		}
	}
}
