package javax.baja.sys;

/**
 * IllegalChildException is thrown if BComponent.add() is passed a
 * component that isn't a legal child.
 *
 */
public class IllegalChildException extends LocalizableRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public IllegalChildException(String module, String key, Object[] args, Throwable cause)
  {
    // The message is built from the lexicon module, key and args, with cause kept for chaining.
    super(module, key, args, cause);
  }

  /**
   * Same as the four-argument form with no cause.
   */
  public IllegalChildException(String module, String key, Object[] args)
  {
    super(module, key, args, null);
  }
}
