/*
 * Stores and reads the property values of one BComplex, and links it into a tree of parent maps
 * that ends at a component map. Reads try the override hook first, then the frozen index accessor,
 * then the value held on the property itself. Writes go through a fixed order of steps:
 * transaction hand-off, space trap, permission checks, data-recovery lookup, a synchronized store
 * with re-parenting, change propagation up the tree, and an audit record. The parent and
 * propertyInParent fields are the shared state. They let a nested value rebuild the property path
 * from its component, which transactions, traps, audits and recovery events all need.
 * Component-only operations throw IllegalStateException here, and the base index accessors throw
 * UnhandledSlotException, which the getters and setters turn into NoSuchSlotException.
 */
package com.tridium.sys.schema;

import com.tridium.dataRecovery.BDataRecoveryComponentEvent;
import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.sys.Nre;
import com.tridium.sys.engine.EngineUtil;
import com.tridium.sys.engine.NKnob;
import com.tridium.sys.transfer.TransferListener;
import com.tridium.util.PasswordUtil;

import java.security.SecureRandom;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nre.util.Base64;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.BIProtected;
import javax.baja.security.BPassword;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.security.PermissionException;
import javax.baja.space.BComponentSpace;
import javax.baja.space.TrapCallbacks;
import javax.baja.sync.Transaction;
import javax.baja.sys.Action;
import javax.baja.sys.AlreadyParentedException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.CopyHints;
import javax.baja.sys.Flags;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Topic;
import javax.baja.user.BUser;

/**
 * ComplexSlotMap
 * <p>
 * Slot storage and access delegate for a BComplex instance.
 */
public abstract class ComplexSlotMap
{
  /**
   * Result of getComponentBase: the nearest ancestor that is a component, plus the chain of
   * properties leading from that component down to the requested slot.
   */
  public static final class ComponentBase
  {
    public BComponent component;
    /**
     * Ordered from a property of the component itself down to the target slot, so element 0 is
     * always a slot of component; permission checks, NoAudit checks and audit formatting all use
     * element 0.
     */
    public Property[] propertyPath;
    /**
     * Set only by getComponentBase(Property, Context); audit reads it to find a slot path in the
     * context facets when the component has none.
     */
    Context cx;    
  }
  
  /**
   * Writes each property's default, taken from property.value on the type, into finstance through
   * the typed setter that matches typeAccess. The context is null, so the permission and audit
   * blocks in those setters are skipped.
   */
  public void init(ComplexType complexType, BComplex finstance) {
    // Assigned before the loop because every setter called below works on this map through the
    // instance.
    instance = finstance;
    NSlot[] slots = complexType.slots;
    for (int i = 0; i < slots.length; ++i) {
      if (slots[i].isProperty()) {
        NProperty property = (NProperty) slots[i];
        switch(property.typeAccess) {
        case 0: // boolean
          instance.setBoolean(property, (((BBoolean)property.value).getBoolean()), null);
          break;
        case 2: // int
          instance.setInt(property, ((BInteger)property.value).getInt(), null);
          break;
        case 3: // long
          instance.setLong(property, ((BLong)property.value).getLong(), null);
          break;
        case 4: // float
          instance.setFloat(property, ((BFloat)property.value).getFloat(), null);
          break;
        case 5: // double
          instance.setDouble(property, ((BDouble)property.value).getDouble(), null);
          break;
        case 6: // string
          instance.setString(property, ((BString)property.value).getString(), null);
          break;
        case 7: // object
          // Object defaults are set from property.value.newCopy(true) rather than from the default
          // object itself.
          instance.set(property, property.value.newCopy(true), null);
          break;
        // Any typeAccess code other than the listed ones stops initialization with
        // IllegalStateException.
        default:
          throw new IllegalStateException();
        }
      }
    }
  }
  
  /**
   * Returns the mapped instance.
   */
  public final BComplex getInstance() {
    return instance;
  }
   
  /**
   * Every slot-array and cursor method below reads the arrays of this ComplexType, so they all
   * reflect the type and never per-instance additions.
   */
  public final ComplexType getType() {
    return (ComplexType)instance.getType();
  }
  
  public String getName() {
    // Unparented maps have no name; otherwise the name is that of the property holding this value
    // in the parent.
    if (propertyInParent == null) return null;
    return propertyInParent.getName();
  }
  
  public String getDisplayName(Context cx) {
    if (propertyInParent == null) return null;
    // The display name is resolved by the parent instance for the property, so facets and context
    // on the parent decide it.
    return parent.instance.getDisplayName(propertyInParent, cx);
  }
  
  /**
   * Compares flags and property values slot by slot.
   */
  public boolean equivalent(ComplexSlotMap oth) {
    // Walks this map's type slots and reads oth with the same slot objects and array positions, so
    // oth is expected to have the same slot layout. Flags are compared first, then the value by
    // type, and the first mismatch returns false.
    NSlot[] mySlots = getType().slots;

    for (int i = 0; i < mySlots.length; ++i) {
      NSlot slot = mySlots[i];
      if (getFlags(slot) != oth.getFlags(slot)) return false;
      if (slot.isProperty()) {
        switch (((NProperty)slot).typeAccess) {
          case 0: // boolean
            if (this.gb(i) != oth.gb(i)) return false;
            break;
          case 2: // int
            if (this.gi(i)     != oth.gi(i)) return false;
            break;
          case 3: // long
            if (this.gj(i)    != oth.gj(i)) return false;
            break;
          case 4: // float
            if (!BFloat.equals(this.gf(i), oth.gf(i))) return false;
            break;
          case 5: // double
            if (!BDouble.equals(this.gd(i), oth.gd(i))) return false;
            break;
          case 6: // string
            if (!this.gs(i).equals(oth.gs(i))) return false;
            break;
          case 7: // object
            // Object values are compared through their own equivalent, so nested complexes are
            // compared slot by slot in turn.
            if (!this.g(i).equivalent(oth.g(i))) return false;
            break;
          default:
            throw new IllegalStateException();
        }
      }
    }
    return true;
  }

  /**
   * Picks one of three copy strategies: complex values get the per-property copy below, BOrd
   * values are swizzled when the hints ask for it, and everything else uses its own
   * newCopy(hints).
   */
  public static BValue newCopy(BValue val, CopyHints hints, int order) {
    // if complex, just auto clone it
    if (val instanceof BComplex) {
      // The value's slot map, cast from the fw(1, ...) result, performs the copy, so nested
      // structs go through the same password, permission and defaultOnClone rules.
      return ((ComplexSlotMap)val.fw(1, null, null, null, null)).newCopy(hints, order);
    }
      
    // check for handle we need to swizzle
    if (hints.swizzleHandles) { 
      // Handle swizzling applies only when hints.swizzleHandles is set; otherwise an ord is copied
      // like any other simple value.
      if (val instanceof BOrd) return ComponentSlotMap.swizzle((BOrd)val, order);
    }
      
    // no swizzling needed, just return default new copy
    return val.newCopy(hints);
  }
  
