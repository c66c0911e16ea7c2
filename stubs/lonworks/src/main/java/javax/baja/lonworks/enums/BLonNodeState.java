// Stands in for a part this project does not ship (javax.baja.lonworks.enums).
package javax.baja.lonworks.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonNodeState is the state of a LonWorks node.
 */
public final class BLonNodeState
  extends BFrozenEnum
{
  public static final int INVALID = 0;
  public static final int UNCONFIGURED = 1;
  public static final int CONFIG_ONLINE = 2;
  public static final int CONFIG_OFFLINE = 3;
  public static final int APPLICATIONLESS = 4;
  public static final int HARD_OFFLINE = 5;

  public static final BLonNodeState invalid = new BLonNodeState(INVALID);
  public static final BLonNodeState unconfigured = new BLonNodeState(UNCONFIGURED);
  public static final BLonNodeState configOnline = new BLonNodeState(CONFIG_ONLINE);
  public static final BLonNodeState configOffline = new BLonNodeState(CONFIG_OFFLINE);
  public static final BLonNodeState applicationless = new BLonNodeState(APPLICATIONLESS);
  public static final BLonNodeState hardOffline = new BLonNodeState(HARD_OFFLINE);

  public static final BLonNodeState DEFAULT = invalid;

  public static BLonNodeState make(int ordinal) { return (BLonNodeState)invalid.getRange().get(ordinal, false); }

  private BLonNodeState(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonNodeState.class);
}
