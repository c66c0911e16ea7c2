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
  public BComplex loadSlots();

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

  public Property getProperty(String name);

  /**
   * The dynamic properties, those added through add.
   */
  public Property[] getDynamicPropertiesArray();

  /**
   * Name-based forms of get(Property) and set(Property, BValue, Context). This set takes no
   * context.
   */
  public BValue get(String name);

  public void set(String name, BValue value);

  public void setFacets(Slot slot, BFacets facets, Context cx);

  public void lease();

  public void lease(int priority, long time);

  public String getDisplayName(Slot slot, Context cx);

  /**
   * Get the display name of the container itself.
   */
  public String getDisplayName(Context cx);

  public BFacets getSlotFacets(Slot slot);

  public String propertyValueToString(Property property, Context cx);

  public int getSlotCount();

  public int getSlotCount(Class type);

  public Slot[] getSlotsArray();

  public Property[] getPropertiesArray();

  public Property[] getFrozenPropertiesArray();

  public SlotCursor getProperties();

  public void remove(Property property, Context cx);

  public void remove(String name, Context cx);

  public void removeAll(Context cx);

  public void rename(Property property, String newName, Context cx);

  /**
   * Put the given properties into the order of the array.
   */
  public void reorder(Property[] properties, Context cx);

  /**
   * Move one property to the first or the last position.
   */
  public void reorderToTop(Property property, Context cx);

  public void reorderToBottom(Property property, Context cx);

  /**
   * The Baja type standing for this interface in the type system.
   */
  public static final Type TYPE = Sys.loadType(BIPropertyContainer.class);

}
