/*
 * Runnable that removes dialog 3, resets and clears the activity's track-info state, fills in only
 * the item's title and description with the other fields empty, refreshes the views and shows
 * dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

final class Audio302985_ShowBasicTrackInfo implements Runnable {

    final Audio302985 activity;
    final AudioItem item;

    Audio302985_ShowBasicTrackInfo(Audio302985 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.clearTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
