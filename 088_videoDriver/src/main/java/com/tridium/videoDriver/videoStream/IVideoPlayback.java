package com.tridium.videoDriver.videoStream;

/**
 * Applied by sessions and by ReplayManager whenever playback options change.
 */
public interface IVideoPlayback
{
	/**
	 * Change options of playback.
	 * Replay, pause, etc.
	 */
	public void changePlayback(BPlaybackParams playbackParams);
}
