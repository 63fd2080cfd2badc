package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302989_StreamInfoCallback implements MetadataTask.DownloadCallback {
	final AudioItem item;
	final Audio302989 activity;

	Audio302989_StreamInfoCallback(Audio302989 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
        // The result is passed straight to the activity.
        activity.showTrackInfo(item, result);
    }

	@Override
	public final void onDownloadStatus(String url, int code) {
		// Only codes -1 and -3 record the stream's URL. All other codes are ignored.
		switch (code)
			{
			default:
				break;

			case -1:
			case -3:
				activity.badStreamUrl = url;
				break;
			}
	}
}
