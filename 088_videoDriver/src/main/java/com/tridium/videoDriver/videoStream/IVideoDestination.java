package com.tridium.videoDriver.videoStream;

import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

/**
 * A destination for a single stream of video data.
 * When this stream object is received, the video destination can access all the information necessary to correctly read the video stream data.
 */
public interface IVideoDestination
{
	/**
	 * Receive a connection to a stream of video data.
	 * @param stream The stream for this destination to receive.
	 */
	void receiveVideoStream(IVideoStream stream);

	/**
	 * Informs the destination that a timeout occurred during the last call to getVideoStream on the BIVideoSource.
	 */
	void videoStreamTimeout();

	/**
	 * Get the Session
	 */
	IVideoSession getVideoSession();

	/**
	 * Get the decoder
	 */
	IVideoDecoder getVideoDecoder();
}
