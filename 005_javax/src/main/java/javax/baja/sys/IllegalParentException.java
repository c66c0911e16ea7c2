package javax.baja.sys;

/**
 * IllegalParentException is thrown if parent component is an illegal
 * for the given child
 *
 */
public class IllegalParentException extends LocalizableRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public IllegalParentException(String module, String key, Object[] args, Throwable cause)
  {
    // The message comes from the lexicon module, key and args, and cause is kept.
    super(module, key, args, cause);
  }

  /**
   * Same as the four-argument form with no cause.
   */
  public IllegalParentException(String module, String key, Object[] args)
  {
    super(module, key, args, null);
  }
}
