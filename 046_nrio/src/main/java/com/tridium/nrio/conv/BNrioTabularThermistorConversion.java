package com.tridium.nrio.conv;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.UnitException;

/**
 * BNrioTabularThermistorConversion converts the resistance of a thermistor
 * into its temperature, and back, by a table of (ohms, celsius) points that
 * the user gives (see BNrioTabularThermistorDialog): between two points the
 * value is interpolated, outside the table it is that of its nearest end.
 * Encoded as "description;ohms,celsius;...".
 */
public final class BNrioTabularThermistorConversion
  extends BProxyConversion
{
  /** The conversion of no table yet. */
  public static final BNrioTabularThermistorConversion DEFAULT = new BNrioTabularThermistorConversion("", new double[0], new double[0]);

  /**
   * All callers share this one instance, which has no points.
   */
  public static BNrioTabularThermistorConversion make() { return DEFAULT; }

  /** The conversion of the points (ohms[i], celsius[i]), in any order. */
  public static BNrioTabularThermistorConversion make(String description, double[] ohms, double[] celsius)
  {
    // Both arrays are cloned, so the caller's arrays keep their order. The insertion sort by ohms
    // swaps the temperatures along with them, so the pairs stay together. celsius must be at least
    // as long as ohms.
    double[] o = ohms.clone(), c = celsius.clone();
    for (int i = 1; i < o.length; ++i)
      for (int j = i; j > 0 && o[j - 1] > o[j]; --j)
      {
        double x = o[j]; o[j] = o[j - 1]; o[j - 1] = x;
        x = c[j]; c[j] = c[j - 1]; c[j - 1] = x;
      }
    return new BNrioTabularThermistorConversion(description, o, c);
  }

  private BNrioTabularThermistorConversion(String description, double[] ohms, double[] celsius)
  {
    this.description = description;
    this.ohms = ohms;
    this.celsius = celsius;
  }

  public String getDescription() { return description; }

  /** The resistances of the points, ascending. */
  public double[] getOhms() { return ohms.clone(); }

  /** The temperatures of the points, in the order of their resistances. */
  public double[] getCelsius() { return celsius.clone(); }

  public void convertDeviceToProxy(BProxyExt ext, BStatusValue deviceValue, BStatusValue proxyValue)
    throws Exception
  {
    BUnit proxyUnit = (BUnit)ext.getPointFacets().get("units", BUnit.NULL);
    BUnit deviceUnit = (BUnit)ext.getDeviceFacets().get("units", BUnit.NULL);
    check(deviceValue, proxyValue, deviceUnit, proxyUnit);
    // With no device unit, the device value is taken as ohms already.
    double ohm = deviceUnit.isNull() ? ((BStatusNumeric)deviceValue).getValue() : deviceUnit.convertTo(OHMS, ((BStatusNumeric)deviceValue).getValue());
    proxyValue.setStatus(deviceValue.getStatus());
    ((BStatusNumeric)proxyValue).setValue(CELSIUS.convertTo(proxyUnit, interpolate(ohm, ohms, celsius)));
  }

  public void convertProxyToDevice(BProxyExt ext, BStatusValue proxyValue, BStatusValue deviceValue)
    throws Exception
  {
    BUnit proxyUnit = (BUnit)ext.getPointFacets().get("units", BUnit.NULL);
    BUnit deviceUnit = (BUnit)ext.getDeviceFacets().get("units", BUnit.NULL);
    check(proxyValue, deviceValue, deviceUnit, proxyUnit);
    double c = proxyUnit.convertTo(CELSIUS, ((BStatusNumeric)proxyValue).getValue());
    // interpolate needs its source ascending. Reversing makes the temperatures ascending only when
    // they fall as resistance rises, as in a thermistor table that drops with heat.
    double[] t = celsius.clone(), o = ohms.clone();
    for (int i = 0; i < t.length / 2; ++i)
    {
      double x = t[i]; t[i] = t[t.length - 1 - i]; t[t.length - 1 - i] = x;
      x = o[i]; o[i] = o[o.length - 1 - i]; o[o.length - 1 - i] = x;
    }
    deviceValue.setStatus(proxyValue.getStatus());
    double ohm = interpolate(c, t, o);
    ((BStatusNumeric)deviceValue).setValue(deviceUnit.isNull() ? ohm : OHMS.convertTo(deviceUnit, ohm));
  }

  private void check(BStatusValue from, BStatusValue to, BUnit deviceUnit, BUnit proxyUnit)
    throws UnitException
  {
    // A table needs two points to interpolate. With no device unit the value is taken as ohms.
    if (!(from instanceof BStatusNumeric) || ohms.length < 2 || !(deviceUnit.isNull() || deviceUnit.isConvertible(OHMS)) || !proxyUnit.isConvertible(CELSIUS))
    {
      // The target still gets the source's value and status before the exception.
      to.copyFrom(from);
      throw new UnitException(ohms.length < 2 ? "No thermistor table" : "Not convertible: " + deviceUnit + " -> " + proxyUnit);
    }
  }

  /** The value of dest at val of src (ascending), interpolated; the end values outside. */
  static double interpolate(double val, double[] src, double[] dest)
  {
    int n = src.length;
    // src must have at least one element; check makes every conversion have two.
    if (val <= src[0]) return dest[0];
    if (val >= src[n - 1]) return dest[n - 1];
    int i = 0;
    while (val >= src[i + 1]) ++i;
    // With src {1000, 2000}, dest {50, 25} and val 1500, this gives 50 + 500 * -25 / 1000 = 37.5.
    return dest[i] + (val - src[i]) * (dest[i + 1] - dest[i]) / (src[i + 1] - src[i]);
  }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString()
  {
    // ';' is removed from the description because it separates the points. A ',' is kept, since
    // only the points are split on it.
    StringBuilder s = new StringBuilder(description.replace(";", ""));
    for (int i = 0; i < ohms.length; ++i) s.append(';').append(ohms[i]).append(',').append(celsius[i]);
    return s.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      // The -1 keeps trailing empty parts, so a trailing ';' fails to parse. "" decodes to a table
      // of no points.
      String[] parts = s.split(";", -1);
      double[] o = new double[parts.length - 1], c = new double[parts.length - 1];
      for (int i = 1; i < parts.length; ++i)
      {
        String[] oc = parts[i].split(",");
        o[i - 1] = Double.parseDouble(oc[0]);
        c[i - 1] = Double.parseDouble(oc[1]);
      }
      return make(parts[0], o, c);
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid thermistor table: " + s);
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioTabularThermistorConversion.class);

  private static final BUnit OHMS = BUnit.getUnit("ohm");
  private static final BUnit CELSIUS = BUnit.getUnit("celsius");

  private final String description;
  private final double[] ohms, celsius;
}
