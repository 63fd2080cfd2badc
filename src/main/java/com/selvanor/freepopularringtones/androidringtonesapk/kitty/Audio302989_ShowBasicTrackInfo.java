package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302989_ShowBasicTrackInfo implements Runnable {
	final AudioItem item;
	final Audio302989 activity;

	Audio302989_ShowBasicTrackInfo(Audio302989 Audio302989, AudioItem ti) {
        activity = Audio302989;
		item = ti;
	}

	@Override
	public final void run() {
        // Same info dialog as the track-info callback, but with only title and filename filled.
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.clearTrackInfoViews();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoFilename = item.description;
        activity.refreshTrackInfoViews();
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
