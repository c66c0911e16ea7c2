package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * This code is auto-generated
 */

public final class BDegradeBehavior extends BFrozenEnum
{

  /*-
  class BDegradeBehavior
  {
    properties
    {
      none = local 0: string 
      disable = local 1: string
      hide = local 2: string
      default = 0
    }  
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Mask Constants
////////////////////////////////////////////////////////////////

  public static final int NONE = 0;
  /**
   * Ordinals run 0 to 2 in declared order; none is 0 and is also the default, so a renumbering
   * would change which value DEFAULT names.
   */
  public static final int DISABLE = 1;
  public static final int HIDE = 2;

////////////////////////////////////////////////////////////////
// Instances
////////////////////////////////////////////////////////////////

  /** Constant for none. */
  public static final BDegradeBehavior none = new BDegradeBehavior(NONE);

  /** Constant for disable. */
  public static final BDegradeBehavior disable = new BDegradeBehavior(DISABLE);

  /** Constant for hide. */
  public static final BDegradeBehavior hide = new BDegradeBehavior(HIDE);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** This method is overridden to return BDegradeBehavior.TYPE. */
  public Type getType() { return TYPE; }
  /** Type for BDegradeBehavior. */
  public static final Type TYPE = Sys.loadType(BDegradeBehavior.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Returns an instance of the enum given its ordinal position.
   */
  public static BDegradeBehavior make(int ordinal)
  {
    // Any instance shares the one range, so none is just a handle for it; the false argument goes
    // to the range and decides what an unknown ordinal gives.
    return (BDegradeBehavior)none.getRange().get(ordinal, false);
  }

  /**
   * Returns an instance of the enum given its tag string.
   */
  public static BDegradeBehavior make(String tag)
  {
    // The tag must be one of the declared names, none, disable or hide, since the lookup is by
    // that string.
    return (BDegradeBehavior)none.getRange().get(tag);
  }

  /** Private constructor. */
  private BDegradeBehavior(int ordinal) { super(ordinal); }
  
/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  public static final BDegradeBehavior DEFAULT = none;
}
