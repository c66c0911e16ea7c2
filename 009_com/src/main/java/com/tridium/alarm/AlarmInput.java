package com.tridium.alarm;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.alarm.BAlarmRecord;

/**
 * AlarmInput is used to read BAlarmRecord as defined
 * by BAlarmRecord.read method.<br>
 */
public class AlarmInput
{
  /**
   * Constructor specifies DataInput stream to work
   * from.
   */
  public AlarmInput(DataInput in)
    throws IOException
  {
    setDefaults();
    this.in = in;
  }

  /**
   * By default AlarmInput functions in unique record
   * mode, where read() method returns a newly allocated
   * BAlarmRecord instance for every record.
   */
  public void setUniqueRecords(boolean flag)
  {
    this.unique = flag;
  }

  /**
   * Read next record from input stream.
   */
  public BAlarmRecord read()
    throws IOException
  {
    // check presence of record
    if (!in.readBoolean())
    {
      return null;
    }
                     
    try                                              
    {                   
      final BAlarmRecord rec;
      // if not unique, then reuse rec
      if (unique)
      {
        rec = new BAlarmRecord();
      }          
      else      
      { 
        // In non-unique mode one instance is reused and overwritten on every read, so callers must
        // copy a record they want to keep.
        if (this.rec == null)
        {                     
          this.rec = new BAlarmRecord();       
        }            
        rec = this.rec;      
      }           
      
      rec.read(in);                          
                                     
      return rec;
    }                                                
    catch (Exception e)                                         
    {                                 
      // A failed record read is reported and treated as end of input rather than thrown.
      System.out.println("? end of input ?");
      e.printStackTrace();                             
      return null;                                    
    }  
  }
                     
  /**         
   * Close stream immediately, and suppress exceptions.
   */
  public void close()
  {     
    if (in instanceof InputStream)
    {
      // Only InputStream-backed inputs can be closed; other DataInput sources are left open.
      try { ((InputStream)in).close(); } catch (Exception e) {}
    }
  }

  /**
   * Work variables
   */
  private DataInput in;
  private BAlarmRecord rec;
                            
  /**
   * Flag to determine if all records need to be unique objects.
   */
  private boolean unique;

  /**
   * Initialize defaults.
   */
  private final void setDefaults()
  {
    unique = true;
  }
}
