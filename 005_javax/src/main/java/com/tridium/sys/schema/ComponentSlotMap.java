package com.tridium.sys.schema;

import com.tridium.dataRecovery.BDataRecoveryComponentEvent;
import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.sys.Nre;
import com.tridium.sys.engine.EngineUtil;
import com.tridium.sys.engine.LocalKnob;
import com.tridium.sys.engine.NKnob;
import com.tridium.sys.engine.SlotKnobs;
import com.tridium.sys.transfer.TransferListener;
import com.tridium.sys.transfer.TransferStrategy;
import com.tridium.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.naming.BOrd;
import javax.baja.naming.BasicQuery;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BIProtected;
import javax.baja.security.BPassword;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.space.BComponentSpace;
import javax.baja.space.TrapCallbacks;
import javax.baja.sync.Transaction;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.AlreadyParentedException;
import javax.baja.sys.BAction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BLink;
import javax.baja.sys.BString;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CopyHints;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Flags;
import javax.baja.sys.FrozenSlotException;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Knob;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Topic;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BUnrestrictedFolder;

/**
 * ComponentSlotMap is an abstract class used for the
 * implementation of slots on a BComponent.
 */
public abstract class ComponentSlotMap
  extends ComplexSlotMap
  implements ObjectUtil.NameContainer
{
////////////////////////////////////////////////////////////////
// Static Fields
////////////////////////////////////////////////////////////////

  static final int CHANGED                 = 0;
  static final int ADDED                   = 1;
  static final int REMOVED                 = 2;
  static final int RENAMED                 = 3;
  static final int REORDERED               = 4;
  static final int PARENTED                = 5; // child
  static final int UNPARENTED              = 6; // child
  static final int ACTION_INVOKED          = 7; // action
  static final int TOPIC_FIRED             = 8; // topic
  static final int FLAGS_CHANGED           = 9;
  static final int FACETS_CHANGED          = 10;
  static final int RECATEGORIZED           = 11;
  static final int KNOB_ADDED              = 12;
  static final int KNOB_REMOVED            = 13;
  static final int STARTED                 = 14;
  static final int STOPPED                 = 15;

  // component event id fired for each internal event id
  static final int[] COMPONENT_EVENT =
  {
    0,                                     // CHANGED
    1,                                     // ADDED
    2,                                     // REMOVED
    3,                                     // RENAMED
    4,                                     // REORDERED
    -1,                                    // PARENTED
    -1,                                    // UNPARENTED
    -1,                                    // ACTION_INVOKED
    5,                                     // TOPIC_FIRED
    6,                                     // FLAGS_CHANGED
    7,                                     // FACETS_CHANGED
    10,                                    // RECATEGORIZED
    8,                                     // KNOB_ADDED
    9,                                     // KNOB_REMOVED
    19,                                    // STARTED
    20,                                    // STOPPED
  };


  // component event id fired on the child for each internal event id
  static final int[] COMPONENT_CHILD_EVENT =
  {
    -1,                                    // CHANGED
    11,                                    // ADDED
    12,                                    // REMOVED
    13,                                    // RENAMED
    14,                                    // REORDERED
    -1,                                    // PARENTED
    -1,                                    // UNPARENTED
    -1,                                    // ACTION_INVOKED
    -1,                                    // TOPIC_FIRED
    15,                                    // FLAGS_CHANGED
    16,                                    // FACETS_CHANGED
    -1,                                    // RECATEGORIZED
    -1,                                    // KNOB_ADDED
    -1,                                    // KNOB_REMOVED
    -1,                                    // STARTED
    -1,                                    // STOPPED
  };

  // mask
  static final int INITIALIZED   = 1 << 0; // component has been full init
  static final int MOUNTED       = 1 << 1; // is component mounted
  static final int RUNNING       = 1 << 2; // is component running
  static final int BROKER_PROPS_LOADED = 1 << 3; // dynamic props have been loaded
  static final int PENDING_MOVE  = 1 << 4; // is a move operation pending
  static final int PERMANENT_SUBSCRIBE = 1 << 5; // permanently subscribed
  static final int IS_WIDGET     = 1 << 6;

  public static final boolean REQUIRE_SUPER_USER_PERMISSION =
      Boolean.valueOf(System.getProperty("niagara.program.requireSuperUser","true")).booleanValue();

  static TypeInfo PROG_OBJ_TYPE_INFO = null;
  static TypeInfo PROG_CODE_TYPE_INFO = null;


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Initialize this ComplexSlotMap to be in-sync
   * with the specified ComplexType and BComplex.
   */
  public final void init(ComplexType type, BComplex instance)
  {
    // The super init runs before the initialized bit is set, so fireComponentEvent and
    // findRecoveryData stay silent for anything that happens during super.init.
    super.init(type, instance);
    setInitialized(true);

    // create our own copy of the default flags
    int[] defaultFlags = type.defaultFlags;
    // Each instance gets a private copy of the type's default flags, because setFlags writes into
    // frozenFlags by slot index and must not change the shared defaults for every other instance
    // of the type.
    int[] flags = new int[defaultFlags.length];
    System.arraycopy(defaultFlags, 0, flags, 0, flags.length);
    this.frozenFlags = flags;

    // check if this component is a Widget
    if (instance.fw(301) != null)
    {
      setIsWidget(true);
    }
  }

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Get the slot name of this component.  This is the
   * name of the property the component is parented under
   * in its parent.  If this is a top level component
   * (not parented under another component) then return
   * the name supplied by the component itself.
   */
  public final String getName()
  {
    if (this.propertyInParent != null)
    {
      return this.propertyInParent.getName();
    }
    else
    {
      return (String)instance.fw(24);
    }
  }

  /**
   * Get the user display name for the component.
   */
  public final String getDisplayName(Context cx)
  {
    // pick the right callback based on whether parented under something
    if (propertyInParent != null)
    {
      return super.getDisplayName(cx);
    }
    else
    {
      if (space != null && space.getRootComponent() == instance)
      {
        return space.getNavDisplayName(cx);
      }
      else
      {
        return (String)instance.fw(25, cx, null, null, null);
      }
    }
  }

  /**
   * Get the handle assigned to the component by a
   * ComponentSpace or null if not mapped a handle.
   */
  public final Object getHandle()
  {
    return handle;
  }

  /**
   * Set the handle used by the ComponentSpace to refer to this
   * component.
   */
  public final void setHandle(Object h)
  {
    handle = (String)h;
  }

  /**
   * Get the SlotPath relative to the root.
   */
  public final SlotPath getSlotPath()
  {
    if (space == null) return null;

    // Names are collected from this component up to the root and then reversed; for a component at
    // root/a/b the list is [b, a] and the path becomes slot:/a/b. The root itself is never added,
    // so the root's own path has no names.
    ArrayList path = new ArrayList();
    BComponent curC = instance.asComponent();
    BComponent root = space.getRootComponent();
    // The walk also stops at a null parent, so a component whose chain never reaches the space
    // root still gets a path built from the names above it.
    while (curC != null && curC != root)
    {
      path.add(curC.getName());
      curC = (BComponent)curC.getParent();
    }
    String[] names = new String[path.size()];
    int n = path.size();
    for (int i=0; i<n; ++i)
    {
      names[n-i-1] = (String)path.get(i);
    }
    return new SlotPath("slot", names);
  }

  /**
   * Get the SlotPath suitable for audit logs.
   */
  SlotPath getAuditSlotPath(Context cx)
  {
    // Once unmounted, the component has no slot path of its own, so the path carried in the
    // context is used for the audit entry instead.
    SlotPath sp = instance.asComponent().getSlotPath();
    if (sp == null && cx != null)
    {
      sp = ComplexSlotMap.getSlotPathFromContext(cx);
    }
    return sp;
  }


////////////////////////////////////////////////////////////////
// Comparison
////////////////////////////////////////////////////////////////

  /**
   * Return if the specified ComplexSlotMap is
   * equivalent to this one.  Used by BComplex.equals.
   */
  public final boolean equivalent(ComplexSlotMap that)
  {
    if (!super.equivalent(that)) return false;

    ComponentSlotMap t = (ComponentSlotMap)that;
    // An absent dynamic table and an empty one count as the same thing, so a component that had a
    // slot added and then removed still compares equal to a fresh one.
    if (this.table == null || table.count == 0)
      return t.table == null || t.table.count == 0;

    return this.table.equivalent(t.table);
  }

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  /**
   * Copy the frozen property values (as a complex does), then the other
   * component's dynamic properties: those of the same name and class are
   * copied into in place, the others set or added as copies with its
   * flags and facets.  Dynamic properties the other lacks are kept (a
   * component's own children, such as an extension, survive the copy).
   */
  public void copyFrom(ComplexSlotMap oth, Context cx)
  {
    super.copyFrom(oth, cx);
    if (!(oth instanceof ComponentSlotMap)) return;
    BComponent dst = (BComponent)instance;
    BComponent src = (BComponent)oth.instance;
    Property[] theirs = src.getDynamicPropertiesArray();
    for (int i = 0; i < theirs.length; ++i)
    {
      BValue v = src.get(theirs[i]);
      Property p = dst.getProperty(theirs[i].getName());
      if (p == null)
        dst.add(theirs[i].getName(), v.newCopy(), src.getFlags(theirs[i]), theirs[i].getFacets(), cx);
      else if (!v.isSimple() && dst.get(p).getClass() == v.getClass())
        dst.get(p).asComplex().copyFrom(v.asComplex(), cx);
      else
        dst.set(p, v.newCopy(), cx);
    }
  }

  /**
   * Return a new copy of the specified ComplexSlotMap.
   * Used by newCopy callbacks on BComplex.  The copyIndex
   * argument is used when generating swizzled handles.
   */
  public final BComplex newCopy(CopyHints hints, int copyIndex)
  {
    // update status if transfer
    if (hints instanceof TransferListener)
    {
      ((TransferListener)hints).updateStatus("Copying \"" + TransferStrategy.toString(instance) + "\"...");
    }

    // give control to result of space callbacks
    if (space != null)
    {
      // store off obj graph in array and call the space callbacks
      // to see if one of the objects has changed
      BValue[] in = new BValue[] { instance };
      // The load callbacks may return a replacement for the whole graph; when the first entry is
      // non-null that replacement is returned as is, and no dynamic slot is copied here.
      BValue[] out = space.getLoadCallbacks().newCopy(in, hints);

      // if something changed, return it
      if (out != null && out[0] != null) return (BComplex)out[0];
    }

    // call super to create top level copy
    BComponent dup = (BComponent)super.newCopy(hints, copyIndex);

    // check if the copy is made on behalf of a user
    Context copying = Context.copying;
    // The copy counts as made for a user when the context has a user, or has a "username" facet.
    // Password slots are left out of such copies.
    boolean isService = hints.cx != null &&
      (hints.cx.getUser() != null ||
       hints.cx.getFacets() != null && hints.cx.getFacets().gets("username", null) != null);

    // copy component stuff specific to ComponentSlotMap
    ComponentSlotMap s = getComponentSlotMap(dup);
    // A handle is swizzled only when the hints ask for it; otherwise the copy keeps no handle,
    // since handle is left unset on the new map.
    if (hints.swizzleHandles && handle != null) s.handle = swizzle(handle, copyIndex);

    s.frozenFlags = new int[this.frozenFlags.length];

    System.arraycopy(this.frozenFlags, 0,
                     s.frozenFlags, 0,
                     this.frozenFlags.length);

    s.cat = this.cat;

    // recursively copy dynamic properties
    if (table == null) return dup;
    // Only dynamic slots are copied here. Frozen properties come from super.newCopy, and any name
    // already on the duplicate is kept rather than overwritten.
    for (int i=0; i<table.count; ++i)
    {
      NProperty p = table.slots[i];
      String name = p.name;

      // skip direct links
      BValue v = p.value;
      // Direct links are skipped, so a copy never carries a link that points straight back at the
      // source objects.
      if (v instanceof BLink && ((BLink)v).isDirect()) continue;

      // if slot already exists, don't override
      if (dup.getSlot(name) != null) continue;

      // if this is default on clone and this is a default property, skip
      if ( hints.defaultOnClone && (p.flags & 0x2000) == 0x2000 ) continue;

      // if copying for a user, don't clone password slots
      if (isService && p.getType().equals(BPassword.TYPE)) continue;

      // A child component the user cannot read is left out of the copy entirely. Without a context
      // every child is copied.
      if (v.isComponent() && hints.cx != null)
      {
      // check to see if the current user has read permissions for the component; if not,
      // the component should not be added to the duplicate
        if (((BComponent)v).getPermissions(hints.cx).hasOperatorRead())
        {
          BValue d = newCopy(v, hints, copyIndex);
          dup.add(name, d, p.flags, p.facets, copying);
        }
      }
      else
      {
        BValue d = newCopy(v, hints, copyIndex);
        dup.add(name, d, p.flags, p.facets, copying);
      }
    }

    return dup;
  }

  /**
   * Generate a swizzled handle from the specified
   * handle and copy index.
   */
  public static BOrd swizzle(BOrd origOrd, int copyIndex)
  {
    try
    {
      // Only ords starting with "h:" are rewritten, and only the first query changes; for "h:12"
      // and copyIndex 26 the result is "h:copy-1a-12". Any parse failure returns the original ord
      // unchanged.
      if (!origOrd.toString().startsWith("h:")) return origOrd;
      OrdQuery[] queries = origOrd.parse();
      queries[0] = new BasicQuery("h", swizzle(queries[0].getBody(), copyIndex));
      return BOrd.make(queries);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return origOrd;
    }
  }

  /**
   * Generate a swizzled handle from the original
   * handle and copy index.
   */
  public static String swizzle(String h, int copyIndex)
  {
    // The copy index is written in hex, so index 26 with handle "12" gives "copy-1a-12".
    return SWIZZLE_PREFIX + Integer.toHexString(copyIndex) + '-' + h;
  }

  /**
   * Unswizzle the handle string.  Return original string if not a swizzled handle.
   */
  public static String unswizzle(String h)
  {
    if (!h.startsWith(SWIZZLE_PREFIX)) return h;
    // The search for '-' starts one character past the prefix, which skips at least one hex digit;
    // "copy-1a-12" yields "12". A prefixed string with no later '-' comes back unchanged.
    int s = h.indexOf('-', SWIZZLE_PREFIX.length()+1);
    if (s < 0) return h;
    return h.substring(s+1);
  }

  /**
   * Prefix string used to signify a swizzled handle
   * (ex: "copy-ab12-h123").
   */
  public static final String SWIZZLE_PREFIX = "copy-";


////////////////////////////////////////////////////////////////
// Slot access
////////////////////////////////////////////////////////////////

  /**
   * Get an override value for the specified property.
   * Only widgets supply override values; otherwise
   * return null.
   */
  BValue getOverride(Property prop)
  {
    if (isWidget()) 
    {
      return (BValue)instance.fw(19, prop, null, null, null);
    }
    else 
    {
      return null;
    }
  }
  
  /**
   * Get the total number of slots on the object.
   */
  public final int getSlotCount()
  {
    // Frozen slots always come first, followed by dynamic ones; the same ordering holds for every
    // array and cursor below.
    if (table == null)
      return getType().slots.length;
    else
      return getType().slots.length + table.count;
  }

  /**
   * Get a slot by name or return null if not found.
   */
  public final Slot getSlot(String name)
  {
    // check compiled slots
    Slot slot = (Slot)getType().byName.get(name);
    if (slot != null) return slot;

    // check dynamic table
    if (table != null) return table.get(name);

    // not found
    return null;
  }

  /**
   * Return an array of all the slots in this component.
   */
  public final Slot[] getSlotsArray()
  {
    if (table == null) return super.getSlotsArray();
    NSlot[] base = getType().slots;
    Slot[] ret = new Slot[base.length + table.count];
    System.arraycopy(base, 0, ret, 0, base.length);
    table.copyInto(ret, base.length);
    return ret;
  }

  /**
   * Return an array of all the properties in this component.
   */
  public final Property[] getPropertiesArray()
  {
    if (table == null) return super.getPropertiesArray();
    NProperty[] base = getType().properties;
    Property[] ret = new Property[base.length + table.count];
    System.arraycopy(base, 0, ret, 0, base.length);
    table.copyInto(ret, base.length);
    return ret;
  }

  /**
   * Return an array of all frozen properties in this component.
   */
  public Property[] getFrozenPropertiesArray()
  {
    return super.getPropertiesArray();
  }

  /**
   * Return an array of all non-frozen properties in this component.
   */
  public Property[] getDynamicPropertiesArray()
  {
    if (table == null) return super.getDynamicPropertiesArray();
    Property[] ret = new Property[table.count];
    table.copyInto(ret, 0);
    return ret;
  }

  /**
   * Return an array of all the actions in this component.
   */
  public final Action[] getActionsArray()
  {
    if (table == null) return super.getActionsArray();
    NAction[] base = getType().actions;
    Action[] tmp = new Action[base.length + table.count];
    int n = base.length;
    System.arraycopy(base, 0, tmp, 0, n);
    // The scratch array is sized for the worst case and then trimmed to n, since only some dynamic
    // slots are actions.
    for (int i=0; i<table.count; ++i)
    {
      if (table.slots[i].isAction())
      {
        tmp[n++] = table.slots[i].asAction();
      }
    }
    Action[] ret = new Action[n];
    System.arraycopy(tmp, 0, ret, 0, n);
    return ret;
  }

  /**
   * Return an array of all the topics in this component.
   */
  public final Topic[] getTopicsArray()
  {
    if (table == null) return super.getTopicsArray();
    NTopic[] base = getType().topics;
    Topic[] tmp = new Topic[base.length + table.count];
    int n = base.length;
    System.arraycopy(base, 0, tmp, 0, n);
    for (int i=0; i<table.count; ++i)
    {
      if (table.slots[i].isTopic())
      {
        tmp[n++] = table.slots[i].asTopic();
      }
    }
    Topic[] ret = new Topic[n];
    System.arraycopy(tmp, 0, ret, 0, n);
    return ret;
  }

  /**
   * Get all the slots on this.  This includes both static
   * and runtime dynamically added slots.
   */
  public final SlotCursor getSlots()
  {
    return new SlotsCursor(instance, getType().slots, table);
  }

  /**
   * Get a cursor over the declared and dynamic properties.
   */
  public final SlotCursor getProperties()
  {
    return new PropertyCursor(instance, getType().properties, table);
  }

  /**
   * Get a cursor over the declared and dynamic actions.
   */
  public final SlotCursor getActions()
  {
    return new ActionCursor(instance, getType().actions, table);
  }

  /**
   * Get a cursor over the declared and dynamic topics.
   */
  public final SlotCursor getTopics()
  {
    return new TopicCursor(instance, getType().topics, table);
  }

////////////////////////////////////////////////////////////////
// Flags
////////////////////////////////////////////////////////////////

  /**
   * Get the flags for the specified slot.  See
   * javax.baja.sys.Flags for the list of flag bits.
   */
  public int getFlags(Slot slot)
  {
    NSlot s = (NSlot)slot;
    try
    {
      // Frozen slots read flags from the per-instance array at their index, while dynamic slots
      // keep flags on the slot object itself. On an index mismatch the state is printed and the
      // exception rethrown.
      return (s.isFrozen) ? frozenFlags[s.index] : s.flags;
    }
    catch (RuntimeException e)
    {
      System.out.println("ComponentSlotMap.getFlags: " + s);
      System.out.println("  instance.type  " + getType());
      System.out.println("  slot.type:     " + s.getDeclaringType());
      System.out.println("  slot.index:    " + s.index);
      System.out.println("  slot.isFrozen: " + s.isFrozen);
      System.out.println("  type.slots.length:        " + getType().slots.length);
      System.out.println("  type.defaultFlags.length: " + getType().defaultFlags.length);
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Set the flags for the specified slot.
   */
  public void setFlags(Slot slot, int flags, Context cx)
  {
    NSlot s = (NSlot)slot;

    // check if bits unchanged
    if (getFlags(s) == flags) return;

    // check preconditions
    BComponent c = (BComponent)instance;
    c.checkSetFlags(slot, flags, cx);

    // transaction if specified as argument
    if (cx instanceof Transaction)
    {
      ((Transaction)cx).setFlags(c, s, flags, null);
      return;
    }

    // delegate to trap if mounted in space
    TrapCallbacks trap = getSpaceTrap();
    if (trap  != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      trap.setFlags(c, s, flags, cx);
      return;
    }

    // check security checks
    BUser user = null;
    String oldValueStr = null;
    // Security checks and audit logging happen only when the context carries a user. Such a user
    // needs admin write on the component and also on a protected property value.
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(c, BPermissions.adminWrite);

      // we need to check permissions on an NProperty
      if (s instanceof NProperty)
      {
        BValue v = get((NProperty)s);
        if (v instanceof BIProtected)
        {
          user.check((BIProtected)v, BPermissions.adminWrite);
        }
      }
      oldValueStr = Flags.encodeToString(getFlags(slot));
    }
    
    // give any data recovery component recorders a chance to look at the change before
    // it actually happens
    BDataRecoveryComponentRecorder recorder = findRecoveryData(6, s, flags, cx);
    
    // record the change before it is applied
    if (recorder != null)
    {
      BDataRecoveryComponentEvent recoveryEvent = BDataRecoveryComponentEvent.makeFlagsChangeEvent(c,
                                                                                                   s.getName(),
                                                                                                   flags);
      recorder.record(recoveryEvent, cx);
    }

    // update bits
    synchronized(instance)
    {
      if (s.isFrozen)
      {
        // The value is checked again under the lock, because another thread may have set the same
        // flags after the early check; in that case no event or audit is produced.
        if (frozenFlags[s.index] == flags) return;
        frozenFlags[s.index] = flags;
      }
      else
      {
        if (s.flags == flags) return;
        s.flags = flags;
      }
    }

    // fire flags changed event
    fireComponentEvent(FLAGS_CHANGED, s, null, null, cx);

    // audit log changes
    if (user != null)
    {
      String newValueStr = Flags.encodeToString(flags);
      audit(getAuditSlotPath(cx), user, "Flags Changed", s.name, oldValueStr, newValueStr);
    }
  }

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////

  /**
   * Get the space we are mounted into.
   */
  public final BComponentSpace getSpace()
  {
    return space;
  }

  /**
   * Get the trap callbacks we should use.
   */
  public final TrapCallbacks getSpaceTrap()
  {
    if (space == null) return null;
    return space.getTrapCallbacks();
  }

  /**
   * Load dynamic slots through the space's load
   * callbacks if not already loaded.
   */
  public void loadSlots()
  {
    if (space == null) return;
    if (isBrokerPropsLoaded()) return;
    space.getLoadCallbacks().loadSlots((BComponent)instance);
    setBrokerPropsLoaded(true);
  }


////////////////////////////////////////////////////////////////
// Subscriptions
////////////////////////////////////////////////////////////////

  /**
   * Linear array of objects with callbacks used for
   * subscriptions, including pending subscribers.
   */
  private Subscriber[] subscribers;

  /**
   * Do we have subscribers.  Permanently subscribed components
   * and running components with knobs count as subscribed
   * even with zero subscribers.
   */
  public final boolean isSubscribed()
  {
    // A running component with installed knobs counts as subscribed even when it has no
    // subscribers, so its links keep getting change events.
    if (isPermanentlySubscribed() || knobCount > 0 && isRunning())
      return true;

    // check non-PendingSubscribers
    boolean result = false;
    // Pending subscribers do not count here. Only one real subscriber is needed for the result to
    // be true.
    for (int i=0; i<subscribers.length; ++i)
    {
      Subscriber subscriber = null;
      try
      {
        subscriber = subscribers[i];
      }
      catch(Exception ex)
      { }
      if (!(subscriber instanceof PendingSubscriber)) 
      {
        result = true;
        break;
      }
    }
    return result;    
  }

  /**
   * Return if the component is marked to always be subscribed.
   */
  public final boolean isPermanentlySubscribed()
  {
    boolean result = false;
    if ((mask & PERMANENT_SUBSCRIBE) != 0) result = true;
    return result;
  }

  /**
   * Set if the component is marked to always be subscribed.
   */
  public final void setPermanentlySubscribed(boolean b)
  {
    if (b == isPermanentlySubscribed()) return;

    synchronized(instance)
    {
      // The callbacks fire only when the overall subscribed state actually flips, so other
      // subscribers or knobs can make this flag change a no-op.
      boolean wasSubscribed = isSubscribed();
      if (b) mask |= PERMANENT_SUBSCRIBE;
      else mask &= ~PERMANENT_SUBSCRIBE;
      boolean nowSubscribed = isSubscribed();

      if (wasSubscribed != nowSubscribed)
      {
        if (nowSubscribed) subscribe(true) ; else unsubscribe(true);
      }
    }
  }

  /**
   * Get the array of subscribers, excluding pending subscribers.
   */
  public Subscriber[] getSubscribers()
  {
    int sz = subscribers.length;
    Array ar = new Array(new Subscriber[sz], 0);
    for (int i = 0; i < sz; i++)
    {
      if (!(subscribers[i] instanceof PendingSubscriber))
        ar.add(subscribers[i]);
    }
    return (Subscriber[])ar.trim();
  }

  /**
   * Return true if there are subscribers for the
   * specified component event ID.
   */
  public boolean isSubscribed(int evtId)
  {
    if (evtId == -1) return false;
    for (int i=0; i<subscribers.length; ++i)
    {
      Subscriber subscriber = subscribers[i];
      if (subscriber instanceof PendingSubscriber)
      {
        subscriber = ((PendingSubscriber)subscriber).subscriber;
      }
      // Pending subscribers are unwrapped here, so their masks count for event filtering even
      // though they do not count for isSubscribed().
      if (subscriber.getMask().includes(evtId)) return true;
    }
    return false;
  }

  /**
   * Subscribe to this ComplexSlotMap and update
   * the space level subscribe counts.
   */
  public final void subscribe(Subscriber subscriber)
  {
    synchronized(instance)
    {
      boolean wasSubscribed = isSubscribed();

      // check to see if this subscriber is already present
      // in the subscribers array with a PendingSubscriber
      int sz = subscribers.length;
      boolean append = true;

      for (int i = 0; i < sz; i++)
      {
        // A pending entry for the same subscriber is promoted in place rather than added again, so
        // a subscriber appears at most once.
        if (subscribers[i] instanceof PendingSubscriber &&
            ((PendingSubscriber)subscribers[i]).subscriber == subscriber)
        {
          append = false;
          subscribers[i] = subscriber;
          break;
        }
      }

      if (append)
      {
        // The array is replaced instead of changed in place, so event loops already iterating over
        // the old array are not affected.
        Subscriber[] a = new Subscriber[this.subscribers.length+1];
        System.arraycopy(this.subscribers, 0, a, 0, this.subscribers.length);
        a[this.subscribers.length] = subscriber;
        this.subscribers = a;
      }

      // if subscribers changed, then call subscribe callbacks
      if (wasSubscribed != isSubscribed())
      {
        subscribe(false);
      }
    }
  }

  /**
   * Unsubscribe from this ComplexSlotMap and
   * update the space level subscribe counts.
   */
  public final void unsubscribe(Subscriber subscriber)
  {
    synchronized(instance)
    {
      boolean wasSubscribed = isSubscribed();

      // find the index of this subscription
      int n = -1;
      for (int i=0; i<subscribers.length; ++i)
      {
        if ( (subscribers[i] == subscriber)
          || (subscribers[i] instanceof PendingSubscriber &&
              ((PendingSubscriber)subscribers[i]).subscriber == subscriber) )
        {
          n = i; break;
        }
      }

      // not subscribed
      if (n < 0)
      {
        return;
      }

      // copy rest of the list to the target with the
      // center element removed
      Subscriber[] a = new Subscriber[this.subscribers.length-1];
      System.arraycopy(this.subscribers, 0, a, 0, n);
      // This condition always holds because n is a valid index. When n is the last index, the
      // second copy moves zero elements.
      if (n < this.subscribers.length)
      {
        System.arraycopy(this.subscribers, n+1, a, n, this.subscribers.length-n-1);
      }
      this.subscribers = a;

      // if subscribers changed, then call unsubscribe callbacks
      if (wasSubscribed != isSubscribed())
      {
        unsubscribe(false);
      }
    }
  }

  /**
   * Unsubscribe all from this ComplexSlotMap and
   * update the space level subscribe counts.
   */
  public final void unsubscribeAll()
  {
    synchronized(instance)
    {
      boolean wasSubscribed = isSubscribed();

      // clear out all the subscribers
      this.subscribers = noSubscribers;

      // if subscribers changed, then call unsubscribe callbacks
      if (wasSubscribed != isSubscribed())
      {
        unsubscribe(true);
      }
    }
  }

  /**
   * Implementation of subscribe call backs.
   */
  public final void subscribe(boolean checkSpace)
  {
    // space callback
    try
    { if (checkSpace && space != null)
        space.getSubscribeCallbacks().subscribe(new BComponent[] { (BComponent)instance }, 0); }
    catch (Throwable e)
    {
      e.printStackTrace();
    }


    // component callback
    try
    {
      this.instance.fw(17, null, null, null, null);

      // fire BComponent.subscribed directly if there is no space
      // or the space fires direct callbacks
      if (space == null || space.fireDirectCallbacks()) ((BComponent)instance).subscribed();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Implementation of unsubscribe call backs.
   */
  public final void unsubscribe(boolean checkSpace)
  {
    // space callback
    try
    {
      if (checkSpace && space != null)
        space.getSubscribeCallbacks().unsubscribe(new BComponent[] { (BComponent)instance });
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    // component callback
    try
    {
      instance.fw(18, null, null, null, null);

      // fire BComponent.unsubscribed directly if there is no space
      // or the space fires direct callbacks
      if (space == null || space.fireDirectCallbacks()) ((BComponent)instance).unsubscribed();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Wraps a subscriber whose subscription is still pending.
   */
  static class PendingSubscriber extends Subscriber
  {
    Subscriber subscriber;

    public void event(BComponentEvent event)
    {
      this.subscriber.event(event);
    }

    public PendingSubscriber(Subscriber subscriber)
    {
      this.subscriber = subscriber;
    }
  }

  /**
   * Add the subscriber in a pending state; only done in
   * proxy component spaces.  Do nothing if the subscriber
   * is already added in a pending state.
   */
  public final void setPendingSubscribe(Subscriber subscriber)
  {
    // Outside a proxy component space this method does nothing at all.
    if (space == null || !space.isProxyComponentSpace()) return;
    synchronized(instance)
    {
      // check to see if this subscriber is already present
      int sz = subscribers.length;
      boolean append = true;

      for (int i = 0; i < sz; i++)
      {
        if (subscribers[i] instanceof PendingSubscriber &&
            ((PendingSubscriber)subscribers[i]).subscriber == subscriber)
        {
          append = false;
          break;
        }
      }

      if (append)
      {
        // create a new array of subscribers so we don't modify
        // the original array's contents as that would cause havoc
        // while a subscription broadcast is iterating through it
        Subscriber[] a = new Subscriber[this.subscribers.length+1];
        System.arraycopy(this.subscribers, 0, a, 0, this.subscribers.length);
        a[this.subscribers.length] = new PendingSubscriber(subscriber);
        this.subscribers = a;
      }
    }
  }

  /**
   * Clear subscriber that was added via setPendingSubscribe.
   */
  public final void clearPendingSubscribe(Subscriber subscriber)
  {
    synchronized(instance)
    {
      for (int i=0; i<subscribers.length; ++i)
      {
        if (subscribers[i] instanceof PendingSubscriber &&
            ((PendingSubscriber)subscribers[i]).subscriber == subscriber)
        {
          // create a new array of subscribers so we don't modify
          // the original array's contents as that would cause havoc
          // while a subscription broadcast is iterating through it
          Subscriber[] a = new Subscriber[this.subscribers.length-1];
          System.arraycopy(this.subscribers, 0, a, 0, i);
          if (i < this.subscribers.length)
          {
            System.arraycopy(this.subscribers, i+1, a, i, this.subscribers.length-i-1);
          }
          this.subscribers = a;
          break;
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Permissions
////////////////////////////////////////////////////////////////

  /**
   * Get the cached permissions.
   */
  public final BPermissions getCachedPermissions() { return cachedPermissions; }

  /**
   * Set the cached permissions.
   */
  public final void setCachedPermissions(BPermissions perm) { this.cachedPermissions = perm; }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  /**
   * Called when a property's value changes.
   */
  final void modified(NProperty changedProp, Context cx, BDataRecoveryComponentRecorder recorder)
  {
    // propagate to all my sinks
    SlotKnobs knobs = this.getSlotKnobs(changedProp);
    // Links are propagated before any events fire, so link targets are updated before subscribers
    // see the change.
    if (knobs != null) knobs.propagate(null);

    // fire component events
    fireComponentEvent(CHANGED, changedProp, null, null, cx);
  }

  /**
   * Fire component event callbacks for changed, added,
   * and remove events.
   */
  protected void fireComponentEvent(int id, Slot slot, Object par, String oldName, Context cx)
  {
    // don't fire events before this component is initialized
    if (!isInitialized())  return;

    // component instance
    BComponent c = instance.asComponent();

    // call component specific callback
    try
    {
      // The fw callbacks always run; the BComponent overrides below run only when there is no
      // space or the space fires direct callbacks.
      switch (id)
      {
        case CHANGED:         c.fw(2,     slot,  cx, null, null); break;
        case ADDED:           c.fw(3,       slot,  cx, null, null); break;
        case REMOVED:         c.fw(4,     slot,  par,  cx, null); break;
        case RENAMED:         c.fw(5,     slot,  oldName, cx, null); break;
        case REORDERED:       c.fw(6, cx, null, null, null); break;
        case PARENTED:        c.fw(7,    slot,  par,  cx, null); break;
        case UNPARENTED:      c.fw(8,  slot,  par,  cx, null); break;
        case ACTION_INVOKED:  c.fw(9,    slot,  par,  cx, null); break;
        case TOPIC_FIRED:     c.fw(10,       slot,  par,  cx, null); break;
        default:              break;
      }
    }
    catch (Exception e) { e.printStackTrace(); }

    // call BComponent overrides
    if (space == null || space.fireDirectCallbacks())
    {
      try
      {
        switch (id)
        {
          case CHANGED:        c.changed((Property)slot, cx); break;
          case ADDED:          c.added((Property)slot, cx); break;
          case REMOVED:        c.removed((Property)slot, (BValue)par, cx); break;
          case RENAMED:        c.renamed((Property)slot, oldName, cx); break;
          case REORDERED:      c.reordered(cx); break;
          case PARENTED:       c.childParented((Property)slot, (BValue)par, cx); break;
          case UNPARENTED:     c.childUnparented((Property)slot, (BValue)par, cx); break;
          case ACTION_INVOKED: break; // nothing
          case TOPIC_FIRED:    break; // nothing
          case FLAGS_CHANGED:  c.flagsChanged(slot, cx); break;
          case FACETS_CHANGED: c.facetsChanged(slot, cx); break;
          case RECATEGORIZED:  c.recategorized(cx); break;
          case STARTED:        break; // nothing
          case STOPPED:        break; // nothing
          case KNOB_ADDED:     c.knobAdded((Knob)par, cx); break;
          case KNOB_REMOVED:   c.knobRemoved((Knob)par, cx); break;
          // Any internal id that is not listed here throws, and the exception is caught and
          // printed just below.
          default:             throw new IllegalStateException();
        }
      }
      catch (Exception e) { e.printStackTrace(); }
    }

    // call space
    if (space != null)
    {
      try
      {
        switch (id)
        {
          case CHANGED:
          case ADDED:
          case REMOVED:
          case RENAMED:
          case REORDERED:
          case PARENTED:
          case UNPARENTED:
          case FLAGS_CHANGED:
          case FACETS_CHANGED:
          case RECATEGORIZED:
            // Only structural and metadata changes mark the space as modified; action, topic, knob
            // and start/stop events do not.
            space.modified(c, cx);
            break;
          default:
            break;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // find the child value affected by the event
    BValue child = null;
    switch (id)
    {
      case ADDED:           if (slot.isProperty()) child = get((NProperty)slot);  break;
      case REMOVED:         child = (BValue)par;                                  break;
      case RENAMED:         if (slot.isProperty()) child = get((NProperty)slot);  break;
      case REORDERED:       child = null;                                         break;
      case FLAGS_CHANGED:   if (slot.isProperty()) child = get((NProperty)slot);  break;
      case FACETS_CHANGED:  if (slot.isProperty()) child = get((NProperty)slot);  break;
      case KNOB_ADDED:      if (slot.isProperty()) child = get((NProperty)slot);  break;
      case KNOB_REMOVED:    if (slot != null && slot.isProperty()) child = get((NProperty)slot);  break;
    }

    // For events that affect a child component, the child's own subscribers and the space get the
    // matching child event (ADDED becomes 11, and so on) before this component's event goes out.
    if ( child != null && child.isComponent() )
    {
      // The child event table maps ids with no child event to -1, and isSubscribed(-1) always
      // returns false.
      boolean gotChildMask = ((ComponentSlotMap)child.asComponent().fw(1)).isSubscribed(COMPONENT_CHILD_EVENT[id]);
      boolean gotSpaceMask = getSpace() != null && getSpace().isSubscribed(child.getType(), COMPONENT_CHILD_EVENT[id]);
      if (gotSpaceMask || gotChildMask)
      {
        BComponentEvent event = null;
        switch(id)
        {
          case ADDED: event = new BComponentEvent(11, child.asComponent(), null, c); break;
          case REMOVED: event = new BComponentEvent(12, child.asComponent(), null, c); break;
          case RENAMED: event = new BComponentEvent(13, child.asComponent(), null, BString.make(oldName)); break;
          case FLAGS_CHANGED: event = new BComponentEvent(15, child.asComponent(), null, null); break;
          case FACETS_CHANGED: event = new BComponentEvent(16, child.asComponent(), null, (BFacets) par); break;
        }

        // notify the child's subscribers
        Subscriber[] subscribers = ((ComponentSlotMap)child.asComponent().fw(1)).subscribers;
        for (int i=0; i<subscribers.length; ++i)
        {
          try
          {
            Subscriber subscriber = subscribers[i];
            if (subscriber instanceof PendingSubscriber)
            {
              subscriber = ((PendingSubscriber)subscriber).subscriber;
            }

            subscriber.event(event);
          }
          catch (Exception e) { e.printStackTrace(); }
        }

        // notify the space
        if (gotSpaceMask) getSpace().event(event);
      }
    }

    // check for any reorder
    else if ( id == REORDERED )
    {
      // notify child's that reorder has occurred
      if (getSpace() != null)
      {
        BComponent[] children = c.getChildComponents();
        for (int i=0; i<children.length; ++i)
        {
          // A reorder is reported to each child component only through the space, using event 14;
          // the children's own subscribers are not notified here.
          if (getSpace().isSubscribed(children[i].getType(), 14))
            getSpace().event(new BComponentEvent(14, children[i], null, c));
        }
      }
    }

    // if there are any subscribers matching this event call them
    boolean gotMask = isSubscribed(COMPONENT_EVENT[id]);
    boolean gotSpaceMask = getSpace() != null && getSpace().isSubscribed(getType(), COMPONENT_EVENT[id]);

    if (gotSpaceMask || gotMask)
    {
      BComponentEvent event = null;
      switch (id)
      {
        case CHANGED:
          NProperty prop = (NProperty)slot;
          BValue val = get(prop);
          event = new BComponentEvent(0, c, slot, val);
          break;
        case ADDED:
          val = get( (NProperty)slot);
          event = new BComponentEvent(1, c, slot, val);
          break;
        case REMOVED:
          val = (BValue)par;
          event = new BComponentEvent(2, c, slot, val);
          break;
        case RENAMED:
          event = new BComponentEvent(3, c, slot, BString.make(oldName));
          break;
        case REORDERED:
          event = new BComponentEvent(4, c, null, null);
          break;
        case TOPIC_FIRED:
          event = new BComponentEvent(5, c, slot, (BValue)par);
          break;
        case FLAGS_CHANGED:
          event = new BComponentEvent(6, c, slot, null);
          break;
        case FACETS_CHANGED:
          event = new BComponentEvent(7, c, slot, (BFacets)par);
          break;
        case RECATEGORIZED:
          event = new BComponentEvent(10, c, null, (BCategoryMask)par);
          break;
        case KNOB_ADDED:
          event = new BComponentEvent(8, c, (Knob) par);
          break;
        case KNOB_REMOVED:
          event = new BComponentEvent(9, c, (Knob) par);
          break;
        case STARTED:
          event = new BComponentEvent(19, c, null, null);
          break;
        case STOPPED:
          event = new BComponentEvent(20, c, null, null);
          break;
        default:
          // PARENTED, UNPARENTED and ACTION_INVOKED have no component event, so they stop here.
          return;
      }

      for (int i=0; i<subscribers.length; ++i)
      {
        try
        {
          Subscriber subscriber = subscribers[i];
          if (subscriber instanceof PendingSubscriber)
          {
            subscriber = ((PendingSubscriber)subscriber).subscriber;
          }

          subscriber.event(event);
        }
        catch (Exception e) { e.printStackTrace(); }
      }


      if (gotSpaceMask)
      {
        getSpace().event(event);
      }
    }
  }

  /**
   * A recorder is returned only when the component is initialized, the service provides one, and
   * that recorder marks this event as critical. The current flags of the slot are passed along, or
   * -1 when there is no slot.
   */
  BDataRecoveryComponentRecorder findRecoveryData(int id, Slot slot, Context context)
  {       
    // don't record before this component is initialized
    if (!isInitialized())  return null;
    
    // instance of a BComponent.
    BComponent comp = instance.asComponent();
    
    boolean validRecording = false;    
    BDataRecoveryComponentRecorder recorder =
      Nre.serviceManager.getDataRecoveryComponentRecorder(this.space);

    validRecording = recorder != null;
    if  (validRecording)
    {
      validRecording = validRecording && recorder.isEventCritical(id, 
                                                                  comp, 
                                                                  slot, 
                                                                  slot != null ? getFlags(slot) : -1, 
                                                                  context);
    }
    
    // quick return...
    if (!validRecording) return null;   
    
    return recorder;   
  }
  
  /**
   * This is the same as the overload above, except that the caller supplies the flags, for example
   * the new flags before they are applied.
   */
  BDataRecoveryComponentRecorder findRecoveryData(int id, Slot slot, int flags, Context context)
  {       
    // don't record before this component is initialized
    if (!isInitialized())  return null;
    
    // instance of a BComponent.
    BComponent comp = instance.asComponent();
    
    boolean validRecording = false;    
    BDataRecoveryComponentRecorder recorder =
      Nre.serviceManager.getDataRecoveryComponentRecorder(this.space);

    validRecording = recorder != null;
    if  (validRecording)
    {
      validRecording = validRecording && recorder.isEventCritical(id, 
                                                                  comp, 
                                                                  slot, 
                                                                  flags, 
                                                                  context);
    }
    
    // quick return...
    if (!validRecording) return null;   
    
    return recorder;   
  }
  
////////////////////////////////////////////////////////////////
// Knobs
////////////////////////////////////////////////////////////////

  public final SlotKnobs getSlotKnobs(NSlot slot)
  {
    // Frozen slots keep their knobs in an array indexed by slot, which is allocated lazily;
    // dynamic slots keep knobs on the slot object.
    if (slot.isFrozen)
    {
      if (frozenKnobs == null) return null;
      return frozenKnobs[slot.index];
    }
    return slot.knobs;
  }

  public final Knob installKnob(BLink link)
  {
    return installKnob(new LocalKnob(link), false);
  }

  public final NKnob installKnob(NKnob knob, boolean checkMatch)
  {
    synchronized(instance)
    {
      // get property my source slot
      NSlot sourceSlot = (NSlot)knob.getSourceSlot();
      // A knob without a source slot is returned without being installed, and knobCount is not
      // changed.
      if (sourceSlot == null) return knob;
      SlotKnobs sourceKnobs = getSlotKnobs(sourceSlot);

      // if checking for match, see if this knob is already
      // installed by knob id if found then copy and return
      if (checkMatch && sourceKnobs != null)
      {
        // If checkMatch finds a knob with the same id, that knob is updated in place and returned,
        // and knobCount is left as is.
        NKnob match = sourceKnobs.get(knob.id);
        if (match != null)
        {
          match.copyFrom(knob);
          return match;
        }
      }

      boolean wasSubscribed = isSubscribed();
      // knobCount is incremented before isSubscribed is checked again, so adding the first knob to
      // a running component can flip it to subscribed.
      knobCount++;
      boolean nowSubscribed = isSubscribed();

      // if adding a local knob, then subscribe to component events
      if (knob.isLocal())
      {
        // Only local knobs trigger the subscribe callbacks; other knob kinds are counted but cause
        // no subscribe.
        if (wasSubscribed != nowSubscribed) subscribe(true);
      }

      // add it to list in property's knobs
      if (sourceKnobs != null) sourceKnobs.add(knob);
      else
      {
        SlotKnobs k = new SlotKnobs((BComponent)instance, sourceSlot, knob);
        if (sourceSlot.isFrozen)
        {
          if (frozenKnobs == null) frozenKnobs = new SlotKnobs[getType().slots.length];
          frozenKnobs[sourceSlot.index] = k;
        }
        else
        {
          sourceSlot.knobs = k;
        }
      }

      // return installed knob
      fireComponentEvent(KNOB_ADDED, sourceSlot, knob, null, null);
      return knob;
    }
  }

  public final void uninstallKnob(BLink link)
  {
    uninstallKnob((NKnob)link.getKnob());
  }

  public final void uninstallKnob(NKnob knob)
  {
    synchronized(instance)
    {
      boolean wasSubscribed = isSubscribed();
      // The count is decremented even when the source slot is gone, which keeps it matched with
      // the increments done in installKnob.
      knobCount--;
      boolean nowSubscribed = isSubscribed();

      // if removing a local knob, then unsubscribe to component events
      if (knob.isLocal())
      {
        if (wasSubscribed != nowSubscribed) unsubscribe(true);
      }

      // remove
      NSlot sourceSlot = (NSlot)knob.getSourceSlot();
      if (sourceSlot != null)
      {
        SlotKnobs k = getSlotKnobs(sourceSlot);
        if (k != null) k.remove(knob);
      }

      // fire events
      fireComponentEvent(KNOB_REMOVED, sourceSlot, knob, null, null);
    }
  }

  public final void mergeKnobs(List newKnobsList)
  {
    synchronized(instance)
    {
      // get arrays
      NKnob[] oldKnobs = getKnobs();
      NKnob[] newKnobs = (NKnob[])newKnobsList.toArray(new NKnob[newKnobsList.size()]);
      int oldCount = oldKnobs.length;
      int newCount = newKnobs.length;

      // match up old knobs; remove ones not part of new knobs
      for (int i=0; i<oldCount; ++i)
      {
        // linear search for new knob with same id
        boolean matched = false;
        for (int j=0; j<newCount; ++j)
        {
          // match up by knob id for matching knob
          if (newKnobs[j] != null && oldKnobs[i].id == newKnobs[j].id)
          {
            oldKnobs[i].copyFrom(newKnobs[j]);
            matched = true;
            newKnobs[j] = null;
            break;
          }
        }

        // if no match, uninstall the old knob
        if (!matched) uninstallKnob(oldKnobs[i]);
      }

      // install the remaining new knobs
      for (int i=0; i<newCount; ++i)
      {
        if (newKnobs[i] != null) installKnob(newKnobs[i], false);
      }
    }
  }

  public int getKnobCount()
  {
    return knobCount;
  }

  public NKnob[] getKnobs()
  {
    // knobCount is used as a shortcut; a count of zero skips scanning the slots.
    if (knobCount == 0) return noKnobs;

    ArrayList list = new ArrayList();
    if (frozenKnobs != null)
      for (int i=0; i<frozenKnobs.length; ++i)
        if (frozenKnobs[i] != null)
          frozenKnobs[i].appendTo(list);
    if (table != null)
      for (int i=0; i<table.count; ++i)
        if (table.slots[i].knobs != null)
          table.slots[i].knobs.appendTo(list);
    return (NKnob[])list.toArray(new NKnob[list.size()]);
  }

  public NKnob[] getKnobs(Slot slot)
  {
    SlotKnobs k = this.getSlotKnobs((NSlot)slot);
    if (k == null) return new NKnob[0];
    return k.list();
  }

  /**
   * How many knobs have been installed on this component,
   * used to shortcut isSubscribed.
   */
  private int knobCount;

////////////////////////////////////////////////////////////////
// Actions and Topics
////////////////////////////////////////////////////////////////

  /**
   * Invoke the specified action with the given argument
   * and context.
   */
  public final BValue invoke(Action action, BValue arg, Context cx)
  {
    return invoke(action, arg, cx, false);
  }

  /**
   * Invoke the specified action with the given argument
   * and context.
   */
  public final BValue invoke(Action action, BValue arg, Context cx, boolean isSync)
  {
    // delegate to trap if mounted in space
    BComponent c = (BComponent)instance;
    TrapCallbacks trap = getSpaceTrap();
    // With the trap enabled, the trap's return value is used and no local security check, async
    // post, propagation, event or audit happens here.
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      return trap.invoke(c, action, arg, cx);
    }

    // do security check
    BUser user = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.checkInvoke(c, action);
    }

    // check if this action should be async
    if (Flags.isAsync(c, action) && !isSync)
    {
      try { c.post(action, arg, cx); } catch (Throwable e) { e.printStackTrace(); }
      return null;
    }

    BValue ret = null;
    try
    {
      if (action.isFrozen())
        ret = invoke(((NAction)action).index, c, arg, cx);
      else
        ret = ((BAction)((NActionProperty)action).value).invoke(c, arg);
    }
    catch (UnhandledSlotException e)
    {
      e.printStackTrace();
      throw new NoSuchSlotException(getType(), action);
    }
    catch (Throwable e)
    {
      throw new ActionInvokeException(e);
    }

    // if I am an implicit sourceSlot, propagate to all my sinks
    try
    {
      SlotKnobs knobs = this.getSlotKnobs((NSlot)action);
      // Sinks receive the action argument rather than the return value.
      if (knobs != null) knobs.propagate(arg);
    }
    catch (Throwable e) { e.printStackTrace(); }

    // fire event
    fireComponentEvent(ACTION_INVOKED, action, arg, null, cx);

    // audit log
    if (user != null && !Flags.isNoAudit(c, action))
    {
      audit(getAuditSlotPath(cx), user, "Invoked", action.getName(), null, toAuditString(c, action, arg, cx));
    }

    return ret;
  }

  /**
   * Fire the specified topic.
   */
  public final void fire(Topic topic, BValue event, Context cx)
  {
    // if I am an implicit sourceSlot, propagate to all my sinks
    SlotKnobs knobs = this.getSlotKnobs((NSlot)topic);
    if (knobs != null) knobs.propagate(event);

    // fire event
    fireComponentEvent(TOPIC_FIRED, topic, event, null, cx);
  }

////////////////////////////////////////////////////////////////
// Start/Stop
////////////////////////////////////////////////////////////////

  /**
   * Start this component.
   */
  public final void start()
  {
    // check if component is start "no-run" (if non-top-level)
    if (propertyInParent != null &&
        Flags.isNoRun(parent.instance, propertyInParent)) return;

    if (!isRunning())
    {
      synchronized(this.instance)
      {
        boolean subscribed = this.isSubscribed();
        setRunning(true);
        BComponent component = (BComponent)instance;
        Nre.engineManager.start(component);
        // Setting the running bit can make a component with knobs count as subscribed, so the
        // subscribe callbacks fire after the engine start.
        if (subscribed != isSubscribed()) subscribe(true);
        fireComponentEvent(STARTED, null, null, null, null);
      }
    }
  }

  /**
   * Stop this component.
   */
  public final void stop()
  {
    if (isRunning())
    {
      synchronized(this.instance)
      {
        boolean subscribed = this.isSubscribed();
        setRunning(false);
        BComponent component = (BComponent)instance;
        Nre.engineManager.stop(component);
        if (subscribed != isSubscribed()) unsubscribe(true);
        fireComponentEvent(STOPPED, null, null, null, null);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Parent/Child
////////////////////////////////////////////////////////////////

  /**
   * Get the parent complex or null if not an unparented
   * top level component.
   */
  public final BComplex getParent()
  {
    return parent == null ? null : parent.instance;
  }

  /**
   * Get the property name that we are parented under or
   * return null if this is a top level component.
   */
  public final Property getPropertyInParent()
  {
    return propertyInParent;
  }

  /**
   * Invoked by add() to parent a child value under this
   * component; mounts and starts child components and
   * activates links as needed.
   */
  final void parent(NProperty prop, ComplexSlotMap child, Context cx,
                    TransferListener listener, BDataRecoveryComponentRecorder recorder, BDataRecoveryComponentEvent recoveryEvent)
  {
    // null is passed to super in place of the recorder, so the addition is recorded only here,
    // once mounting has succeeded.
    super.parent(prop, child, cx, listener, null, null);

    // if space callback
    if (space != null)
      space.childParented((BComponent)instance, prop, child.instance, cx);

    // fire event
    fireComponentEvent(PARENTED, prop, child.instance, null, cx);

    // if we are just parenting a component into a running parent then mount
    if (child.instance.isComponent())
    {
      ComponentSlotMap map = (ComponentSlotMap)child;
      // A component must not already be running when it is parented; it is started below only
      // after mounting.
      if (child.isRunning()) throw new IllegalStateException("Child is running?");
      try
      {
        if (space != null) map.mount(space, cx, listener);
      }
      catch (IllegalChildException e)
      {
        // something is not legal about my lineage
        super.unparent(prop, child, cx);
        if (space != null) space.childUnparented((BComponent)instance, prop, child.instance, cx);
        fireComponentEvent(UNPARENTED, prop, child.instance, null, cx);
        throw e;
      }

      // now that everything is good, we can record the addition
      if (recorder != null && recoveryEvent != null)
      {
        recorder.record(recoveryEvent, cx);
      }     
      
      // if we are currently running then we need to start
      // our new child (unless niagaraAutoStart turned off)
      if (isRunning() && ComponentSlotMap.getContextFacet(cx, "niagaraAutoStart", true))
      {
        child.start();
      }

    }
    else if (child.instance instanceof BLink) {

      // now that everything is good, we can record the addition
      if (recorder != null && recoveryEvent != null)
      {
        recorder.record(recoveryEvent, cx);
      }
      
      // if we are currently running then activate link
      if (this.isRunning()) EngineUtil.activate((BLink)child.instance);
    }
    else
    {
      // now that everything is good, we can record the addition
      if (recorder != null && recoveryEvent != null)
      {
        recorder.record(recoveryEvent, cx);
      }
    }
  }

  /**
   * Invoked by remove() to unparent a child value from
   * this component; stops and unmounts child components
   * and deactivates links.
   */
  final void unparent(NProperty prop, ComplexSlotMap child, Context cx)
  {
    // if we are just unparenting a child then
    // stop and unmount it
    if (child.instance.isComponent())
    {
      ComponentSlotMap map = (ComponentSlotMap)child;
      // The child is stopped before it is unmounted, so engine shutdown still sees the space.
      map.stop();
      if (space != null) map.unmount(cx);
    }
    else
    if (child.instance instanceof BLink)
    {
      EngineUtil.deactivate((BLink)child.instance);
    }

    // delegate to super impl
    super.unparent(prop, child, cx);

    // space callback
    if (space != null)
      space.childUnparented((BComponent)instance, prop, child.instance, cx);

    // fire event
    fireComponentEvent(UNPARENTED, prop, child.instance, null, cx);
  }

  /**
   * Notify this BComplex that it is being de-activated
   * as a link.
   *
   * If the slot being linked to is a frozen property
   * it is reset to its default value.
   */
  public void deactivating(BLink link)
  {
    try
    {
      // if the target slot is a frozen property,
      // then restore default value
      Slot sink = link.getTargetSlot();
      // A frozen property that was a link target goes back to a fresh copy of its default value,
      // so it does not keep the last value the link pushed.
      if (sink.isProperty() && sink.isFrozen())
      {
        Property p = sink.asProperty();
        BValue def = p.getDefaultValue().newCopy();
        instance.set(p, def);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

////////////////////////////////////////////////////////////////
// Mount / Unmount
////////////////////////////////////////////////////////////////

  /**
   * Mount the component into the specified space.  This
   * performs a deep mount of all children and marks them
   * as being mounted into the space.  If the context has
   * a user, restricted types are checked first.
   */
  public final void mount(BComponentSpace space, Context cx, TransferListener listener)
  {
    // BEGIN: check if mount is allowed
    if (cx != null && cx.getUser() != null)
    {
      // check mounting restricted program code types.  If the current
      // type extends program:Code or program:Program, the current
      // context user must be a super user.
      if (REQUIRE_SUPER_USER_PERMISSION)
      {
        // The program type infos are looked up lazily on first use and kept in static fields.
        if (PROG_CODE_TYPE_INFO == null)
        {
          PROG_CODE_TYPE_INFO = BTypeSpec.make("program", "Code").getTypeInfo();
        }

        if (PROG_OBJ_TYPE_INFO == null)
        {
          PROG_OBJ_TYPE_INFO = BTypeSpec.make("program", "Program").getTypeInfo();
        }

        if ((getType().is(PROG_CODE_TYPE_INFO) || getType().is(PROG_OBJ_TYPE_INFO)) &&
            !cx.getUser().getPermissions().isSuperUser())
        {
          throw new IllegalChildException("baja", "RestrictedProgramObjException", null);
        }
      }


      // check mounting a service
      if (getType().is(BUserService.TYPE) || getType().is(BCategoryService.TYPE))
      {
        // check if the current context user is a super user
        if (!cx.getUser().getPermissions().isSuperUser())
        {
          throw new IllegalChildException("baja", "RestrictedServiceException",
              new Object[]{ getType() });
        }
      }

      // restrict adding users
      if (getType().is(BUser.TYPE))
      {
          BPermissionsMap userActing = cx.getUser().getPermissions();
          BPermissionsMap userBeingAdded = ((BUser)instance).getPermissions();

          // A user can be added only when its permissions are a subset of the acting user's;
          // ANDing them with the acting user's must leave them unchanged.
          if (!userBeingAdded.equals(userActing.and(userBeingAdded)))
          {
            // if the permissions of the new user being added are more than the permissions
            // of the acting user then throw exception
            throw new IllegalChildException("baja", "RestrictedUserAddException",
                new Object[]{ getType() });
          }

      }

    }
    // END


    // notify that we are about to mount
    space.fw(101, this, null, null, null);

    // The space is set before the children are mounted, so a child failure that triggers unmount
    // below also goes through this space.
    this.space = space;
    if (instance instanceof BIService)
      Nre.serviceManager.register((BComponent)instance);

    // mount children
    if( !space.getLoadCallbacks().isLazyLoad() || isBrokerPropsLoaded() )
    {
      int i=0;
      for(SlotCursor property = getProperties(); property.nextComponent();)
      {
        try
        {
          getComponentSlotMap(property.get()).mount(space, cx, listener);
        }
        catch (IllegalChildException e)
        {
          // if a child can't be mounted, unmount ourselves and rethrow
          unmount(cx);
          throw e;
        }

        // update status
        if (listener != null && (i++ % 8) == 0)
        {
          listener.updateStatus("Mounting \"" + TransferStrategy.toString(instance) + "\"...");
        }
      }
    }
  }

  /**
   * Unmount the component from the current ComponentSpace.
   * This performs a deep unmount of all children and marks
   * them as being unmounted from their space.
   */
  public final void unmount(Context cx)
  {
    if (this.instance instanceof BIService) Nre.serviceManager.unregister((BComponent)this.instance);

    // remove or deactivate the indirect links of my knobs
    {
      NKnob[] knobs = getKnobs();
      for (int i=0; i<knobs.length; ++i)
      {
        BLink link = knobs[i].getLink();
        if (link!=null && link.isIndirect())
        {
          try
          {
            BComponent target = link.getTargetComponent();

            // remove the link unless the context has the facet
            // niagaraRemoveLinks=false, in which case just deactivate it
            if (ComponentSlotMap.getContextFacet(cx, "niagaraRemoveLinks", true))
            {
              target.remove(link.getPropertyInParent(), Context.commit);
            }
            else
            {
              getComponentSlotMap(target);
              EngineUtil.deactivate(link);
            }
          } catch (Throwable e) { e.printStackTrace(); }
        }
      }
    }

    // unsubscribe
    this.unsubscribeAll();

    // notify space that we're going away
    if (space != null) space.fw(102, this, null, null, null);

    // unmounted
    this.space = null;

    // unmount children
    for(SlotCursor property = getProperties(); property.nextComponent();)
      getComponentSlotMap(property.get()).unmount(cx);
  }

////////////////////////////////////////////////////////////////
// Add
////////////////////////////////////////////////////////////////

  /**
   * Invoked by Complex.add() after it does basic check
   * of name, flags, value, and facets.  This method 
   * checks the add for any environmental restrictions
   * and throws an exception if an error.
   */
  public final void checkAdd(String name, int flags, BValue child, BFacets facets, Context cx)
  {
    BComponent parent = (BComponent)instance;

    // basic env error checks
    if (child == null)
      throw new NullPointerException();
    // This only stops a component from being added to itself; deeper cycles are left to the parent
    // and child legality checks.
    if (child == parent)
      throw new IllegalArgumentException("value == this");

    // ok, the basics check out, we can call back the
    // virtual implemenation method to deep check
    parent.checkAdd(name, child, flags, facets, cx);

    // if we are adding a component then we need to check
    // the specification of lineage
    if (child.isComponent())
    {
      BComponent p = parent;
      BComponent c = child.asComponent();
      boolean isUnrestrictedFolder = p instanceof BUnrestrictedFolder;

      if (!p.isChildLegal(c))
      {
        throw new IllegalChildException("baja", "IllegalChildException.parentAndChild", new Object[] { getType(), child.getType() });
      }

      // In a BUnrestrictedFolder the child's isParentLegal check is skipped, but the folder's
      // isChildLegal is still enforced.
      if (!isUnrestrictedFolder && !c.isParentLegal(p))
      {
        throw new IllegalParentException("baja", "IllegalParentException.parentAndChild", new Object[] { getType(), child.getType() });
      }
    }
  }

  /**
   * Add a new property to the component.
   *
   * @param name    slot name; null or a name ending in '?' gets a unique generated name
   * @param flags   slot flags
   * @param value
   * @param valueComponentSlotMap   slot map of the value
   * @param facets
   * @param cx
   * @param listener
   */
  public final Property add(String name, int flags, BValue value, ComplexSlotMap valueComponentSlotMap, BFacets facets, Context cx, TransferListener listener)
  {
    BComponent c = (BComponent)instance;

    // basic defaults
    if (facets == null) facets = BFacets.NULL;

    // basic checks and give sub-class control
    // to do environmental checks
    checkAdd(name, flags, value, facets, cx);

    // if called from a transaction, then send through the gate
    if (cx instanceof Transaction)
    {
      ((Transaction)cx).add(c, name, value, flags, facets, null);
      return null;
    }

    // delegate to trap if mounted in space
    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
      return trap.add(c, name, value, flags, facets, cx);

    // check security
    BUser user = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(c, BPermissions.adminWrite);
    }

    NProperty prop;
    synchronized(c)
    {
      // if name is null generated a name from value
      if (name == null)
        name = ObjectUtil.generateUniqueSlotName(value.getType().getTypeName(), this);

      // resolve any name end with '?'
      else if (name.endsWith("?"))
      {
        String prefix = name.substring(0, name.length()-1);
        SlotPath.verifyValidName(prefix);
        name = ObjectUtil.generateUniqueSlotName(prefix, this);
      }

      // DuplicateSlotException
      Slot slot = getSlot(name);
      if (slot != null) throw new DuplicateSlotException(slot);

      SlotPath.verifyValidName(name);

      // AlreadyParentedException
      if (!value.isSimple() && valueComponentSlotMap.parent != null)
        throw new AlreadyParentedException(name);

      // create NSlot based on value type
      if (value instanceof BAction)
        prop = new NActionProperty(name, flags, (BAction)value, facets);
      else if (value instanceof BTopic)
        prop = new NTopicProperty(name, flags, (BTopic)value, facets);
      else
        prop = new NProperty(name, flags, value, facets);
      prop.declaringType = instance.getType();

      BDataRecoveryComponentRecorder recorder = findRecoveryData(ADDED, prop, flags, cx);
      
      BDataRecoveryComponentEvent event = null;
      // this is where the description of the event is constructed.
      if (recorder != null)
      {
        event = BDataRecoveryComponentEvent.makeAddEvent(c, name, value, flags, facets);
      }
      
      // The dynamic table is created on the first add, sized from the number of frozen slots.
      if (table == null) table = new DynamicTable(getType().slots.length);
      table.put(prop);
      if (!value.isSimple())
      {
        try
        {
          parent(prop, valueComponentSlotMap, cx, listener, recorder, event);
        }
        catch(IllegalChildException e) 
        { 
          // A failed parenting takes the slot back out, so the component ends up unchanged.
          table.remove(prop); 
          throw e; 
        }
      }
      else 
      {
        if (recorder != null && event != null)
        {
          recorder.record(event, cx);
        }
      }
    }

    // fire generic modified event and specific added
    fireComponentEvent(ADDED, prop, null, null, cx);
    if (checkNavEvent(value) != null)
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(c, name, cx));

    // audit log after successful
    if (user != null)
    {
      audit(getAuditSlotPath(cx), user, "Added", prop.name, null, toAuditString(c, prop, value, cx));
    }

    return prop;
  }

  /**
   * Load the slots and return whether a slot with the
   * given name exists.
   * @param slotName The name of the slot being tested for.
   * @return Whether or not this slot has the matching name.
   */
  public boolean contains(String slotName)
  {
    loadSlots();

    return (getSlot(slotName) != null);
  }

////////////////////////////////////////////////////////////////
// Remove
////////////////////////////////////////////////////////////////

  /**
   * Remove a property.
   */
  public final BValue remove(Property slot, Context cx)
  {
    // check preconditions
    if (slot.isFrozen()) throw new FrozenSlotException(slot);
    // Only dynamic slots can be removed, and a component with no dynamic table has nothing to
    // remove.
    if (table == null) throw new NoSuchSlotException(getType(), slot);
    BComponent c = (BComponent)instance;
    c.checkRemove(slot, cx);
    NProperty prop = (NProperty)slot;
    BValue child = prop.value;

    // if called from a transaction, then send through the gate
    if (cx instanceof Transaction)
    {
      ((Transaction)cx).remove(c, prop, null);
      return null;
    }

    // delegate to trap if mounted in space
    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      trap.remove(c, prop, cx);
      return null;
    }

    // check security
    BUser user = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(c, BPermissions.adminWrite);
      if (child instanceof BIProtected)
        user.check((BIProtected)child, BPermissions.adminWrite);
    }

    // record the removal before it happens
    BDataRecoveryComponentRecorder recorder = findRecoveryData(REMOVED, prop, cx);
    if (recorder != null)
    {
      BDataRecoveryComponentEvent recoveryEvent =
        BDataRecoveryComponentEvent.makeRemoveEvent(c, prop.getName());
      recorder.record(recoveryEvent, cx);
    }

    try
    {
      // Removing a simple property in a non-proxy space also removes the links attached to it,
      // both outgoing knobs and incoming links, so none of them is left dangling.
      if ((space != null)
           && (!space.isProxyComponentSpace()) 
           && (!(child instanceof BComponent))
           && (!(child instanceof BLink)))
      {
        NKnob[] knobs = getKnobs(prop);
        for (int i = 0; i < knobs.length; i++) removeLink(knobs[i]);
        BLink[] links = c.getLinks(prop);
        for (int i = 0; i < links.length; i++) removeLink(links[i]);
      }
    } catch (Exception e) 
    {
      e.printStackTrace();
    }
    
    
    // and remove the property
    synchronized(c)
    {
      // first unparent the child
      if (!child.isSimple()) unparent(prop, getSlotMap(child), cx);

      // remove property from table and mark its index as removed
      table.remove(prop);
      // An index of -1 marks the slot as removed for anyone who still holds a reference to it.
      prop.index = -1;
    }

    // fire generic modified event and specific removed
    fireComponentEvent(REMOVED, prop, child, null, cx);
    if (checkNavEvent(child) != null)
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRemoved(c, prop.name, cx));

    // audit log after successful
    if (user != null)
    {
      audit(getAuditSlotPath(cx), user, "Removed", prop.name, toAuditString(c, slot, child, cx), null);
    }

    return child;
  }

  private final void removeLink(Knob knob)
  {
    BComponent targetComponent = knob.getTargetComponent();
    BLink link = knob.getLink();
    if ((targetComponent != null) && (link != null))
    {
      targetComponent.remove(link);
    }
  }
  
  private final void removeLink(BLink link)
  {
    remove(link.getPropertyInParent(), null);
  }
  
  
////////////////////////////////////////////////////////////////
// Rename
////////////////////////////////////////////////////////////////

  /**
   * Rename a dynamic slot.
   */
  public final void rename(Property slot, String newName, Context cx)
  {
    NProperty prop = (NProperty)slot;

    // short cut
    if (newName.equals(prop.name)) return;

    // check preconditions
    Slot oldslot = getSlot(newName);
    // The new name is validated after the duplicate lookup, but before any exception for the
    // duplicate is thrown.
    SlotPath.verifyValidName(newName);
    if (slot.isFrozen()) throw new FrozenSlotException(slot);
    if (oldslot != null)  throw new DuplicateSlotException(oldslot);
    if (table == null) throw new NoSuchSlotException(getType(), slot);
    BComponent c = (BComponent)instance;
    c.checkRename(slot, newName, cx);

    // if called from a transaction, then send through the gate
    if (cx instanceof Transaction)
    {
      ((Transaction)cx).rename(c, slot, newName, null);
      return;
    }

   // delegate to trap if mounted in space
    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      trap.rename(c, slot, newName, cx);
      return;
    }

    // check security
    BUser user = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(c, BPermissions.adminWrite);
      if (prop.value instanceof BIProtected)
        user.check((BIProtected)prop.value, BPermissions.adminWrite);
    }

    // update slot info and fire re-named event
    String oldName;
    BValue value;
    synchronized(c)
    {
      oldName = prop.name;
      value = prop.value;
      BDataRecoveryComponentRecorder recorder = findRecoveryData(RENAMED, prop, cx);
      if (recorder != null)
      {
        BDataRecoveryComponentEvent recoveryEvent =
          BDataRecoveryComponentEvent.makeRenameEvent(c, oldName, newName);
        recorder.record(recoveryEvent, cx);                
      }
      
      // The old order is saved before remove and put, and then restored, so the renamed slot keeps
      // its position.
      Property[] old = (Property[])table.slots.clone();
      table.remove(prop);

      prop.name = newName;
      prop.displayName = null;
      table.put(prop);

      table.reorder(old);
    }

    // fire generic modified event and specific renamed
    fireComponentEvent(RENAMED, prop, null, oldName, cx);
    if (checkNavEvent(value) != null)
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRenamed(c, oldName, newName, cx));

    // audit log after successful
    if (user != null)
    {
      audit(getAuditSlotPath(cx), user, "Renamed", oldName, null, newName);
    }
  }

////////////////////////////////////////////////////////////////
// Facets
////////////////////////////////////////////////////////////////

  /**
   * Set the facets on a property.
   */
  public void setFacets(Slot slot, BFacets facets, Context cx)
  {
    // check default
    if (facets == null) facets = BFacets.NULL;

    // this slot must not be frozen
    NSlot s = (NSlot)slot;
    // Only dynamic slots can have facets set. Equal facets return before any check or event.
    if (s.isFrozen()) throw new FrozenSlotException(slot);

    // check to see if this is a no-op
    if (facets.equals(s.facets)) return;

    // check preconditions
    BComponent c = (BComponent)instance;
    c.checkSetFacets(slot, facets, cx);

    // if called from a transaction, then send through the gate
    if (cx instanceof Transaction)
    {
      ((Transaction)cx).setFacets(c, s, facets, null);
      return;
    }

    // delegate to trap if mounted in space
    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      trap.setFacets(c, s, facets, cx);
      return;
    }

    // check security
    BUser user = null;
    String oldValueStr = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(c, BPermissions.adminWrite);

      // we need to check permissions on an NProperty
      if (s instanceof NProperty)
      {
        BValue v = ((NProperty)s).value;
        if (v instanceof BIProtected)
          user.check((BIProtected)v, BPermissions.adminWrite);
      }
      oldValueStr = s.facets.toString();
    }

    BDataRecoveryComponentRecorder recorder = findRecoveryData(7, s, cx);
    
    if (recorder != null)
    {
      BDataRecoveryComponentEvent recoveryEvent = 
        BDataRecoveryComponentEvent.makeFacetsChangeEvent(c, s.getName(), facets);
      recorder.record(recoveryEvent, cx);
    }
    
    // update facets
    synchronized(c)
    {
      s.facets = facets;
    }

    // fire facets changed event
    fireComponentEvent(FACETS_CHANGED, s, facets, null, cx);

    // audit log
    if (user != null)
    {
      String newValueStr = facets.toString();
      audit(getAuditSlotPath(cx), user, "Facets Changed", s.name, oldValueStr, newValueStr);
    }
  }

////////////////////////////////////////////////////////////////
// Reorder
////////////////////////////////////////////////////////////////

  /**
   * Change the order of children by moving specified
   * slot to the top of the reorder list (just after
   * all frozen properties).
   */
  public void reorderToTop(Property slot, Context cx)
  {
    // cannot reorder when there are no dynamic properties
    if (table == null || table.count == 0)
      throw new IllegalArgumentException("No dynamic properties");

    // check if the property is frozen
    if (slot.isFrozen()) throw new FrozenSlotException(slot);

    // get the ordered list
    Property[] props = new Property[table.count];
    this.table.copyInto(props, 0);

    // find the slot in the reorder list
    int n = -1;
    for (int i=0; i<props.length; ++i)
    {
      if (slot == props[i])
      {
        n = i; break;
      }
    }

    // if no index found then not part of children
    if (n == -1) throw new IllegalArgumentException("Property not in component");

    // check if moving to top is a no-op
    if (n == 0) return;

    // shove all the slots from 0 to n-1 down
    // to slots 1 through n
    System.arraycopy(props, 0, props, 1, n);
    props[0] = slot;

    // reorder
    reorderImpl(props, cx);
  }

  /**
   * Change the order of children by moving specified
   * slot to the bottom of the reorder list.
   */
  public void reorderToBottom(Property slot, Context cx)
  {
    // cannot reorder when there are no dynamic properties
    if (table == null || table.count == 0)
      throw new IllegalStateException("No dynamic properties");

    // check if the property is frozen
    if (slot.isFrozen()) throw new FrozenSlotException(slot);

    // get the ordered list
    Property[] props = new Property[table.count];
    this.table.copyInto(props, 0);

    // find the slot in the reorder list
    int n = -1;
    for (int i=0; i<props.length; ++i)
    {
      if (slot == props[i])
      {
        n = i; break;
      }
    }

    // if no index found then not part of children
    if (n == -1) throw new IllegalArgumentException("Property not in component");

    // check if moving to bottom is a no-op
    if (n == props.length-1) return;

    // shove all the slots from n+1 to props.length-1 up
    // to slots n to props.length-2
    System.arraycopy(props, n+1, props, n, props.length-n-1);
    props[props.length-1] = slot;

    // reorder
    reorderImpl(props, cx);
  }

  /**
   * Reorder the slots of the complex.  This should be
   * an array containing all the non-frozen slots of the
   * complex in the desired order.  Throw ArrayIndexOutOfBounds
   * if array is not same length as dynamic props, or FrozenSlotException
   * if an element is frozen.
   */
  public void reorder(Property[] ordered, Context cx)
  {
    // must have same length as props
    if (table == null)
      throw new ArrayIndexOutOfBoundsException("no dynamic props");
    if (table.count != ordered.length)
      throw new ArrayIndexOutOfBoundsException("actual count " + table.count + " != param count " + ordered.length);

    // throw FrozenSlotException is any are frozen
    for (int i=0; i<ordered.length; ++i)
      if (ordered[i].isFrozen())
        throw new FrozenSlotException(ordered[i]);

    // ok check out, all we do is update the order
    reorderImpl(ordered, cx);
  }

  private final void reorderImpl(Property[] ordered, Context cx)
  {
    // check preconditions
    BComponent c = (BComponent)instance;
    c.checkReorder(ordered, cx);

    // if called from a transaction, then send through the gate
    if (cx instanceof Transaction)
    {
      ((Transaction)cx).reorder(c, ordered, null);
      return;
    }

    // delegate to trap if mounted in space
    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      trap.reorder(c, ordered, cx);
      return;
    }

    // check security
    BUser user = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(c, BPermissions.adminWrite);
    }

    BDataRecoveryComponentRecorder recorder = findRecoveryData(4, null, -1, cx);
    // record this reorder event
    if (recorder != null)
    {
      BDataRecoveryComponentEvent recoveryEvent =
        BDataRecoveryComponentEvent.makeReorderEvent(c, ordered);
      recorder.record(recoveryEvent, cx);
    }
    
    // update table and fire modified
    synchronized(c)
    {
      table.reorder(ordered);
    }

    // fire reordered event
    fireComponentEvent(REORDERED, null, null, null, cx);

    // fire nav event if there is a nav ord assigned
    if (c.getNavOrd() != null)
    {
      // The names are read after the reorder, so this array holds the new order despite its name.
      String[] oldNames = new String[table.count];
      for (int i=0; i<oldNames.length; ++i)
        oldNames[i] = table.slots[i].name;
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeReordered(c, oldNames, cx));
    }

    // audit log
    if (user != null)
      audit(getAuditSlotPath(cx), user, "Reordered", null, null, null);
  }

////////////////////////////////////////////////////////////////
// Categorization
////////////////////////////////////////////////////////////////

  /**
   * Get the category mask of this component or
   * BCategoryMask.NULL if not assigned a mask.  This should
   * never return a null value.
   *
   * See getAppliedCategoryMask() for the mask that is
   * actually applied.
   */
  public final BCategoryMask getCategoryMask()
  {
    return cat;
  }

  /**
   * Get the category mask that is actually applied: this
   * component's mask, or the parent's applied mask if this
   * component's mask is null.
   */

  public final BCategoryMask getAppliedCategoryMask()
  {
    // if this component has a null category mask, AND
    // this component has a parent then this component's
    // actual applied category is the same as the parent's
    if (cat.isNull() && parent != null)
    {
      // A null mask takes on the parent's applied mask, up to the first ancestor that has a mask
      // of its own.
      return parent.getAppliedCategoryMask();
    }
    else
    {
      return cat;
    }
  }

  /**
   * Set the category mask of the component.
   */
  public final void setCategoryMask(BCategoryMask cat, Context cx)
  {
    BComponent c = (BComponent)instance;

    if (cat == null) throw new NullPointerException();
    // The check uses identity, so an equal but distinct mask still goes through the full set path.
    if (cat == this.cat) return;

    // if called from a transaction, then send through the gate
    if (cx instanceof Transaction)
    {
      ((Transaction)cx).setCategoryMask(c, cat, null);
      return;
    }

    // delegate to trap if mounted in space
    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      trap.setCategoryMask(c, cat, cx);
      return;
    }

    // security
    BUser user = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(c, BPermissions.adminWrite);
    }

    // update it and fire event
    BCategoryMask old = this.cat;
    BDataRecoveryComponentRecorder recorder = findRecoveryData(10, null, -1, cx);
    // record this recategorize event
    if (recorder != null)
    {
      BDataRecoveryComponentEvent recoveryEvent =
        BDataRecoveryComponentEvent.makeRecategorizeEvent(c, cat, old);
      recorder.record(recoveryEvent, cx);
    }
    this.cat = cat;
    fireComponentEvent(RECATEGORIZED, null, old, null, cx);
    if (c.getNavOrd() != null)
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRecategorized(c, old, cat, cx));

    // audit
    if (user != null)
      audit(getAuditSlotPath(cx), user, "Recategorized", null, old.encodeToString(), cat.encodeToString());
  }

////////////////////////////////////////////////////////////////
// Deep Or Category bitmask
////////////////////////////////////////////////////////////////

  /**
   * Get the deep or category of this component
   */
  public final BCategoryMask getDeepOrCategoryMask()
  {
    return catDeepOr;
  }

  public void updateDeepOr(BCategoryMask[] or, int depth)
  {
    // The slot at depth+1 gathers the ORed categories of all descendants; the caller's array must
    // have room at depth+1 for the deepest level.
    or[depth+1] = BCategoryMask.NULL;
    for(SlotCursor c = getProperties(); c.nextComponent();)
    {
      BComponent property = (BComponent)c.get();
      ComponentSlotMap component = (ComponentSlotMap)property.fw(1, null, null, null, null);
      component.updateDeepOr(or, depth+1);
    }
    catDeepOr = or[depth+1];
    // The parent's slot adds this component's own mask plus everything below it.
    or[depth] = BCategoryMask.or(BCategoryMask.or(or[depth], cat), catDeepOr);
  }



////////////////////////////////////////////////////////////////
// Field Utilities
////////////////////////////////////////////////////////////////
  // get a boolean facet from the context, or the default
  // if there is no context or the facet is not present
  public static boolean getContextFacet(Context cx, String propertyName, boolean andDefault)
  {
    if (cx == null) return andDefault;
    // The facet must be a BBoolean when present; any other type causes a ClassCastException.
    BBoolean facetBool = (BBoolean)cx.getFacet(propertyName);
    if (facetBool == null) return andDefault;
    else return facetBool.getBoolean();
  }

////////////////////////////////////////////////////////////////
// Navigation
////////////////////////////////////////////////////////////////

  // -----------------------------------------------------------------------
  // checkNavEvent
  // if this BValue is a component that is a nav child, then return
  // this component's navOrd for a nav event;  otherwise return null
  // for no event
  // -----------------------------------------------------------------------
  final BOrd checkNavEvent(BValue value)
  {
    // Nav events are only fired for children that are nav children, and they are fired on this
    // component's nav ord.
    if ((value instanceof BComponent) && ((BComponent)value).isNavChild() )
    {
      return ((BComponent)instance).getNavOrd();
    }
    return null;
  }

  public String generateUniqueSlotName(String baseName)
  {
    return ObjectUtil.generateUniqueSlotName(baseName, this);
  }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * Return if this instance is fully initialized.
   */
  public final boolean isInitialized()
  {
    boolean result = false;
    if ((mask & INITIALIZED) != 0) result = true;
    return result;
  }

  /**
   * Set the isInitialized flag.
   */
  public final void setInitialized(boolean b)
  {
    if (b) mask |= INITIALIZED;
    else mask &= ~INITIALIZED;
  }

  /**
   * Return if this component is running.
   */
  public final boolean isRunning()
  {
    boolean result = false;
    if ((mask & RUNNING) != 0) result = true;
    return result;
  }

  /**
   * Set the isRunning flag.
   */
  public final void setRunning(boolean b)
  {
    if (b) mask |= RUNNING;
    else mask &= ~RUNNING;
  }

  /**
   * Have the broker props been loaded
   */
  public final boolean isBrokerPropsLoaded()
  {
    boolean result = false;
    if ((mask & BROKER_PROPS_LOADED) != 0) result = true;
    return result;
  }

  /**
   * Set the broker props loaded flag
   */
  public final void setBrokerPropsLoaded(boolean b)
  {
    if (b) mask |= BROKER_PROPS_LOADED;
    else mask &= ~BROKER_PROPS_LOADED;
  }

  /**
   * Check if this component is marked as being in the
   * middle of a move parent operation.
   */
  public final boolean isPendingMove()
  {
    boolean result = false;
    if ((mask & PENDING_MOVE) != 0) result = true;
    return result;
  }

  /**
   * Set flag to mark this component has being a pending move.
   */
  public final void setPendingMove(boolean b)
  {
    if (b) mask |= PENDING_MOVE;
    else mask &= ~PENDING_MOVE;
  }

  /**
   * Check if this component is a widget
   */
  public final boolean isWidget()
  {
    boolean result = false;
    if ((mask & IS_WIDGET) != 0) result = true;
    return result;
  }

  /**
   * Set flag to mark this component as a widget
   */
  public final void setIsWidget(boolean b)
  {
    if (b) mask |= IS_WIDGET;
    else mask &= ~IS_WIDGET;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct a ComponentSlotMap in its initial state.
   */
  public ComponentSlotMap() { resetState(); }

  private void resetState()
  {
    table          = null;
    frozenKnobs = null;
    subscribers    = noSubscribers;
    mask           = 0;
    cat            = BCategoryMask.NULL;
    catDeepOr      = BCategoryMask.NULL;
  }

  private String handle;                 // component handle
  private BComponentSpace space;         // mounted ComponentSpace
  private DynamicTable table;            // dynamically added slots
  private BCategoryMask cat;             // category mask
  private BCategoryMask catDeepOr;       // cached depth category or of all descendants
  private BPermissions cachedPermissions;


  private static final Subscriber[] noSubscribers = {};

  private static final NKnob[] noKnobs = {};
  private int                    mask;
  private int[]                  frozenFlags;
  private SlotKnobs[]            frozenKnobs;
}
