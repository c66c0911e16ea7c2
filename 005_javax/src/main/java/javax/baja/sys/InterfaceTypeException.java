package javax.baja.sys;

/**
 * InterfaceTypeException is thrown when a programatic invocation
 * of interface level call fails.
 *
 */
public class InterfaceTypeException
  extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public InterfaceTypeException(String msg) { super(msg); }

}
