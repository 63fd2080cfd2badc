package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Forwards a live stream's status result to showTrackInfo.
 */
final class Audio302963_StreamInfoCallback 
	implements MetadataTask.DownloadCallback 
{
	final Audio302963 audio;
	final AudioItem item;
	
	Audio302963_StreamInfoCallback(Audio302963 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadStatus(String url, int code)
	{
		switch (code)
		{
			// Only codes -3 and -1 keep the url in lastBadStreamUrl. Other codes are dropped.
			case -3:
			case -1:
				audio.lastBadStreamUrl = url;
				break;
			default:
				break;
		}
	}
}