  /**
   * Builds a blank instance with newBComplexInstance and then fills it one property at a time with
   * Context.copying. The order of properties is the type's properties array.
   */
  public BComplex newCopy(CopyHints hints, int order) {
    try {
      BComplex newCopy = newBComplexInstance();
      
      Context cx = Context.copying;

      boolean defaultOnClone = hints.defaultOnClone;
      // Counts as a user context when hints.cx has a user, or has facets with a "username" entry;
      // for example, a context with no user but a username facet still counts. A null hints.cx
      // never counts.
      boolean isUserContext = hints.cx != null && (hints.cx.getUser() != null || (hints.cx.getFacets() != null && hints.cx.getFacets().gets("username", null) != null));

      NProperty[] slots = getType().properties;
      for (int i = 0; i < slots.length; ++i) {
        // Each property takes one of three paths. If it is flagged defaultOnClone and the hints
        // request that, it is skipped and keeps the value newBComplexInstance gave it. If it is a
        // password in a user context, it gets a new random value. Otherwise it is copied according
        // to typeAccess.
        NProperty slot = slots[i];
        
        // if MUST reset on clone then use default value
        if (Flags.isDefaultOnClone(instance, slot) && defaultOnClone) {
          // continue
        }
        else if (isUserContext && slot.getType().equals(BPassword.TYPE)) {
          // reset password on clone
          byte[] salt = new byte[32];
          (new SecureRandom()).nextBytes(salt);
          // The password is built from 32 bytes of SecureRandom output, Base64-encoded, so the
          // clone never holds the source's password value.
          newCopy.set(slot, BPassword.make(Base64.encode(salt), "pbkdf2hmacsha256/text"), cx);
        }
        else {
          switch(slot.typeAccess) {
            case 0: // boolean
              newCopy.setBoolean(slot, gb(slot.index), cx);
              break;
            case 2: // int
              newCopy.setInt(slot, gi(slot.index), cx);
              break;
            case 3: // long
              newCopy.setLong(slot, gj(slot.index), cx);
              break;
            case 4: // float
              newCopy.setFloat(slot, gf(slot.index), cx);
              break;
            case 5: // double
              newCopy.setDouble(slot, gd(slot.index), cx);
              break;
            case 6: // string
              newCopy.setString(slot, gs(slot.index), cx);
              break;
            case 7: // object
              BValue value = g(slot.index);
              // if this is a component, protect it
              if (value.isComponent() && hints.cx != null)
              {
                // A component child is copied only when the hints context grants operator read on
                // it; without that permission the slot keeps the new instance's own value.
                // Non-component values, and components when hints.cx is null, are always copied.
                if (((BComponent)value).getPermissions(hints.cx).hasOperatorRead())
                  newCopy.set(slot, newCopy(value, hints, order), cx);
              }
              // not a component just copy it
              else
                newCopy.set(slot, newCopy(value, hints, order), cx);
              break;
            default:
              throw new IllegalStateException();
          }
        }
      }
      
      return newCopy;
    }
    catch(NoSuchMethodError e) { 
      // newBComplexInstance signals a missing default constructor with NoSuchMethodError; callers
      // see UnsupportedOperationException instead.
      throw new UnsupportedOperationException("Default constructor not available for " + this); 
    }
  }

  /**
   * Copies oth's property values into this instance in place, using cx for every set, so the
   * normal set pipeline with its traps, permissions and auditing runs for each changed value.
   */
  public void copyFrom(ComplexSlotMap oth, Context cx) {
    BComplex dst = this.instance;
    NProperty[] dstSlots = this.getType().properties;
    NProperty[] othSlots = oth.getType().properties;

    NProperty[] slots = dstSlots;
    // With different classes only the shorter property list is walked; for example, 5 destination
    // properties and 3 source properties copy 3. The declaringType check below then requires each
    // pair at the same position to come from the same declaring type, and throws
    // IllegalStateException otherwise.
    if (this.getClass() != oth.getClass())
    {
      // only copy the properties both sides have
      slots = (othSlots.length < slots.length) ? othSlots : dstSlots;
    }
    
    for (int i = 0; i < slots.length; ++i)
    {
      NProperty dstSlot = dstSlots[i];
      NProperty othSlot = othSlots[i];

      if (dstSlot.declaringType != othSlot.declaringType) 
      {
        throw new IllegalStateException("Unlike declaring types for property " + 
          dstSlot.declaringType + " != " + othSlot.declaringType);
      }

      switch(dstSlot.typeAccess) {
        case 0: // boolean
          dst.setBoolean(dstSlot, oth.gb(othSlot.index), cx);
          break;
        case 2: // int
          dst.setInt(dstSlot, oth.gi(othSlot.index), cx);
          break;
        case 3: // long
          dst.setLong(dstSlot, oth.gj(othSlot.index), cx);
          break;
        case 4: // float
          dst.setFloat(dstSlot, oth.gf(othSlot.index), cx);
          break;
        case 5: // double
          dst.setDouble(dstSlot, oth.gd(othSlot.index), cx);
          break;
        case 6: // string
          dst.setString(dstSlot, oth.gs(othSlot.index), cx);
          break;
        case 7: // object
          // copy into existing object if valid, otherwise set
          BValue dstValue = this.g(dstSlot.index);
          BValue othValue = oth.g(othSlot.index);
          // When both values have the same class and are not simple, the copy recurses into the
          // existing value, which keeps it in place under its parent. Otherwise the slot is
          // replaced with othValue.newCopy().
          if (dstValue.getClass() == othValue.getClass() && !dstValue.isSimple()) {
            dstValue.asComplex().copyFrom(othValue.asComplex(), cx);
          }
          else {
            dst.set(dstSlot, othValue.newCopy(), cx);
          }
          break;
        default:
          throw new IllegalStateException();
      }
    }
  }


  ////////////////////////////////////////////////////////////////
  // Slots
  ////////////////////////////////////////////////////////////////

  public void loadSlots() {}

  public int getSlotCount() {   
    // Counts every slot of the type, including properties, actions and topics.
    return getType().slots.length;
  }  
  
  public Slot getSlot(String name) {
    // Returns the type's byName entry cast to Slot.
    return (Slot)getType().byName.get(name);
  }

   /**
    * Copies into a new array, so a caller changing the result cannot alter the type's shared slot
    * array; the same holds for the three array methods below.
    */
   public Slot[] getSlotsArray() {
     NSlot[] src = getType().slots;
     Slot[] dst = new Slot[src.length];
     System.arraycopy(src, 0, dst, 0, dst.length);
     return dst;
   }

   public Property[] getPropertiesArray() {
     NProperty[] src = getType().properties;
     Property[] dst = new Property[src.length];
     System.arraycopy(src, 0, dst, 0, dst.length);
     return dst;
   }

   public Property[] getFrozenPropertiesArray() {
     // This class reports every property as frozen, and the next method returns an empty array of
     // dynamic properties.
     return getPropertiesArray();
   }

   public Property[] getDynamicPropertiesArray() {
     return new Property[0];
   }

   public Action[] getActionsArray() {
     NAction[] src = getType().actions;
     Action[] dst = new Action[src.length];
     System.arraycopy(src, 0, dst, 0, dst.length);
     return dst;
   }

   public Topic[] getTopicsArray() {
     NTopic[] src = getType().topics;
     Topic[] dst = new Topic[src.length];
     System.arraycopy(src, 0, dst, 0, dst.length);
     return dst;
   }

  public SlotCursor getSlots() {
    // Cursors wrap the instance together with the type's arrays; the third argument is always null
    // here.
    return new SlotsCursor(instance, getType().slots, null);
  }
 
