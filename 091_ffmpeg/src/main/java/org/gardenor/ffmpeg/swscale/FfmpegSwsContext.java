/*
 * Typed wrapper for a native swscale context handle, which FfmpegSwScaleUtil.sws_getContext
 * creates through the protected constructor.
 */
package org.gardenor.ffmpeg.swscale;

import org.gardenor.ffmpeg.FfmpegNativeStruct;

/**
 * Wrapper class for SwsContext
 *
 */
public class FfmpegSwsContext extends FfmpegNativeStruct
{
  protected FfmpegSwsContext(long nativeHandle)
  {
    super(nativeHandle);
  }
  
}
