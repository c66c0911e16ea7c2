package javax.baja.sys;

/**
 * Topic is a Slot which names an event fired by a BComponent.
 */
public interface Topic
  extends Slot
{

  /**
   * Get the type of the event value, or null if not known.
   */
  public Type getEventType();

}
