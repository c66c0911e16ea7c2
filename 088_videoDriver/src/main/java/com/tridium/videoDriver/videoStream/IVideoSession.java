package com.tridium.videoDriver.videoStream;

/**
 * A playback-controllable session that has an integer ID and can be stopped outright.
 */
public interface IVideoSession  extends IVideoPlayback
{
	/**
	 * Returns an ID that identifies this video session.
	 */
	public int getVideoSessionId();

	/**
	 * Completely stop and delete this session/stream.
	 */
	public void stopVideoSession();
}
