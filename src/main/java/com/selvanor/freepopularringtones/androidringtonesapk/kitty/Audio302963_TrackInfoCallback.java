package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302963_TrackInfoCallback 
	implements TrackInfoCallback
{
	final Audio302963 audio;
	final AudioItem item;
	
	Audio302963_TrackInfoCallback(Audio302963 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// A null trackInfo still opens the track info dialog, with artist, album and year blank.
		// showingTrackInfo is set before the dialog is shown.
		audio.removeDialog(Audio302963.DOWNLOAD_TRACK_INFO_DIALOG);
		audio.resetTrackInfoState();
		audio.clearTrackInfoViews();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio302963.TRACK_INFO_DIALOG);
	}
}
