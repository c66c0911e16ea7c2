package javax.baja.web;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAuthenticationType is how the web service asks a browser for its user: the HTTP basic scheme, or a login form whose password answer is a digest kept in a session cookie.
 */
public final class BAuthenticationType extends BFrozenEnum
{
////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////

  public static final int BASIC = 0;
  /**
   * Ordinals run from 0 in declaration order; make(int) finds each constant by this number.
   */
  public static final int COOKIEDIGEST = 1;

////////////////////////////////////////////////////////////////
// Tags
////////////////////////////////////////////////////////////////

  public static final BAuthenticationType basic = new BAuthenticationType(BASIC);
  /**
   * Each constant is made once with its own ordinal.
   */
  public static final BAuthenticationType cookieDigest = new BAuthenticationType(COOKIEDIGEST);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationType.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public static final BAuthenticationType make(int ordinal) { return (BAuthenticationType)basic.getRange().get(ordinal, false); }
  public static final BAuthenticationType make(String tag) { return (BAuthenticationType)basic.getRange().get(tag); }

  /**
   * DEFAULT is the same object as basic, so comparing with == holds.
   */
  public static final BAuthenticationType DEFAULT = basic;

  /**
   * Private: the declared constants are the only instances.
   */
  private BAuthenticationType(int ordinal) { super(ordinal); }
}
