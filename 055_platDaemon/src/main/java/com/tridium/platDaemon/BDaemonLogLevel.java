package com.tridium.platDaemon;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonLogLevel is the level of a log filter of the platform daemon, as the daemon numbers it
 * (the levels of the runtime's logs: trace, message, warning, error, none).
 */
public final class BDaemonLogLevel
  extends BFrozenEnum
{
  /**
   * These numbers are the daemon's own level numbers: SetLogLevelMessage sends getOrdinal() as the
   * value, so renumbering them changes what the daemon is told.
   */
  public static final int TRACE = 0;
  public static final int MESSAGE = 1;
  public static final int WARNING = 2;
  public static final int ERROR = 3;
  public static final int NONE = 4;

  public static final BDaemonLogLevel trace = new BDaemonLogLevel(TRACE);
  public static final BDaemonLogLevel message = new BDaemonLogLevel(MESSAGE);
  public static final BDaemonLogLevel warning = new BDaemonLogLevel(WARNING);
  public static final BDaemonLogLevel error = new BDaemonLogLevel(ERROR);
  public static final BDaemonLogLevel none = new BDaemonLogLevel(NONE);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonLogLevel.class);

  /**
   * Maps a daemon level number to its constant, so 2 gives warning.
   */
  public static BDaemonLogLevel make(int ordinal) { return (BDaemonLogLevel)trace.getRange().get(ordinal, false); }

  /**
   * A filter with no chosen level is shown at message.
   */
  public static final BDaemonLogLevel DEFAULT = message;

  private BDaemonLogLevel(int ordinal) { super(ordinal); }
}
