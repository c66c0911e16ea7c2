package org.gardenor.ffmpeg.libavcodec;

import org.gardenor.ffmpeg.FfmpegNativeStruct;

/**
 * Represents an AVCodec struct.  This corresponds to a Codec(encoder/decoder).  ffmpeg provides
 * a static method avcodec_find_decoder/avcodec_find_encoder to retrieve this struct instance.
 *
 * NOTE: There is no avcodec_free method.
 *
 * @see FfmpegAvCodecUtil#avcodec_find_decoder avcodec_find_decoder
 * @see FfmpegAvCodecUtil#avcodec_find_encoder avcodec_find_encoder
 */
public class FfmpegAVCodec extends FfmpegNativeStruct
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
    public FfmpegAVCodec(long nativeHandle)
    {
        // The handle is stored as given and is not checked here, so a zero handle from a failed
        // native lookup yields a wrapper whose isNull() is true.
        super(nativeHandle);
    }
}
