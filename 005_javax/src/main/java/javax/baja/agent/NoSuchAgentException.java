/*
 * Signals, as an unchecked BajaRuntimeException, that an agent instance cannot be found; each of
 * the four constructors hands its optional message and cause straight to the superclass.
 */
package javax.baja.agent;

import javax.baja.sys.BajaRuntimeException;

/**
 * NoSuchAgentException is thrown when an agent instance 
 * cannot be found.
 *
 */
public class NoSuchAgentException
  extends BajaRuntimeException
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public NoSuchAgentException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public NoSuchAgentException(String msg)
  {
    super(msg);
  }

  public NoSuchAgentException(Throwable cause)
  {
    super(cause);
  }

  public NoSuchAgentException()
  {
  }
}
