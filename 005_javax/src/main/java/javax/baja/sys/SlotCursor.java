package javax.baja.sys;

/**
 * SlotCursor walks the slots of a BComplex (or other property
 * container) in order.  Each call to next() moves to the following
 * slot; the accessors then read the current slot and, for a
 * property, its value.
 */
public interface SlotCursor<T extends Slot>
  extends Cursor
{

  /**
   * Get the object whose slots are walked.
   */
  public BObject target();

  /**
   * Move to the next property whose value is an object
   * (type access Slot.BOBJECT_TYPE).
   */
  public boolean nextObject();

  /**
   * Get the current slot.
   */
  public T slot();

  /**
   * Get the current slot as a property.
   */
  public Property property();

  /**
   * Get the current slot as an action.
   */
  public Action action();

  /**
   * Get the current slot as a topic.
   */
  public Topic topic();

  /**
   * Get the type access code of the current property.
   */
  public int getTypeAccess();

  /**
   * These read the current property's value; use the getter matching getTypeAccess, as getInt for
   * Slot.INT_TYPE or getString for Slot.STRING_TYPE.
   */
  public boolean getBoolean();

  public int getInt();

  public long getLong();

  public float getFloat();

  public double getDouble();

  public String getString();

}
