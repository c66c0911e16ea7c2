/*
 * BComplex keeps all of its slot state in a ComplexSlotMap that its constructor builds from the
 * runtime type, and nearly every accessor, setter, flag and copy method hands straight off to that
 * map. Facets set on frozen slots are stored instead in a hidden "slotFacets_" property on the
 * nearest enclosing component. getSlotFacets merges that stored entry back over the slot's
 * declared facets, and propertyValueToString uses the result as formatting context. The spy
 * methods render an HTML diagnostic table in a fixed section order, showing only the properties,
 * actions and topics the viewer's permissions allow.
 */
package javax.baja.sys;

import com.tridium.sys.schema.ComplexSlotMap;
import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.NProperty;

import java.util.HashMap;

import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.spy.SpyWriter;
import javax.baja.util.BFacetsMap;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

/**
 * BComplex is the abstract base class for value objects that
 * have slots.  All BComplex implementations are composed of
 * primitive BValues and/or nested BComplex objects.
 */

public abstract class BComplex extends BValue
{
  public final String getName() { return slotMap.getName(); }

  public final String getDisplayName(Context cx) { return slotMap.getDisplayName(cx); }

  /**
   * Lookup order: an entry for the slot's name in a "displayNames" BNameMap wins, then a dynamic
   * slot holding a BIMixIn supplies its own parent-facing name, and only then the slot's default
   * name is used. If "displayNames" is missing or not a BNameMap, that first step is skipped.
   */
  public String getDisplayName(Slot slot, Context cx)
  {
    BValue displayNames = get("displayNames");
    if (displayNames instanceof BNameMap)
    {
      BFormat fmt = ((BNameMap)displayNames).get(slot.getName());
      if (fmt != null)
        return fmt.format(null, cx);
    }
    if (slot.isDynamic())
    {
      BValue val = get((Property) slot);
      if (val instanceof BIMixIn)
        return ((BIMixIn)val).getDisplayNameInParent(cx);
    }

    return slot.getDefaultDisplayName(cx);
  }

  public final BComplex getParent() { return slotMap.getParent(); }

  public final Property getPropertyInParent() { return slotMap.getPropertyInParent(); }

  /**
   * The walk starts at this object, so a component returns itself. It returns null when neither
   * this object nor any ancestor is a component.
   */
  public final BComponent getParentComponent()
  {
    for (BComplex comp = this; comp != null; comp = comp.getParent())
      if (comp.isComponent()) return comp.asComponent();
    return null;
  }

  /**
   * Returns the property through which the chain of non-component values hangs off the nearest
   * ancestor component. Example: component C holds struct S in "a", and S holds struct T in "b";
   * for T the loop checks T (parent S, not a component) and then S (parent C, a component), so it
   * returns "a". It returns null for a component, a parentless value, or a chain with no component
   * above it.
   */
  public final Property getPropertyInParentComponent()
  {
    if (isComponent() || getParent() == null) return null;

    for (BComplex comp = this; comp.getParent() != null; comp = comp.getParent())
      if (comp.getParent().isComponent())
        return comp.getPropertyInParent();
    return null;
  }

  /**
   * Copies with copyHintsDefault, whose defaultOnClone is true; the serial number is taken inside
   * the same lock as the copy.
   */
  public final synchronized BValue newCopy()
  {
    int serialNum = copySerialNum();
    return slotMap.newCopy(copyHintsDefault, serialNum);
  }

  /**
   * A true annotateDefaults selects copyHintsExact, whose defaultOnClone is false; false selects
   * the same hints as newCopy().
   */
  public final synchronized BValue newCopy(boolean annotateDefaults)
  {
    int serialNum = copySerialNum();
    return slotMap.newCopy(annotateDefaults ?
        copyHintsExact : copyHintsDefault, serialNum);
  }

  public final synchronized BValue newCopy(CopyHints hints)
  {
    int serialNum = copySerialNum();
    return slotMap.newCopy(hints, serialNum);
  }

  public final void copyFrom(BComplex other, Context cx)
  { slotMap.copyFrom(other.slotMap, cx); }

  /**
   * Uses Context.copying as the context when the caller gives none.
   */
  public final void copyFrom(BComplex other)
  { slotMap.copyFrom(other.slotMap, Context.copying); }

  /**
   * equals is reference identity, so two distinct objects with identical slots are unequal;
   * structural comparison goes through equivalent instead.
   */
  public final int hashCode() { return super.hashCode(); }
  public final boolean equals(Object b) { return this == b; }

