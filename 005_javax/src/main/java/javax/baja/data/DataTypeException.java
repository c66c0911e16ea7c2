package javax.baja.data;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Type;

/**
 * DataTypeException is thrown when attempting to use an invalid data type.
 */
public class DataTypeException
  extends BajaRuntimeException
{
  /**
   * Returns the type that was rejected, as passed to the constructor.
   */
  public Type getInvalidType()
  {
    return badType;
  }

  /**
   * The message uses the type spec, so invalidType must not be null or construction throws before
   * the field is set.
   */
  public DataTypeException(Type invalidType)
  {
    super(invalidType.getTypeSpec().toString() + " is not a valid DataType.");
    this.badType = invalidType;
  }

  /**
   * Set once in the constructor and only read afterward.
   */
  private Type badType;
}
