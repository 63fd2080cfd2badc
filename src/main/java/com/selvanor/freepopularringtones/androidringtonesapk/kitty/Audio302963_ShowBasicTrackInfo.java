/*
 * A Runnable that swaps the track-info download dialog for the track info dialog. It fills only
 * the title and description from the item, blanks the other fields, and sets showingTrackInfo
 * before showing the dialog.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302963_ShowBasicTrackInfo
	implements Runnable
{
	final Audio302963 audio;
	final AudioItem item;
	
	Audio302963_ShowBasicTrackInfo(Audio302963 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio302963.DOWNLOAD_TRACK_INFO_DIALOG);
		audio.resetTrackInfoState();
		audio.clearTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio302963.TRACK_INFO_DIALOG);
	}
}