  /**
   * Requires exactly the same runtime class, so a subclass instance is never equivalent to its
   * base class. Slot-by-slot comparison is left to the slot maps.
   */
  public synchronized boolean equivalent(Object obj)
  {
    if (obj == null) return false;
    if (obj.getClass() != getClass()) return false;
    BComplex x = (BComplex)obj;
    return slotMap.equivalent(x.slotMap);
  }

  /**
   * Set the slotFacets to the passed in facets for the passed in slot.
   */
  public final void setFacets(Slot slot, BFacets facets)
  {
    // Passes a null context.
    setFacets(slot, facets, null);
  }

  /**
   * Set the slotFacets to the passed in facets for the passed in slot.
   * Facets of frozen slots are kept in the "slotFacets_" map of the
   * nearest parent component, keyed by the slot's relative path.
   */
  public final void setFacets(Slot slot, BFacets facets, Context cx)
  {
    // Frozen slots are shared by every instance of the type, so a per-instance override cannot
    // live in the slot map and is recorded on the enclosing component instead.
    if  (slot.isFrozen())
    {
      BComplex c = this;
      BComponent p = null;
      StringBuffer slotPath = new StringBuffer();
      // Builds the key prefix from the names between this object and the component, each followed
      // by '/'. Example: component C holds struct "s", which holds this struct "t"; the prefix
      // becomes "s/t/", and the key for slot "x" is "s/t/x". When this object is itself the
      // component, the prefix is empty and the key is just "x".
      while(!c.isComponent())
      {
        slotPath.insert(0, '/');
        slotPath.insert(0, c.getName());
        c = c.getParent();
        // With no component above, p stays null, nothing is stored, and the method returns without
        // error at the final return.
        if (c == null) break;
      }
      if (c != null) p = c.asComponent();
      if (p != null && p instanceof BComponent)
      {
        BFacetsMap fmap = (BFacetsMap)p.get("slotFacets_");
        // The existing map's entries are copied into a fresh HashMap, and a new BFacetsMap is
        // built from it, instead of modifying the stored value in place.
        HashMap hmap = new HashMap();
        if (fmap != null)
        {
          String[] l = fmap.list();
          for(int i=0; i<l.length; i++)
            hmap.put(l[i], fmap.get(l[i]));
        }

        // Passing null facets removes the override for this key.
        if (facets.isNull())
        {
          hmap.remove(slotPath.toString()+ slot.getName());
        }
        else
        {
          // The stored value is built by BFacets.makeRemove from the new facets and the key list
          // of the slot's declared facets; getSlotFacets later combines the entry with those
          // declared facets again.
          hmap.put(slotPath.toString()+ slot.getName(), 
              BFacets.makeRemove(facets, slot.getFacets().list()));
        }

        // An empty result removes the "slotFacets_" property, but only if it already existed.
        if (hmap.size() == 0)
        {
          if (fmap != null)
          p.remove("slotFacets_", cx);
        }
        else
        {
          // The first override adds the property with flags 4 (hidden); later changes replace it
          // with set, so the same cx reaches either call.
          boolean adding = false;
          if (fmap == null) adding = true;
          fmap = BFacetsMap.make(hmap);
          // flags 4: hidden
          if (adding)
            p.add("slotFacets_", fmap, 4, cx);
          else
            p.set("slotFacets_", fmap, cx);
         return;
        }
      }

      return;
    }

    // Only non-frozen slots reach the slot map.
    slotMap.setFacets(slot, facets, cx);
  }

  /**
   * Get the slotFacets for the passed in slot.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    // Walks upward exactly as setFacets does, so both methods derive the same key for the same
    // slot.
    if  (slot.isFrozen())
    {
      BComplex c = this;
      BComponent p = null;
      StringBuffer slotPath = new StringBuffer();
      while(true)
      {
        if(c.isComponent())
        {
          break;
        }
        slotPath.insert(0, '/');
        slotPath.insert(0, c.getName());
        c = c.getParent();
        if (c == null) break;
      }
      // A frozen slot with no enclosing component falls back to its declared facets.
      if (c == null) 
        return slot.getFacets();
      p = c.asComponent();
      BFacetsMap fmap = null;
      if (p != null) fmap = (BFacetsMap)p.get("slotFacets_");
      if (fmap != null)
      {
        BFacets fx = fmap.get(slotPath.toString()+ slot.getName()); 
        if (fx != null)
        {
          // Combines the stored override with the slot's declared facets through BFacets.make; a
          // slot without an entry gets its declared facets unchanged.
          fx = BFacets.make(fx, slot.getFacets()); 
          return fx;
        }
      }
      return slot.getFacets();
    }
    return slot.getFacets();
  }

  /**
   * Convert a property to a string.
   */
  public String propertyValueToString(Property prop, Context cx)
  {
    // With a null cx the facets themselves become the context; otherwise they are layered over cx
    // in a BasicContext, but only when they are not null facets. Example: cx null with facets
    // {units=F} formats with {units=F} alone.
    BFacets f = getSlotFacets(prop);
    if (cx == null) 
      cx = f;
    else if (!f.isNull())
      cx = new BasicContext(cx, f);

    return this.get(prop).toString(cx);
  }

//////////////////////////////////////////////////////////////////////////
// Slots
//////////////////////////////////////////////////////////////////////////

