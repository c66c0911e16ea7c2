/*
 * Turns a voltage reading from an nrio voltage input into a proxy value by linear interpolation
 * over the src/dest tables, then passes the result through a wrapped sub conversion. Instances are
 * immutable wrappers around that sub conversion and are built by the make factories; equality,
 * hashing and both encodings are defined by the sub conversion. Writing back to the device is
 * refused: the reverse direction copies the value and throws. Both encodings write the sub
 * conversion's type spec ahead of its own data, so decoding can create the right type before
 * letting it read the rest.
 */
package com.tridium.nrio.conv;

import com.tridium.nrio.NrioException;
import com.tridium.nrio.points.BNrioVoltageInputProxyExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.UnitException;
import javax.baja.util.BTypeSpec;

/**
 * BNrioShunt500OhmConversion converts the proxy point value to account for the affect of a 500 ohm shunt for a current input.
 *
 *
 */
public final class BNrioShunt500OhmConversion extends BProxyConversion {
////////////////////////////////////////////////////////////////
//  Construction
////////////////////////////////////////////////////////////////

  private BNrioShunt500OhmConversion()
  {
    // With no sub conversion given, the default proxy conversion is used, so the table result is
    // the last step.
    subConv = BDefaultProxyConversion.DEFAULT;
  }

  private BNrioShunt500OhmConversion(BProxyConversion subConv)
  {
    this.subConv = subConv;
  }


  /**
   * Shared instance that wraps the default sub conversion.
   */
  public static final BNrioShunt500OhmConversion DEFAULT = make();

  public static final BNrioShunt500OhmConversion make()
  {
    return new BNrioShunt500OhmConversion();
  }

  public static final BNrioShunt500OhmConversion make(BProxyConversion subConv )
  {
    return new BNrioShunt500OhmConversion(subConv);
  }


////////////////////////////////////////////////////////////////
//  Conversion
////////////////////////////////////////////////////////////////

  /**
   * Convert from the device value to the proxy value.
   */
  public final void convertDeviceToProxy(BProxyExt ext,
                                         BStatusValue deviceValue,
                                         BStatusValue proxyValue)
           throws Exception
  {
    // Only numeric values can be interpolated; any other value falls through to the copy-and-throw
    // at the end of the method.
    if( deviceValue instanceof BStatusNumeric )
    {
          // A missing units facet gives BUnit.NULL rather than null, so the unit test below needs
          // no null check.
          BUnit deviceUnit = (BUnit)ext.getDeviceFacets().get("units", BUnit.NULL);

          // Other numeric proxy types get an NrioException without the proxy value being copied
          // first.
          if(ext.getType().is(BNrioVoltageInputProxyExt.TYPE))
          {
            // The unit only gates this path; the raw reading goes into the table as is and is not
            // converted to volts. Example: 2.0 lies in the first segment, where src and dest are
            // equal, so it stays 2.0; 9.315 is the last entry and gives 10.0.
            if (deviceUnit.isConvertible(VOLTS_UNIT))
            {
              // map the measured voltage onto the shunt curve,
              // then apply the sub conversion
              //
              double newval = convertTo(((BStatusNumeric)deviceValue).getValue(), src,  dest);
              proxyValue.setStatus(deviceValue.getStatus());
              ((BStatusNumeric)proxyValue).setValue(newval);
              // The sub conversion reads and writes proxyValue in place, so its input is the table
              // result, not the raw reading.
              subConv.convertDeviceToProxy(ext, proxyValue, proxyValue);
              return;
            }
            // The value is copied before throwing so the proxy still shows the raw reading and its
            // status.
            proxyValue.copyFrom(deviceValue);
            throw new UnitException("Not convertible: " + deviceUnit);
          }
          else
          {
              throw new NrioException("500 Ohm shunt conversion can only be used with nrio voltage input");
          }
    }

    proxyValue.copyFrom(deviceValue);
    throw new NrioException("Not convertible: invalid point type");
  }

  /**
   * Convert from the proxy value to the device value.
   */
  public final void convertProxyToDevice(BProxyExt ext,
                                         BStatusValue proxyValue,
                                         BStatusValue deviceValue)
          throws Exception
  {
    // Every write through this conversion copies the value across and then fails.
    deviceValue.copyFrom(proxyValue);
    throw new NrioException("Not convertible: invalid point type");
  }

////////////////////////////////////////////////////////////////
//  Internal implementation
////////////////////////////////////////////////////////////////

