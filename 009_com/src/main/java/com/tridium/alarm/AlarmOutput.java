package com.tridium.alarm;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BITable;

/**
 * AlarmOutput is used to write BAlarmRecord as defined by
 * BAlarmRecord.write method.
 */
public class AlarmOutput
{
  /**
   * Constructor specifies DataOutput stream to work
   * from.  
   */
  public AlarmOutput(BITable table, DataOutputStream out)
  {           
    // The table argument is accepted but not stored.
    this.out = out;
  }        
  
  /**
   * Write next record to output stream.
   */
  public void write(BAlarmRecord rec)
    throws IOException     
  {                 
    // A true flag before every record lets AlarmInput detect the end of the stream.
    out.writeBoolean(true);   
    rec.write(out);   
  }

  /**
   * Write all buffered data to the output stream.
   */
  public void flush()
    throws IOException
  {
    out.flush();
  }   
  
  /**
   * Close stream immediately, and suppress exceptions.
   */
  public void close()
  {                                  
    // Writes the false end marker that AlarmInput.read() treats as end of input; without close()
    // readers see no terminator.
    try { out.writeBoolean(false); } catch (Exception e) {}
    try { out.close(); } catch (Exception e) {}
  }                
  
  /**
   * Work variables
   */
  private DataOutputStream out;
}
