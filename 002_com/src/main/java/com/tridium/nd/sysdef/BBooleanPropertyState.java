/*
 * A frozen enumeration of five states, enabled, disabled, unlicensed, unknown and stale, at
 * ordinals 0 to 4. The constructor is private, so these five constants are the only instances.
 * Both make methods look states up through the range of enabled.
 */
package com.tridium.nd.sysdef;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBooleanPropertyState extends BFrozenEnum
{
////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////

  public static final int ENABLED = 0;
  public static final int DISABLED = 1;
  public static final int UNLICENSED = 2;
  public static final int UNKNOWN = 3;
  public static final int STALE = 4;

  /**
   * Each int constant above supplies the ordinal of exactly one instance here, so adding a state
   * takes both a new int and a new instance.
   */
  public static final BBooleanPropertyState enabled = new BBooleanPropertyState(ENABLED);
  public static final BBooleanPropertyState disabled = new BBooleanPropertyState(DISABLED);
  public static final BBooleanPropertyState unlicensed = new BBooleanPropertyState(UNLICENSED);
  public static final BBooleanPropertyState unknown = new BBooleanPropertyState(UNKNOWN);
  public static final BBooleanPropertyState stale = new BBooleanPropertyState(STALE);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanPropertyState.class);

  /** Return the default value */
  public static final BBooleanPropertyState DEFAULT = enabled;

////////////////////////////////////////////////////////////////
// Factory Methods
////////////////////////////////////////////////////////////////
  
  public static final BBooleanPropertyState make(int ordinal)
  {
    // Resolves a state by its ordinal through the enum range; for example, make(2) returns
    // unlicensed.
    return (BBooleanPropertyState) enabled.getRange().get(ordinal, false) ;
  }

  public static final BBooleanPropertyState make(String tag)
  {
    // Resolves a state by its tag through the same range.
    return (BBooleanPropertyState) enabled.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BBooleanPropertyState(int ordinal)
  {
    super(ordinal);
  }
}
