package javax.baja.sys;

/**
 * TypeException is the base class for several
 * type related run time exceptions.
 *
 */
public class TypeException
  extends BajaRuntimeException
{

  public TypeException(String message)
  {
    super(message);
  }

  public TypeException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
