package javax.baja.web;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAppletModuleCachingType is how the browser caches the modules of the desktop shell applet: each module jar on its own in the host cache, or all modules joined into one jar.
 */
public final class BAppletModuleCachingType extends BFrozenEnum
{
////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////

  public static final int HOST = 0;
  /**
   * Ordinals run from 0 in declaration order; make(int) finds each constant by this number.
   */
  public static final int COMBINED = 1;

////////////////////////////////////////////////////////////////
// Tags
////////////////////////////////////////////////////////////////

  public static final BAppletModuleCachingType host = new BAppletModuleCachingType(HOST);
  /**
   * Each constant is made once with its own ordinal.
   */
  public static final BAppletModuleCachingType combined = new BAppletModuleCachingType(COMBINED);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAppletModuleCachingType.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public static final BAppletModuleCachingType make(int ordinal) { return (BAppletModuleCachingType)host.getRange().get(ordinal, false); }
  public static final BAppletModuleCachingType make(String tag) { return (BAppletModuleCachingType)host.getRange().get(tag); }

  /**
   * DEFAULT is the same object as host, so comparing with == against either holds.
   */
  public static final BAppletModuleCachingType DEFAULT = host;

  /**
   * The private constructor keeps the declared constants the only instances, so == compares
   * values.
   */
  private BAppletModuleCachingType(int ordinal) { super(ordinal); }
}
