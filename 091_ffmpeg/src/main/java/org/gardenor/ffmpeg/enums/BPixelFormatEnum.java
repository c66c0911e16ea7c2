package org.gardenor.ffmpeg.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * PixelFormat
 */


public final class BPixelFormatEnum extends BFrozenEnum
{

  /**
   * NONE is -1, so make(-1) gives the "no format" value.
   */
  public final static int FFMPEG_PIX_FMT_NONE           =-1;  ///< Undefined format
  /**
   * Worked size for 640x480: Y = 307200 bytes, U = V = 320*240 = 76800 bytes. The total is 460800
   * bytes, which is 1.5 * 307200.
   */
  public final static int FFMPEG_PIX_FMT_YUV420P        = 0;  ///< 1.5 bytes per pixel: w x h Y plane, 0.5 * w * 0.5 * h U plane, 0.5 * w * 0.5 * h; V plane
  public final static int FFMPEG_PIX_FMT_YUYV422        = 1;  ///< 2 bytes per pixel (Y, U, Y, V): y1 u y2 v hex ordering
  /**
   * RGB24 at 640x480 takes 640*480*3 = 921600 bytes, with rows packed r g b.
   */
  public final static int FFMPEG_PIX_FMT_RGB24          = 2;  ///< 3 bytes per pixel:  r g b
  public final static int FFMPEG_PIX_FMT_BGR24          = 3;  ///< 3 bytes per pixel:  b g r
  /**
   * At 640x480: Y = 307200 bytes, U = V = 320*480 = 153600 bytes. The total is 614400 bytes, which
   * is 2 bytes per pixel.
   */
  public final static int FFMPEG_PIX_FMT_YUV422P        = 4;  ///< 2 bytes per pixel: w x h Y plane, w * 0.5 * h U plane, w * 0.5 * h; V plane
  public final static int FFMPEG_PIX_FMT_YUV444P        = 5;  ///< 3 bytes per pixel: w x h Y plane, w x h U plane, w x h V plane
  /**
   * The chroma planes are quarter width and quarter height: 1 + 1/16 + 1/16 = 1.125 = 9/8 bytes
   * per pixel.
   */
  public final static int FFMPEG_PIX_FMT_YUV410P        = 6;  ///< 9/8 bytes per pixel: w x h Y plane, w * 0.25 * h * 0.25 U plane, w * 0.25 * h * 0.25 V plane
  /**
   * The chroma planes are quarter width, full height: 1 + 0.25 + 0.25 = 1.5 bytes per pixel.
   */
  public final static int FFMPEG_PIX_FMT_YUV411P        = 7;  ///< 1.5 bytes per pixel: w x h Y plane, w * 0.25 * h U plane, w * 0.25 * h V plane
  public final static int FFMPEG_PIX_FMT_GRAY8          = 8;  ///< 1 byte per pixel: w x h Y plane
  /**
   * For example, a 640-wide row takes 640/8 = 80 bytes.
   */
  public final static int FFMPEG_PIX_FMT_MONOWHITE      = 9;  ///< 1/8 bytes per pixel: w x h
  public final static int FFMPEG_PIX_FMT_MONOBLACK      = 10; ///< 1/8 bytes per pixel: w x h
  public final static int FFMPEG_PIX_FMT_PAL8           = 11; ///< 8 bit with PIX_FMT_RGB32 palette
  /**
   * The J variants share the layout of the plain variant and differ only in value range.
   */
  public final static int FFMPEG_PIX_FMT_YUVJ420P       = 12; ///< 1.5 bytes per pixel: w x h Y plane, 0.5 * w * 0.5 * h U plane, 0.5 * w * 0.5 * h; V plane "full scale" YUV
  public final static int FFMPEG_PIX_FMT_YUVJ422P       = 13; ///< 2 bytes per pixel: w x h Y plane, w * 0.5 * h U plane, w * 0.5 * h; V plane "full scale" YUV
  public final static int FFMPEG_PIX_FMT_YUVJ444P       = 14; ///< 3 bytes per pixel: w x h Y plane, w x h U plane, w x h V plane "full scale" YUV
  public final static int FFMPEG_PIX_FMT_XVMC_MPEG2_MC  = 15;///< XVideo Motion Acceleration via common packet passing
  public final static int FFMPEG_PIX_FMT_XVMC_MPEG2_IDCT= 16;
  public final static int FFMPEG_PIX_FMT_UYVY422        = 17; ///< 2 bytes per pixel (Y, U, Y, V): u y1 v y2 hex ordering
  /**
   * Six bytes carry four pixels, so 6/4 = 1.5 bytes per pixel.
   */
  public final static int FFMPEG_PIX_FMT_UYYVYY411      = 18; ///< 2+2/8 bytes per pixel (U, Y, Y, V, Y, Y): u y1 y2 v y3 y4 hex ordering
  public final static int FFMPEG_PIX_FMT_BGR8           = 19;
  public final static int FFMPEG_PIX_FMT_BGR4           = 20;
  public final static int FFMPEG_PIX_FMT_BGR4_BYTE      = 21;
  public final static int FFMPEG_PIX_FMT_RGB8           = 22;
  public final static int FFMPEG_PIX_FMT_RGB4           = 23;
  public final static int FFMPEG_PIX_FMT_RGB4_BYTE      = 24;
  /**
   * NV12 is also 1.5 bytes per pixel. At 640x480 it has a 307200-byte Y plane followed by a
   * 153600-byte UV plane.
   */
  public final static int FFMPEG_PIX_FMT_NV12           = 25; ///< 12 bpp, w x h Y plane followed by one plane of interleaved U and V
  public final static int FFMPEG_PIX_FMT_NV21           = 26; ///< as above, but U and V plane bytes swapped
  /**
   * The four 32 bpp packed formats differ only in channel order.
   */
  public final static int FFMPEG_PIX_FMT_ARGB           = 27; ///< packed RGB 8:8:8, 32bpp, (msb)8A 8R 8G 8B(lsb), in CPU endianness
  public final static int FFMPEG_PIX_FMT_RGBA           = 28; ///< packed RGB 8:8:8, 32bpp, (msb)8R 8G 8B 8A(lsb), in CPU endianness
  public final static int FFMPEG_PIX_FMT_ABGR           = 29; ///< packed RGB 8:8:8, 32bpp, (msb)8A 8B 8G 8R(lsb), in CPU endianness
  public final static int FFMPEG_PIX_FMT_BGRA           = 30; ///< packed RGB 8:8:8, 32bpp, (msb)8B 8G 8R 8A(lsb), in CPU endianness
  /**
   * BE/LE pairs hold the same data with the byte order of each 16-bit sample swapped.
   */
  public final static int FFMPEG_PIX_FMT_GRAY16BE       = 31; ///<        Y        , 16bpp, big-endian
  public final static int FFMPEG_PIX_FMT_GRAY16LE       = 32; ///<        Y        , 16bpp, little-endian
  public final static int FFMPEG_PIX_FMT_YUV440P        = 33; ///< (1 Cr & Cb sample per 1x2 Y samples)
  public final static int FFMPEG_PIX_FMT_YUVJ440P       = 34; ///< full scale (jpeg), (1 Cr & Cb sample per 1x2 Y samples)
  public final static int FFMPEG_PIX_FMT_YUVA420P       = 35; ///< 20bpp, (1 Cr & Cb sample per 2x2 Y & A samples)
  /**
   * The VDPAU and VAAPI entries name hardware surfaces rather than pixel bytes in memory.
   */
  public final static int FFMPEG_PIX_FMT_VDPAU_H264     = 36; ///< H.264 HW decoding with VDPAU
  public final static int FFMPEG_PIX_FMT_VDPAU_MPEG1    = 37; ///< MPEG-1 HW decoding with VDPAU
  public final static int FFMPEG_PIX_FMT_VDPAU_MPEG2    = 38; ///< MPEG-2 HW decoding with VDPAU
  public final static int FFMPEG_PIX_FMT_VDPAU_WMV3     = 39; ///< WMV3 HW decoding with VDPAU
  public final static int FFMPEG_PIX_FMT_VDPAU_VC1      = 40; ///< VC-1 HW decoding with VDPAU
  public final static int FFMPEG_PIX_FMT_RGB48BE        = 41; ///< packed RGB 16:16:16, 48bpp, 16R, 16G, 16B, the 2-byte value for each R/G/B component is stored as big-endian
  public final static int FFMPEG_PIX_FMT_RGB48LE        = 42; ///< packed RGB 16:16:16, 48bpp, 16R, 16G, 16B, the 2-byte value for each R/G/B component is stored as little-endian
  public final static int FFMPEG_PIX_FMT_RGB565BE       = 43; ///< packed RGB 5:6:5, 16bpp, (msb)   5R 6G 5B(lsb), big-endian
  public final static int FFMPEG_PIX_FMT_RGB565LE       = 44; ///< packed RGB 5:6:5, 16bpp, (msb)   5R 6G 5B(lsb), little-endian
  public final static int FFMPEG_PIX_FMT_RGB555BE       = 45; ///< packed RGB 5:5:5, 16bpp, big-endian
  public final static int FFMPEG_PIX_FMT_RGB555LE       = 46; ///< packed RGB 5:5:5, 16bpp, little-endian
  public final static int FFMPEG_PIX_FMT_BGR565BE       = 47; ///< packed RGB 5:6:5, 16bpp, (msb)   5B 6G 5R(lsb), big-endian
  public final static int FFMPEG_PIX_FMT_BGR565LE       = 48; ///< packed RGB 5:6:5, 16bpp, (msb)   5B 6G 5R(lsb), little-endian
  public final static int FFMPEG_PIX_FMT_BGR555BE       = 49; ///< packed BGR 5:5:5, 16bpp, big-endian
  public final static int FFMPEG_PIX_FMT_BGR555LE       = 50; ///< packed BGR 5:5:5, 16bpp, little-endian
  public final static int FFMPEG_PIX_FMT_VAAPI_MOCO     = 51; ///< HW acceleration through VA API at motion compensation entry-point
  public final static int FFMPEG_PIX_FMT_VAAPI_IDCT     = 52; ///< HW acceleration through VA API at IDCT entry-point
  public final static int FFMPEG_PIX_FMT_VAAPI_VLD      = 53; ///< HW acceleration through VA API at VLD entry-point
  /**
   * The PLE/PBE entries are further planar formats in each byte order.
   */
  public final static int FFMPEG_PIX_FMT_YUV420PLE      = 54; ///< planar YUV 4:2:0, little-endian
  public final static int FFMPEG_PIX_FMT_YUV420PBE      = 55; ///< planar YUV 4:2:0, big-endian
  public final static int FFMPEG_PIX_FMT_YUV422PLE      = 56; ///< planar YUV 4:2:2, little-endian
  public final static int FFMPEG_PIX_FMT_YUV422PBE      = 57; ///< planar YUV 4:2:2, big-endian
  public final static int FFMPEG_PIX_FMT_YUV444PLE      = 58; ///< planar YUV 4:4:4, little-endian
  public final static int FFMPEG_PIX_FMT_YUV444PBE      = 59; ///< planar YUV 4:4:4, big-endian
  /**
   * NB is the number of formats before it (0 to 59). It is a count, not a pixel layout.
   */
  public final static int FFMPEG_PIX_FMT_NB             = 60;


