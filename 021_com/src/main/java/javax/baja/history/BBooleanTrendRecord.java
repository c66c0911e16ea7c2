/*
 * Holds one boolean trend sample together with the timestamp, status and trend flags kept by
 * BTrendRecord, and exposes that sample through the enum, boolean and status interfaces. The value
 * sits in a property slot, so getValue, getBoolean, getEnum and getEnumFacets all read the same
 * stored boolean. set overwrites the fields in place and returns this, so one instance can be
 * refilled. doReadTrend and doWriteTrend carry only the value, as a single boolean, and must stay
 * symmetric.
 */
package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBooleanTrendRecord models a boolean trend.
 */
public class BBooleanTrendRecord
  extends BTrendRecord
  implements BIEnum, BIBoolean, BIStatus
{

////////////////////////////////////////////////////////////////
// Property "value"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the value property.
   * This is the value of the trend.
   * @see javax.baja.history.BBooleanTrendRecord#getValue
   * @see javax.baja.history.BBooleanTrendRecord#setValue
   */
  public static final Property value = newProperty(8, false, null);

  /**
   * Get the value property.
   * This is the value of the trend.
   * @see javax.baja.history.BBooleanTrendRecord#value
   */
  public boolean getValue() { return getBoolean(value); }

  /**
   * Set the value property.
   * This is the value of the trend.
   * @see javax.baja.history.BBooleanTrendRecord#value
   */
  public void setValue(boolean v) { setBoolean(value, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanTrendRecord.class);
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////  

  public BBooleanTrendRecord() {}

  BBooleanTrendRecord(BAbsTime timestamp, boolean value, BStatus status)
  {
    // The superclass constructor stores timestamp and status first; only the value is set here.
    super(timestamp, status);
    setValue(value);
  }
  
  public Property getValueProperty() { return value; }
  
  public BEnum getEnum()
  {
    // A new BBoolean is made on each call, so callers that treat the record as an enum see the
    // stored boolean in enum form.
    return BBoolean.make(getValue());
  }
  
  public BFacets getEnumFacets()
  {
    // Builds the same BBoolean wrapper as getEnum and returns its facets.
    return BBoolean.make(getValue()).getEnumFacets();
  }
  
  public boolean getBoolean()
  {
    return getValue();
  }
  
  public BFacets getBooleanFacets()
  {
    return BFacets.NULL;
  }
  
  public boolean isFixedSize()
  {
    // doWriteTrend always writes exactly one boolean, so every record's trend data has the same
    // size.
    return true;
  }

////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////// 
  
  public BBooleanTrendRecord set(BAbsTime timestamp, boolean value, BStatus status)
  {
    setTimestamp(timestamp);
    // Resetting the flags keeps flags from an earlier use of this instance from carrying over into
    // the new sample.
    setTrendFlags(BTrendFlags.DEFAULT);
    setValue(value);
    setStatus(status);
    return this;
  }
  
  public void doReadTrend(DataInput di)
    throws IOException
  {
    // Reads exactly the one boolean that doWriteTrend writes, so the two must change together.
    setValue(di.readBoolean());
  }
  
  public void doWriteTrend(DataOutput dos)
    throws IOException
  {
    dos.writeBoolean(getValue());
  }
  
  public String toString(Context cx)
  {
    // The result is the superclass text, a space, "true" or "false", a space, then the status.
    StringBuffer sb = new StringBuffer(32);
    sb.append(super.toString(cx));
    sb.append(" ");
    sb.append(getValue());
    sb.append(' ');
    sb.append(getStatus());    
    return sb.toString();
  }
  
}
