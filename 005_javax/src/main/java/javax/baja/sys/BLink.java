package javax.baja.sys;

import com.tridium.sys.engine.EngineUtil;
import com.tridium.sys.schema.ComplexSlotMap;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;

/**
 * BLink joins a slot of a source component to a slot of a target
 * component.  The link is a property of its target component; it
 * names the source by ord (or, for a direct link, holds the source
 * component itself) and both slots by name.  While active, the
 * source component keeps a Knob for the link, and each change of
 * the source property, invocation of the source action or firing
 * of the source topic is passed to the target slot: a property is
 * set, an action invoked, a topic fired.
 */
public class BLink
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Ord of the source component, relative to the target component. */
  public static final Property sourceOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getSourceOrd() { return (BOrd)get(sourceOrd); }
  /**
   * Unlike the setters for the slot names and enabled, this one does not call relink.
   */
  public void setSourceOrd(BOrd v) { set(sourceOrd, v, null); }

  /** Name of the slot on the source component. */
  public static final Property sourceSlotName = newProperty(0, "", null);
  public String getSourceSlotName() { return getString(sourceSlotName); }
  /**
   * These setters relink a running target so the knob follows the new slot or state.
   */
  public void setSourceSlotName(String v) { setString(sourceSlotName, v, null); relink(); }

  /** Name of the slot on the target component. */
  public static final Property targetSlotName = newProperty(0, "", null);
  public String getTargetSlotName() { return getString(targetSlotName); }
  public void setTargetSlotName(String v) { setString(targetSlotName, v, null); relink(); }

  /** A disabled link is neither activated nor propagated. */
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); relink(); }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make a link naming its source by ord.
   */
  public BLink(BOrd sourceOrd, String sourceSlotName, String targetSlotName, boolean enabled)
  {
    // A null ord leaves the BOrd.NULL default. The relink inside each setter does nothing here
    // because a new link has no parent yet.
    if (sourceOrd != null) setSourceOrd(sourceOrd);
    setSourceSlotName(sourceSlotName);
    setTargetSlotName(targetSlotName);
    setEnabled(enabled);
  }

  /**
   * Make a direct link, which holds the source component and slots
   * themselves.  Direct links are not copied with their component.
   */
  public BLink(BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    // When the source has no handle ord, the source ord stays BOrd.NULL and the held component is
    // used instead of resolving it.
    BOrd ord = source.getHandleOrd();
    if (ord != null) setSourceOrd(ord);
    setSourceSlotName(sourceSlot.getName());
    setTargetSlotName(targetSlot.getName());
    // Enabled is not set, so it keeps its default, true.
    this.directSource = source;
    this.directSourceSlot = sourceSlot;
  }

  public BLink()
  {
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return if this link holds its source component directly.
   */
  public final boolean isDirect()
  {
    return directSource != null;
  }

  /**
   * Return if this link names its source by ord only.
   */
  public final boolean isIndirect()
  {
    return directSource == null;
  }

  /**
   * Return if the link is enabled.
   */
  public final boolean isEnabled()
  {
    return getEnabled();
  }

  /**
   * Return if the link is active, that is its knob is installed
   * on the source component.
   */
  public final boolean isActive()
  {
    return active;
  }

  /**
   * Get the knob installed on the source component while active,
   * else null.
   */
  public final Knob getKnob()
  {
    return knob;
  }

  /**
   * The target component is the component this link is a property of,
   * or null if the link is not parented by a component.
   */
  public BComponent getTargetComponent()
  {
    BComplex parent = getParent();
    if (parent instanceof BComponent) return (BComponent)parent;
    return null;
  }

  /**
   * Get the target slot, or null if the target component or the slot
   * is missing.
   */
  public Slot getTargetSlot()
  {
    // While active, the slot resolved at activation is used; otherwise it is looked up by name on
    // every call.
    if (targetSlot != null) return targetSlot;
    BComponent target = getTargetComponent();
    if (target == null) return null;
    return target.getSlot(getTargetSlotName());
  }

  /**
   * Get the source component: the direct source, the one resolved
   * at activation, or else the source ord resolved against the target
   * component.  Returns null if there is no source ord.
   */
  public BComponent getSourceComponent()
  {
    // Lookup order: the direct source, then the source cached by activate, then the ord resolved
    // against the target.
    if (directSource != null) return directSource;
    if (source != null) return source;
    BOrd ord = getSourceOrd();
    if (ord == null || ord.equals(BOrd.NULL)) return null;
    BObject obj = ord.get(getTargetComponent());
    if (!(obj instanceof BComponent))
      throw new UnresolvedException("Link source is not a component: " + ord);
    return (BComponent)obj;
  }

  /**
   * Get the source slot, or null if the source component or the slot
   * is missing.
   */
  public Slot getSourceSlot()
  {
    if (directSourceSlot != null) return directSourceSlot;
    if (sourceSlot != null) return sourceSlot;
    BComponent c = getSourceComponent();
    if (c == null) return null;
    return c.getSlot(getSourceSlotName());
  }

////////////////////////////////////////////////////////////////
// Activation
////////////////////////////////////////////////////////////////

  /**
   * Resolve the source and both slots, install a knob on the source
   * component and pass the current value of a source property to
   * the target.  Does nothing if already active.
   *
   * @throws IllegalStateException if not parented by a component.
   * @throws UnresolvedException if the source cannot be resolved.
   * @throws NoSuchSlotException if a slot is missing.
   */
  public synchronized void activate()
  {
    // Everything is resolved before any field changes, so a lookup failure leaves the link
    // inactive and unchanged.
    if (active) return;

    BComponent target = getTargetComponent();
    if (target == null)
      throw new IllegalStateException("Link is not a property of a component");

    BComponent src = getSourceComponent();
    if (src == null)
      throw new UnresolvedException("Link has no source: " + getSourceOrd());

    // A direct link uses the slot it holds rather than looking the name up.
    Slot ss = (directSourceSlot != null) ? directSourceSlot : src.getSlot(getSourceSlotName());
    if (ss == null)
      throw new NoSuchSlotException("Link source slot: " + getSourceSlotName());

    Slot ts = target.getSlot(getTargetSlotName());
    if (ts == null)
      throw new NoSuchSlotException("Link target slot: " + getTargetSlotName());

    this.source = src;
    this.sourceSlot = ss;
    this.targetSlot = ts;
    try
    {
      // The knob goes in before active is set. If installing throws, the cached resolutions are
      // cleared so activate can be tried again.
      this.knob = ComplexSlotMap.getComponentSlotMap(src).installKnob(this);
    }
    catch (RuntimeException e)
    {
      this.source = null;
      this.sourceSlot = null;
      this.targetSlot = null;
      throw e;
    }
    // Set only once the knob is in place.
    this.active = true;

    // a property source hands its current value to the target (a dynamic action or topic is
    // a property too, holding its BAction or BTopic: it hands nothing)
    if (ss.isProperty() && !ss.isAction() && !ss.isTopic() && getEnabled()) propagate(null);
  }

  /**
   * Remove the knob from the source component and let the target
   * component reset the target slot.  Does nothing if not active.
   */
  public synchronized void deactivate()
  {
    if (!active) return;
    // Cleared first so a second call returns at once, even if the cleanup below throws.
    active = false;
    try
    {
      // Both finally blocks run even if uninstalling throws, so the target is still told and the
      // cached fields are always cleared.
      if (source != null && knob != null)
        ComplexSlotMap.getComponentSlotMap(source).uninstallKnob(this);
    }
    finally
    {
      try
      {
        BComponent target = getTargetComponent();
        if (target != null)
          ComplexSlotMap.getComponentSlotMap(target).deactivating(this);
      }
      finally
      {
        knob = null;
        source = null;
        sourceSlot = null;
        targetSlot = null;
      }
    }
  }

  /**
   * After a change of a slot name or of enabled, a link of a running
   * target is deactivated and activated again (a disabled link stays
   * inactive), as a change of sourceOrd does.
   */
  private void relink()
  {
    // An unparented or stopped target has nothing active, so there is nothing to redo.
    BComponent target = getTargetComponent();
    if (target == null || !target.isRunning()) return;
    EngineUtil.deactivate(this);
    EngineUtil.activate(this);
  }

////////////////////////////////////////////////////////////////
// Propagation
////////////////////////////////////////////////////////////////

  /**
   * Pass a value from the source slot to the target slot.  For a
   * property source the value is null and the current value of the
   * property is read; for an action it is the argument and for a
   * topic the event.  A target property is set to the value (a copy
   * if it is complex), a target action is invoked with it and a
   * target topic is fired with it.
   */
  public void propagate(BValue value)
  {
    BComponent target = getTargetComponent();
    Slot ts = getTargetSlot();
    Slot ss = getSourceSlot();
    // A missing end makes the call a quiet no-op rather than an error.
    if (target == null || ts == null || ss == null) return;

    // For a property source, null means "read the current value now", which activate relies on.
    if (value == null && ss.isProperty() && !ss.isAction() && !ss.isTopic())
      value = getSourceComponent().get(ss.asProperty());

    if (ts.isProperty() && !ts.isAction() && !ts.isTopic())
    {
      Property p = ts.asProperty();
      // The target's current value lets a converting subclass convert into it, and a null result
      // skips the set.
      value = convert(value, target.get(p));
      if (value == null) return;
      setTarget(target, p, value);
    }
    else if (ts.isAction())
    {
      Action a = ts.asAction();
      BValue arg = null;
      // An action with no parameter type is invoked with null, whatever value arrives.
      if (a.getParameterType() != null)
      {
        arg = convert(value, target.getActionParameterDefault(a));
        // If conversion yields nothing, the action's default parameter is passed.
        if (arg == null) arg = target.getActionParameterDefault(a);
        // an event fired on a topic is passed on as it is (its source widget and id ride on it);
        // a value held by a component is copied
        else if (!arg.isSimple() && ((BComplex)arg).getParent() != null) arg = arg.newCopy();
      }
      target.invoke(a, arg, null);
    }
    else if (ts.isTopic())
    {
      // A topic has no current value, so the converter receives null for it.
      target.fire(ts.asTopic(), convert(value, null), null);
    }
  }

  /**
   * Convert the value passed along the link to the value given to
   * the target.  The base link passes the value on unchanged; the
   * current value of the target (null if none) lets a subclass
   * convert into it.
   */
  protected BValue convert(BValue from, BValue current)
  {
    // Hook for subclasses; BConversionLink overrides it.
    return from;
  }

  private static void setTarget(BComponent target, Property p, BValue value)
  {
    // Primitive-typed properties accept only the matching boxed type, with no widening, so an int
    // property given a BDouble ends in IllegalArgumentException.
    switch (p.getTypeAccess())
    {
      case Slot.BOOLEAN_TYPE:
        if (value instanceof BBoolean) { target.setBoolean(p, ((BBoolean)value).getBoolean(), null); return; }
        break;
      case Slot.INT_TYPE:
        if (value instanceof BInteger) { target.setInt(p, ((BInteger)value).getInt(), null); return; }
        break;
      case Slot.LONG_TYPE:
        if (value instanceof BLong) { target.setLong(p, ((BLong)value).getLong(), null); return; }
        break;
      case Slot.FLOAT_TYPE:
        if (value instanceof BFloat) { target.setFloat(p, ((BFloat)value).getFloat(), null); return; }
        break;
      case Slot.DOUBLE_TYPE:
        if (value instanceof BDouble) { target.setDouble(p, ((BDouble)value).getDouble(), null); return; }
        break;
      case Slot.STRING_TYPE:
        if (value instanceof BString) { target.setString(p, ((BString)value).getString(), null); return; }
        break;
      default:
        // a complex value can only have one parent, so the target gets a copy
        if (!value.isSimple()) value = value.newCopy();
        target.set(p, value, null);
        return;
    }
    throw new IllegalArgumentException("Cannot set " + value.getType() + " into " + p);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    // Uses the source ord even for a direct link, where it may be BOrd.NULL.
    return getSourceOrd() + "." + getSourceSlotName() + " -> " + getTargetSlotName();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLink.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BComponent directSource;
  /**
   * Set only by the direct constructor and never cleared; a non-null directSource is what makes
   * isDirect true.
   */
  private Slot directSourceSlot;

  /**
   * active, knob, source, sourceSlot and targetSlot are set together by activate and cleared
   * together by deactivate.
   */
  private boolean active;
  private Knob knob;
  private BComponent source;
  private Slot sourceSlot;
  private Slot targetSlot;

}