  public final BComplex loadSlots()
  {
    // Returns this so the call can be chained.
    slotMap.loadSlots();
    return this;
  }

  public final Slot getSlot(String name)
  {
    return slotMap.getSlot(name);
  }

  public final Property getProperty(String name)
  {
    // The cast throws ClassCastException when the name belongs to an action or topic; an unknown
    // name yields null.
    return (Property)slotMap.getSlot(name);
  }

  public final Action getAction(String name)
  {
    return (Action)slotMap.getSlot(name);
  }

  public final Topic getTopic(String name)
  {
    return (Topic)slotMap.getSlot(name);
  }

  public final int getSlotCount()
  {
    return slotMap.getSlotCount();
  }

  /**
   * Counts by stepping a property cursor with next(type), so only property slots are tallied.
   */
  public final int getSlotCount(Class type)
  {
    int count = 0;
    SlotCursor c = getProperties();
    while(c.next(type)) ++count;
    return count;
  }

  public final Slot[] getSlotsArray()
  {
    return slotMap.getSlotsArray();
  }

  public final SlotCursor getSlots()
  {
    return slotMap.getSlots();
  }

  public final Property[] getPropertiesArray()
  {
    return slotMap.getPropertiesArray();
  }

  public final Property[] getFrozenPropertiesArray()
  {
    return slotMap.getFrozenPropertiesArray();
  }

  public final Property[] getDynamicPropertiesArray()
  {
    return slotMap.getDynamicPropertiesArray();
  }

  public final SlotCursor getProperties()
  {
    return slotMap.getProperties();
  }

  public final Action[] getActionsArray()
  {
    return slotMap.getActionsArray();
  }

  public final SlotCursor getActions()
  {
    return slotMap.getActions();
  }

  public final Topic[] getTopicsArray()
  {
    return slotMap.getTopicsArray();
  }


  public final SlotCursor getTopics()
  {
    return slotMap.getTopics();
  }


  public final BValue get(Property prop)
  {
    return slotMap.get(prop);
  }

  public final boolean getBoolean(Property prop)
  {
    return slotMap.getBoolean(prop);
  }

  public final int getInt(Property prop)
  {
    return slotMap.getInt(prop);
  }

  public final long getLong(Property prop)
  {
    return slotMap.getLong(prop);
  }

  public final float getFloat(Property prop)
  {
    return slotMap.getFloat(prop);
  }

  public final double getDouble(Property prop)
  {
    return slotMap.getDouble(prop);
  }

  public final String getString(Property prop)
  {
    return slotMap.getString(prop);
  }

  public final BValue get(String name)
  {
    return slotMap.get(name);
  }

  public final void set(Property prop, BValue val, Context cx)
  {
    // Both the old and the new value's slot maps are captured before delegating. val must be
    // non-null because its slot map is read, while a missing old value just gives a null
    // oldSlotMap.
    BValue oldVal = get(prop);
    ComplexSlotMap oldSlotMap = (oldVal == null ? null : oldVal.getSlotMap());

    BValue newVal = val;
    ComplexSlotMap newSlotMap = newVal.getSlotMap();

    slotMap.set(prop, oldVal, oldSlotMap, newVal, newSlotMap, cx);
  }

  /**
   * Same as the three-argument form with a null context.
   */
  public final void set(Property prop, BValue val)
  {
    set(prop, val, null);
  }

  public final void setBoolean(Property prop, boolean val, Context cx)
  {
    slotMap.setBoolean(prop, val, cx);
  }

  public final void setInt(Property prop, int val, Context cx)
  {
    slotMap.setInt(prop, val, cx);
  }

