package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302989_StreamInfoCallback implements MetadataTask.DownloadCallback {
	final AudioItem item;
	final Audio302989 activity;

	Audio302989_StreamInfoCallback(Audio302989 Audio302989, AudioItem ti) {
        activity = Audio302989;
		item = ti;
	}

	@Override
	public final void onDownloadComplete(DownloadResult tracks) {
        // Tracks are passed straight to the activity.
        activity.showTrackInfo(item, tracks);
    }

	@Override
	public final void onDownloadStatus(String error, int rc) {
		// Only codes -1 and -3 record the error message. All other codes are ignored.
		switch (rc)
			{
			default:
				break;

			case 0-1: // -1
			case 0-3: // -3
				activity.errorMessage = error;
				break;
			}
	}
}
