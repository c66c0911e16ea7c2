package javax.baja.sys;

/**
 * InvalidEnumException is thrown if a non-existent BEnum value
 * is accessed.
 *
 */
public class InvalidEnumException
  extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public InvalidEnumException(String msg) { super(msg); }

  /**
   * The message is just the ordinal's decimal digits, for example "7".
   */
  public InvalidEnumException(int ordinal)
  {
    // Delegates so that both constructors share the string form.
    this(String.valueOf(ordinal));
  }

}
