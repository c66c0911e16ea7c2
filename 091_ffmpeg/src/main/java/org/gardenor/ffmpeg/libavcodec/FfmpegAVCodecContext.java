package org.gardenor.ffmpeg.libavcodec;

import org.gardenor.ffmpeg.FfmpegNativeStruct;

/**
 * Represents a AVCodecContext struct.
 *
 * @see FfmpegAvCodecUtil#avcodec_alloc_context avcodec_alloc_context - allocates the instance
 * @see FfmpegAvCodecUtil#avcodec_open avcodec_open
 * @see FfmpegAvCodecUtil#avcodec_close avcodec_close
 */
public class FfmpegAVCodecContext extends FfmpegNativeStruct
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
    public FfmpegAVCodecContext(long nativeHandle)
    {
        // A zero handle is accepted here; every FfmpegAvCodecUtil entry point that takes a context
        // rejects it through isNull() before calling native code.
        super(nativeHandle);
    }
}
