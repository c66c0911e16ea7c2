// Stands in for a part this project does not ship (javax.baja.lonworks.enums).
package javax.baja.lonworks.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonMfgId is the manufacturer of a LonWorks application, as written into its program id
 * (the ordinal). This stand-in knows only the manufacturers its callers name.
 */
public final class BLonMfgId
  extends BFrozenEnum
{
  public static final int UNKNOWN = 0;
  public static final int TRIDIUM = 1;

  public static final BLonMfgId unknown = new BLonMfgId(UNKNOWN);
  public static final BLonMfgId tridium = new BLonMfgId(TRIDIUM);

  public static final BLonMfgId DEFAULT = unknown;

  private BLonMfgId(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonMfgId.class);
}
