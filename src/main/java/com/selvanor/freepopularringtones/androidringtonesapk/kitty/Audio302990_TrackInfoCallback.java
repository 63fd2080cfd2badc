/*
 * Fills the screen's track-info fields when details for an item arrive, then shows dialog 2: title
 * and description come from the item, and artist, album and year from the info, or blank when it
 * is null.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302990_TrackInfoCallback implements TrackInfoCallback {
	final Audio302990 screen;
	final AudioItem item;

	Audio302990_TrackInfoCallback(Audio302990 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		screen.removeDialog(3);
		screen.resetTrackInfoState();

		screen.trackInfoTitle = item.title;
		if (info != null) {
			screen.trackInfoArtist = info.artist;
			screen.trackInfoAlbum = info.album;
			screen.trackInfoYear = info.year;
		} else {
			screen.trackInfoArtist = "";
			screen.trackInfoAlbum = "";
			screen.trackInfoYear = "";
		}
		// The Shoutcast field is always emptied on this path.
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = item.description;
		screen.refreshTrackInfoViews();
		screen.showingTrackInfo = true;
		screen.clearTrackInfoViews();
		screen.showDialog(2);
	}
}
