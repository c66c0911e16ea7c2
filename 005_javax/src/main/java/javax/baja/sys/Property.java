package javax.baja.sys;

/**
 * Property is a Slot which stores a value on a BComplex.  Frozen
 * properties are declared as public static final fields of the
 * class; dynamic properties are added to a BComponent at runtime.
 */
public interface Property
  extends Slot
{

  /**
   * Get the storage code of the property's value: Slot.BOOLEAN_TYPE,
   * INT_TYPE, LONG_TYPE, FLOAT_TYPE, DOUBLE_TYPE, STRING_TYPE or
   * BOBJECT_TYPE.
   */
  public int getTypeAccess();

  /**
   * Get the declared type of the property's value.
   */
  public Type getType();

  /**
   * Return if the declared type is a final class, so the value
   * is always exactly of that type.
   */
  public boolean isTypeFinal();

  /**
   * Get a copy of the property's default value.
   */
  public BValue getDefaultValue();

  /**
   * Return if the given value is equivalent to the default value.
   */
  public boolean isEquivalentToDefaultValue(BValue value);

}
