package javax.baja.units;

import javax.baja.sys.BajaRuntimeException;

/**
  * UnitException is thrown when an invalid unit operation
  * is attempted.
  *
  */
public class UnitException extends BajaRuntimeException
{

  public UnitException(String msg)
  {
    // The message describes the invalid unit operation.
    super(msg);
  }

  public UnitException()
  {
    super();
  }
}
