package com.tridium.sys.schema;

import java.lang.reflect.Modifier;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/*
 *  NProperty implements the Property interface.
 *
 */
public class NProperty
  extends NSlot
  implements Property
{
///////////////////////////////////////////////////////////////
// Identity
///////////////////////////////////////////////////////////////

  /**
   *  Return true.
   */
  public final boolean isProperty()
  { return true; }

  /**
   *  Return false.
   */
  public boolean isAction()
  { return false; }

  /**
   *  Return false.
   */
  public boolean isTopic()
  { return false; }

  /**
   *  Return this.
   */
  public final Property asProperty()
  { return this; }

  /**
   *  Throw ClassCastException.
   */
  public Action asAction()
  { throw new ClassCastException(); }

  /**
   *  Throw ClassCastException.
   */
  public Topic asTopic()
  { throw new ClassCastException(); }


  /**
   *  Return access of the property's type.
   */
  public final int getTypeAccess()
  { return typeAccess; }

  /**
   *  Return default the property value.
   */
  public final BValue getDefaultValue()
  { 
    // A copy is returned so the stored default cannot be changed through it.
    return value.newCopy(true);
  }
  
  public final boolean isEquivalentToDefaultValue(BValue testValue)
  {
    return value.equivalent(testValue);
  }   

  /**
   *  Return type for this property's declared value type.
   */
  public final Type getType()
  {
    // Lazily resolved when the name-less constructor left type unset.
    if (type == null)
      type = Sys.getType(typeClass);
    return type;
  }

  /**
   *  Return type form this property's type for the
   *  specified BObject.  For the base implementation
   *  just call getType().
   */
  public final Type getType(BObject obj)
  {
    // The object is ignored; the declared type is always returned.
    return getType();
  }

  /**
   *  Is this property a final type which means we can
   *  do micro optimizations because we never need to
   *  check the dynamic type.
   */
  public final boolean isTypeFinal()
  {
    boolean b = false;
    // TYPE_FINAL is set by init() only when the value's class is final.
    if ((propertyFlags & TYPE_FINAL) != 0) b = true;
    return b;
  }

///////////////////////////////////////////////////////////////
// Utilities
///////////////////////////////////////////////////////////////

  /**
   * Check if this is equivalent to that NProperty.  This method
   * is used to determine binary compatibility with a superclass.
   */
  boolean equivalent(NProperty that)
  {
    if (!super.equivalent(that)) return false;
    // Binary compatibility also needs equivalent default values.
    return this.value.equivalent(that.value);
  }

  /**
   *  Reinitalize this NProperty by copying fields from its source.
   */
  void copyFrom(NSlot that)
  {
    // base class
    super.copyFrom(that);

    // me
    NProperty prop = (NProperty)that;
    // value is not copied; the target keeps its own default.
    this.type         = prop.type;
    this.typeClass    = prop.typeClass;
    this.typeAccess   = prop.typeAccess;
    this.propertyFlags = prop.propertyFlags;
  }

  /**
   *  Format as name: type
   */
  public String toString()
  { return this.name + ": " + getType(); }

///////////////////////////////////////////////////////////////
// Flag Handling
///////////////////////////////////////////////////////////////

  void init()
  {
    // typeClass must be set before init(); the name-less constructor sets neither.
    int    typeMod = typeClass.getModifiers();
    if (Modifier.isFinal(typeMod))
      propertyFlags |= TYPE_FINAL;
  }

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public NProperty(int flags, BValue defaultValue, BFacets facets)
  {

    super(null, flags, facets, true);
    // -1 means no type access has been computed.
    this.typeAccess = -1;
    this.value = defaultValue;
  }

  public NProperty(String name, int flags, BValue defaultValue, BFacets facets)
  {
    this(name, flags, defaultValue, facets, false);
  }

  public NProperty(String name, int flags, BValue defaultValue, BFacets facets, boolean isFrozen)
  {

    super(name, flags, facets, isFrozen);
    typeAccess = -1;
    this.value = defaultValue;
    // defaultValue must be non-null here; type and class come from the value itself, not a
    // declaration.
    this.type      = defaultValue.getType();
    this.typeClass = defaultValue.getClass();
    this.typeAccess = Utils.getTypeAccess(typeClass);
    init();
  }



///////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////

  /** PropertyFlag for type is final. */
  public static final int TYPE_FINAL = 0x0001;

  /**
   * Default value for the property.
   */
  public BValue value;

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  Class typeClass;
  Type    type;   // immutable
  int     typeAccess;
  int     propertyFlags;

}
