package javax.baja.sys;

/**
 * BIPropertyContainer is an object which holds properties that can
 * be looked up by name, read, set, added and flagged, the way a
 * BComponent does.  Slot paths walk through property containers.
 */
public interface BIPropertyContainer
  extends BInterface
{

  /**
   * Make sure all slots are present (a proxy may load them lazily).
   */
  public BObject loadSlots();

  /**
   * Get a slot by name, or null.
   */
  public Slot getSlot(String name);

  /**
   * Get a cursor over the slots.
   */
  public SlotCursor getSlots();

  /**
   * Get the value of a property.
   */
  public BValue get(Property property);

  /**
   * Set the value of a property.
   */
  public void set(Property property, BValue value, Context cx);

  /**
   * Add a dynamic property.
   */
  public Property add(String name, BValue value, int flags, BFacets facets, Context cx);

  /**
   * Get the flags of a slot.
   */
  public int getFlags(Slot slot);

  /**
   * Set the flags of a slot.
   */
  public void setFlags(Slot slot, int flags, Context cx);

  public static final Type TYPE = Sys.loadType(BIPropertyContainer.class);

}
