package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Model an enum-mode trend.
 */
public class BEnumTrendRecord
  extends BTrendRecord
  implements BIStatus
{

////////////////////////////////////////////////////////////////
// Property "value"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the value property.
   * This is the value of the trend.
   * @see javax.baja.history.BEnumTrendRecord#getValue
   * @see javax.baja.history.BEnumTrendRecord#setValue
   */
  public static final Property value = newProperty(8, BDynamicEnum.DEFAULT, null);

  /**
   * Get the value property.
   * This is the value of the trend.
   * @see javax.baja.history.BEnumTrendRecord#value
   */
  public BDynamicEnum getValue() { return (BDynamicEnum)get(value); }

  /**
   * Set the value property.
   * This is the value of the trend.
   * @see javax.baja.history.BEnumTrendRecord#value
   */
  public void setValue(BDynamicEnum v) { set(value, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumTrendRecord.class);
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////  

  BEnumTrendRecord(BAbsTime timestamp, BDynamicEnum r, BStatus status)
  {                      
    super(timestamp, status);
    setValue(r);
  }
  
  public BEnumTrendRecord() {}
  
  public Property getValueProperty() { return value; }
  
  public boolean isFixedSize()
  {
    // The serialized size never varies, since every record writes one int after the base fields.
    return true;
  }
  
  /**
   * Set the timestamp, status and value from any enum (kept as a dynamic enum of the same
   * ordinal and range).
   */
  public BEnumTrendRecord set(BAbsTime timestamp, BEnum value, BStatus status)
  {
    return set(timestamp, BDynamicEnum.make(value), status);
  }

  public BEnumTrendRecord set(BAbsTime timestamp, BDynamicEnum ordinal, BStatus status)
  {
    setTimestamp(timestamp);
    // Flags from an earlier use of this record are cleared when it is refilled.
    setTrendFlags(BTrendFlags.DEFAULT);
    setValue(ordinal);
    setStatus(status);
    return this;
  }
  
  protected void doReadTrend(DataInput di)
    throws IOException
  { 
    // Only the ordinal is read back, so any enum range attached to the original value is not
    // restored.
    setValue(BDynamicEnum.make(di.readInt()));
  }
  
  protected void doWriteTrend(DataOutput dos)
    throws IOException
  {                       
    // A fixed four-byte int ordinal is what makes the record fixed size; only the ordinal is kept,
    // not the range.
    dos.writeInt(getValue().getOrdinal());                                                                                                      
  }
  
  public String toString(Context cx)
  {
    StringBuffer sb = new StringBuffer(32);
    sb.append(super.toString(cx));
    sb.append(" ");
    sb.append(getValue().toString(cx));
    sb.append(' ');
    sb.append(getStatus());    
    return sb.toString();
  }

}
