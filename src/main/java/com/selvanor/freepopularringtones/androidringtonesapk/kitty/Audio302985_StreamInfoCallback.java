package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Download callback for one item; the finished result is passed on to the owner together with that
 * item.
 */
final class Audio302985_StreamInfoCallback implements MetadataTask.DownloadCallback {

	final Audio302985 this$0;
	final AudioItem val$item;
	
	Audio302985_StreamInfoCallback(final Audio302985 this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;
		val$item = item;
	}
	
	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult) {
		this$0.onTrackInfoLoaded(val$item, downloadResult);
	}
	
	@Override
	public final void onDownloadStatus(final String lastBadHtml, final int downloadResult) {
		// Only codes -1 and -3 store the given HTML in lastBadHtml; all other codes are ignored.
		switch (downloadResult) {
		case -1:
		case -3:
			this$0.lastBadHtml = lastBadHtml;
			break;
		}
	}
}
