// Stands in for a part this project does not ship (javax.baja.driver.point).
package javax.baja.driver.point;

import java.io.DataInput;
import java.io.DataOutput;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDefaultProxyConversion copies the value and status across, converting
 * between numeric, boolean, enum and string values where the kinds differ.
 */
public final class BDefaultProxyConversion
  extends BProxyConversion
{
  public static final BDefaultProxyConversion DEFAULT = new BDefaultProxyConversion();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultProxyConversion.class);

  public void convertDeviceToProxy(BProxyExt ext, BStatusValue deviceValue, BStatusValue proxyValue)
  {
    convert(deviceValue, proxyValue);
  }

  public void convertProxyToDevice(BProxyExt ext, BStatusValue proxyValue, BStatusValue deviceValue)
  {
    convert(proxyValue, deviceValue);
  }

  /** Copy from into to, value converted to the kind of to. */
  static void convert(BStatusValue from, BStatusValue to)
  {
    if (from.getType() == to.getType()) { to.copyFrom(from); return; }
    to.setStatus(from.getStatus());
    if (to instanceof BStatusString) ((BStatusString)to).setValue(from.valueToString(null));
    else if (to instanceof BStatusNumeric) ((BStatusNumeric)to).setValue(toDouble(from));
    else if (to instanceof BStatusBoolean) ((BStatusBoolean)to).setValue(toDouble(from) != 0);
    else if (to instanceof BStatusEnum) ((BStatusEnum)to).setValue(BDynamicEnum.make((int)toDouble(from)));
    else to.setValueValue(from.getValueValue());
  }

  static double toDouble(BStatusValue v)
  {
    if (v instanceof BStatusNumeric) return ((BStatusNumeric)v).getValue();
    if (v instanceof BStatusBoolean) return ((BStatusBoolean)v).getValue() ? 1 : 0;
    if (v instanceof BStatusEnum) return ((BEnum)((BStatusEnum)v).getValue()).getOrdinal();
    return Double.parseDouble(v.valueToString(null).trim());
  }

  public void encode(DataOutput out) {}
  public BObject decode(DataInput in) { return DEFAULT; }
  public String encodeToString() { return ""; }
  public BObject decodeFromString(String s) { return DEFAULT; }

  private BDefaultProxyConversion() {}
}