  public final void setLong(Property prop, long val, Context cx)
  {
    slotMap.setLong(prop, val, cx);
  }

  public final void setFloat(Property prop, float val, Context cx)
  {
    slotMap.setFloat(prop, val, cx);
  }

  public final void setDouble(Property prop, double val, Context cx)
  {
    slotMap.setDouble(prop, val, cx);
  }

  public final void setString(Property prop, String val, Context cx)
  {
    slotMap.setString(prop, val, cx);
  }

  public final void setBoolean(Property prop, boolean val)
  {
    slotMap.setBoolean(prop, val, null);
  }

  public final void setInt(Property prop, int val)
  {
    slotMap.setInt(prop, val, null);
  }

  public final void setLong(Property prop, long val)
  {
    slotMap.setLong(prop, val, null);
  }

  public final void setFloat(Property prop, float val)
  {
    slotMap.setFloat(prop, val, null);
  }

  public final void setDouble(Property prop, double val)
  {
    slotMap.setDouble(prop, val, null);
  }

  public final void setString(Property prop, String val)
  {
    slotMap.setString(prop, val, null);
  }

  public final void set(String name, BValue val)
  {
    // An unknown name raises NoSuchSlotException; a name that belongs to an action or topic fails
    // the cast inside getProperty.
    Property prop = getProperty(name);
    if (prop == null) throw new NoSuchSlotException(name);
    set(prop, val);
  }

  public final void set(String name, BValue val, Context cx)
  {
    Property prop = getProperty(name);
    if(prop == null) throw new NoSuchSlotException("No such slot: " + name);
    set(prop, val, cx);
  }

//////////////////////////////////////////////////////////////////////////
//  Flags
//////////////////////////////////////////////////////////////////////////

  public final int getFlags(Slot slot) { return slotMap.getFlags(slot); }

  public final void setFlags(Slot slot, int mask)
  {
    // Passes a null context.
    slotMap.setFlags(slot, mask, null);
  }

  public final void setFlags(Slot slot, int mask, Context cx)
  {
    slotMap.setFlags(slot, mask, cx);
  }

//////////////////////////////////////////////////////////////////////////
// Spy
//////////////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out) throws Exception
  {
    // Sections are written in a fixed order between startProps and endProps: properties, actions,
    // topics, knobs, subscribers, space node, then debug.
    out.startProps();
    spyProperties(out);
    spyActions(out);
    spyTopics(out);
    spyKnobs(out);
    spySubscribers(out);
    spySpaceNode(out);
    spyDebug(out);
    out.endProps();
  }

  void spyProperties(SpyWriter out)
  {
    // Slots are loaded before the cursor walk so every property is present.
    loadSlots();
    // Permissions come from the nearest component (this object or an ancestor); with none, every
    // property is shown.
    BComponent permComp = getParentComponent();
    BPermissions perms = permComp == null ? null : permComp.getPermissions(out.getContext());
    boolean firstTime = true;
    SlotCursor c = getProperties();
    while(c.next())
    {
      Property prop = c.property();
      BObject val = c.get();

      boolean keep = false;
      // A viewer with operator read but no admin read sees simple and struct values only when
      // their slot has the operator flag, and child components only when that child's own
      // permissions grant operator read. Admin read, or no permissions at all, shows everything;
      // any other case shows nothing.
      if(perms != null && !perms.hasAdminRead() && perms.hasOperatorRead())
      {
       if((val.isSimple() || val.isStruct()) && Flags.isOperator(this, c.slot()))
         keep = true;
       else if(val.isComponent())
       {
         BComponent comp = (BComponent)val;
         if(comp.getPermissions(out.getContext()).hasOperatorRead())
           keep = true;
       }
      }
      else if(perms == null || perms.hasAdminRead())
         keep = true;
      if(!keep) continue;

      // The "Properties" title is written only once a row passes the filter, so a fully filtered
      // section leaves no heading.
      if(firstTime) { out.trTitle("Properties", 2); firstTime = false; }
      spySlot(out, prop.getName(), getFlags(prop), val);
    }
  }

