package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
Represents the video compression levels that cameras/streams can support.
 */
public final class BVideoCompressionEnum extends BFrozenEnum
{

   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////

  /**
   * Ordinal for none.
   */
  public static final int NONE = 0;

  /**
   * Ordinal for low.
   */
  public static final int LOW = 1;

  /**
   * Ordinal for medium.
   */
  public static final int MEDIUM = 2;

  /**
   * Ordinal for high.
   */
  public static final int HIGH = 3;

////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////

  /**
   * Singleton range constant for this enum type.
   */
  public static final BVideoCompressionEnum none = new BVideoCompressionEnum(NONE);

  /**
   * The ordinals climb with the compression level, from NONE at 0 to HIGH at 3, so the codes can
   * be compared to rank levels.
   */
  public static final BVideoCompressionEnum low = new BVideoCompressionEnum(LOW);

  public static final BVideoCompressionEnum medium = new BVideoCompressionEnum(MEDIUM);

  public static final BVideoCompressionEnum high = new BVideoCompressionEnum(HIGH);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  public static final Type TYPE = Sys.loadType(BVideoCompressionEnum.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public final Type getType()
  {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Factory method with ordinal.
   */
  public static final BVideoCompressionEnum make(int ordinal)
  {
    // Ordinals 0 to 3 are valid. An out-of-range ordinal is not accepted silently by this lookup.
    return (BVideoCompressionEnum) none.getRange().get(ordinal, false);
  }

  /**
   * Factory method with tag.
   */
  public static final BVideoCompressionEnum make(String tag)
  {
    // Lookup by exact tag only. An unknown tag is rejected by the range.
    return (BVideoCompressionEnum) none.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Private constructor.
   */
  private BVideoCompressionEnum(int ordinal)
  {
    super(ordinal);
  }

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
