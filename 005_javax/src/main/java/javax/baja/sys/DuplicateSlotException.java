package javax.baja.sys;

/**
 * DuplicateSlotException is thrown if a slot name is defined
 * more than once on a BComplex.
 *
 */
public class DuplicateSlotException extends LocalizableRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public DuplicateSlotException(String module, String key, Object[] args, Throwable cause)
  {
    super(module, key, args, cause);
  }

  /**
   * Same as the four-argument form with no cause.
   */
  public DuplicateSlotException(String module, String key, Object[] args)
  {
    super(module, key, args, null);
  }

  /**
   * Builds the message from the slot's name with the "DuplicateSlotException.slot" key in the baja
   * lexicon, so a null slot throws before the exception exists.
   */
  public DuplicateSlotException(Slot bad)
  {
    super("baja", "DuplicateSlotException.slot", new Object[] { bad.getName() });
  }
}
