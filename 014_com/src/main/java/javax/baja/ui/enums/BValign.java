package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * This code is auto-generated
 */

public final class BValign extends BFrozenEnum
{

  /*-
  class BValign
  {
    properties
    {
      top    = local 0: string 
      center = local 1: string
      bottom = local 2: string
      fill   = local 3: string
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
   * Unlike BAlign, center is 1 and bottom 2 here, so ints from the two enums are not
   * interchangeable.
   */
  public static final int CENTER = 1;
  public static final int BOTTOM = 2;
  public static final int FILL = 3;

////////////////////////////////////////////////////////////////
// Instances
////////////////////////////////////////////////////////////////

  /** Constant for top. */
  public static final BValign top = new BValign(TOP);

  /** Constant for center. */
  public static final BValign center = new BValign(CENTER);

  /** Constant for bottom. */
  public static final BValign bottom = new BValign(BOTTOM);

  /** Constant for fill. */
  public static final BValign fill = new BValign(FILL);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** This method is overridden to return BValign.TYPE. */
  public Type getType() { return TYPE; }
  /** Type for BValign. */
  public static final Type TYPE = Sys.loadType(BValign.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Returns an instance of the enum given its ordinal position.
   */
  public static BValign make(int ordinal)
  {
    // The shared range resolves the ordinal; the false argument sets how values outside 0 to 3 are
    // handled.
    return (BValign)top.getRange().get(ordinal, false);
  }

  /**
   * Returns an instance of the enum given its tag string.
   */
  public static BValign make(String tag)
  {
    // Lookup by declared tag, so "fill" returns fill and other spellings do not match.
    return (BValign)top.getRange().get(tag);
  }

  /** Private constructor. */
  private BValign(int ordinal) { super(ordinal); }
  
/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  public static final BValign DEFAULT = top;
}
