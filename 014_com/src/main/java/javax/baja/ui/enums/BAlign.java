package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * This code is auto-generated
 */

public final class BAlign extends BFrozenEnum
{

  /*-
  class BAlign
  {
    properties
    {
      top    = local 0: string 
      left   = local 1: string
      bottom = local 2: string
      right  = local 3: string
      center = local 4: string
      default = 0
    }  
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Mask Constants
////////////////////////////////////////////////////////////////

  public static final int TOP = 0;
  /**
   * The ordinals follow the declared order in the property block, top first, so reordering the
   * block or these values changes what stored ordinals decode to.
   */
  public static final int LEFT = 1;
  public static final int BOTTOM = 2;
  public static final int RIGHT = 3;
  public static final int CENTER = 4;

////////////////////////////////////////////////////////////////
// Instances
////////////////////////////////////////////////////////////////

  /** Constant for top. */
  public static final BAlign top = new BAlign(TOP);

  /** Constant for left. */
  public static final BAlign left = new BAlign(LEFT);

  /** Constant for bottom. */
  public static final BAlign bottom = new BAlign(BOTTOM);

  /** Constant for right. */
  public static final BAlign right = new BAlign(RIGHT);

  /** Constant for center. */
  public static final BAlign center = new BAlign(CENTER);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** This method is overridden to return BAlign.TYPE. */
  public Type getType() { return TYPE; }
  /** Type for BAlign. */
  public static final Type TYPE = Sys.loadType(BAlign.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Returns an instance of the enum given its ordinal position.
   */
  public static BAlign make(int ordinal)
  {
    // The false argument is passed to the range lookup; an ordinal outside 0 to 4 is handled by
    // the range, not checked here.
    return (BAlign)top.getRange().get(ordinal, false);
  }

  /**
   * Returns an instance of the enum given its tag string.
   */
  public static BAlign make(String tag)
  {
    // Tag lookup goes through the same range as the ordinal form, so the tag must match a declared
    // name such as "center" exactly.
    return (BAlign)top.getRange().get(tag);
  }

  /** Private constructor. */
  private BAlign(int ordinal) { super(ordinal); }
  
/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  public static final BAlign DEFAULT = top;
}
