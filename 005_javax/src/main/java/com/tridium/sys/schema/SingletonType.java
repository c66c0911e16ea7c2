/*
 * Type for singleton classes. getInstance returns the object stored in the class's static INSTANCE
 * field. It uses the value passed to the constructor, or, when that was null, reads the field by
 * reflection on the first call and keeps it.
 */
package com.tridium.sys.schema;

import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;

/**
 * SingletonType reflects a type for a Class descending from BSingleton.
 * 
 */
public class SingletonType
  extends NType
{
  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////
  
  public final BObject getInstance()
  {
    checkConcrete(); 
    // Any reflection failure, such as a missing field, is rethrown as an IllegalStateException.
    if (instance == null)
    {
      try { instance = (BSingleton)getTypeClass().getField("INSTANCE").get(null); }
      catch (Exception e) { throw new IllegalStateException("No INSTANCE of " + this + ": " + e); }
    }
    return instance; 
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  BSingleton instance;

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  SingletonType(SingletonIntrospector ii, BSingleton instance)
  {
    super(ii); this.instance = instance;
  }
}
