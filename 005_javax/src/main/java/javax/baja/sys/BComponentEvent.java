package javax.baja.sys;

/**
 * BComponentEvent tells a Subscriber what happened to a component:
 * a property changed, was added, removed or renamed, the slots were
 * reordered, a topic fired, flags or facets changed, a knob was added
 * or removed, the component was recategorized, or, seen as a child,
 * it was added, removed, renamed, reordered, started or stopped.
 */
public final class BComponentEvent
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Ids
////////////////////////////////////////////////////////////////

  public static final int PROPERTY_CHANGED         = 0;
  public static final int PROPERTY_ADDED           = 1;
  public static final int PROPERTY_REMOVED         = 2;
  public static final int PROPERTY_RENAMED         = 3;
  public static final int PROPERTIES_REORDERED     = 4;
  public static final int TOPIC_FIRED              = 5;
  public static final int FLAGS_CHANGED            = 6;
  public static final int FACETS_CHANGED           = 7;
  public static final int KNOB_ADDED               = 8;
  public static final int KNOB_REMOVED             = 9;
  public static final int RECATEGORIZED            = 10;
  public static final int COMPONENT_ADDED          = 11;
  public static final int COMPONENT_REMOVED        = 12;
  public static final int COMPONENT_RENAMED        = 13;
  public static final int COMPONENT_REORDERED      = 14;
  public static final int COMPONENT_FLAGS_CHANGED  = 15;
  public static final int COMPONENT_FACETS_CHANGED = 16;
  // 17 and 18 are not fired by this runtime
  public static final int COMPONENT_STARTED        = 19;
  public static final int COMPONENT_STOPPED        = 20;

  /** One more than the highest id. */
  public static final int MAX_ID = 21;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make an event about a slot of a component.  The value is the
   * new, added, removed or fired value, the old name of a renamed
   * slot, the new facets, the category mask, or for a child event
   * the parent component; it may be null.
   */
  public BComponentEvent(int id, BComponent component, Slot slot, BValue value)
  {
    this.id = id;
    this.component = component;
    this.slot = slot;
    this.value = value;
  }

  /**
   * Make a knob added or removed event.
   */
  public BComponentEvent(int id, BComponent component, Knob knob)
  {
    this.id = id;
    this.component = component;
    this.knob = knob;
    // The slot is the source slot of the knob, so getSlot and getSlotName name it for knob events
    // too.
    this.slot = knob.getSourceSlot();
  }

  /**
   * Leaves the id at 0, PROPERTY_CHANGED, and every reference null.
   */
  public BComponentEvent()
  {
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the event id, one of the constants above.
   */
  public int getId()
  {
    return id;
  }

  /**
   * Get the component the event is about.
   */
  public BComponent getSourceComponent()
  {
    return component;
  }

  /**
   * Get the slot the event is about, or null.
   */
  public Slot getSlot()
  {
    return slot;
  }

  /**
   * Get the name of the slot the event is about, or null.
   */
  public String getSlotName()
  {
    return (slot == null) ? null : slot.getName();
  }

  /**
   * Get the value carried by the event, or null.
   */
  public BValue getValue()
  {
    return value;
  }

  /**
   * Get the knob of a knob added or removed event, or null.
   */
  public Knob getKnob()
  {
    return knob;
  }

  /**
   * Return if the event is about a slot of the component (ids 0
   * to 10) rather than about the component as a child.
   */
  public boolean isPropertyEvent()
  {
    // Ids 0 to 10 are about slots; 11 and above are about the component as a child.
    return id >= PROPERTY_CHANGED && id <= RECATEGORIZED;
  }

  /**
   * Get the name of an event id.
   */
  public static String idToString(int id)
  {
    // ID_NAMES is indexed by id, so its order must follow the constants. 17 and 18 are null
    // entries and print as "unknown(17)".
    if (id >= 0 && id < ID_NAMES.length && ID_NAMES[id] != null) return ID_NAMES[id];
    return "unknown(" + id + ")";
  }

  public String toString(Context cx)
  {
    StringBuffer s = new StringBuffer(idToString(id));
    s.append(' ');
    // A null component or slot is left out of the text.
    if (component != null) s.append(component.toPathString());
    if (slot != null) s.append('.').append(slot.getName());
    // A knob event prints the knob rather than the value.
    if (knob != null) s.append(' ').append(knob);
    else if (value != null) s.append(" = ").append(value.toString(cx));
    return s.toString();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentEvent.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String[] ID_NAMES =
  {
    "propertyChanged", "propertyAdded", "propertyRemoved", "propertyRenamed",
    "propertiesReordered", "topicFired", "flagsChanged", "facetsChanged",
    "knobAdded", "knobRemoved", "recategorized", "componentAdded",
    "componentRemoved", "componentRenamed", "componentReordered",
    "componentFlagsChanged", "componentFacetsChanged", null, null,
    "componentStarted", "componentStopped",
  };

  /**
   * The fields are not final so the no-argument constructor can leave them empty.
   */
  private int id;
  private BComponent component;
  private Slot slot;
  private BValue value;
  private Knob knob;

}
