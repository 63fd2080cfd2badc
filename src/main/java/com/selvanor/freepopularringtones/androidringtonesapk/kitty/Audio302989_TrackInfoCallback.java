package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302989_TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio302989 activity;

	Audio302989_TrackInfoCallback(Audio302989 Audio302989, AudioItem ti) {
        activity = Audio302989;
		item = ti;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.infoTitle = item.title;
		// A null track still opens the info dialog, with artist, album and genre left blank.
		if(track != null) {
            activity.infoArtist = track.artist;
            activity.infoAlbum = track.album;
            activity.infoGenre = track.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoFilename = item.description;
        activity.refreshTrackInfoViews();
        // Set before showDialog(2), so the dialog finds the fields filled.
        activity.infoReady = true;
        activity.clearTrackInfoViews();
        activity.showDialog(2);
	}
}
