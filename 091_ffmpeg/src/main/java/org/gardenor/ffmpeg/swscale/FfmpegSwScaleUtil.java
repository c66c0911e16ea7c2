/*
 * Bridges Java callers to native swscale image scaling and pixel-format conversion. Each public
 * method unwraps its FfmpegSwsContext and FfmpegAVFrame arguments into raw native handles, maps
 * BPixelFormatEnum values to native IDs through FfmpegAvCodecUtil.getFfmpegNativeID, and delegates
 * to the matching private native method. A context from sws_getContext must exist before either
 * sws_Scale overload is called, and sws_freeContext releases it afterwards.
 */
package org.gardenor.ffmpeg.swscale;

import org.gardenor.ffmpeg.Ffmpeg;
import org.gardenor.ffmpeg.enums.BPixelFormatEnum;
import org.gardenor.ffmpeg.libavcodec.FfmpegAVFrame;
import org.gardenor.ffmpeg.libavcodec.FfmpegAvCodecUtil;

/**
 * Static utility methods for working with swscale calls.
 *
 */
public class FfmpegSwScaleUtil extends Ffmpeg
{
  public static FfmpegSwsContext sws_getContext(int srcW,
                                                int srcH,
                                                BPixelFormatEnum srcFormat,
                                                int dstW,
                                                int dstH,
                                                BPixelFormatEnum dstFormat)
  {
    // The native handle is wrapped without being checked here, so callers test the result with
    // isNull, as FfmpegVideoDecoder.initSwsContext does.
    return new FfmpegSwsContext(sws_getContext(srcW,
                                               srcH,
                                               FfmpegAvCodecUtil.getFfmpegNativeID(srcFormat),
                                               dstW,
                                               dstH,
                                               FfmpegAvCodecUtil.getFfmpegNativeID(dstFormat)));
  }
  
  public static void sws_freeContext(FfmpegSwsContext context)
  {
    // Freeing is skipped for a context already marked null, so a repeated call does not release
    // the same native pointer twice.
    if (!context.isNull())
    {
      sws_freeContext(context.getNativeHandle());
      // Resetting the handle to 0L after the release keeps the wrapper from holding a freed native
      // pointer.
      context.setNativeHandle(0L);
    }
  }
  
  /**
   * Converts directly between two native frames; srcSliceH is the source slice height and is
   * passed through unchanged.
   */
  public static int sws_Scale(FfmpegSwsContext context,
                              FfmpegAVFrame srcFrame,
                              FfmpegAVFrame dstFrame,
                              int srcSliceH)
  {
    return sws_Scale(context.getNativeHandle(),
                     srcFrame.getNativeHandle(),
                     dstFrame.getNativeHandle(),
                     srcSliceH);
  }
  
  /**
   * Writes the converted pixels into a Java int array, one int per pixel, which FfmpegVideoDecoder
   * sizes as width times height, so 640x480 needs 307200 entries.
   */
  public static int sws_Scale(FfmpegSwsContext context,
                              FfmpegAVFrame srcFrame,
                              int[] dstPixels,
                              int dstWidth,
                              int dstHeight,
                              BPixelFormatEnum dstPixelFormat)
  {
    return sws_Scale(context.getNativeHandle(),
                     srcFrame.getNativeHandle(),
                     dstPixels,
                     dstWidth,
                     dstHeight,
                     FfmpegAvCodecUtil.getFfmpegNativeID(dstPixelFormat));
  }
  
  ///////////////////////////////////////////////////////////////////////////////
  // Native
  ///////////////////////////////////////////////////////////////////////////////

  private static final native int sws_Scale(long context,
                                            long srcFrame,
                                            long dstFrame,
                                            int srcSliceH);
 
  private static final native int sws_Scale(long context,
                                            long srcFrame,
                                            int[] dstPixels,
                                            int dstWidth,
                                            int dstHeight,
                                            int dstPixelFormat);

  private static final native long sws_getContext(int srcW,
                                                  int srcH,
                                                  int srcFormat,
                                                  int dstW,
                                                  int dstH,
                                                  int dstFormat);
  
  private static final native void sws_freeContext(long context);
  
}
