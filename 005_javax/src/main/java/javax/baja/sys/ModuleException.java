package javax.baja.sys;

/**
 * Module exceptions are thrown by javax.baja.sys.Module to signal
 * a fatal bootstrap error.
 *
 */
public class ModuleException
  extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public ModuleException(String msg, Throwable cause) { super(msg, cause); }
  /**
   * Uses msg as the detail message with no cause.
   */
  public ModuleException(String msg) { super(msg); }
  /**
   * Leaves the detail message null.
   */
  public ModuleException() { super(); }

}
