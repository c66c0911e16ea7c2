/*
 * A frozen enum of user-interface font sizes with two members, normal (ordinal 0) and large
 * (ordinal 1); DEFAULT is normal. Both make methods resolve through the range of normal, so they
 * return these shared instances.
 */
package com.tridium.workbench.shell;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Font size choices for the user interface.
 *
 */
public final class BFontSize
  extends BFrozenEnum
{

  public static final int NORMAL = 0;
  public static final int LARGE = 1;

  public static final BFontSize
   normal  = new BFontSize(NORMAL),
   large   = new BFontSize(LARGE);

////////////////////////////////////////////////////////////////
// BEnum
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFontSize.class);

////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////

  public static final BFontSize DEFAULT = normal;

  public static BFontSize make(int ordinal)
  {
    // Resolves the ordinal through the enum range, so make(1) returns large.
    return (BFontSize)normal.getRange().get(ordinal, false);
  }

  public static BFontSize make(String tag)
  {
    // Resolves by tag name, so make("large") returns large.
    return (BFontSize)normal.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private BFontSize(int ordinal)  { super(ordinal); }
}
