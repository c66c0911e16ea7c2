package javax.baja.ui;

import javax.baja.sys.BajaRuntimeException;

/**
 * UnboundException is thrown if a Widget model's 
 * is accessed, but it is unbound to a Widget.
 *
 */
public class UnboundException  
  extends BajaRuntimeException
{
  /**
   * Signals that a widget model was used while it was not bound to a widget.
   */
  public UnboundException()
  {
    super();
  }

  public UnboundException(String msg)
  {
    super(msg);
  }
  
  public UnboundException(String msg, Throwable cause)
  {
    super(msg, cause);
  }  
}
