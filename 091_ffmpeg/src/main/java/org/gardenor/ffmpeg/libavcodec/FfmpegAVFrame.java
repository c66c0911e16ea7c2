package org.gardenor.ffmpeg.libavcodec;

import org.gardenor.ffmpeg.FfmpegNativeStruct;

/**
 * Represents the C struct AVFrame.  This is used to store decoded or raw image data.
 *
 * @see FfmpegAvCodecUtil#avcodec_alloc_frame
 * @see FfmpegAvCodecUtil#av_free
 *
 * @see FfmpegAvCodecUtil#allocateAndInitFormattedFrame
 *
 * @see FfmpegAvCodecUtil#getPixels
 * @see FfmpegAvCodecUtil#convertRgbFrameToPpm
 */
public class FfmpegAVFrame extends FfmpegNativeStruct
{
    ////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an instance of this object and assigns it the specified
     * native handle.
     *
     * @param nativeHandle the native handle to assign.
     */
    public FfmpegAVFrame(long nativeHandle)
    {
        // The frame wrapper holds only the handle, and av_free sets it to zero once the native
        // memory has been released.
        super(nativeHandle);
    }
}