  private final double convertTo(double val, double[] src, double[] dest)
  {
    // The guards below leave val in [src[0], src[len-1]), so with rising src the loop always finds
    // a segment and overwrites this.
    int rangeStart = 0;
    int len = src.length;


    // Values outside the table are clamped to its end points rather than extrapolated; a negative
    // reading gives dest[0], which is 0.
    if( val < src[0] )
      return(dest[0]);
    if( val > src[len-1] )
      return(dest[len-1]);
    // The top value needs its own case because the loop tests val < src[i+1] and would never match
    // it.
    if( val == src[len-1] )
      return(dest[len-1]);


    // Find the segment that we're between
    for( int i=0; i<len-1; i++ )
    {
      if( val >= src[i] && val < src[i+1] )
      {
        rangeStart = i;
        break;
      }
    }

    // dx and the dest difference are both taken as left minus right, so the signs cancel and the
    // slope is (dest[i+1]-dest[i])/(src[i+1]-src[i]); src entries must rise strictly or dx would
    // be zero.
    double dx = src[rangeStart] - src[rangeStart + 1];
    return dest[rangeStart] - (src[rangeStart] - val) * (dest[rangeStart] - dest[rangeStart + 1])/dx ;
  }

////////////////////////////////////////////////////////////////
//  Basic overrides
////////////////////////////////////////////////////////////////

  public final int hashCode() { return subConv.hashCode(); }

  public final boolean equals(Object obj)
  {
    if( obj instanceof BNrioShunt500OhmConversion ) {
      BNrioShunt500OhmConversion conv = (BNrioShunt500OhmConversion) obj;
      // hashCode returns the sub conversion's hash, so two instances are equal when their sub
      // conversions have the same type and the same hash.
      return (conv.getSubConversion().getType() == subConv.getType() &&
                hashCode() == conv.hashCode());
    }

    return false;
  }

  public final String toString(Context cx) { return getType().getDisplayName(cx); }

////////////////////////////////////////////////////////////////
//  gets
////////////////////////////////////////////////////////////////

  public final BProxyConversion getSubConversion() { return subConv; }

////////////////////////////////////////////////////////////////
//  Streaming
////////////////////////////////////////////////////////////////

  public final void encode(DataOutput out) throws IOException
  {
    // The type spec comes first so decode can create the right sub conversion type before reading
    // its data.
    subConv.getType().getTypeSpec().encode(out);
    subConv.encode(out);
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    BTypeSpec spec = (BTypeSpec)BTypeSpec.DEFAULT.decode(in);
    // getInstance gives a blank instance; its decode returns the real value, and that returned
    // object is what gets wrapped.
    BProxyConversion subConv = (BProxyConversion)spec.getInstance();
    subConv = (BProxyConversion)subConv.decode(in);
    return make(subConv);
  }

  public final String encodeToString() throws IOException
  {
    StringBuffer buf = new StringBuffer();
    // Produces "<type spec>;<sub conversion string>"; decodeFromString splits this at the first
    // ';'.
    buf.append(subConv.getType().getTypeSpec().encodeToString()).append(";");
    buf.append(subConv.encodeToString());
    return buf.toString();
  }

  public final BObject decodeFromString(String str)
    throws IOException
  {
    // A string without ';' gives -1 here, and the substring call below then throws.
    int semi = str.indexOf(";");
    String spec = str.substring(0, semi);
    BTypeSpec typeSpec = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(spec);
    BProxyConversion subConv = (BProxyConversion)typeSpec.getInstance();

    String subStr = str.substring(semi+1);
    subConv = (BProxyConversion)subConv.decodeFromString(subStr);
    return make(subConv);
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BProxyConversion subConv;
  /**
   * Only used to check that the device unit is compatible with volts.
   */
  private static BUnit VOLTS_UNIT = BUnit.getUnit("volt");
  private static BUnit MA_UNIT = BUnit.getUnit("milliampere");

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioShunt500OhmConversion.class);
  /**
   * Input breakpoints; they must rise strictly and have the same length as dest.
   */
  private static  double[] src = { 0.0f, 3.912f, 9.315f };

  /**
   * Output for the src entry at the same index; between entries the result changes linearly.
   */
  private static  double[] dest = {
          0.0f,
          3.912f,
          10.0f
  };

}
