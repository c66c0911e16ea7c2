package javax.baja.alarm;

import javax.baja.sys.BajaRuntimeException;

/**
 * Alarm Exception Class.  Thrown anytime an internal error occurs
 * within the Alarm System.
 *
 */
public class AlarmException extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Creation
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public AlarmException(String msg, Throwable cause)
  {
    // Unchecked, like its BajaRuntimeException parent, so alarm code may throw it without
    // declaring it; the cause is kept for diagnosis.
    super(msg, cause);
  }
  
  /**
   * Constructor.
   */
  public AlarmException(Throwable cause)
  {
    super(cause);
  }


  /**
   * Constructor.
   */
  public AlarmException(String msg)
  {
    super(msg);
  }
  

  /**
   * Constructor.
   */
  public AlarmException()
  {
    super();
  }
  
}
