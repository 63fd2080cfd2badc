package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302990_ShowBasicTrackInfo implements Runnable {
	final Audio302990 screen;
	final AudioItem item;

	Audio302990_ShowBasicTrackInfo(Audio302990 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as the track-info callback with no info, but clearTrackInfoViews runs before the
		// fields are filled.
		screen.removeDialog(3);
		screen.resetTrackInfoState();
		screen.clearTrackInfoViews();
		screen.trackInfoTitle = item.title;
		screen.trackInfoArtist = "";
		screen.trackInfoAlbum = "";
		screen.trackInfoYear = "";
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = item.description;
		screen.refreshTrackInfoViews();
		screen.showingTrackInfo = true;
		screen.showDialog(2);
	}
}
