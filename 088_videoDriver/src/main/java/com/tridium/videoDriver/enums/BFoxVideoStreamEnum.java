package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxVideoStreamEnum: yes, no or inherit.
 */
public final class BFoxVideoStreamEnum extends BFrozenEnum
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////

  /**
   * Ordinal for yes.
   */
  public static final int YES = 0;

  /**
   * Ordinal for no.
   */
  public static final int NO = 1;

  /**
   * Ordinal for inherit.
   */
  public static final int INHERIT = 2;

////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////

  /**
   * Singleton range constant for this enum type.
   */
  public static final BFoxVideoStreamEnum yes = new BFoxVideoStreamEnum(YES);

  /**
   * Each constant's ordinal must match its int code (YES 0, NO 1, INHERIT 2). Stored values are
   * persisted by ordinal, so reordering the codes would change the meaning of saved data.
   */
  public static final BFoxVideoStreamEnum no = new BFoxVideoStreamEnum(NO);

  public static final BFoxVideoStreamEnum inherit = new BFoxVideoStreamEnum(INHERIT);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  public static final Type TYPE = Sys.loadType(BFoxVideoStreamEnum.class);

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
  public static final BFoxVideoStreamEnum make(int ordinal)
  {
    // Passing false means an ordinal outside 0 to 2 is not accepted silently and does not map to
    // some other constant.
    return (BFoxVideoStreamEnum) yes.getRange().get(ordinal, false);
  }

  /**
   * Factory method with tag.
   */
  public static final BFoxVideoStreamEnum make(String tag)
  {
    // The tag must match one of the range's tags exactly. Any other tag is rejected by the range
    // lookup.
    return (BFoxVideoStreamEnum) yes.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Private constructor.
   */
  private BFoxVideoStreamEnum(int ordinal)
  {
    super(ordinal);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
