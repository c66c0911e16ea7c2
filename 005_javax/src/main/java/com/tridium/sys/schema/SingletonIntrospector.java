package com.tridium.sys.schema;

import javax.baja.sys.BSingleton;
import javax.baja.sys.Type;

/**
 * SingletonIntrospector.
 * 
 */
class SingletonIntrospector extends Introspector
{
  Type introspect()
    throws Exception
  {
    // The class must declare a constant field INSTANCE holding a BSingleton; otherwise
    // introspection throws.
    return new SingletonType(this, (BSingleton)getConstantFieldObject("INSTANCE")); 
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  SingletonIntrospector(int orientation, Class cls)
  {
    super(orientation, cls);
  }
}
