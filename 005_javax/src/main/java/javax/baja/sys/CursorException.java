package javax.baja.sys;

/**
  * Runtime exception raised by cursor operations.
  *
  */
public class CursorException    
  extends BajaRuntimeException                
{
  public CursorException(String msg, Throwable cause)
  { 
    // Passes the cause through to BajaRuntimeException.
    super(msg, cause);
  }
  
  public CursorException(String msg)
  { 
    super(msg);
  }
}
