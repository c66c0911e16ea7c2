package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * This code is auto-generated
 */

public final class BOrientation extends BFrozenEnum
{

  /*-
  class BOrientation
  {
    properties
    {
      horizontal = local 0: string  
      vertical   = local 1: string
      default = 0
    }  
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Mask Constants
////////////////////////////////////////////////////////////////

  public static final int HORIZONTAL = 0;
  /**
   * Only two values exist, so getOpposite can swap them with one comparison; adding a third value
   * would break that swap.
   */
  public static final int VERTICAL = 1;

////////////////////////////////////////////////////////////////
// Instances
////////////////////////////////////////////////////////////////

  /** Constant for horizontal. */
  public static final BOrientation horizontal = new BOrientation(HORIZONTAL);

  /** Constant for vertical. */
  public static final BOrientation vertical = new BOrientation(VERTICAL);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** This method is overridden to return BOrientation.TYPE. */
  public Type getType() { return TYPE; }
  /** Type for BOrientation. */
  public static final Type TYPE = Sys.loadType(BOrientation.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Returns an instance of the enum given its ordinal position.
   */
  public static BOrientation make(int ordinal)
  {
    // Looks up through the shared range; with only 0 and 1 declared, any other ordinal is resolved
    // by the range with the false flag.
    return (BOrientation)horizontal.getRange().get(ordinal, false);
  }

  /**
   * Returns an instance of the enum given its tag string.
   */
  public static BOrientation make(String tag)
  {
    // Accepts only the declared tags, horizontal and vertical.
    return (BOrientation)horizontal.getRange().get(tag);
  }

  /** Private constructor. */
  private BOrientation(int ordinal) { super(ordinal); }
  
/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  public static final BOrientation DEFAULT = horizontal;

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

  public BOrientation getOpposite() { return this == horizontal ? vertical : horizontal; }
}
