package javax.baja.sys;

/**
 * FrozenSlotException is thrown if an attempt is made to add or
 * remove a frozen slot dynamically.
 *
 */
public class FrozenSlotException
  extends BajaRuntimeException
{

  /**
   * Uses msg as the detail message.
   */
  public FrozenSlotException(String msg)  { super(msg); }
  /**
   * The detail message is the slot's string form, and "null" if the slot is null.
   */
  public FrozenSlotException(Slot frozen) { super(String.valueOf(frozen)); }

}
