package javax.baja.web;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BXFrameOptionsEnum is the "x-frame-options" header the web service sends: deny framing, allow it from the same origin, or send no header (any origin).
 */
public final class BXFrameOptionsEnum extends BFrozenEnum
{
////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////

  public static final int DENY = 0;
  /**
   * Ordinals run from 0 in declaration order; make(int) finds each constant by this number.
   */
  public static final int SAMEORIGIN = 1;
  public static final int ANY = 2;

////////////////////////////////////////////////////////////////
// Tags
////////////////////////////////////////////////////////////////

  public static final BXFrameOptionsEnum deny = new BXFrameOptionsEnum(DENY);
  /**
   * Each constant is made once with its own ordinal.
   */
  public static final BXFrameOptionsEnum sameorigin = new BXFrameOptionsEnum(SAMEORIGIN);
  public static final BXFrameOptionsEnum any = new BXFrameOptionsEnum(ANY);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BXFrameOptionsEnum.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public static final BXFrameOptionsEnum make(int ordinal) { return (BXFrameOptionsEnum)deny.getRange().get(ordinal, false); }
  public static final BXFrameOptionsEnum make(String tag) { return (BXFrameOptionsEnum)deny.getRange().get(tag); }

  /**
   * DEFAULT is the same object as deny, so comparing with == holds.
   */
  public static final BXFrameOptionsEnum DEFAULT = deny;

  /**
   * Private: the declared constants are the only instances.
   */
  private BXFrameOptionsEnum(int ordinal) { super(ordinal); }
}
