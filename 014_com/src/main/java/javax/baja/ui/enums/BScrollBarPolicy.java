package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * This code is auto-generated
 */

public final class BScrollBarPolicy extends BFrozenEnum
{

  /*-
  class BScrollBarPolicy
  {
    properties
    {
      asNeeded = local 0: string 
      always   = local 1: string
      never    = local 2: string
      default = 0
    }  
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Mask Constants
////////////////////////////////////////////////////////////////

  public static final int AS_NEEDED = 0;
  /**
   * AS_NEEDED is 0 so it is the default; the always and never values keep ordinals 1 and 2 in
   * declared order.
   */
  public static final int ALWAYS = 1;
  public static final int NEVER = 2;

////////////////////////////////////////////////////////////////
// Instances
////////////////////////////////////////////////////////////////

  /** Constant for asNeeded. */
  public static final BScrollBarPolicy asNeeded = new BScrollBarPolicy(AS_NEEDED);

  /** Constant for always. */
  public static final BScrollBarPolicy always = new BScrollBarPolicy(ALWAYS);

  /** Constant for never. */
  public static final BScrollBarPolicy never = new BScrollBarPolicy(NEVER);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** This method is overridden to return BScrollBarPolicy.TYPE. */
  public Type getType() { return TYPE; }
  /** Type for BScrollBarPolicy. */
  public static final Type TYPE = Sys.loadType(BScrollBarPolicy.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Returns an instance of the enum given its ordinal position.
   */
  public static BScrollBarPolicy make(int ordinal)
  {
    // All instances share one range, so asNeeded is only the handle; the false argument decides
    // how an ordinal beyond 2 is treated.
    return (BScrollBarPolicy)asNeeded.getRange().get(ordinal, false);
  }

  /**
   * Returns an instance of the enum given its tag string.
   */
  public static BScrollBarPolicy make(String tag)
  {
    // The tag is the camel-case property name, so "asNeeded" matches while "AS_NEEDED" does not.
    return (BScrollBarPolicy)asNeeded.getRange().get(tag);
  }

  /** Private constructor. */
  private BScrollBarPolicy(int ordinal) { super(ordinal); }
  
/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  public static final BScrollBarPolicy DEFAULT = asNeeded;
}