  /**
   * Admin read shows every action; operator read alone shows only operator-flagged actions. The
   * title is written before the first shown row.
   */
  void spyActions(SpyWriter out)
  {
    Action[] tops = getActionsArray();
    if (tops.length == 0) return;
    boolean firstTime = true;

    BPermissions perms = ((BComponent)this).getPermissions(out.getContext());
    for(int i = 0; i < tops.length; i++)
    {
      if(perms.hasAdminRead() || (!perms.hasAdminRead() && perms.hasOperatorRead() && Flags.isOperator(this, tops[i])))
      {
        if(firstTime) { out.trTitle("Actions", 2); firstTime = false; }
        spySlot(out, tops[i].getName(), getFlags(tops[i]), tops[i]);
      }
    }
  }

  /**
   * Uses the same permission filter and lazy title as spyActions, applied to topics.
   */
  void spyTopics(SpyWriter out)
  {
    Topic[] tops = getTopicsArray();
    if (tops.length == 0) return;
    boolean firstTime = true;
    BPermissions perms = ((BComponent)this).getPermissions(out.getContext());
    for(int i = 0; i < tops.length; i++)
    {
      if(perms.hasAdminRead() || (!perms.hasAdminRead() && perms.hasOperatorRead() && Flags.isOperator(this, tops[i])))
      {
        if(firstTime) { out.trTitle("Topics", 2); firstTime = false; }
        spySlot(out, tops[i].getName(), getFlags(tops[i]), tops[i]);
      }
    }
  }


  /**
   * Property names become links to their escaped slot path. A zero flag mask is written as "{0}"
   * and any other mask as its encoded string, and the value goes through out.safe.
   */
  void spySlot(SpyWriter out, String name, int flags, Object val)
  {
    Slot slot = getSlot(name);
    if (slot.isProperty()) name = "<a href='" + out.href(SlotPath.escape(name)) + "'>" + name + "</a>";
    
    out.w("<tr><td align='left' nowrap='true'><b>").w(name).w("</b>");
    if (flags == 0) out.w("{0}");
    else out.w(" {").w(Flags.encodeToString(flags)).w("}");
    out.w("</td><td align='left' nowrap='true'>").safe(val.toString()).w("</td></tr>\n");
  }

  /**
   * Knobs, subscribers and space-node details are written only for components, and only when there
   * are entries, except the space node, which always writes its section for a component.
   */
  void spyKnobs(SpyWriter out)
  {
    if (!isComponent()) return;
    Knob[] knobs = asComponent().getKnobs();
    if (knobs.length == 0) return;
    out.trTitle("Knobs", 2);
    for(int i=0; i<knobs.length; ++i)
      out.prop(knobs[i].getSourceSlotName(), knobs[i].getLink());
  }

  /**
   * Each subscriber gets one full-width row.
   */
  void spySubscribers(SpyWriter out)
  {
    if (!isComponent()) return;
    Subscriber[] subs = asComponent().getSubscribers();
    if (subs.length == 0) return;
    out.trTitle("Subscribers", 2);
    for(int i=0; i<subs.length; ++i)
      out.w("<tr><td colspan='2'>").w(subs[i]).w("</td></tr>");
  }

  /**
   * Writes the component's mount state, handle, host, session, space and its various ords as
   * name/value rows.
   */
  void spySpaceNode(SpyWriter out)
  {
    if (!isComponent()) return;
    BComponent comp = (BComponent)this;
    
    out.trTitle("SpaceNode", 2);
    out.prop("isMounted", comp.isMounted());
    out.prop("handle", comp.getHandle());
    out.prop("slotPath", comp.getSlotPath());
    out.prop("host", comp.getHost());
    out.prop("session", comp.getSession());
    out.prop("space", comp.getSpace());
    out.prop("absoluteOrd", comp.getAbsoluteOrd());
    out.prop("ordInHost", comp.getOrdInHost());
    out.prop("ordInSession", comp.getOrdInSession());
    out.prop("ordInSpace", comp.getOrdInSpace());
    out.prop("handleOrd", comp.getHandleOrd());
    out.prop("slotPathOrd", comp.getSlotPathOrd());
    out.prop("navOrd", comp.getNavOrd());
  }

