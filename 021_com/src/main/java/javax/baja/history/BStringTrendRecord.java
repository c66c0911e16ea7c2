package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStringTrendRecord is a trend record holding
 * a string value.
 */
public class BStringTrendRecord
  extends BTrendRecord
    implements BIStatus
{

  /** Slot for the <code>value</code> property. */
  public static final Property value = newProperty(8, "", null);

  /** Get the <code>BStringTrendRecord</code> value. */
  public String getValue() { return getString(value); }
  
  /** Set the <code>BStringTrendRecord</code> value. */
  public void setValue(String val) { setString(value, val, null); }
  
  /** @exclude Get the type for this object. */
  public Type getType() { return TYPE; }

  /** @exclude Static type for BStringTrendRecord. */
  public static final Type TYPE = Sys.loadType(BStringTrendRecord.class);
   
  public Property getValueProperty()
  {
    return value;
  }
  
  public BStringTrendRecord()
  {
    
  }
  
  public BStringTrendRecord(BAbsTime timestamp, String val, BStatus stat)
  {
    super(timestamp, stat);
    setValue(val);
  }

  /** @exclude Reads the trend <code>value</code> */
  protected void doReadTrend(DataInput in)
    throws IOException
  {
    // readUTF takes a two-byte length followed by modified UTF-8, matching the format that
    // writeUTF produces.
    setValue(in.readUTF()); 
  }
  
  /** @exclude Writes the trend <code>value</code> */
  protected void doWriteTrend(DataOutput out)
    throws IOException
  {
    // writeUTF throws UTFDataFormatException when the encoded value exceeds 65535 bytes, so longer
    // strings cannot be stored.
    out.writeUTF(getValue());   
  }
  
  public BStringTrendRecord set(BAbsTime timestamp, String val, BStatus status)
  {
    setTimestamp(timestamp);
    // Flags are reset to DEFAULT so that a reused record does not keep flags from an earlier
    // sample.
    setTrendFlags(BTrendFlags.DEFAULT);
    setValue(val);
    setStatus(status);    
    return this;
  }
  
  /**
   * The encoded length depends on the string, so records have different sizes.
   */
  public boolean isFixedSize()
  {
    return false;
  }

  /** @exclude 
    * Returns the base record string followed by the
    * <code>value</code> and status
    */
  public String toString(Context cx)
  {
    // Output is the base record text, then the value, then the status, separated by single spaces;
    // an empty value leaves two adjacent spaces.
    StringBuffer buf = new StringBuffer(32);
    buf.append(super.toString(cx));
    buf.append(" ").append(getValue());
    buf.append(' ').append(getStatus());
    return buf.toString();
  }
}
