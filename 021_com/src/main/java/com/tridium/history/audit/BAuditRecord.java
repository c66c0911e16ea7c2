/*
 * Holds one audit event as a history record with six string fields plus the inherited timestamp. A
 * record is built from an AuditEvent either as a new object through fromEvent or by overwriting an
 * existing one through setFromEvent. doRead and doWrite store the six strings as UTF in one fixed
 * order. truncate shortens value and then old value so the encoded record fits a byte limit.
 */
package com.tridium.history.audit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.ITruncatable;
import javax.baja.io.ByteBuffer;
import javax.baja.security.AuditEvent;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * AuditRecord is persisted to the Audit History database via the 
 * AuditHistoryService each time a station audit message is generated.
 *
 */
public class BAuditRecord
  extends BHistoryRecord
  implements ITruncatable
{
  public String getOperation(){ return getString(operation); }
  public void setOperation(String v){ setString(operation,v,null); }
  public static final Property operation = newProperty(0,"",null);
  
  public String getTarget(){ return getString(target); }
  public void setTarget(String v){ setString(target,v,null); }
  public static final Property target = newProperty(0,"",null);

  public String getSlotName(){ return getString(slotName); }
  public void setSlotName(String v){ setString(slotName,v,null); }
  public static final Property slotName = newProperty(0,"",null);

  public String getOldValue(){ return getString(oldValue); }
  public void setOldValue(String v){ setString(oldValue,v,null); }
  public static final Property oldValue = newProperty(0,"",null);

  public String getValue(){ return getString(value); }
  public void setValue(String v){ setString(value,v,null); }
  public  static final Property value = newProperty(0,"",null);

  public String getUserName(){ return getString(userName); }
  public void setUserName(String v){ setString(userName,v,null); }
  public static final Property userName = newProperty(0,"",null);

  public Type getType(){ return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuditRecord.class);

////////////////////////////////////////////////////////////////
// BAuditRecord
////////////////////////////////////////////////////////////////  

  
  public BAuditRecord()
  {
  }
  
  /**
   * operation and target are stored as given; only the last four strings are passed through
   * nullToEmpty.
   */
  public BAuditRecord(BAbsTime time, String operation, String target, String slotName,
                      String oldValue, String value, String userName)
  {
    super(time);    
    setOperation(operation);
    setTarget(target);
    setSlotName(nullToEmpty(slotName));
    setOldValue(nullToEmpty(oldValue));
    setValue(nullToEmpty(value));
    setUserName(nullToEmpty(userName));
  }
  
  public static BAuditRecord fromEvent(AuditEvent e)
  {
    return new BAuditRecord( e.getTimestamp(), e.getOperation(), e.getTarget(),
                             e.getSlotName(), e.getOldValue(), e.getValue(),
                             e.getUserName());  
  }

  /**
   * Overwrites every field in place and returns this, so one instance can be reused for successive
   * events.
   */
  public BAuditRecord setFromEvent(AuditEvent e)
  {
    setTimestamp(e.getTimestamp());
    setOperation(e.getOperation());
    setTarget(e.getTarget());
    setSlotName(nullToEmpty(e.getSlotName()));
    setOldValue(nullToEmpty(e.getOldValue()));
    setValue(nullToEmpty(e.getValue()));
    setUserName(nullToEmpty(e.getUserName()));    
    return this;
  }
  
  /** Return given string or empty string if null. */
  private final String nullToEmpty(String s) { return s==null ? "" : s; }
    
////////////////////////////////////////////////////////////////
// BHistoryRecord
////////////////////////////////////////////////////////////////    
    
  public boolean isFixedSize(){ return false; }    

  /**
   * The field order must match doWrite exactly, or stored records read back into the wrong fields.
   */
  protected void doRead(DataInput in)
    throws IOException
  {
    setOperation( in.readUTF() );
    setTarget( in.readUTF() );
    setSlotName( in.readUTF() );
    setOldValue( in.readUTF() );
    setValue( in.readUTF() );
    setUserName( in.readUTF() );
  }

  protected void doWrite(DataOutput out)
    throws IOException
  {
    out.writeUTF( getOperation() );
    out.writeUTF( getTarget() );
    out.writeUTF( getSlotName() );
    out.writeUTF( getOldValue() );
    out.writeUTF( getValue() );
    out.writeUTF( getUserName() );
  }

  public String toString(Context cx)
  {
    StringBuffer s = new StringBuffer(32);

    s.append(super.toString(cx));
    // Example: user bob, operation Changed, slot out and value 5 give the superclass text followed
    // by [bob] Changed;slotName=out;value=5; empty optional parts are left out.
    s.append('[').append(getUserName()).append("] ");
    s.append(getOperation());

    if( getSlotName().length() > 0)
      s.append(";slotName=").append(getSlotName());

    if( getOldValue().length() > 0)
      s.append(";oldValue=").append(getOldValue());

    if( getValue().length() > 0)
      s.append(";value=").append(getValue());

    return s.toString();
  }  

  /**
   *  Fixed and variable sized portion of audit record is considered
   */
  public boolean truncate(int byteLimit)
  {
    // Returns false only when the timestamp and the four kept fields leave too little room, or
    // when encoding fails; otherwise it returns true whether or not anything was cut.
    boolean didTruncate = false;
    ByteBuffer bb = new ByteBuffer(16);
    try
    {
      // Count size of timestamp
      getTimestamp().encode(bb);

      // we will always write timestamp + others
      int fixedSize = bb.getLength()
        + ByteBuffer.utfEncodedSize(getOperation())
        + ByteBuffer.utfEncodedSize(getTarget())
        + ByteBuffer.utfEncodedSize(getSlotName())
        + ByteBuffer.utfEncodedSize(getUserName());

      // When even empty oldValue and value cannot fit, nothing is changed.
      if (fixedSize > byteLimit - 4)
        return false;    // timestamps + fixed portions won't fit...nothing we can do

      // see if oldValue + value will fit
      String value = this.getValue();
      String oldValue = this.getOldValue();
      int oldValSize = ByteBuffer.utfEncodedSize(oldValue);
      int valueSize = ByteBuffer.utfEncodedSize(value);
      int oldValLength = oldValue.length();
      int valueLength = value.length();

      // add 4 bytes because there are two two-byte UTF string headers
      while (fixedSize + oldValSize + valueSize > byteLimit)
      {
        // Value is cut one char at a time from its end, subtracting that char's encoded size,
        // until its size is down to 2; only then is oldValue cut the same way. Example: limit 100,
        // fixed 80, oldValue 10 and value 15 bytes of one-byte chars make 105, so value is cut to
        // 10 bytes for a total of 100.
        if(valueSize > 2) 
        {
          didTruncate = true;
          valueLength--;
          valueSize -= ByteBuffer.utfEncodedSize(value.charAt(valueLength));
          continue;
        }

        didTruncate = true;
        oldValLength--;
        oldValSize -= ByteBuffer.utfEncodedSize(oldValue.charAt(oldValLength));
      }
      // The fields are replaced only when something was cut; the lengths count chars, so substring
      // keeps the leading part of each string.
      if (didTruncate)
      {
        setOldValue(oldValue.substring(0, oldValLength));
        setValue(value.substring(0, valueLength));
      }
    }
    catch (IOException e)
    {
      return false;
    }
    return true;
  }  
}
