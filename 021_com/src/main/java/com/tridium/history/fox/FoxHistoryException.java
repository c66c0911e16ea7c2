/*
 * Unchecked exception carrying a message and, optionally, a cause, so callers need not declare it.
 */
package com.tridium.history.fox;

import javax.baja.sys.BajaRuntimeException;

public class FoxHistoryException
  extends BajaRuntimeException
{
    
  public FoxHistoryException(String msg)
  {
    super(msg);
  }
  
  public FoxHistoryException(String msg, Throwable e)
  {
    super(msg, e);
  }
  
}
