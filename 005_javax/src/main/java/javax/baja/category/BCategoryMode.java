/*
 * Defines the frozen two-value enumeration, union and intersection, that tells a holder of several
 * categories how to combine them; BCategory's mode property uses it and defaults to union.
 */
package javax.baja.category;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCategoryMode models how a recipient of multiple categories
 * intends to interpret them.
 *
 */
public final class BCategoryMode extends BFrozenEnum
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $javax.baja.category.BCategoryMode(2764645625)1.0$ @*/

////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////

  public static final int UNION = 0;
  /**
   * The ordinals are fixed: union is 0 and intersection is 1, and the tag constants below are
   * built from them, so make(0) yields union and make(1) yields intersection.
   */
  public static final int INTERSECTION = 1;

////////////////////////////////////////////////////////////////
// Tags
////////////////////////////////////////////////////////////////

  /*@ union|interface:UNION|wbuild:ordinal:String.valueOf(UNION) @*/
  public static final BCategoryMode union = new BCategoryMode(UNION);
  /*@ intersection|interface:INTERSECTION|wbuild:ordinal:String.valueOf(INTERSECTION) @*/
  public static final BCategoryMode intersection = new BCategoryMode(INTERSECTION);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /*@ $javax.baja.category.BCategoryMode(2764645625)1.0$ @*/
  public final Type getType() { return TYPE; }
  /**
   * Static fields initialise in textual order, so TYPE is loaded only after union and intersection
   * have been constructed.
   */
  public static final Type TYPE = Sys.loadType(BCategoryMode.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public static final BCategoryMode make(int ordinal) { return (BCategoryMode)union.getRange().get(ordinal, false); }
  /**
   * Both factories look the value up through union's range instead of constructing one, so callers
   * get the shared constants and identity comparison against union or intersection works.
   */
  public static final BCategoryMode make(String tag) { return (BCategoryMode)union.getRange().get(tag); }

////////////////////////////////////////////////////////////////
// Default
////////////////////////////////////////////////////////////////

  public static final BCategoryMode DEFAULT = union;

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  private BCategoryMode(int ordinal) { super(ordinal); } 

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