  /**
   * The common rows apply to every complex. Component-only rows cast slotMap to ComponentSlotMap
   * for broker-load and deep category mask data.
   */
  void spyDebug(SpyWriter out)
  {
    out.trTitle("Debug", 2);
    out.prop("debugString", toDebugString());
    out.prop("type", getType());
    out.prop("parent", getParent());
    out.prop("propertyInParent", getPropertyInParent());

    if (isComponent())
    {
      BComponent c = (BComponent)this;

      out.prop("running", c.isRunning());
      out.prop("subscribed", c.isSubscribed());
      out.prop("permanentlySubscribed", c.isPermanentlySubscribed());
      out.prop("knobCount", c.getKnobCount());
      out.prop("permissions",   c.getPermissions(out.getContext()));
      out.prop("slotsLoaded", ((ComponentSlotMap)slotMap).isBrokerPropsLoaded());
      out.prop("categoryMask", c.getCategoryMask());
      out.prop("appliedCategoryMask", c.getAppliedCategoryMask());
      out.prop("deepOrCategoryMask",((ComponentSlotMap)slotMap).getDeepOrCategoryMask());
    }
  }

//////////////////////////////////////////////////////////////////////////
// Property factories
//////////////////////////////////////////////////////////////////////////

  protected static Property newProperty(int flags, BValue defaultValue, BFacets facets)
  {
    if (defaultValue == null) 
      throw new NullPointerException("Null defaultValue");

    if (facets == null) 
      facets = BFacets.NULL;

    return new NProperty(flags, defaultValue, facets);
  }
  /**
   * The primitive overloads box their value with the matching B-type make method; the forms
   * without facets pass null, which becomes BFacets.NULL.
   */
  protected static Property newProperty(int flags, boolean v, BFacets f) { return newProperty(flags, BBoolean.make(v), f); }
  protected static Property newProperty(int flags, int v, BFacets f)     { return newProperty(flags, BInteger.make(v), f); }
  protected static Property newProperty(int flags, long v, BFacets f)    { return newProperty(flags, BLong.make(v), f); }
  protected static Property newProperty(int flags, float v, BFacets f)   { return newProperty(flags, BFloat.make(v), f); }
  protected static Property newProperty(int flags, double v, BFacets f)  { return newProperty(flags, BDouble.make(v), f); }
  protected static Property newProperty(int flags, String v, BFacets f)  { return newProperty(flags, BString.make(v), f); }
  protected static Property newProperty(int flags, BValue v) { return newProperty(flags, v, null); }
  protected static Property newProperty(int flags, boolean v) { return newProperty(flags, BBoolean.make(v), null); }
  protected static Property newProperty(int flags, int v)     { return newProperty(flags, BInteger.make(v), null); }
  protected static Property newProperty(int flags, long v)    { return newProperty(flags, BLong.make(v), null); }
  protected static Property newProperty(int flags, float v)   { return newProperty(flags, BFloat.make(v), null); }
  protected static Property newProperty(int flags, double v)  { return newProperty(flags, BDouble.make(v), null); }
  protected static Property newProperty(int flags, String v)  { return newProperty(flags, BString.make(v), null); }

//////////////////////////////////////////////////////////////////////////
// Framework
//////////////////////////////////////////////////////////////////////////

  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch(id)
    {
      case 1:  return slotMap;  // request for the complex slot map
      default:                   return super.fw(id, a, b, c, d);
    }
  }

  /**
   * Package-private access used by set(), which reads the slot maps of both the old and the new
   * value.
   */
  final ComplexSlotMap getSlotMap() { return slotMap; }

  /**
   * The lexicon of the module of this complex's type.
   */
  public javax.baja.util.Lexicon getLexicon()
  {
    // Resolved through the type's module, so subclasses in other modules get their own lexicon.
    return getType().getModule().getLexicon();
  }

  /**
   * Each concrete subclass must override getType with its own Type; the constructor checks this.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComplex.class);



//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  BComplex()
  {
    // Calls getType() on the runtime class. A subclass whose type class differs from its own class
    // is rejected with TypeIntrospectionException unless its class name starts with "auto.".
    ComplexType type = (ComplexType) getType();
    if (type.getTypeClass() != getClass())
      if (!getClass().getName().startsWith("auto."))
        throw new TypeIntrospectionException(getClass(), "Class does override the getType() method");
        
    // The slot map is created by the type and then bound to this instance; every accessor above
    // relies on it being set here.
    slotMap = type.newSlotMap();
    slotMap.init(type, this);
  }

  /**
   * Set once in the constructor and shared with the subclass code in this package.
   */
  ComplexSlotMap slotMap;
  /**
   * Shared by every instance; the static block below sets defaultOnClone to true for the default
   * hints and false for the exact hints.
   */
  private static CopyHints copyHintsDefault;
  private static CopyHints copyHintsExact;

  static {
      copyHintsDefault = new CopyHints();
      copyHintsDefault.defaultOnClone = true;
      copyHintsExact = new CopyHints();
      copyHintsExact.defaultOnClone = false;
 }
}
