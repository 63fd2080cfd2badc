package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302990$17 implements TrackInfoCallback {
	final Audio302990 owner;
	final AudioItem item;

	Audio302990$17(Audio302990 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the collected track details.
		owner.removeDialog(3);
		owner.resetTrackInfoState();

		owner.trackInfoTitle = item.title;
		// When info is null, the artist, album and year are left as empty strings.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoViews();
		owner.showDialog(2);
	}
}
