package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Forwards a downloaded playlist to showTrackInfo.
 */
final class Audio302963_StreamInfoCallback 
	implements MetadataTask.DownloadCallback 
{
	final Audio302963 audio;
	final AudioItem item;
	
	Audio302963_StreamInfoCallback(Audio302963 audio, AudioItem ai)
	{
		this.audio = audio;
		item = ai;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadStatus(String response, int errcode)
	{
		switch (errcode)
		{
			// Only codes -3 and -1 keep the response in lastHtml. Other codes are dropped.
			case -3:
			case -1:
				audio.lastHtml = response;
				break;
			default:
				break;
		}
	}
}
