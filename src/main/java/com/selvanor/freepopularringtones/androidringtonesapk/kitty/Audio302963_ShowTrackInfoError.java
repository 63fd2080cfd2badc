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
		audio.removeDialog(3);
		// Dismisses dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
