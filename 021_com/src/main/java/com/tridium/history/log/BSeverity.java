/*
 * Defines four fixed severity levels, trace 0 through error 3, as a frozen enum whose ordinals the
 * log history service compares with record severities. make looks up a level by ordinal or by tag
 * through the enum's range.
 */
package com.tridium.history.log;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSeverity enumerates the log severity levels.
 */
public final class BSeverity extends BFrozenEnum {

  public static final int TRACE   = 0;
  public static final int MESSAGE = 1;
  public static final int WARNING = 2;
  public static final int ERROR   = 3;

  public static final BSeverity trace   = new BSeverity(TRACE);
  public static final BSeverity message = new BSeverity(MESSAGE);
  public static final BSeverity warning = new BSeverity(WARNING);
  public static final BSeverity error   = new BSeverity(ERROR);

  public static final Type TYPE = Sys.loadType(BSeverity.class);
  public final Type getType() { return TYPE; }

  /**
   * DEFAULT is trace, while the service's minimumSeverity property starts at message.
   */
  public static final BSeverity DEFAULT = trace;

  public static final BSeverity make(int ordinal) { return (BSeverity)trace.getRange().get(ordinal, false); }
  public static final BSeverity make(String tag)  { return (BSeverity)trace.getRange().get(tag); }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  private BSeverity(int ordinal) { super(ordinal); }

}
