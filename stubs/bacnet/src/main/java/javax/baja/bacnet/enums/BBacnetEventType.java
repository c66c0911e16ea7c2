// Stands in for a part this project does not ship (javax.baja.bacnet.enums).
package javax.baja.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetEventType is the BACnet event algorithm of an event (its ordinal the value on the wire).
 */
public final class BBacnetEventType
  extends BFrozenEnum
{
  public static final BBacnetEventType changeOfBitstring = new BBacnetEventType(0);
  public static final BBacnetEventType changeOfState = new BBacnetEventType(1);
  public static final BBacnetEventType changeOfValue = new BBacnetEventType(2);
  public static final BBacnetEventType commandFailure = new BBacnetEventType(3);
  public static final BBacnetEventType floatingLimit = new BBacnetEventType(4);
  public static final BBacnetEventType outOfRange = new BBacnetEventType(5);
  public static final BBacnetEventType complexEventType = new BBacnetEventType(6);
  public static final BBacnetEventType changeOfLifeSafety = new BBacnetEventType(8);
  public static final BBacnetEventType extended = new BBacnetEventType(9);
  public static final BBacnetEventType bufferReady = new BBacnetEventType(10);
  public static final BBacnetEventType unsignedRange = new BBacnetEventType(11);

  private BBacnetEventType(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetEventType.class);
}
