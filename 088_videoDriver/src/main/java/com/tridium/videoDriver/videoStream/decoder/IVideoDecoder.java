package com.tridium.videoDriver.videoStream.decoder;

import com.tridium.videoDriver.ui.BIVideoPlayer;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.WaitForStopDecoding;

import javax.baja.sys.BRelTime;

/**
 * A video decoder is a special type of video destination that's responsible for converting raw stream frame data (or packets) from a raw encoded
 * video format (e.g. MJPEG, H.264, MPEG4, etc.) into a single image object.
 */
public interface IVideoDecoder extends IVideoDestination
{
	/**
	 * Get the multistream decoder, if any, this video decoder is associated with.  Return null if this decoder is not part of a multistream.
	 */
	IVideoMultistreamDecoder getMultistreamDecoder();

	/**
	 * Tell this decoder that it is part of a multistream of video decoders. Calling with null, means this is not a multistream.
	 */
	void setMultistreamDecoder(IVideoMultistreamDecoder decoder);

	/**
	 * Provide the decoder with references to the necessary components.
	 */
	void init(BIVideoSource videoSourceForDecoder, BIVideoPlayer videoPlayer, BRelTime timeInterval, IVideoSession session);

    /**
     * Get the video player.
     */
  BIVideoPlayer getVideoPlayer();

	/**
	 * Counterpart of the videoSourceForDecoder argument passed to init.
	 */
	BIVideoSource getVideoSource();

	/**
	 * Get the session
	 */
	IVideoSession getVideoSession();

	/**
	 * Stop decoding frames.
	 */
	void stopDecoding(WaitForStopDecoding waitForStopDecoding);

	/**
	 * From the underlying stream, read the frame data and assign it into the video frame passed in.
	 * This method along with {@link #decodeFrame} are called alternately.
	 */
	void readFrameData(VidFrame vf) throws Exception;

	/**
	 * Decode the raw frame data and set image fields in the video frame passed in.
	 * This method along with {@link #readFrameData} are called alternately.
	 */
	void decodeFrame(VidFrame vf) throws Exception;

  boolean isFinished();

  void keepAlive();
}
