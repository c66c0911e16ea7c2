package javax.baja.sys;

import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;

/**
 * LinkCheck is the answer to whether a link may be made from a
 * slot of a source component to a slot of a target component: it
 * is either valid, or invalid with a reason.
 */
public final class LinkCheck
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Make a valid check.
   */
  public static LinkCheck makeValid()
  {
    // One shared instance, since a valid check carries no reason; test with isValid, not by
    // identity.
    return VALID;
  }

  /**
   * Make an invalid check giving the reason.
   */
  public static LinkCheck makeInvalid(String reason)
  {
    // A new check each time, because each carries its own reason.
    return new LinkCheck(false, reason);
  }

  /**
   * Check a link from sourceSlot of source to targetSlot of target:
   * <ul>
   * <li>both components and both slots must be given;</li>
   * <li>a slot cannot be linked to itself;</li>
   * <li>a readonly target property needs the linkTarget flag;</li>
   * <li>an action or topic that carries no value cannot feed a
   *     property or an action that takes an argument;</li>
   * <li>the value passed must be of the target's type, or the
   *     registry must hold a converter between the two types.</li>
   * </ul>
   */
  public static LinkCheck make(BComponent source, Slot sourceSlot, BComponent target, Slot targetSlot, Context cx)
  {
    if (source == null) return makeInvalid("Missing source component");
    if (target == null) return makeInvalid("Missing target component");
    if (sourceSlot == null) return makeInvalid("Missing source slot");
    if (targetSlot == null) return makeInvalid("Missing target slot");

    // Compared by identity: the same slot on two components, or two slots of one component, may
    // still be linked.
    if (source == target && sourceSlot == targetSlot)
      return makeInvalid("Cannot link slot to itself");

    if (targetSlot.isProperty())
    {
      int flags = target.getFlags(targetSlot);
      // A readonly property is linkable only when LINK_TARGET is set as well; the flags are read
      // from the target component, not the slot.
      if ((flags & Flags.READONLY) != 0 && (flags & Flags.LINK_TARGET) == 0)
        return makeInvalid("Target is readonly: " + targetSlot.getName());
    }

    Type fromType = valueType(sourceSlot);
    Type toType = null;
    boolean needsValue = false;
    // a dynamic action or topic is a property too: it counts as an action or topic
    if (targetSlot.isProperty() && !targetSlot.isAction() && !targetSlot.isTopic())
    {
      toType = targetSlot.asProperty().getType();
      needsValue = true;
    }
    else if (targetSlot.isAction())
    {
      toType = targetSlot.asAction().getParameterType();
      // An action taking no parameter needs no value, so any source may fire it.
      needsValue = (toType != null);
    }
    else if (targetSlot.isTopic())
    {
      // A topic target leaves needsValue false; only its event type, when known, is matched below.
      toType = targetSlot.asTopic().getEventType();
    }

    // A property source always passes a value, so only action and topic sources can fail here.
    if (needsValue && (sourceSlot.isAction() || sourceSlot.isTopic()) && fromType == null)
      return makeInvalid("Source " + sourceSlot.getName() + " carries no value");

    // An unknown type on either side (null) skips the type test, so untyped topics and
    // parameterless actions link to anything.
    if (fromType != null && toType != null && !fromType.is(toType) && !hasConverter(fromType, toType))
      return makeInvalid("Cannot convert " + fromType + " to " + toType);

    return VALID;
  }

  /**
   * Type of the value a slot passes along a link, or null if none
   * or unknown.
   */
  private static Type valueType(Slot slot)
  {
    // Action and topic are tested before property because a dynamic action or topic is a property
    // as well.
    if (slot.isAction()) return slot.asAction().getParameterType();
    if (slot.isTopic()) return slot.asTopic().getEventType();
    if (slot.isProperty()) return slot.asProperty().getType();
    return null;
  }

  /**
   * Return if the registry holds a conversion link adapter from one
   * type to the other.
   */
  private static boolean hasConverter(Type from, Type to)
  {
    try
    {
      Registry r = Sys.getRegistry();
      TypeInfo[] t = r.getAdapters(from.getTypeInfo(), to.getTypeInfo());
      TypeInfo link = BConversionLink.TYPE.getTypeInfo();
      // Only adapters that are agents on BConversionLink count; other adapters between the two
      // types are ignored.
      for (int i=0; i<t.length; ++i)
        if (r.isAgent(t[i], link)) return true;
      return false;
    }
    catch (RuntimeException e)
    {
      // Any runtime failure in the lookup counts as no converter, so make reports the link invalid
      // instead of throwing.
      return false;
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return if the link may be made.
   */
  public boolean isValid()
  {
    return valid;
  }

  /**
   * Get why the link may not be made, or null if valid.
   */
  public String getInvalidReason()
  {
    return reason;
  }

  public String toString()
  {
    return valid ? "valid" : "invalid: " + reason;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private LinkCheck(boolean valid, String reason)
  {
    this.valid = valid;
    this.reason = reason;
  }

  private static final LinkCheck VALID = new LinkCheck(true, null);

  private final boolean valid;
  private final String reason;

}
