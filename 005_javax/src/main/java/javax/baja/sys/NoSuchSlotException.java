package javax.baja.sys;

/**
 * NoSuchSlotException is thrown for an unlocated property, action,
 * or topic.
 */
public class NoSuchSlotException extends BajaRuntimeException
{

  public NoSuchSlotException(String s)
  {
    super(s);
  }   
  
  /**
   * Message is the type's string form, a dot and the slot name; slot must not be null.
   */
  public NoSuchSlotException(Type type, Slot slot)
  { 
    super(type + "." + slot.getName()); 
  }  
  
}
