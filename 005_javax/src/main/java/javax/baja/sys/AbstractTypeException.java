package javax.baja.sys;

/**
 * AbstractTypeException is thrown when attempting to get 
 * an instance of an abstract type.
 */
public class AbstractTypeException 
  extends BajaRuntimeException
{

  /**
   * The message is passed unchanged to the superclass.
   */
  public AbstractTypeException(String message)
  {
    super(message);
  }

}
