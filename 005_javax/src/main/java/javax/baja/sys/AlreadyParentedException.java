package javax.baja.sys;

/**
 * AlreadyParentedException is thrown when attempting
 * to add a <code>javax.baja.sys.BComplex</code> to a parent
 * but the child is already parented.
 */
public class AlreadyParentedException 
  extends BajaRuntimeException
{
  /**
   * No-argument form; no message is set.
   */
  public AlreadyParentedException()
  {
  }

  /**
   * The message is passed unchanged to the superclass.
   */
  public AlreadyParentedException(String message)
  {
    super(message);
  }
}
