// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSerialFlowControlMode is how a serial port paces its data.
 */
public final class BSerialFlowControlMode
  extends BFrozenEnum
{
  public static final int NONE = 0;
  public static final int RTSCTSONINPUT = 1;
  public static final int RTSCTSONOUTPUT = 2;
  public static final int XONXOFFONINPUT = 3;
  public static final int XONXOFFONOUTPUT = 4;

  public static final BSerialFlowControlMode none = new BSerialFlowControlMode(NONE);
  public static final BSerialFlowControlMode rtsCtsOnInput = new BSerialFlowControlMode(RTSCTSONINPUT);
  public static final BSerialFlowControlMode rtsCtsOnOutput = new BSerialFlowControlMode(RTSCTSONOUTPUT);
  public static final BSerialFlowControlMode xonXoffOnInput = new BSerialFlowControlMode(XONXOFFONINPUT);
  public static final BSerialFlowControlMode xonXoffOnOutput = new BSerialFlowControlMode(XONXOFFONOUTPUT);

  static final int[] VALUES = { 0, 1, 2, 4, 8 };

  /** The number this setting stands for. */
  public int getValue() { return VALUES[getOrdinal()]; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialFlowControlMode.class);

  /** The mode of the flag (0 none, 1/2 RTS/CTS in/out, 4/8 XON/XOFF in/out). */
  public static BSerialFlowControlMode make(int v)
  {
    int[] values = VALUES;
    for (int i = 0; i < values.length; ++i) if (values[i] == v) return (BSerialFlowControlMode)none.getRange().get(i, false);
    throw new IllegalArgumentException("BSerialFlowControlMode: " + v);
  }

  public static BSerialFlowControlMode make(String tag) { return (BSerialFlowControlMode)none.getRange().get(tag); }

  public static final BSerialFlowControlMode DEFAULT = none;

  private BSerialFlowControlMode(int ordinal) { super(ordinal); }
}
