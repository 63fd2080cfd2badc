package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302990$18 implements Runnable {
	final Audio302990 owner;
	final AudioItem item;

	Audio302990$18(Audio302990 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same result as the track-info callback with no info, but access$5300 runs before the
		// fields are filled.
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.clearTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
