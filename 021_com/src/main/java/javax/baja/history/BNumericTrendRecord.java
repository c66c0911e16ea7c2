package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNumericTrendRecord is a trend record holding
 * a numeric value, stored on disk as a float.
 *
 */
public class BNumericTrendRecord
  extends BTrendRecord
  implements BINumeric, BIStatus
{  
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
 /** @exclude Default constructor. **/
    public BNumericTrendRecord()
    {
    }
    
    
    /**
     * Package-private so that only this package can build a record with a value in one step;
     * elsewhere the public no-arg constructor and set() are used.
     */
    BNumericTrendRecord(BAbsTime timestamp, double val, BStatus stat)
    {
      super(timestamp, stat);
      setValue(val);
    }
   
////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////
  
  /** Slot for the <code>value</code> property. */
  public static final Property value = newProperty(8, 0.0, null);
  
  /** Get the <code>BNumericTrendRecord</code> value. */
  public double getValue() { return getDouble(value); } 
  
  /** Set the <code>BNumericTrendRecord</code> value. */
  public void setValue(double val) { setDouble(value, val, null); }

  /** @exclude Get the type for this object. */
  public Type getType() { return TYPE; }
  
  /** @exclude Static type for BNumericTrendRecord. */
  public static final Type TYPE = Sys.loadType(BNumericTrendRecord.class);       
  
  /**
   * Names the slot that holds this record's value, so callers can find it without knowing the
   * property name.
   */
  public Property getValueProperty()
  {
    return value;
  }
  
////////////////////////////////////////////////////////////////
// BINumeric
////////////////////////////////////////////////////////////////  

  /** @exclude Returns the numeric value for this trend record. */
  public double getNumeric() { return getValue(); }
  
  /** @exclude Returns <code>BFacets.NULL</code> */
  public BFacets getNumericFacets() { return BFacets.NULL; }   
  
////////////////////////////////////////////////////////////////
// BTrendRecord
////////////////////////////////////////////////////////////////    
  
  /** @exclude Reads the trend <code>value</code> */
  protected void doReadTrend(DataInput in)
    throws IOException
  {
    // The value is stored as a 4-byte float, so reading back widens it to double and any precision
    // lost on write stays lost.
    setValue(in.readFloat()); 
  }
  
  /** @exclude Writes the trend <code>value</code> */
  protected void doWriteTrend(DataOutput out)
    throws IOException
  {
    // Narrowing to float drops precision beyond about seven significant digits, so 0.1 reads back
    // as 0.10000000149011612; values beyond float range become infinity.
    out.writeFloat((float)getValue());   
  }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////  

  /** @exclude Returns the base record string followed by the <code>value</code> and status */
  public String toString(Context cx)
  {
    // Output is the base record text, then the value, then the status, each separated by a single
    // space.
    StringBuffer buf = new StringBuffer(32);
    buf.append(super.toString(cx));
    buf.append(" ").append(getValue());
    buf.append(' ').append(getStatus());
    return buf.toString();
  }
  
////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////   

  /**
   * Set the timestamp, status and value.
   */
  public BNumericTrendRecord set(BAbsTime timestamp, double val, BStatus status)
  {
    // Trend flags are reset to DEFAULT on every call, so a reused record never carries flags from
    // its previous sample.
    setTimestamp(timestamp);
    setTrendFlags(BTrendFlags.DEFAULT);    
    setValue(val);
    setStatus(status);    
    return this;
  }
  
  /**
   * Every numeric record writes exactly one float after the base fields, so the encoded size is
   * the same for each record.
   */
  public boolean isFixedSize()
  {
    return true;
  }
}
