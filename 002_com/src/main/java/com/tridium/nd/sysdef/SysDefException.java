package com.tridium.nd.sysdef;

import javax.baja.sys.BajaRuntimeException;

/**
 * <p/>
 * SysDefException is the exception thrown when a sys-def operation fails.
 * <p/>
 */
public class SysDefException extends BajaRuntimeException 
{
  public SysDefException()                           { super();  }
  public SysDefException(String msg)                 { super(msg); }
  public SysDefException(Throwable cause)            { super(cause); }
  /**
   * Extends BajaRuntimeException so it is unchecked; the throws clauses are informative only.
   */
  public SysDefException(String msg, Throwable cause){ super(msg, cause); }  
}
