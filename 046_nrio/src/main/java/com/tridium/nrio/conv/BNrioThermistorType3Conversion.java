/*
 * Converts in both directions between a thermistor resistance on the device side and a temperature
 * on the proxy side, using linear interpolation over the paired tables ohmsArray and celsiusArray.
 * Each direction first checks that the device unit is ohm-compatible or unset and that the point
 * unit is Celsius-compatible. It then converts the input into the table's unit, interpolates, and
 * converts the result into the target unit. If a check fails, the value is copied unchanged and a
 * UnitException is thrown. The conversion keeps no state, so encoding writes nothing and both
 * decode methods return DEFAULT.
 */
package com.tridium.nrio.conv;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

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

/**
 * BNrioThermistorType3Conversion converts the proxy point value to account 
 * for the affect of the type 3 thermistor.
 */
public final class BNrioThermistorType3Conversion extends BProxyConversion
{  
////////////////////////////////////////////////////////////////
//  Construction
////////////////////////////////////////////////////////////////

  private BNrioThermistorType3Conversion() {} 

  /**
   * This is the only instance. Equality is identity, which works because decoding always returns
   * this object.
   */
  public static final BNrioThermistorType3Conversion DEFAULT  =  new BNrioThermistorType3Conversion();
  
////////////////////////////////////////////////////////////////
//  DeviceToProxy
////////////////////////////////////////////////////////////////

  /**
   * Convert from the device value to the proxy value.
   */
  public final void convertDeviceToProxy(BProxyExt ext,
                                         BStatusValue deviceValue,
                                         BStatusValue proxyValue)
           throws Exception
  {
    if( deviceValue instanceof BStatusNumeric )
    {
      BUnit proxyUnit  = (BUnit)ext.getPointFacets().get("units", BUnit.NULL);
      BUnit deviceUnit = (BUnit)ext.getDeviceFacets().get("units", BUnit.NULL);
        
      // A device with no units facet (BUnit.NULL) is accepted, and its reading is treated as ohms.
      boolean devConvOk = deviceUnit.isConvertible(OHMS_UNIT) || deviceUnit.isNull();
      boolean proxyConvOk = proxyUnit.isConvertible(CELSIUS_UNIT);
      
      if( devConvOk && proxyConvOk )
      {
        // convert from ohms into Celsius
        double val1 = ((BStatusNumeric)deviceValue).getValue();
        // The reading is converted into ohms so it matches the units of ohmsArray.
        val1 = deviceUnit.convertTo(OHMS_UNIT, val1);
      
        // Example: 11134 ohms lies halfway between 10000 and 12268, so the result is halfway
        // between 25 and 20, which is 22.5 C; it is then converted into the point's unit.
        double val2 = convertTo(val1, ohmsArray, celsiusArray);
        proxyValue.setStatus(deviceValue.getStatus());
        ((BStatusNumeric)proxyValue).setValue(
          CELSIUS_UNIT.convertTo(proxyUnit, val2));
      }
      else
      {
        // The value is copied before throwing so the proxy still shows the raw reading and the
        // device status.
        proxyValue.copyFrom(deviceValue);
        throw new UnitException("Not convertible: "
         + deviceUnit + " -> " + proxyUnit);
      }
    }
    else
    {
      proxyValue.copyFrom(deviceValue);
      throw new UnitException("Not convertible: invalid point type");
    }
   }  
   
////////////////////////////////////////////////////////////////
//  ProxyToDevice
////////////////////////////////////////////////////////////////    
   
