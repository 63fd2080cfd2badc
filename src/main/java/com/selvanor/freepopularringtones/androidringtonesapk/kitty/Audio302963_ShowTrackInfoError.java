/*
 * A Runnable that dismisses the track-info download dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.widget.Toast;

final class Audio302963_ShowTrackInfoError
	implements Runnable
{
	final Audio302963 audio;
	
	Audio302963_ShowTrackInfoError(Audio302963 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio302963.DOWNLOAD_TRACK_INFO_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
