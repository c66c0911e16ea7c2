package javax.baja.web;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWebLogFileFormat is the format of the web service's request log: the common log format, the extended (combined) log format, or the W3C extended format.
 */
public final class BWebLogFileFormat extends BFrozenEnum
{
////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////

  public static final int COMMONLOGFORMAT = 0;
  /**
   * Ordinals run from 0 in declaration order; make(int) finds each constant by this number.
   */
  public static final int EXTENDEDLOGFORMAT = 1;
  public static final int W3CLOGFORMAT = 2;

////////////////////////////////////////////////////////////////
// Tags
////////////////////////////////////////////////////////////////

  public static final BWebLogFileFormat commonLogFormat = new BWebLogFileFormat(COMMONLOGFORMAT);
  public static final BWebLogFileFormat extendedLogFormat = new BWebLogFileFormat(EXTENDEDLOGFORMAT);
  /**
   * Each constant is made once with its own ordinal.
   */
  public static final BWebLogFileFormat w3cLogFormat = new BWebLogFileFormat(W3CLOGFORMAT);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebLogFileFormat.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public static final BWebLogFileFormat make(int ordinal) { return (BWebLogFileFormat)commonLogFormat.getRange().get(ordinal, false); }
  public static final BWebLogFileFormat make(String tag) { return (BWebLogFileFormat)commonLogFormat.getRange().get(tag); }

  /**
   * DEFAULT is the same object as commonLogFormat, so comparing with == holds.
   */
  public static final BWebLogFileFormat DEFAULT = commonLogFormat;

  /**
   * Private: the declared constants are the only instances, so == compares values.
   */
  private BWebLogFileFormat(int ordinal) { super(ordinal); }
}
