package com.tridium.platform.ewf;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEwfBootCommand is the command a drive's write filter runs at the next boot, as the daemon numbers it.
 */
public final class BEwfBootCommand
  extends BFrozenEnum
{
  /**
   * These ordinals are the daemon's numbers for the commands, so they must keep their values.
   */
  public static final int UNKNOWN = 0;
  public static final int NO_COMMAND = 1;
  public static final int ENABLE = 2;
  public static final int DISABLE = 3;
  public static final int COMMIT = 4;

  public static final BEwfBootCommand unknown = new BEwfBootCommand(UNKNOWN);
  public static final BEwfBootCommand noCommand = new BEwfBootCommand(NO_COMMAND);
  public static final BEwfBootCommand enable = new BEwfBootCommand(ENABLE);
  public static final BEwfBootCommand disable = new BEwfBootCommand(DISABLE);
  public static final BEwfBootCommand commit = new BEwfBootCommand(COMMIT);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEwfBootCommand.class);

  public static BEwfBootCommand make(int ordinal) { return (BEwfBootCommand)unknown.getRange().get(ordinal, false); }
  /**
   * The tag is the name of the constant, e.g. "noCommand" for NO_COMMAND.
   */
  public static BEwfBootCommand make(String tag) { return (BEwfBootCommand)unknown.getRange().get(tag); }

  /**
   * The default is unknown, the value of ordinal 0.
   */
  public static final BEwfBootCommand DEFAULT = unknown;

  private BEwfBootCommand(int ordinal) { super(ordinal); }
}
