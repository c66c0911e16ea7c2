package javax.baja.sys;

/**
 * IllegalNameException is thrown if a component is given a name
 * that is illegal in the current context.
 *
 */
public class IllegalNameException extends LocalizableRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public IllegalNameException(String module, String key, Object[] args, Throwable cause)
  {
    // The message is resolved from the lexicon module, key and args, and cause is kept.
    super(module, key, args, cause);
  }

  /**
   * Same as the four-argument form with no cause.
   */
  public IllegalNameException(String module, String key, Object[] args)
  {
    super(module, key, args, null);
  }
}