  /**
   * Every constant above gets one enum instance. NB's instance means the range accepts 60 as well.
   */
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_NONE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_NONE);

  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUV420P  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUV420P);


  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUYV422  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUYV422);

  public static final BPixelFormatEnum ffmpeg_PIX_FMT_RGB24  = new BPixelFormatEnum(FFMPEG_PIX_FMT_RGB24);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_BGR24  = new BPixelFormatEnum(FFMPEG_PIX_FMT_BGR24);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUV422P  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUV422P);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUV444P  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUV444P);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUV410P  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUV410P);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUV411P  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUV411P);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_GRAY8  = new BPixelFormatEnum(FFMPEG_PIX_FMT_GRAY8);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_MONOWHITE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_MONOWHITE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_MONOBLACK  = new BPixelFormatEnum(FFMPEG_PIX_FMT_MONOBLACK);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_PAL8  = new BPixelFormatEnum(FFMPEG_PIX_FMT_PAL8);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUVJ420P  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUVJ420P);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUVJ422P  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUVJ422P);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUVJ444P  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUVJ444P);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_XVMC_MPEG2_MC  = new BPixelFormatEnum(FFMPEG_PIX_FMT_XVMC_MPEG2_MC);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_XVMC_MPEG2_IDCT  = new BPixelFormatEnum(FFMPEG_PIX_FMT_XVMC_MPEG2_IDCT);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_UYVY422  = new BPixelFormatEnum(FFMPEG_PIX_FMT_UYVY422);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_UYYVYY411  = new BPixelFormatEnum(FFMPEG_PIX_FMT_UYYVYY411);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_BGR8  = new BPixelFormatEnum(FFMPEG_PIX_FMT_BGR8);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_BGR4  = new BPixelFormatEnum(FFMPEG_PIX_FMT_BGR4);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_BGR4_BYTE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_BGR4_BYTE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_RGB8  = new BPixelFormatEnum(FFMPEG_PIX_FMT_RGB8);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_RGB4  = new BPixelFormatEnum(FFMPEG_PIX_FMT_RGB4);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_RGB4_BYTE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_RGB4_BYTE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_NV12  = new BPixelFormatEnum(FFMPEG_PIX_FMT_NV12);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_NV21  = new BPixelFormatEnum(FFMPEG_PIX_FMT_NV21);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_ARGB  = new BPixelFormatEnum(FFMPEG_PIX_FMT_ARGB);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_RGBA  = new BPixelFormatEnum(FFMPEG_PIX_FMT_RGBA);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_ABGR  = new BPixelFormatEnum(FFMPEG_PIX_FMT_ABGR);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_BGRA  = new BPixelFormatEnum(FFMPEG_PIX_FMT_BGRA);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_GRAY16BE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_GRAY16BE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_GRAY16LE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_GRAY16LE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUV440P  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUV440P);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUVJ440P  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUVJ440P);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUVA420P  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUVA420P);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_VDPAU_H264  = new BPixelFormatEnum(FFMPEG_PIX_FMT_VDPAU_H264);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_VDPAU_MPEG1  = new BPixelFormatEnum(FFMPEG_PIX_FMT_VDPAU_MPEG1);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_VDPAU_MPEG2  = new BPixelFormatEnum(FFMPEG_PIX_FMT_VDPAU_MPEG2);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_VDPAU_WMV3  = new BPixelFormatEnum(FFMPEG_PIX_FMT_VDPAU_WMV3);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_VDPAU_VC1  = new BPixelFormatEnum(FFMPEG_PIX_FMT_VDPAU_VC1);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_RGB48BE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_RGB48BE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_RGB48LE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_RGB48LE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_RGB565BE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_RGB565BE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_RGB565LE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_RGB565LE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_RGB555BE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_RGB555BE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_RGB555LE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_RGB555LE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_BGR565BE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_BGR565BE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_BGR565LE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_BGR565LE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_BGR555BE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_BGR555BE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_BGR555LE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_BGR555LE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_VAAPI_MOCO  = new BPixelFormatEnum(FFMPEG_PIX_FMT_VAAPI_MOCO);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_VAAPI_IDCT  = new BPixelFormatEnum(FFMPEG_PIX_FMT_VAAPI_IDCT);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_VAAPI_VLD  = new BPixelFormatEnum(FFMPEG_PIX_FMT_VAAPI_VLD);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUV420PLE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUV420PLE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUV420PBE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUV420PBE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUV422PLE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUV422PLE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUV422PBE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUV422PBE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUV444PLE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUV444PLE);
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_YUV444PBE  = new BPixelFormatEnum(FFMPEG_PIX_FMT_YUV444PBE);
  /**
   * This must stay last so NB follows every real format.
   */
  public static final BPixelFormatEnum ffmpeg_PIX_FMT_NB  = new BPixelFormatEnum(FFMPEG_PIX_FMT_NB);


  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPixelFormatEnum.class);

////////////////////////////////////////////////////////////////
// Factory Methods
////////////////////////////////////////////////////////////////

/**
 * Make a BPixelFormatEnum for the specified ordinal.
 */
  public static final BPixelFormatEnum make(int ordinal)
  {
    return (BPixelFormatEnum)ffmpeg_PIX_FMT_NONE.getRange().get(ordinal, false);
  }

  /**
   * Make a BPixelFormatEnum for the specified tag.
   */
  public static final BPixelFormatEnum make(String tag)
  {
    return (BPixelFormatEnum)ffmpeg_PIX_FMT_NONE.getRange().get(tag);
  }


////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BPixelFormatEnum(int ordinal) { super(ordinal); }


}
