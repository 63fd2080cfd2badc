package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302989_TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio302989 activity;

	Audio302989_TrackInfoCallback(Audio302989 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
        // The progress dialog is removed before the info dialog is shown.
        activity.removeDialog(Audio302989.DOWNLOAD_TRACK_INFO_DIALOG);
        activity.resetTrackInfoState();
        activity.infoTitle = item.title;
		// A null track still opens the info dialog, with artist, album and year left blank.
		if(track != null) {
            activity.infoArtist = track.artist;
            activity.infoAlbum = track.album;
            activity.infoYear = track.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.refreshTrackInfoViews();
        // Set before showDialog(TRACK_INFO_DIALOG), so the dialog finds the fields filled.
        activity.infoReady = true;
        activity.clearTrackInfoViews();
        activity.showDialog(Audio302989.TRACK_INFO_DIALOG);
	}
}
