package javax.baja.ui.transfer;

import javax.baja.sys.BajaRuntimeException;

/**
 * UnsupportedFormatException is thrown if a transfer
 * format is not supported.
 *
 */
public class UnsupportedFormatException
  extends BajaRuntimeException
{

  public UnsupportedFormatException(String msg,Throwable cause)
  {
    super(msg,cause);
  }
  
  public UnsupportedFormatException(String msg)
  {
    super(msg);
  }

  public UnsupportedFormatException(Throwable cause)
  {
    super(cause);
  }

}
