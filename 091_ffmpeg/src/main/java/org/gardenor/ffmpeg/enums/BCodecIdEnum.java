package org.gardenor.ffmpeg.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The ffmpeg codec ids a decoder can be opened with. Each tag is "ffmpeg_" and the name of the
 * ffmpeg codec id; the native id is looked up by that name when the native library loads.
 */
public final class BCodecIdEnum extends BFrozenEnum
{
  /**
   * These are the enum's ordinals, not ffmpeg's native codec ids; those are looked up by tag name.
   */
  public final static int FFMPEG_CODEC_ID_NONE  = 0;  ///< no codec
  public final static int FFMPEG_CODEC_ID_MPEG4 = 1;  ///< MPEG-4 part 2 video

  /**
   * The field name is the tag, so renaming a field changes the name the native id is looked up by.
   */
  public static final BCodecIdEnum ffmpeg_CODEC_ID_NONE  = new BCodecIdEnum(FFMPEG_CODEC_ID_NONE);
  public static final BCodecIdEnum ffmpeg_CODEC_ID_MPEG4 = new BCodecIdEnum(FFMPEG_CODEC_ID_MPEG4);

  private BCodecIdEnum(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCodecIdEnum.class);
}