  /**
   * Convert from the proxy value to the device value.
   */
  public final void convertProxyToDevice(BProxyExt ext,
                                         BStatusValue proxyValue,
                                         BStatusValue deviceValue)
          throws Exception
  {
    // Uses the same unit checks as the read direction, so any point that reads can also write.
    if( proxyValue instanceof BStatusNumeric )
    {
      BUnit proxyUnit  = (BUnit)ext.getPointFacets().get("units", BUnit.NULL);
      BUnit deviceUnit = (BUnit)ext.getDeviceFacets().get("units", BUnit.NULL);
        
      boolean devConvOk = deviceUnit.isConvertible(OHMS_UNIT) || deviceUnit.isNull();
      boolean proxyConvOk = proxyUnit.isConvertible(CELSIUS_UNIT);
      
      if( devConvOk && proxyConvOk )
      {
        // convert from Celsius into Ohms
        double val1 = ((BStatusNumeric)proxyValue).getValue();
        // The point value is converted into Celsius before the table lookup.
        val1 = proxyUnit.convertTo(CELSIUS_UNIT, val1);
      
        // celsiusArray falls from left to right, so the value is negated to match negCelsiusArray,
        // the rising src that the lookup's range checks and segment search expect.
        double val2 = convertTo(-val1, negCelsiusArray, ohmsArray);
        // Reverse of the read example: 22.5 C becomes -22.5, which lies halfway between -25 and
        // -20 at index 9, and so maps back to 11134 ohms.
        deviceValue.setStatus(proxyValue.getStatus());
        ((BStatusNumeric)deviceValue).setValue(
          OHMS_UNIT.convertTo(deviceUnit, val2));
      }
      else
      {
        deviceValue.copyFrom(proxyValue);
        throw new UnitException("Not convertible: "
         + proxyUnit + " -> " + deviceUnit);
      }
    }
    else
    {
      // A non-numeric value is passed through unchanged before the exception.
      deviceValue.copyFrom(proxyValue);
      throw new UnitException("Not convertible: invalid point type");
    }    
  }
   
////////////////////////////////////////////////////////////////
//  lookup
////////////////////////////////////////////////////////////////  

  private final double convertTo(double val, double[] src, double[] dest)
  {
    // Values outside the table are clamped, not extrapolated. Below 0 ohms the result is 165 C,
    // and above 100000 ohms it is -25 C. Going the other way, above 165 C gives 0 ohms and below
    // -25 C gives 100000 ohms.
    int rangeStart = 0;
    int len = src.length;
    
    if( val < src[0] )
      return(dest[0]);
    if( val > src[len-1] )
      return(dest[len-1]);
    
    // The top value needs its own case because the segment test uses a strict < on the right edge.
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
                
    // Both differences are taken as left minus right, so the signs cancel and the segment slope
    // comes out positive or negative as the tables require.
    double dx = src[rangeStart] - src[rangeStart + 1];
    return dest[rangeStart] - (src[rangeStart] - val) * (dest[rangeStart] - dest[rangeStart + 1])/dx ;   
  }

////////////////////////////////////////////////////////////////
//  Boolean
////////////////////////////////////////////////////////////////  
    
  public final boolean equals(Object obj) { return this == obj; }
  
////////////////////////////////////////////////////////////////
//  String
////////////////////////////////////////////////////////////////  

  public final String toString(Context cx) { return getType().getDisplayName(cx); }
  
////////////////////////////////////////////////////////////////
//  encoding
////////////////////////////////////////////////////////////////

  public final void encode(DataOutput out) throws IOException
  {
    // no-op since singleton
  }

  /**
   * Nothing is read from the stream, which matches encode writing nothing.
   */
  public final BObject decode(DataInput in)
    throws IOException
  {
    // singleton
    return DEFAULT; 
  }

  /**
   * Empty because the conversion has no state to record.
   */
  public final String encodeToString() { return ""; }

  public final BObject decodeFromString(String str)
    throws IOException
  {
    // singleton
    return DEFAULT;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////    
  
  private static BUnit OHMS_UNIT = BUnit.getUnit("ohm");
  private static BUnit CELSIUS_UNIT = BUnit.getUnit("celsius");
  
////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////// 
  
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioThermistorType3Conversion.class);
  
  
  /**
   * Rising resistances, each paired with the celsiusArray entry at the same index; both tables
   * have 20 entries and must stay the same length.
   */
  private static double[] ohmsArray = 
  {
    0,
    610,
    1060,
    1690,
    2320,
    3250,
    4620,
    6240,
    8197,
    10000,
    12268,
    15136,
    18787,
    23462,
    29490,
    37316,
    47549,
    61030,
    78930,
    100000
  };
  
  /**
   * Falling temperatures paired with ohmsArray. This field must stay above negCelsiusArray,
   * because static initialisers run in text order and a later position would pass null to negate.
   */
  private static double[] celsiusArray = 
  {
    165,
    110,
    90,
    75,
    65,
    55,
    45,
    37,
    30,
    25,
    20,
    15,
    10,
    5,
    0,
    -5,
    -10,
    -15,
    -20,
    -25   
  };

  /**
   * celsiusArray with every entry negated, so that it rises from left to right.
   */
  private static final double[] negCelsiusArray = negate(celsiusArray);

  /**
   * Builds a new array so celsiusArray keeps its falling order for the read direction.
   */
  private static double[] negate(double[] a)
  {
    double[] neg = new double[a.length];
    for( int i=0; i<neg.length; i++ ) neg[i] = -a[i];
    return neg;
  }
  
}
