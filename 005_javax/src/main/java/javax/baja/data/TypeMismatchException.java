package javax.baja.data;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Type;

/**
 * TypeMismatchException is thrown when attempting assign a value
 * which isn't compatible with the expected type.
 */
public class TypeMismatchException
  extends BajaRuntimeException
{
  /**
   * Type the assignment required.
   */
  public Type getExpectedType()
  {
    return expected;
  }

  /**
   * Type of the value that was actually supplied.
   */
  public Type getActualType()
  {
    return actual;
  }


  /**
   * Either type may be null; string concatenation then prints "null".
   */
  public TypeMismatchException(Type expected, Type actual)
  {
    super("Expected " + expected + " instead of " + actual + '.');
    this.expected = expected;
    this.actual   = actual;
  }

  /**
   * Both fields are set only in the constructor.
   */
  private Type expected;
  private Type actual;
}
