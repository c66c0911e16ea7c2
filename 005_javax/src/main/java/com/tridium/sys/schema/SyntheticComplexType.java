/*
 * Complex type whose slots are added at runtime rather than only from class fields. Each add
 * method first builds a new slot positioned at the end of slots. A same-named inherited slot of
 * the same kind and a compatible type is overridden in place and returned. Otherwise the new slot
 * is appended to its kind's array, defaultFlags, slots and byName, so these stay aligned by index.
 * getInstance creates a new object on each call.
 */
package com.tridium.sys.schema;

import com.tridium.util.ArrayUtil;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * SyntheticComplexType is a ComplexType whose slots can be added at runtime.
 * 
 */
public class SyntheticComplexType extends ComplexType
{
  public BObject getInstance()
  {
    try
    {
      // The type class needs an accessible no-argument constructor; any failure is wrapped in a
      // BajaRuntimeException.
      return ((BObject)typeClass.newInstance());
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  public boolean isTransient()
  {
    return getModule().isTransient();
  }
  public void setTypeInfo(TypeInfo info)
  {
    typeInfo = info;
  }
  public Property addProperty(String name, Type type, int flags, BValue defValue, BFacets facets)
  {
    NProperty newProp = new NProperty(name, flags, defValue, facets, true);
    newProp.type = type;
    newProp.typeClass = type.getTypeClass();
    newProp.typeAccess = Utils.getTypeAccess(typeClass);
    newProp.declaringType = this;
    // Example: on a type that already has 3 slots the new property gets index 3, and after the
    // append slots.length is 4.
    newProp.index = slots.length;
    
    if (byName.containsKey(name))
    {
      NSlot dupSlot = (NSlot)byName.get(name);
      
      // A name taken by an action or topic cannot be reused for a property.
      if (!(dupSlot instanceof NProperty))
        throw new DuplicateSlotException(newProp);
      
      NProperty dupProp = (NProperty)dupSlot;
      
      // Only an inherited property may be overridden; adding the same name twice on this type is
      // rejected.
      if (dupProp.declaringType == this)
        throw new DuplicateSlotException(newProp);
      
      // Both the default value and the declared type must be the overridden property's type or a
      // subtype of it.
      if (!defValue.getType().is(dupProp.getType()))
        throw new IllegalArgumentException("Default value must match property type: " + dupProp.getType());
      
      if (!newProp.getType().is(dupProp.getType()))
        throw new IllegalArgumentException("Property type does not match overridden property's type: " + dupProp.getType());
      
      // An override mutates the shared inherited property object in place and adds no new slot, so
      // the existing property is returned.
      dupProp.flags = flags;
      dupProp.value = defValue;
      dupProp.facets = facets;
      dupProp.declaringType = this;
      return dupProp;
    }
    else
    {
      // Every array is grown by one so that slots, defaultFlags and byName agree on the new index.
      this.properties = (NProperty[])ArrayUtil.addOne(this.properties, newProp);
      this.defaultFlags = ArrayUtil.addOne(this.defaultFlags, flags);
      this.slots = (NSlot[])ArrayUtil.addOne(this.slots, newProp);
      this.byName.put(name, newProp);
    }
    
    return newProp;
  }
  
  public Action addAction(String name, int flags, BValue defValue, BFacets facets)
  {
    return addAction(name, flags, defValue, facets, null);
  }
  
  public Action addAction(String name, int flags, BValue defValue, BFacets facets, NSyntheticAction.SyntheticActionInvocationHandler invoke)
  {
    NSyntheticAction newAction = new NSyntheticAction(flags, defValue, facets, invoke);
    newAction.declaringType = this;
    newAction.index = slots.length;
    newAction.name = name;
    
    if (byName.containsKey(name))
    {
      NSlot dupSlot = (NSlot)byName.get(name);
      
      if (!(dupSlot instanceof NAction))
        throw new DuplicateSlotException(newAction);
      
      NAction dupAction = (NAction)dupSlot;
      // Parameter defaults must be both null, or both non-null with the new default's type
      // matching the existing one. Unlike properties, an action already declared by this type is
      // also overwritten.
      if ((defValue == null && dupAction.getParameterDefault() != null) ||
          (defValue != null && dupAction.getParameterDefault() == null) ||
          (defValue != null && dupAction.getParameterDefault() != null && !defValue.getType().is(dupAction.getParameterDefault().getType())))
        throw new DuplicateSlotException(newAction);
      
      dupAction.flags = flags;
      dupAction.parameterDefault = defValue;
      dupAction.facets = facets;
      dupAction.declaringType = this;
      return dupAction;
    }
    
    // This append runs only when no inherited action was overridden.
    this.actions = (NAction[]) ArrayUtil.addOne(this.actions, newAction);
    // The flag is appended at the same position as the action in slots.
    this.defaultFlags = ArrayUtil.addOne(this.defaultFlags, flags);
    this.slots = (NSlot[])ArrayUtil.addOne(this.slots, newAction);
    this.byName.put(name, newAction);
    
    return newAction;
  }
  
  public Topic addTopic(String name, int flags, Type eventType, BFacets facets)
  {
    NTopic newTopic = new NTopic(flags, facets);
    newTopic.declaringType = this;
    newTopic.eventClass = eventType.getTypeClass();
    newTopic.index = slots.length;
    newTopic.name = name;
    
    if (byName.containsKey(name))
    {
      NSlot dupSlot = (NSlot)byName.get(name);
      
      if (!(dupSlot instanceof NTopic))
        throw new DuplicateSlotException(newTopic);
      
      NTopic dupTopic = (NTopic)dupSlot;
      // A topic override requires an identical event type spec, not just a compatible type.
      if (!eventType.getTypeSpec().equals(dupTopic.getEventType().getTypeSpec()))
        throw new DuplicateSlotException(newTopic);
      
      dupTopic.flags = flags;
      // Both the event class and the event type are replaced so they stay consistent.
      dupTopic.eventClass = eventType.getTypeClass();
      dupTopic.eventType = eventType;
      dupTopic.facets = facets;
      dupTopic.declaringType = this;
      return dupTopic;
    }
    
    // Like actions, topics are appended only when no inherited topic is overridden.
    this.topics = (NTopic[]) ArrayUtil.addOne(this.topics, newTopic);
    this.defaultFlags = ArrayUtil.addOne(this.defaultFlags, flags);
    this.slots = (NSlot[])ArrayUtil.addOne(this.slots, newTopic);
    this.byName.put(name, newTopic);
    
    return newTopic;
  }
  
  private final Class  typeClass;
  public SyntheticComplexType(ComplexIntrospector introspector, Class typeClass)
  {
    super(introspector);
    // Stored for getInstance, which instantiates this class reflectively.
    this.typeClass      = typeClass;
  }
}
