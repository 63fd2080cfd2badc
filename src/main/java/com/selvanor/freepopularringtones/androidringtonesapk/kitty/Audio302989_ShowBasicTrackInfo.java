/*
 * Runs for one item and replaces the activity's download dialog with the track-info dialog. The
 * views are cleared before the fields are filled, then refreshed from them.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302989_ShowBasicTrackInfo implements Runnable {
	final AudioItem item;
	final Audio302989 activity;

	Audio302989_ShowBasicTrackInfo(Audio302989 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
        // Same info dialog as the track-info callback, but with only title and description filled.
        activity.removeDialog(Audio302989.DOWNLOAD_TRACK_INFO_DIALOG);
        activity.resetTrackInfoState();
        activity.clearTrackInfoViews();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.refreshTrackInfoViews();
        // The flag is set after every field is filled and before showDialog, so the dialog opens
        // with them ready.
        activity.infoReady = true;
        activity.showDialog(Audio302989.TRACK_INFO_DIALOG);
    }
}