  public SlotCursor getProperties() {
    return new PropertyCursor(instance, getType().properties, null);
  }
    
  public SlotCursor getActions() {
    return new ActionCursor(instance, getType().actions, null);
  }
  
  public SlotCursor getTopics() {
    return new TopicCursor(instance, getType().topics, null);
  }

  public final BValue get(String name) {
    // Returns null for an unknown name; a name that resolves to an action or topic fails the
    // Property cast.
    Property p = (Property)getSlot(name);
    if (p == null) return null;
    return get(p);
  }

  /**
   * Resolves in a fixed order: a non-null getOverride wins, then a frozen property reads g(index),
   * and otherwise the value stored on the property itself is returned. UnhandledSlotException from
   * the accessor becomes NoSuchSlotException naming this type.
   */
  public final BValue get(Property property)
  {
    try {
      NProperty prop = (NProperty)property;
      BValue val = getOverride(prop);
      if (val != null) return val;
      if (prop.isFrozen) return g(prop.index);
      return prop.value;
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), property); }
  }

  /**
   * Uses the same override, frozen, property-value order as get, unboxing the BBoolean; the int,
   * long, float, double and string getters below follow the identical pattern.
   */
  public final boolean getBoolean(Property property)
  {
    try {
      NProperty prop = (NProperty)property;
      BValue val =  getOverride(prop);
      if (val != null) return ((BBoolean)val).getBoolean();
      if (prop.isFrozen) return gb(prop.index);
      return ((BBoolean)prop.value).getBoolean();
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), property); }
  }
  
  public final int getInt(Property property)
  {
    try {
      NProperty prop = (NProperty)property;
      BValue val = getOverride(prop);
      if (val != null) return ((BInteger)val).getInt();
      if (prop.isFrozen) return gi(prop.index);
      return ((BInteger)prop.value).getInt();
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), property); }
  }
  
  public final long getLong(Property property)
  {
    try {
      NProperty prop = (NProperty)property;
      BValue val = getOverride(prop);
      if (val != null) return ((BLong)val).getLong();
      if (prop.isFrozen) return gj(prop.index);
      return ((BLong)prop.value).getLong();
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), property); }
  }
  
  public final float getFloat(Property property)
  {
    try {
      NProperty prop = (NProperty)property;
      BValue val = getOverride(prop);
      if (val != null) return ((BFloat)val).getFloat();
      if (prop.isFrozen) return gf(prop.index);
      return ((BFloat)prop.value).getFloat();
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), property); }
  }
  
  public final double getDouble(Property property)
  {
    try {
      NProperty prop = (NProperty)property;
      BValue val = getOverride(prop);
      if (val != null) return ((BDouble)val).getDouble();
      if (prop.isFrozen) return gd(prop.index);
      return ((BDouble)prop.value).getDouble();
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), property); }
  }
  
  public final String getString(Property property)
  {
    try {
      NProperty prop = (NProperty)property;
      BValue val = getOverride(prop);
      // An override value is turned into text with toString, while the default path uses
      // getString.
      if (val != null) return ((BString)val).toString();
      if (prop.isFrozen) return gs(prop.index);
      return ((BString)prop.value).getString();
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), property); }
  }

  /**
   * In this class it always returns null, so the getters always fall through to the frozen
   * accessor or the property value.
   */
  BValue getOverride(Property property) {
    return null;
  }

  /**
   * oldValue and oldParent are the current value and its map, which are unparented after the
   * store; valueParent is the map of the new value, which is parented under this map.
   */
  public final void set(Property prop, BValue oldValue, ComplexSlotMap oldParent, BValue value, ComplexSlotMap valueParent, Context cx)
  {
    try {
      NProperty property = (NProperty)prop;
      boolean checkStruct = false;

      // Special case handling of BPassword objects
      if (value.getType().equals(BPassword.TYPE))
      {
        // Uses the previous password when there is one, otherwise BPassword.DEFAULT. PasswordUtil
        // converts the new value before the equality test below, so that test compares the
        // converted form.
        BPassword oldPw = oldValue != null && oldValue.getType().equals(BPassword.TYPE) ? (BPassword)oldValue : BPassword.DEFAULT;
        value = PasswordUtil.toAcceptableForm((BPassword)value, oldPw);
      }

      // When the value is the same object, or an equal simple value, nothing is stored. A
      // component that is the same object but lives in another space has its map mounted into this
      // map's space, and the method then returns.
      if (oldValue == value || (oldValue != null && oldValue.isSimple() && oldValue.equals(value))) {
        if (value.isComponent() && ((ComponentSlotMap)this).getSpace() != ((ComponentSlotMap)valueParent).getSpace()) {
          ((ComponentSlotMap)valueParent).mount(((ComponentSlotMap)this).getSpace(), cx, null);
        }
        return;
      }

      // a transaction context hands the set over to the transaction
      if (cx instanceof Transaction) {
        // Inside a transaction nothing is stored here; the transaction receives the
        // component-relative path and the value, and returns.
        setTransaction(property, value, (Transaction)cx);
        return;
      }

      TrapCallbacks traps = getSpaceTrap();
      // An enabled trap that traps sets gets the write first unless cx is Context.commit; a false
      // result from the trap ends the set with nothing stored.
      if (traps != null && traps.isTrapEnabled() && traps.trapSets() && cx != Context.commit)
      {
        if (!setSpace(traps, property, value, cx)) return;
      }

      // permissions
      BUser user = null;
      ComponentBase slotBase = null;
      String s = null;
      boolean isLink = (instance instanceof BLink);
      // Permission checks, and the audit snapshot, happen only when the context carries a user; a
      // null context or a user-less context skips all of them.
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        slotBase = getComponentBase(property, cx);
        if (slotBase != null)
        {
          // Write permission is checked on the component's top-level property of the path. A
          // BIProtected old value also needs operatorWrite or adminWrite on that value, chosen by
          // the property's operator flag.
          user.checkWrite(slotBase.component, slotBase.propertyPath[0]);
          if (oldValue instanceof BIProtected)
          {
            boolean isOperator = Flags.isOperator(instance, property);
            user.check((BIProtected)oldValue, isOperator ? BPermissions.operatorWrite : BPermissions.adminWrite);
          }
          // s stays null when the map is not under a component or oldValue is null, and a null s
          // means no audit is written at the end.
          s = toAuditString(slotBase, oldValue, cx);
        }
        // Non-superusers may only change permission bits they hold themselves. The XOR gives the
        // changed bits; for example, old 0011 and new 0110 give d 0101, and a user holding 0111
        // passes while a user holding 0011 fails on bit 0100. Categories are checked from 1 to
        // size inclusive.
        if (property.getType().is(BPermissionsMap.TYPE) && !user.getPermissions().isSuperUser())
        {
          BPermissionsMap newMap = (BPermissionsMap)value;
          BPermissionsMap oldMap = (BPermissionsMap)oldValue;
          if (newMap.isSuperUser() != oldMap.isSuperUser()) throw new PermissionException("SuperUser required");
          for (int i = 1; i <= newMap.size(); ++i)
          {
            int d = oldMap.getPermissions(i).getMask() ^ newMap.getPermissions(i).getMask();
            if ((~user.getPermissions().getPermissions(i).getMask() & d) != 0)
              throw new PermissionException(user.getPermissions().getPermissions(i) + " < " + newMap.getPermissions(i));
          }
        }
        // On a link whose parent component is running, changing the source ord, source slot or
        // target slot requires access to the new endpoint. The source needs read permission, or
        // write permission when the source is a BUser, and the target slot needs write permission.
        if (isLink)
        {
          BLink thisLink = (BLink)instance;
          BComplex p = thisLink.getParent();
          if (p instanceof BComponent)
          {
            BComponent comp = (BComponent)p;
            if (comp.isRunning())
            {
              // check new link parameter
              if (property.equals(BLink.sourceOrd))
              {
                BComponent s2 = (BComponent)((BOrd)value).get(comp);
                if (s2 instanceof BUser)
                  user.checkWrite(s2,s2.getSlot(thisLink.getSourceSlotName()));
                else
                  user.checkRead(s2,s2.getSlot(thisLink.getSourceSlotName()));
              }
              else if (property.equals(BLink.sourceSlotName))
              {
                BComponent s2 = (BComponent)thisLink.getSourceOrd().get(comp);
                if (s2 instanceof BUser)
                  user.checkWrite(s2, s2.getSlot(value.toString(null)));
                else
                  user.checkRead(s2, s2.getSlot(value.toString(null)));
              }
              else if (property.equals(BLink.targetSlotName))
                user.checkWrite(comp,comp.getSlot(value.toString(null)));
            }
          }
        }
      }

      // get data recovery ready,
      BDataRecoveryComponentRecorder recorder = null;
      BDataRecoveryComponentEvent change = null;
      // The recovery lookup uses event type 0. For a component instance the change event is built
      // now and recorded by parent(), or after the store for simple values. For any other
      // instance, foundRecorder hands the recorder to modified, which builds a path-based event.
      recorder = findRecoveryData(0, property, cx);
      boolean foundRecorder = false;
      if (recorder != null && instance.isComponent()) {
        change = BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), property, value);
      }
      else if (recorder != null)  {
        foundRecorder = true;
      }

      // The value is stored before parent() runs. If parenting throws, for example with
      // AlreadyParentedException because the new value already has a parent, the catch puts the
      // old value back and rethrows.
      synchronized(instance) {
        try {
          if (property.isFrozen) s(property.index, value);
          else property.value = value;
          if (!value.isSimple()) {
            parent(property, valueParent, cx, null, recorder, change);
            // Adding or removing a component changes the navigation tree, which checkStruct
            // reports after the store.
            if (value.isComponent()) checkStruct = true;
          }
          else if (change != null) recorder.record(change, cx);
          // The old complex value is detached only after the new value is stored and parented.
          if (oldValue != null && !oldValue.isSimple()) {
            unparent(property, oldParent, cx);
            if (oldValue.isComponent()) checkStruct = true;
          }
        }
        catch(RuntimeException e) {
          // undo
          if (property.isFrozen) s(property.index, oldValue);
          else property.value = oldValue;
          throw e;
        }
      }

      // Propagates the change up the parent chain; the recorder is passed only in the
      // non-component case, since a component instance has already recorded its event.
      if (foundRecorder) modified(property, cx, recorder);
      else modified(property, cx, null);

      if (isLink)
      {
        BLink thisLink = (BLink)instance;
        BComplex p = thisLink.getParent();
        if (p instanceof BComponent && ((BComponent)p).isRunning())
        {
          // A running link is deactivated and activated again so that it picks up the changed
          // endpoint.
          EngineUtil.deactivate(thisLink);
          EngineUtil.activate(thisLink);
        }
      }

      if (checkStruct)
      {
        BComponent parentComp = instance.asComponent();
        BOrd parentOrd = parentComp.getNavOrd();
        String slotName = property.getName();
        // A replaced nav event for the slot is fired only when the instance has a nav ord.
        if (parentOrd != null)
          BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeReplaced(parentComp,slotName,null));
      }

      if (s != null)
        audit(slotBase, user, "Changed", s, toAuditString(slotBase, value, cx));
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), prop); }
  }

  /**
   * Follows the same pipeline as set, without password handling, parenting or link handling.
   * Unlike set, a component instance records its recovery event before the value is stored.
   */
  public final void setBoolean(Property prop, boolean nv, Context cx)
  {
    try {
      NProperty property = (NProperty)prop;
      boolean ov;
      // A frozen property is read straight from the accessor; otherwise getBoolean is used, which
      // also consults the override.
      if (property.isFrozen) ov = gb(property.index);
      else ov = getBoolean(property);

      // Setting the current value is a no-op, with no trap call, no audit and no change
      // propagation.
      if (ov == nv) return;

      // a transaction context hands the set over to the transaction
      if (cx instanceof Transaction) {
        setTransaction(property, BBoolean.make(nv), (Transaction)cx);
        return;
      }

      TrapCallbacks traps = getSpaceTrap();
      if (traps != null && traps.isTrapEnabled() && traps.trapSets() && cx != Context.commit)
      {
        if (!setSpace(traps, property, BBoolean.make(nv), cx)) return;
      }

      // permissions
      BUser user = null;
      ComponentBase slotBase = null;
      String s = null;
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        slotBase = getComponentBase(property, cx);
        if (slotBase != null)
        {
          user.checkWrite(slotBase.component,slotBase.propertyPath[0]);
          s = toAuditString(slotBase, BBoolean.make(ov), cx);
        }
      }

      BDataRecoveryComponentRecorder recorder = null;
      boolean foundRecorder = false;
      recorder = findRecoveryData(0, property, cx);
      if (recorder != null && instance.isComponent()) {
        // The change is recorded here, before the synchronized store, when the instance is a
        // component; otherwise modified receives the recorder and records a path-based event.
        recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), property, BBoolean.make(nv)), cx);
      }
      else if (recorder != null)  {
        foundRecorder = true;
      }

      synchronized(instance) {
        // The store is synchronized on the instance, matching set, so concurrent writers to this
        // instance go one at a time.
        if (property.isFrozen) sb(property.index, nv);
        else property.value = BBoolean.make(nv);
      }

      if (foundRecorder) modified(property, cx, recorder);
      else modified(property, cx, null);
      if (s != null)
        audit(slotBase, user, "Changed", s, toAuditString(slotBase, BBoolean.make(nv), cx));
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), prop); }
  }

  /**
   * Int version of setBoolean's steps, boxing through BInteger for transactions, traps, recovery
   * and audit text.
   */
  public final void setInt(Property prop, int nv, Context cx)
  {
    try {
      NProperty property = (NProperty)prop;
      int ov;
      if (property.isFrozen) ov = gi(property.index);
      else ov = getInt(property);

      if (ov == nv) return;

      // a transaction context hands the set over to the transaction
      if (cx instanceof Transaction) {
        setTransaction(property, BInteger.make(nv), (Transaction)cx);
        return;
      }

      TrapCallbacks traps = getSpaceTrap();
      if (traps != null && traps.isTrapEnabled() && traps.trapSets() && cx != Context.commit)
      {
        if (!setSpace(traps, property, BInteger.make(nv), cx)) return;
      }

      // permissions
      BUser user = null;
      ComponentBase slotBase = null;
      String s = null;
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        slotBase = getComponentBase(property, cx);
        if (slotBase != null)
        {
          user.checkWrite(slotBase.component,slotBase.propertyPath[0]);
          s = toAuditString(slotBase, BInteger.make(ov), cx);
        }
      }

      BDataRecoveryComponentRecorder recorder = null;
      boolean foundRecorder = false;
      recorder = findRecoveryData(0, property, cx);
      if (recorder != null && instance.isComponent()) {
        recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), property,BInteger.make(nv)), cx);
      }
      else if (recorder != null)  {
        foundRecorder = true;
      }

      synchronized(instance) {
        if (property.isFrozen) si(property.index, nv);
        else property.value = BInteger.make(nv);
      }

      if (foundRecorder) modified(property, cx, recorder);
      else modified(property, cx, null);
      if (s != null)
        audit(slotBase, user, "Changed", s, toAuditString(slotBase, BInteger.make(nv), cx));
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), prop); }
  }

  /**
   * Long version of setBoolean's steps, boxing through BLong.
   */
  public final void setLong(Property prop, long nv, Context cx)
  {
    try {
      NProperty property = (NProperty)prop;
      long ov;
      if (property.isFrozen) ov = gj(property.index);
      else ov = getLong(property);

      if (ov == nv) return;

      // a transaction context hands the set over to the transaction
      if (cx instanceof Transaction) {
        setTransaction(property, BLong.make(nv), (Transaction)cx);
        return;
      }

      TrapCallbacks traps = getSpaceTrap();
      if (traps != null && traps.isTrapEnabled() && traps.trapSets() && cx != Context.commit)
      {
        if (!setSpace(traps, property, BLong.make(nv), cx)) return;
      }

      // permissions
      BUser user = null;
      ComponentBase slotBase = null;
      String s = null;
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        slotBase = getComponentBase(property, cx);
        if (slotBase != null)
        {
          user.checkWrite(slotBase.component,slotBase.propertyPath[0]);
          s = toAuditString(slotBase, BLong.make(ov), cx);
        }
      }

      BDataRecoveryComponentRecorder recorder = null;
      boolean foundRecorder = false;
      recorder = findRecoveryData(0, property, cx);
      if (recorder != null && instance.isComponent()) {
        recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), property, BLong.make(nv)), cx);
      }
      else if (recorder != null)  {
        foundRecorder = true;
      }

      synchronized(instance) {
        if (property.isFrozen) sj(property.index, nv);
        else property.value = BLong.make(nv);
      }
      if (foundRecorder) modified(property, cx, recorder);
      else modified(property, cx, null);

      if (s != null)
        audit(slotBase, user, "Changed", s, toAuditString(slotBase, BLong.make(nv), cx));
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), prop); }
  }

  /**
   * Float version of setBoolean's steps; equality goes through BFloat.equals rather than ==.
   */
  public final void setFloat(Property prop, float nv, Context cx)
  {
    try {
      NProperty property = (NProperty)prop;
      float ov;
      if (property.isFrozen) ov = gf(property.index);
      else ov = getFloat(property);

      if (BFloat.equals(ov, nv)) return;

      // a transaction context hands the set over to the transaction
      if (cx instanceof Transaction) {
        setTransaction(property, BFloat.make(nv), (Transaction)cx);
        return;
      }

      TrapCallbacks traps = getSpaceTrap();
      if (traps != null && traps.isTrapEnabled() && traps.trapSets() && cx != Context.commit)
      {
        if (!setSpace(traps, property, BFloat.make(nv), cx)) return;
      }

      // permissions
      BUser user = null;
      ComponentBase slotBase = null;
      String s = null;
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        slotBase = getComponentBase(property, cx);
        if (slotBase != null)
        {
          user.checkWrite(slotBase.component,slotBase.propertyPath[0]);
          s = toAuditString(slotBase, BFloat.make(ov), cx);
        }
      }

      BDataRecoveryComponentRecorder recorder = null;
      boolean foundRecorder = false;
      recorder = findRecoveryData(0, property, cx);
      if (recorder != null && instance.isComponent()) {
        recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), property, BFloat.make(nv)), cx);
      }
      else if (recorder != null)  {
        foundRecorder = true;
      }

      synchronized(instance) {
        if (property.isFrozen) sf(property.index, nv);
        else property.value = BFloat.make(nv);
      }
      if (foundRecorder) modified(property, cx, recorder);
      else modified(property, cx, null);

      if (s != null)
        audit(slotBase, user, "Changed", s, toAuditString(slotBase, BFloat.make(nv), cx));
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), prop); }
  }

  /**
   * Double version of setBoolean's steps; equality goes through BDouble.equals.
   */
  public final void setDouble(Property prop, double nv, Context cx)
  {
    try {
      NProperty property = (NProperty)prop;
      double ov;
      if (property.isFrozen) ov = gd(property.index);
      else ov = getDouble(property);

      if (BDouble.equals(ov, nv)) return;

      // a transaction context hands the set over to the transaction
      if (cx instanceof Transaction) {
        setTransaction(property, BDouble.make(nv), (Transaction)cx);
        return;
      }

      TrapCallbacks traps = getSpaceTrap();
      if (traps != null && traps.isTrapEnabled() && traps.trapSets() && cx != Context.commit)
      {
        if (!setSpace(traps, property, BDouble.make(nv), cx)) return;
      }

      // permissions
      BUser user = null;
      ComponentBase slotBase = null;
      String s = null;
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        slotBase = getComponentBase(property, cx);
        if (slotBase != null)
        {
          user.checkWrite(slotBase.component,slotBase.propertyPath[0]);
          s = toAuditString(slotBase, BDouble.make(ov), cx);
        }
      }

      BDataRecoveryComponentRecorder recorder = null;
      boolean foundRecorder = false;
      recorder = findRecoveryData(0, property, cx);
      if (recorder != null && instance.isComponent()) {
        recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), property, BDouble.make(nv)), cx);
      }
      else if (recorder != null)  {
        foundRecorder = true;
      }

      synchronized(instance) {
        if (property.isFrozen) sd(property.index, nv);
        else property.value = BDouble.make(nv);
      }
      if (foundRecorder) modified(property, cx, recorder);
      else modified(property, cx, null);

      if (s != null)
        audit(slotBase, user, "Changed", s, toAuditString(slotBase, BDouble.make(nv), cx));
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), prop); }
  }

  /**
   * String version of setBoolean's steps. nv must not be null, since nv.equals runs first and a
   * null would throw NullPointerException.
   */
  public final void setString(Property prop, String nv, Context cx)
  {
    try {
      NProperty property = (NProperty)prop;
      String ov;
      if (property.isFrozen) ov = gs(property.index);
      else ov = getString(property);

      if (nv.equals(ov)) return;

      // a transaction context hands the set over to the transaction
      if (cx instanceof Transaction) {
        setTransaction(property, BString.make(nv), (Transaction)cx);
        return;
      }

      TrapCallbacks traps = getSpaceTrap();
      if (traps != null && traps.isTrapEnabled() && traps.trapSets() && cx != Context.commit)
      {
        if (!setSpace(traps, property, BString.make(nv), cx)) return;
      }

      // permissions
      BUser user = null;
      ComponentBase slotBase = null;
      String s = null;
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        slotBase = getComponentBase(property, cx);
        if (slotBase != null)
        {
          user.checkWrite(slotBase.component,slotBase.propertyPath[0]);
          // The audit uses the raw old and new strings rather than toAuditString formatting.
          s = ov;
        }
      }

      BDataRecoveryComponentRecorder recorder = null;
      boolean foundRecorder = false;
      recorder = findRecoveryData(0, property, cx);
      if (recorder != null && instance.isComponent()) {
        recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), property, BString.make(nv)), cx);
      }
      else if (recorder != null)  {
        foundRecorder = true;
      }

      synchronized(instance) {
        if (property.isFrozen) ss(property.index, nv);
        else property.value = BString.make(nv);
      }
      if (foundRecorder) modified(property, cx, recorder);
      else modified(property, cx, null);

      if (s != null)
        audit(slotBase, user, "Changed", s, nv);
    }
    catch(UnhandledSlotException e) { throw new NoSuchSlotException(getType(), prop); }
  }

  /**
   * A transaction needs a component root to address the change; a struct that is not under a
   * component throws IllegalStateException with the instance's debug string.
   */
  final void setTransaction(NProperty property, BValue value, Transaction transaction) {

    ComponentBase base = getComponentBase(property, transaction);
    if (base == null) throw new IllegalStateException("Cannot call set() on unmounted struct using transaction: " + instance.toDebugString());

    transaction.set(base.component, base.propertyPath, value, null);
  }

  /**
   * Returns the trap's decision, which the setters use to skip the local store when it is false.
   * The trap receives the component and the property path, not this map.
   */
  final boolean setSpace(TrapCallbacks traps, NProperty property, BValue value, Context cx) {

    ComponentBase base = getComponentBase(property, cx);
    return traps.set(base.component, base.propertyPath, value, cx);
  }

  /**
   * Resolves the slot map of a BComplex and asks it for the component base of slot.
   */
  public static ComponentBase getComponentBase(BComplex property, Property slot)
  {
    ComplexSlotMap map = getSlotMap((BObject)property);
    return map.getComponentBase(slot);
  }

  /**
   * Builds the path from the back of a 32-element buffer while climbing parents until it reaches a
   * ComponentSlotMap. For example, with component C holding struct S1, S1 holding struct S2, and
   * slot p on S2, the result is [S1's property, S2's property, p]. Reaching a null parent returns
   * null, which means the map is unmounted.
   */
  final ComponentBase getComponentBase(Property prop) {

    // get path
    int depth = 32;
    Property[] propBuf = new Property[depth];
    int ordinal = propBuf.length - 1;
    propBuf[ordinal--] = prop;

    ComplexSlotMap parent = this;
    while (!(parent instanceof ComponentSlotMap))
    {
      // We can't traverse to the root parent
      if (parent == null) return null;
      propBuf[ordinal--] = parent.propertyInParent;
      parent = parent.parent;
    }
    // The filled tail of the buffer starts at ordinal + 1, so its length is 32 - ordinal - 1.
    Property[] propertyPath = new Property[propBuf.length - ordinal - 1];
    System.arraycopy(propBuf, ordinal + 1, propertyPath, 0, propertyPath.length);

    ComponentBase base = new ComponentBase();
    base.component = parent.instance.asComponent();
    base.propertyPath = propertyPath;
    return base;
  }

  final ComponentBase getComponentBase(Property prop, Context cx)
  {
    ComponentBase base = getComponentBase(prop);
    // The context is attached only when a base exists; audit later reads it.
    if (base != null) base.cx = cx;
    return base;
  }

  /**
   * Walks the change up toward the root. When a recorder is given and a component ancestor is
   * found, one recovery event is recorded, addressed by frozen slot indices while every level is
   * frozen, otherwise by a "slot:" path joined under the component's ord.
   */
  void modified(NProperty property, Context cx, BDataRecoveryComponentRecorder recorder)
  {
    if (parent == null) return;
    if (recorder != null)
    {
      int[] indices = null;
      // The index form needs both this property and its position in the parent to be frozen; for
      // example, positions 2 and 5 give indices {2, 5}.
      boolean doIndices = property.isFrozen() && propertyInParent.isFrozen();
      StringBuffer sb = null;
      try
      {
        if (doIndices)
        {
          int i = propertyInParent.index;
          int j = property.index;
          indices = new int[] {i, j};
        }
        else if (property.isFrozen())
        {
          doIndices = false;
          int j = property.index;
          indices = new int[] {j};

          // A non-frozen parent position switches to a path form that starts with the parent
          // property's name.
          sb = new StringBuffer("slot:"); sb.append(propertyInParent.getName());
        }
      }
      catch(Throwable e)
      {
        doIndices = false;
        sb = new StringBuffer("slot:"); sb.append(propertyInParent.getName());
      }

      // from here down we probably don't want to call any code that could throw
      // exceptions because it could cause methods to be in the wrong state.

      // Traverse up the non-componentSlotMap
      ComplexSlotMap p = parent;
      boolean withinComponent = true;
      while (p != null && !(p.instance instanceof BComponent))
      {
        // Once one ancestor position is not frozen, doIndices stays false for the rest of the
        // climb and names are used instead.
        withinComponent = doIndices = doIndices && p.propertyInParent.isFrozen();
        if (doIndices)
        {
          try
          {
            int i = p.propertyInParent.index;
            int[] nuArray = new int[indices.length + 1];
            // Each frozen ancestor index is prepended, so {2, 5} under ancestor position 1 becomes
            // {1, 2, 5}.
            System.arraycopy(indices, 0, nuArray, 1, indices.length);
            nuArray[0] = i;
            indices = nuArray;
          }
          catch (Throwable t)
          {
            // fall back to a slot path
            withinComponent = doIndices = false;
          }
        }

        if (!withinComponent)
        {
          if (sb == null)
          {
            sb = new StringBuffer("slot:");
            sb.append(p.propertyInParent.getName());
          }
          else
          {
            StringBuffer nuBuf = new StringBuffer(p.propertyInParent.getName());
            nuBuf.append('/');
            // Inserts the ancestor name right after the five characters of "slot:"; for example,
            // "slot:b" under ancestor property a becomes "slot:a/b".
            sb.insert(5, nuBuf.toString());
          }
        }
        p = p.parent;
      }

      if (p != null)
      {
        BComponent comp = (BComponent)p.instance;
        BOrd orm = comp.getOrdInSpace();
        BOrd odm2 = sb != null ? BOrd.make(orm, sb.toString()) : orm;
        // The event is recorded at the component, and recorder is cleared so the parent calls that
        // follow do not record it again.
        recorder.record(BDataRecoveryComponentEvent.makeChangeEvent(this.instance, odm2, indices, property, this.instance.get(property)), cx);
        recorder = null;
      }

    }
    // Every level forwards the call with its own property in the parent, so each ancestor up to
    // the root sees the modification.
    parent.modified(propertyInParent, cx, recorder);
  }

  /**
   * Find the nearest ancestor recorder for which the event on the slot is critical.
   */
  BDataRecoveryComponentRecorder findRecoveryData(int eventType, Slot slot, Context cx)
  {
    // The parent is asked first with this map's property in the parent; its recorder is then kept
    // only if isEventCritical accepts this slot with its flags. A null slot returns the parent's
    // answer unfiltered. The shown bodies return null or the parent's answer, so a non-null
    // recorder can only come from a parent's override.
    if (parent == null) return null;
    BDataRecoveryComponentRecorder recorder = parent.findRecoveryData(eventType, propertyInParent, cx);
    if (recorder == null || slot == null) return recorder;

    int slotFlags = getFlags(slot);
    if (!recorder.isEventCritical(eventType, this.instance, slot, slotFlags, cx)) return null;
    return recorder;
  }

  /**
   * Find nearest ancestor with event critical on slot or closest no specific slot.
   */
  BDataRecoveryComponentRecorder findRecoveryData(int eventType, Slot slot, int flags, Context cx)
  {
    if (parent == null) return null;
    // Same climb as above, except that the caller supplies this slot's flags and the parent
    // supplies the flags of its own property.
    BDataRecoveryComponentRecorder recorder = parent.findRecoveryData(eventType, propertyInParent, parent.getFlags(propertyInParent), cx);
    if (recorder == null || slot == null) return recorder;
    if (!recorder.isEventCritical(eventType, this.instance, slot, flags, cx)) return null;
    return recorder;
  }

  public int getFlags(Slot s)
  {
    // Reads the flags stored on the NSlot; setFlags is not supported here.
    return ((NSlot)s).flags;
  }

  public void setFlags(Slot s, int flags, Context cx)
  {
    throw new UnsupportedOperationException("setFlags() not supported on BStruct");
  }

  /**
   * Return the parent complex.
   */
  public BComplex getParent()
  {
    return parent == null ? null : parent.instance;
  }

    /**
     * Return the property that has this complex as its value, or null
     * if it has no parent.
     */
  public Property getPropertyInParent()
  {
    return propertyInParent;
  }

  void parent(NProperty property, ComplexSlotMap child, Context cx, TransferListener listener, BDataRecoveryComponentRecorder recorder, BDataRecoveryComponentEvent change) {
    // A value can have only one parent; parenting an already parented value throws before any
    // field changes.
    if (child.parent != null) throw new AlreadyParentedException(property + " <- " + child.instance);
    child.parent = this;
    child.propertyInParent = property;

    // The recorder and change are passed only by set for component instances, so the event is
    // recorded once the child is attached.
    if (recorder != null && change != null) recorder.record(change, cx);
  }

  void unparent(NProperty property, ComplexSlotMap child, Context cx) {
    // Clears both links, so the child reports no name, parent or space afterwards.
    child.parent = null;
    child.propertyInParent = null;
  }

  /**
   * Get the closest space trap by walking up the
   * parent list.
   */
  public TrapCallbacks getSpaceTrap() {
    // In this class the search climbs the parent chain and ends with null at a map that has no
    // parent.
    return parent == null ? null : parent.getSpaceTrap();
  }

  /**
   * Get the closest space mounted on this struct hierarchy.  This
   * may return null if this struct is not mounted.
   */
  public BComponentSpace getSpace() {
    // Climbs parents the same way; an unmounted struct ends with null.
    return parent == null ? null : parent.getSpace();
  }

  // Reads the audit target slot path from the context facets, or null.
  static SlotPath getSlotPathFromContext(Context cx)
  {
    // Any failure, including a facet that is not a BString, yields null, as does a missing body
    // facet; a missing scheme falls back to the single-argument SlotPath.
    try
    {
      BString schemeFacet  = (BString)cx.getFacet("auditTargetSlotPathScheme");
      BString bodyFacet    = (BString)cx.getFacet("auditTargetSlotPathBody");
      if (bodyFacet == null) return null;
      if (schemeFacet != null)
        return new SlotPath(schemeFacet.getString(), bodyFacet.getString());
      else
        return new SlotPath(bodyFacet.getString());
    }
    catch(Throwable t) { return null; }
  }

  /**
   * Write audit file as appropriate given the current context.
   */
  public void audit(ComplexSlotMap.ComponentBase base, BUser user, String operation, String oldValue, String newValue)
  {
    // Uses the component's slot path, or the context facets when the component has none; with no
    // slot path at all, or a NoAudit flag on the top property, nothing is written.
    BComponent comp = base.component;
    Property[] slotPath = base.propertyPath;
    SlotPath tsp = comp.getSlotPath();
    if (tsp == null && base.cx != null) tsp = getSlotPathFromContext(base.cx);
    if (tsp == null) return;
    if (Flags.isNoAudit(comp, slotPath[0])) return;
    String propertyName = null;
    // Nested paths are joined with '/': [a, b, c] builds "a/b/c/" and the trailing separator is
    // trimmed, giving "a/b/c".
    if (slotPath.length != 1)
    {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < slotPath.length; ++i)
        sb.append(slotPath[i].getName()).append('/');
      sb.setLength(sb.length() - 1);
      propertyName = sb.toString();
    }
    else
      propertyName = slotPath[0].getName();
    audit(tsp, user, operation, propertyName, oldValue, newValue);
   }
  
  /**
   * Write audit file as appropriate given the current context.
   */
  public void audit(SlotPath tsp, 
                    BUser user,
                    String operation,
                    String property,
                    String oldValue,
                    String newValue)
  {
    try
    {
      // With no auditor installed nothing is recorded.
      Auditor auditor = Nre.auditor;
      if (auditor ==  null || tsp == null) return;
      // For a "slot" scheme only the body is recorded; other schemes record the full path string.
      if (tsp.getScheme().equals("slot"))
        auditor.audit(new AuditEvent(operation, tsp.getBody(), property, oldValue, newValue, user.getUsername())); 
      else
        auditor.audit(new AuditEvent(operation, tsp.toString(), property, oldValue, newValue, user.getUsername())); 
    }
    catch(Throwable e)
    {
      // Audit failures are printed and swallowed, so they never reach the caller of a setter whose
      // value is already stored.
      e.printStackTrace();
    }
  }

  /********************************************************************** 
   * Automation Interface
   **********************************************************************/

  /**
   * Get the handle of a component; throws if this is not a component.
   */
  public Object getHandle() { throw notComponent(); }
    
  /**
   * Get the SlotPath of a component; throws if this is not a component.
   */
  public SlotPath getSlotPath() { throw notComponent(); }

  /**
   * Invoke an action on a component; throws if this is not a component.
   */
  public BValue invoke(Action action, BValue arg, Context cx)
  {
    throw notComponent(); 
  }

  /**
   * Fire a topic on a component; throws if this is not a component.
   */
  public void fire(Topic topic, BValue event, Context cx)
  {
    throw notComponent();
  }

  
  /////////////////////////////////////////////////////////////////
  // Mutators
  /////////////////////////////////////////////////////////////////
  
  /**
   * Add a new dynamic slot
   */
  public Property add(String name, int flags, BValue value, 
                      ComplexSlotMap parent, BFacets facets, 
                      Context cx, TransferListener listener)
  {
    throw notComponent();
  }
  
  /**
   * Remove a slot
   */
  public BValue remove(Property slot, Context cx)
  {
    throw notComponent();
  }
  
  /**
   * Rename a slot
   */
  public void rename(Property slot, String name, Context cx)
  {
    throw notComponent();
  }
  
  /**
   * Replace the facets of the specified slot.
   */
  public void setFacets(Slot slot, BFacets facets, Context cx)
  {
    throw notComponent();
  }
  
  /**
   * Reorder a slot so it is top of the order.
   */
  public void reorderToTop(Property slot, Context cx)
  {
    throw notComponent();
  }
  
  /**
   * Reorder a slot so it is bottom of the order.
   */
  public void reorderToBottom(Property slot, Context cx)
  {
    throw notComponent();
  }
  
  /**
   * Reorder the slots in an component.
   */
  public void reorder(Property[] slots, Context cx)
  {
    throw notComponent();
  }

  /////////////////////////////////////////////////////////////////
  // Runtime
  /////////////////////////////////////////////////////////////////
  
  /**
   * Start the component.
   */
  public void start() { throw notComponent(); }
  
  /**
   * Stop the component.
   */
  public void stop() { throw notComponent(); }
  
  /**
   * Is this component running.
   */
  public boolean isRunning() { throw notComponent(); }
  
  /**
   * Return the number of knobs this component has.
   */
  public int getKnobCount() { throw notComponent(); }
  
  /**
   * Return the array of knobs for this component.
   */
  public NKnob[] getKnobs() { throw notComponent(); }

  /**
   * Return the array of knobs for the specified slot.
   */
  public NKnob[] getKnobs(Slot slot) { throw notComponent(); }
  
  /////////////////////////////////////////////////////////////////
  // Events
  /////////////////////////////////////////////////////////////////

  /**
   * Is this component subscribed.
   */
  public boolean isSubscribed()  { throw notComponent(); }
  
  /**
   * Get the current list of subscribers for this component.
   */
  public Subscriber[] getSubscribers() { throw notComponent(); }

  /////////////////////////////////////////////////////////////////
  // Properties
  /////////////////////////////////////////////////////////////////

  /**
   * Is this component marked to stay subscribed.
   */
  public boolean isPermanentlySubscribed() { throw notComponent(); }
  
  /**
   * Mark this component to stay subscribed.
   */
  public void setPermanentlySubscribed(boolean value) { throw notComponent(); }
  
  /**
   * Is this component currently marked as a pending move.
   */
  public boolean isPendingMove() { throw notComponent(); }
  
  /**
   * Mark this component as a pending move.
   */
  public void setPendingMove(boolean value) { throw notComponent(); }

  /////////////////////////////////////////////////////////////////
  // User Security
  /////////////////////////////////////////////////////////////////

  /**
   * Return the cached permissions of this component.
   */
  public BPermissions getCachedPermissions() { throw notComponent(); }

  /////////////////////////////////////////////////////////////////
  // Category Mask
  /////////////////////////////////////////////////////////////////

  /**
   * Get applied category mask resulting from propagation.
   */
  public BCategoryMask getAppliedCategoryMask() { throw notComponent(); }

  /**
   * Get the category mask currently configured on this component itself.
   */
  public BCategoryMask getCategoryMask() { throw notComponent(); }

  /**
   * Set the category mask.
   */
  public void setCategoryMask(BCategoryMask mask, Context cx) { throw notComponent(); }

  /**
   * Returns the exception rather than throwing it, so callers can write throw notComponent() and
   * satisfy the compiler on non-void methods.
   */
  private final IllegalStateException notComponent()
  {
    return new IllegalStateException("Not a BComponent");
  }
  
  public static String toAuditString(ComplexSlotMap.ComponentBase base, BValue value, Context cx) {
    try
    {
      // Formats against the first property of the path, so the facets come from the component's
      // top-level slot; any failure returns the exception's text instead.
      return toAuditString(base.component, base.propertyPath[0], value, cx);
    } 
    catch (Throwable t)
    {
      t.printStackTrace();
      return t.toString();
    }
  }

  public static String toAuditString(BComponent component, Slot slot, BValue value, Context cx)
  {
    try
    {
      // A null value gives null, which set relies on to skip the audit when there was no old
      // value.
      if (value == null) return null;
      if (component != null && slot != null)
      {
        // Non-null slot facets are layered over cx, so formatting sees units and precision from
        // the slot.
        BFacets facets = component.getSlotFacets(slot);
        if (facets != null && !facets.isNull())
          cx = new BasicContext(cx, facets);
      }
      return value.toString(cx);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      return t.toString();
    }
  }

  /////////////////////////////////////////////////////////////////
  // Utility
  /////////////////////////////////////////////////////////////////

  public static ComplexSlotMap getSlotMap(BObject c)
  {
    // Casts the result of fw(1, null, null, null, null) to ComplexSlotMap.
    return (ComplexSlotMap)c.fw(1, null, null, null, null);
  }

  public static ComponentSlotMap getComponentSlotMap(BObject object)
  {
    // Same fw call, cast to ComponentSlotMap; a non-component map fails the cast.
    return (ComponentSlotMap)object.fw(1, null, null, null, null);
  }

  //////////////////////////////////////////////////////////////////////////
  // Abstract
  //////////////////////////////////////////////////////////////////////////

  public abstract BComplex newBComplexInstance() throws NoSuchMethodError;
  
  /**
   * Abstract factory for a fresh map of the concrete class.
   */
  public abstract ComplexSlotMap newSlotMapInstance();
 
  //////////////////////////////////////////////////////////////////////////
  // Mappings
  //////////////////////////////////////////////////////////////////////////  
  
  public BValue  g(int index)                    { throw new UnhandledSlotException(); }
  /**
   * In this class every index getter throws UnhandledSlotException; get, set and the typed getters
   * and setters turn it into NoSuchSlotException, while equivalent, copyFrom and newCopy let it
   * propagate.
   */
  public boolean gb(int index)                   { throw new UnhandledSlotException(); }
  public int     gi(int index)                   { throw new UnhandledSlotException(); }
  public long    gj(int index)                   { throw new UnhandledSlotException(); }
  public float   gf(int index)                   { throw new UnhandledSlotException(); }
  public double  gd(int index)                   { throw new UnhandledSlotException(); }
  public String  gs(int index)                   { throw new UnhandledSlotException(); }

  /**
   * The index setters throw UnhandledSlotException in the same way, including when set tries to
   * restore the old value after a failure.
   */
  public void    s(int index, BValue v)          { throw new UnhandledSlotException(); }
  public void    sb(int index, boolean v)        { throw new UnhandledSlotException(); }
  public void    si(int index, int v)            { throw new UnhandledSlotException(); }
  public void    sj(int index, long v)           { throw new UnhandledSlotException(); }
  public void    sf(int index, float v)          { throw new UnhandledSlotException(); }
  public void    sd(int index, double v)         { throw new UnhandledSlotException(); }
  public void    ss(int index, String v)         { throw new UnhandledSlotException(); }

  /**
   * Action invocation by index also throws UnhandledSlotException in this class.
   */
  public BValue  invoke(int slot, BComponent target, BValue a, Context cx) { throw new UnhandledSlotException(); }

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////

  ComplexSlotMap parent;                            // parent in accessor tree
  /**
   * Set by parent() and cleared by unparent(); together with parent it forms the path that
   * getComponentBase, modified and findRecoveryData walk.
   */
  NProperty propertyInParent;                       // parent property in accessor tree
  /**
   * Set by init; every read, write, lock and event in this map goes through this instance.
   */
  BComplex instance;                                // the complex instance associated with this complex accessor
}
