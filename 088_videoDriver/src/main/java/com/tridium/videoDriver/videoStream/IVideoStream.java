package com.tridium.videoDriver.videoStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a stream of video data coming from a BIVideoSource.
 * This information can be passed to the video decoder, which must know all the information here in order to interpret the incoming video stream.
 */
public interface IVideoStream
{
	/**
	 * Parameters the stream was opened with; a decoder needs these along with the input stream to
	 * interpret the data.
	 */
	BPlaybackParams getPlaybackParams();

	/**
	 * Returns the InputStream that the decoder should read raw video frames (or packets) from.
	 */
	InputStream getInputStream();

	/**
	 * Closes any underlying or persistent connections associated with this IVideoStream.
	 */
	void closeVideoStream() throws IOException;
}
