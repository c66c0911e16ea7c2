package javax.baja.sys;

/**
 * TypeNotFoundException is thrown when a type
 * cannot be found.
 *
 */
public class TypeNotFoundException
  extends TypeException
{

  public TypeNotFoundException(String message)
  {
    super(message);
  }

}
