// Stands in for a part this project does not ship (javax.baja.lonworks.enums).
package javax.baja.lonworks.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonServiceType is the LonWorks message service: acknowledged, unacknowledged repeated,
 * unacknowledged, request/response.
 */
public final class BLonServiceType
  extends BFrozenEnum
{
  public static final int ACKED = 0;
  public static final int UNACKED_RPT = 1;
  public static final int UNACKED = 2;
  public static final int REQUEST = 3;

  public static final BLonServiceType acked = new BLonServiceType(ACKED);
  public static final BLonServiceType unackedRpt = new BLonServiceType(UNACKED_RPT);
  public static final BLonServiceType unacked = new BLonServiceType(UNACKED);
  public static final BLonServiceType request = new BLonServiceType(REQUEST);

  public static final BLonServiceType DEFAULT = acked;

  public static BLonServiceType make(int ordinal) { return (BLonServiceType)acked.getRange().get(ordinal, false); }

  private BLonServiceType(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonServiceType.class);
}
