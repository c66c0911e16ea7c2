package com.tridium.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * Cursor on alarm input
 */
public class AlarmInputCursor implements Cursor
{
  /**
   * Constructor takes AlarmInput to read records from and
   * context.
   */
  public AlarmInputCursor(AlarmInput in, Context cx)
  {
    setDefaults();
    this.in = in;
    this.cx = cx;
  }

  /**
   * When complete close input stream.
   */
  public void setCloseOnComplete(boolean flag)
  {
    this.closeOnComplete = flag;
  }
  
	public Context getContext() { return cx; }
	
	/**
	 * get does not implicitly advance cursor.
	 */
	public BObject get()
	{
    if (init)
    {
      // get() is invalid until next() has been called once.
      throw new IllegalStateException("get() before next()");
    }

		return rec;
	}
	
	/**
	 * Reads the next record; closes the input when exhausted if requested.
	 */
	public boolean next()
	{
    init = false;
    
    try
    {
      rec = in.read();
    }
    catch (Exception e)
    {
      // A read failure ends the cursor just as an exhausted stream does.
      rec = null;
    }
    
    // Closes when exhausted, so further next() calls will read from a closed input.
    if (closeOnComplete && rec == null)
    {
      in.close();
    }
    
		return rec != null;
	}

	/**
	 * next() only for types assignable from BAlarmRecord.
	 */
	public boolean next(Class type)
	{
    Class clazz = bAlarmRecordClass;
    if (clazz == null)
    {
      // The array class name with array=false yields the BAlarmRecord component type; the result
      // is cached in a static field.
      bAlarmRecordClass = classForName("[Ljavax.baja.alarm.BAlarmRecord;", false);
      clazz = bAlarmRecordClass;
    }
    
    if (type.isAssignableFrom(clazz))
    {
      return next();
    }
    
    // A rejected type ends iteration, and the input is closed as if exhausted.
    if (closeOnComplete)
    {
      in.close();
    }
    
		return false;
	}

	/**
	 * Alarm records are not components, so there is no next component.
	 */
	public boolean nextComponent()
	{
    if (closeOnComplete)
    {
      in.close();
    }
    
		return false;
	}

  /**
   * Convenience for creating Class from a String className.
   */
  static Class classForName(String className, boolean array)
  {
    try
    { 
      Class clazz = Class.forName(className);
      return (array) ? clazz : clazz.getComponentType();
    }      
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      // A missing class is turned into an error because the cursor cannot work without it.
      throw new NoClassDefFoundError(msg);  
    }
  }

  /**
   * Cursor bits
   */
  private Context cx;
  private AlarmInput in;
  private boolean init;
  private BAlarmRecord rec;
  private boolean closeOnComplete;
  static Class bAlarmRecordClass;

  /**
   * Initialize defaults.
   */
  private final void setDefaults()
  {
    init = true;
    closeOnComplete = true;
  }
}
