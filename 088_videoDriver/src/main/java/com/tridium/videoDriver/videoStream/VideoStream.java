/*
 * Holds the playback parameters and the input stream it is given, returns them to the decoder, and
 * closes the stream on request.
 */
package com.tridium.videoDriver.videoStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A basic implementation of IVideoStream that can be used by subclasses of BIVideoSource.
 */
public class VideoStream implements IVideoStream
{
	protected InputStream videoInputStream;
	protected BPlaybackParams videoPlaybackParams;

	public InputStream getInputStream()
	{
		return videoInputStream;
	}

	/**
	 * Closes only the input stream; subclasses built with the no-argument constructor must assign
	 * videoInputStream before this is called.
	 */
	public void closeVideoStream() throws IOException
	{
		videoInputStream.close();
	}

    public BPlaybackParams getPlaybackParams() {
        return videoPlaybackParams;
    }

    public VideoStream(BPlaybackParams videoPlaybackParams, InputStream videoInputStream)
	{
        this.videoPlaybackParams = videoPlaybackParams;
		this.videoInputStream = videoInputStream;
	}
    
    /**
     * Leaves both fields null for a subclass to fill in.
     */
    protected VideoStream() {}
}
