package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * This code is auto-generated
 */

public final class BHalign extends BFrozenEnum
{

  /*-
  class BHalign
  {
    properties
    {
      left   = local 0: string 
      center = local 1: string
      right  = local 2: string
      fill   = local 3: string
      default = 0
    }  
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Mask Constants
////////////////////////////////////////////////////////////////

  public static final int LEFT = 0;
  /**
   * These ordinals differ from BAlign: here left is 0 and center 1, so an int from one enum must
   * not be passed to the other's make.
   */
  public static final int CENTER = 1;
  public static final int RIGHT = 2;
  public static final int FILL = 3;

////////////////////////////////////////////////////////////////
// Instances
////////////////////////////////////////////////////////////////

  /** Constant for left. */
  public static final BHalign left = new BHalign(LEFT);

  /** Constant for center. */
  public static final BHalign center = new BHalign(CENTER);

  /** Constant for right. */
  public static final BHalign right = new BHalign(RIGHT);

  /** Constant for fill. */
  public static final BHalign fill = new BHalign(FILL);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** This method is overridden to return BHalign.TYPE. */
  public Type getType() { return TYPE; }
  /** Type for BHalign. */
  public static final Type TYPE = Sys.loadType(BHalign.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Returns an instance of the enum given its ordinal position.
   */
  public static BHalign make(int ordinal)
  {
    // The range of any instance serves, since all share one; the false argument tells the range
    // how to treat an ordinal outside 0 to 3.
    return (BHalign)left.getRange().get(ordinal, false);
  }

  /**
   * Returns an instance of the enum given its tag string.
   */
  public static BHalign make(String tag)
  {
    // Resolves by tag name, so "fill" gives fill; the tag spelling must match the property block.
    return (BHalign)left.getRange().get(tag);
  }

  /** Private constructor. */
  private BHalign(int ordinal) { super(ordinal); }
  
/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  public static final BHalign DEFAULT = left;
}
