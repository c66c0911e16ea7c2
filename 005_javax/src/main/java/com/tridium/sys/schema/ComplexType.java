package com.tridium.sys.schema;

import java.util.Hashtable;

import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.TypeIntrospectionException;

/**
 * ComplexType is the base class for complex Types.
 *
 * @see         javax.baja.sys.BStruct
 * @see         javax.baja.sys.BComponent
 */
public class ComplexType
  extends NType
{

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  /**
   * Get a new instance of the type.
   */
  public BObject getInstance()
  {
    try
      { return slotMap.newBComplexInstance(); }
    catch (NoSuchMethodError e)
      {
        // The generated slot map signals a missing no-argument constructor with NoSuchMethodError.
        throw new UnsupportedOperationException("Default constructor not available for " + this);
      }
  }

  /**
   * Get a new instance of a SlotMap for the Type.
   */
  public ComplexSlotMap newSlotMap()
  {
    return slotMap.newSlotMapInstance();
  }

  /**
   *  Get exposed slot by name.
   */
  public Slot getSlot(String name)
  {
    return slotMap.getSlot(name);
  }

  /**
   * Get a copy of the frozen slots.
   */
  public NSlot[] getFrozenSlots()
  {
    // Returns a shallow copy, so callers can reorder the array but still share the slot objects.
    return slots.clone();
  }

  /**
   *  Get a property by name.
   */
  public Property getProperty(String name)
  {
    // A non-property slot with this name causes a ClassCastException.
    return (Property)slotMap.getSlot(name);
  }

  /**
   * Get a copy of the frozen properties.
   */
  public NProperty[] getFrozenProperties()
  {
    return properties.clone();
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Create from an introspector.
   */
  public ComplexType(ComplexIntrospector in)
  {
    super(in);

    // assign attributes
    slotMap        = in.slotMap;
    slots          = in.slots;
    properties     = in.properties;
    actions        = in.actions;
    topics         = in.topics;
    // Sized at about twice the slot count to keep rehashing rare.
    byName         = new Hashtable(slots.length * 2 + 3);
    defaultFlags   = new int[slots.length];

 	for(int i=0; i<slots.length; i++)
 	{
 	  NSlot s = slots[i];
 	  // Records each slot's declared flags at creation time as its defaults.
 	  defaultFlags[i] = s.flags;
 	  // Only slots without a declaring type are claimed, so inherited slots keep the type that
 	  // first declared them.
 	  if (s.declaringType == null) s.declaringType = this;
 	  
 	  // Two slots with the same name are rejected even though the field walk merges overrides.
 	  if (byName.put(s.name, s) != null)
 	  	throw new TypeIntrospectionException(typeClass, "Duplicate slots: " + s.name);
 	}
  }

  /**
   * Create from another complex type.
   */
  public ComplexType(ComplexType type)
  {
    // Shares the slot arrays and slot map of the source type but builds its own name table and
    // flag defaults.
    super(type);

    // assign attributes
    slotMap        = type.slotMap;
    slots          = type.slots;
    properties     = type.properties;
    actions        = type.actions;
    topics         = type.topics;
    byName         = new Hashtable(slots.length * 2 + 3);
    defaultFlags   = new int[slots.length];

 	for(int i=0; i<slots.length; i++)
	{
 	  NSlot s = slots[i];
 	  defaultFlags[i] = s.flags;
 	  if (s.declaringType == null) s.declaringType = this;
 	  
 	  if (byName.put(s.name, s) != null)
 	  	throw new TypeIntrospectionException(typeClass, "Duplicate slots: " + s.name);
	}
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  final ComplexSlotMap slotMap;  // BStruct/BComponent slot map factory
  protected NSlot[] slots;
  NProperty[] properties;
  NAction[] actions;
  NTopic[] topics;
  protected Hashtable byName;
  BValue defaultInstance;
  int[] defaultFlags;
}
